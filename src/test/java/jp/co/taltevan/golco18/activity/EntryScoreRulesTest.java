/*
 * Checks the rules that score entry rests on, using AppDriver and EntryScoreJobTest's row helpers:
 * the net score on the hole-by-hole card, how a retired member carries over to later holes, and
 * when the hole buttons are enabled. Each test builds its own competition and starts play. The
 * last test follows an IN group's round order, from 10 to 18 and then 1 to 9, in both directions.
 */
package jp.co.taltevan.golco18.activity;

import static jp.co.taltevan.golco18.activity.AppDriver.addMember;
import static jp.co.taltevan.golco18.activity.EntryScoreJobTest.clickEnabled;
import static jp.co.taltevan.golco18.activity.EntryScoreJobTest.hole;
import static jp.co.taltevan.golco18.activity.AppDriver.openEntry;
import static jp.co.taltevan.golco18.activity.EntryScoreJobTest.rows;
import static jp.co.taltevan.golco18.activity.EntryScoreJobTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules score entry rests on: net score, retire, and when the hole may change. */
@RunWith(RobolectricTestRunner.class)
public class EntryScoreRulesTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    /** Hole 1 of the course is par 4, HDCP 7: one stroke off per 18 of handicap reaching 7. */
    @Test
    @Config(qualifiers = "h640dp")
    public void netScoreFollowsHandicapAndHoleHdcp() throws Exception {
        // Net after par 4 on every row: handicap 25 loses one stroke because 25 ≥ 7, and one more
        // because 25 − 18 = 7 ≥ 7, giving -2. Handicap 6 < 7 loses none, giving ±0. The plus
        // handicap +8 reaches 7, so a stroke is added, giving +1.
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "ネット", "20261220", "山田太郎", 2, 1);
        compe = addMember(compe, "佐藤次郎", "25", 2, 1);
        compe = addMember(compe, "鈴木三郎", "6", 2, 1);
        compe = addMember(compe, "田中五郎", "+8", 2, 1);
        EntryScoreActivity entry = openEntry(AppDriver.startPlay(compe));
        // Each tap confirms the shown par 4; the taller h640dp screen is there so that all four
        // rows can be laid out, as rows() requires.
        for (int i = 0; i < 4; i++) {
            tap(entry, i, R.id.lblScore);
        }
        AppDriver.click(entry, R.id.btnSaveScore);

        ShowHolebyholeActivity card = (ShowHolebyholeActivity) AppDriver.clickNext(entry, R.id.btnHoleByHole);
        assertEquals(Arrays.asList("山田太郎 -1", "佐藤次郎 -2", "鈴木三郎 ±0", "田中五郎 +1"), nets(card));
    }

    @Test
    public void retiredMemberCountsAsScoredOnEveryLaterHole() throws Exception {
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "棄権", "20261220", "山田太郎", 2, 1);
        compe = addMember(compe, "佐藤次郎", "24", 2, 1);
        compe = AppDriver.startPlay(compe);
        EntryScoreActivity entry = openEntry(compe);
        tap(entry, 0, R.id.lblScore);
        // The long press retires the second member before saving, and the row shows 棄権 in place of
        // a number.
        EntryScoreJobTest.longPress(entry, 1, R.id.btnMinus);
        assertEquals("佐藤次郎 コメント － 棄権 ＋", rows(entry).get(1));
        AppDriver.click(entry, R.id.btnSaveScore);
        assertEquals(Arrays.asList("山田太郎 4", "佐藤次郎 棄権"), rows(entry));

        clickEnabled(entry, R.id.btnNextHole);
        // On the next hole the retired member is already marked as retired. Only the first
        // member's tap is needed for the save to enable Next.
        assertEquals("佐藤次郎 コメント － 棄権 ＋", rows(entry).get(1));
        tap(entry, 0, R.id.lblScore);
        AppDriver.click(entry, R.id.btnSaveScore);
        assertEquals(Arrays.asList("山田太郎 4", "佐藤次郎 棄権"), rows(entry));
        assertTrue(entry.findViewById(R.id.btnNextHole).isEnabled());

        // The owner, after the end, fills in hole 3 of the same group.
        AppDriver.back(entry);
        // Back from entry lands on the leaderboard, and Back again lands on the competition
        // screen.
        Activity board = AppDriver.next(entry);
        AppDriver.back(board);
        compe = EntryScoreJobTest.endCompetition((ShowConfirmCompeInfoActivity) AppDriver.next(board));
        entry = (EntryScoreActivity) AppDriver.clickNext(compe, R.id.btnEditScore);
        // The owner's edit opens the group at its third hole, the one after the two saved holes,
        // and the retirement still carries over.
        assertEquals("PAR 3 HDCP 17", hole(entry));
        tap(entry, 0, R.id.lblScore);
        AppDriver.click(entry, R.id.btnSaveScore);
        assertEquals(Arrays.asList("山田太郎 3", "佐藤次郎 棄権"), rows(entry));
        assertTrue(entry.findViewById(R.id.btnNextHole).isEnabled());
    }

    /** An IN group plays holes 10 to 18, then 1 to 9. */
    @Test
    public void nextNeedsEveryScoreAndPreviousStopsAtTheStartHole() throws Exception {
        // The 1, 1 place a person in IN group 1, so play starts on hole 10 (par 4, HDCP 8) and
        // Previous is disabled there.
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "ホール", "20261220", "山田太郎", 1, 1);
        compe = addMember(compe, "佐藤次郎", "24", 1, 1);
        EntryScoreActivity entry = openEntry(AppDriver.startPlay(compe));
        assertEquals("PAR 4 HDCP 8", hole(entry));
        assertFalse(entry.findViewById(R.id.btnPrevHole).isEnabled());

        tap(entry, 0, R.id.lblScore);
        AppDriver.click(entry, R.id.btnSaveScore);
        // A member with no score shows "-", and Next stays disabled until every row has a score.
        assertEquals(Arrays.asList("山田太郎 4", "佐藤次郎 -"), rows(entry));
        assertFalse(entry.findViewById(R.id.btnNextHole).isEnabled());
        AppDriver.click(entry, R.id.btnEditScore);
        tap(entry, 1, R.id.lblScore);
        AppDriver.click(entry, R.id.btnSaveScore);
        clickEnabled(entry, R.id.btnNextHole);

        // Leaving a changed hole asks; いいえ leaves it unsaved.
        tap(entry, 0, R.id.btnPlus);
        clickEnabled(entry, R.id.btnPrevHole);
        assertEquals("変更したスコアを確定しますか？", AppDriver.message(AppDriver.dialog()));
        // The negative answer still moves back to hole 10 but drops the change. On hole 11 the row
        // then shows 5 again; that 5 is hole 11's par, not the discarded plus, which had raised it
        // to 6.
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("PAR 4 HDCP 8", hole(entry));
        clickEnabled(entry, R.id.btnNextHole);
        assertEquals("山田太郎 コメント － 5 ＋", rows(entry).get(0));

        // Eight more holes (11 to 18), after which Next wraps to hole 1 (par 4, HDCP 7).
        for (int hole = 11; hole <= 18; hole++) {
            scoreAndNext(entry);
        }
        assertEquals("PAR 4 HDCP 7", hole(entry));
        for (int hole = 1; hole <= 8; hole++) {
            scoreAndNext(entry);
        }
        // After holes 1 to 8 the screen is on hole 9, par 5 and HDCP 3.
        assertEquals("PAR 5 HDCP 3", hole(entry));
        // Seventeen steps back from hole 9 cross the wrap to the start hole, where Previous is
        // disabled again.
        for (int hole = 0; hole < 17; hole++) {
            clickEnabled(entry, R.id.btnPrevHole);
        }
        assertEquals("PAR 4 HDCP 8", hole(entry));
        assertFalse(entry.findViewById(R.id.btnPrevHole).isEnabled());

        for (int hole = 0; hole < 17; hole++) {
            clickEnabled(entry, R.id.btnNextHole);
        }
        // Saving hole 9, the last of the round, and pressing Next lands on the start hole again;
        // this time Previous is enabled.
        scoreAndNext(entry);
        assertEquals("PAR 4 HDCP 8", hole(entry));
        assertTrue(entry.findViewById(R.id.btnPrevHole).isEnabled());
    }

    private static void scoreAndNext(EntryScoreActivity entry) {
        // Both rows confirm the shown par before the save, and Next must be enabled afterwards.
        tap(entry, 0, R.id.lblScore);
        tap(entry, 1, R.id.lblScore);
        AppDriver.click(entry, R.id.btnSaveScore);
        clickEnabled(entry, R.id.btnNextHole);
    }

    /** Each member row of the hole-by-hole card: name and net against par for the half. */
    private static List<String> nets(ShowHolebyholeActivity card) {
        ViewGroup table = (ViewGroup) card.findViewById(R.id.tblScore);
        List<String> nets = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // Skips hidden rows and rows without a name label, such as the table's header rows.
            if (row.getVisibility() == View.VISIBLE && row.findViewById(R.id.lblName) != null) {
                nets.add(((TextView) row.findViewById(R.id.lblName)).getText() + " "
                        + ((TextView) row.findViewById(R.id.lblNetSubTotal)).getText());
            }
        }
        return nets;
    }
}
