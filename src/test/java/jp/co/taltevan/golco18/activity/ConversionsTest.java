/*
 * Checks the DateUtil and StringUtil conversions directly. Dates typed with or without slashes
 * must equal the date parsed from the dashed form, only real dates with nothing trailing may
 * parse, and plus handicaps round-trip as negative numbers.
 */
package jp.co.taltevan.golco18.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Date;
import jp.co.taltevan.golco18.util.DateUtil;
import jp.co.taltevan.golco18.util.StringUtil;
import org.junit.Test;

/** The date and handicap conversions the competition screens rely on. */
public class ConversionsTest {

    @Test
    public void typedDatesReadTheSameDayAsTheServersAndOnlyRealDatesParse() {
        // Parsed from the dashed form; every pattern yields local midnight, so Date.equals holds
        // across forms.
        Date day = DateUtil.convertStringToDate("2026-12-20", "yyyy-MM-dd");
        // The screens compare these with Date.equals to tell whether the date was changed.
        assertEquals(day, DateUtil.convertStringToDateForSlash("2026/12/20"));
        assertEquals(day, DateUtil.convertStringToDateForSlash("20261220"));
        assertEquals("20261220", DateUtil.convertDateToString(day, "yyyyMMdd"));
        assertEquals("2026/12/20", DateUtil.convertDateToString(day, "yyyy/MM/dd"));
        assertEquals("2026-12-20", DateUtil.convertDateToString(day, "yyyy-MM-dd"));

        // Each case fails in its own way: empty input, Feb 30 and month 13 fail the checks before
        // and during strict parsing, "x" and a trailing "/" fail the end-of-input check, and six
        // digits are too short for yyyyMMdd.
        for (String text : new String[] {"", "20260230", "2026/13/01", "2026/12/20x", "202612", "20261220/"}) {
            assertNull(text, DateUtil.convertStringToDateForSlash(text));
        }
        assertNull(DateUtil.convertStringToDate("", "yyyy-MM-dd"));
        assertNull(DateUtil.convertStringToDate("1980-02-30", "yyyy-MM-dd"));
    }

    @Test
    public void plusHandicapsAreShownAndReadWithASign() {
        assertEquals("+3", StringUtil.handicap(-3));
        assertEquals("0", StringUtil.handicap(0));
        assertEquals("12", StringUtil.handicap(12));
        assertEquals(-3, StringUtil.handicap("+3"));
        assertEquals(12, StringUtil.handicap("12"));
        // Round trip: -3 is shown as "+3" and reads back as -3.
        assertEquals(-3, StringUtil.handicap(StringUtil.handicap(-3)));
        assertThrows(NumberFormatException.class, () -> StringUtil.handicap("ten"));
        // An empty string leaves parseInt nothing to read after trim, so it throws too.
        assertThrows(NumberFormatException.class, () -> StringUtil.handicap(""));
    }
}
