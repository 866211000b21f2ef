/*
 * Creates one competition end to end through the screens: name and date, an area and course from
 * the catalogue, two hole edits, then the organizer. It checks the data each screen passes on,
 * from the edited holes to the confirmation screen's member line and the list row with its
 * preparation icons.
 */
package jp.co.taltevan.golco18.activity;

import static jp.co.taltevan.golco18.activity.AppDriver.back;
import static jp.co.taltevan.golco18.activity.AppDriver.clickNext;
import static jp.co.taltevan.golco18.activity.AppDriver.clickRow;
import static jp.co.taltevan.golco18.activity.AppDriver.next;
import static jp.co.taltevan.golco18.activity.AppDriver.text;
import static jp.co.taltevan.golco18.activity.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateCompeJobTest {

    @Before
    public void setUp() {
        // Must run before launch so background tasks finish within idle().
        AppDriver.setUp();
    }

    @Test
    public void createsACompetitionWithItsCourseAndOrganizerFromTheList() {
        ShowCompeListActivity list = AppDriver.launch();
        RegisterCompeActivity compe = (RegisterCompeActivity) clickNext(list, R.id.imgCreateCompe);
        type(compe, R.id.txtCompeName, "秋季コンペ");
        // Typed in compact form; the competition form later shows it with slashes.
        type(compe, R.id.txtEventDate, "20261220");
        SearchCourseAreaActivity areas = (SearchCourseAreaActivity) clickNext(compe, R.id.rowCourseName);
        clickRow(areas, "東京都");
        SearchCourseActivity courses = (SearchCourseActivity) next(areas);
        clickRow(courses, AppDriver.COURSE);
        RegisterCourseInfoActivity course = (RegisterCourseInfoActivity) next(courses);
        assertEquals(AppDriver.COURSE, text(course, R.id.txtCourseName));
        // The catalogue's hole 1 before any edit: par 4 with handicap 7.
        assertEquals("1H パー 4 ハンディキャップ 7", holes(course).get(0));

        // Hole 1 becomes par 5 and takes hole 2's handicap; hole 2 becomes par 3 with hole 1's.
        course = editHole(course, "1H", R.id.rdbPar5, "11");
        // After this swap every handicap is again used once, which the course screen requires
        // before its header button moves on.
        course = editHole(course, "2H", R.id.rdbPar3, "7");
        List<String> holes = holes(course);
        // Still 18 rows, because edits change rows in place.
        assertEquals(18, holes.size());
        assertEquals("1H パー 5 ハンディキャップ 11", holes.get(0));
        assertEquals("2H パー 3 ハンディキャップ 7", holes.get(1));

        compe = (RegisterCompeActivity) clickNext(course, R.id.btnHeader);
        assertEquals(AppDriver.COURSE, text(compe, R.id.lblCourseName));
        assertEquals("2026/12/20", text(compe, R.id.txtEventDate));
        RegisterCompeMakerActivity maker = (RegisterCompeMakerActivity) clickNext(compe, R.id.btnHeader);
        type(maker, R.id.txtPlayer, "山田太郎");
        type(maker, R.id.txtBirth, "19800501");
        // Typed with a sign, and shown with it in the member line below.
        type(maker, R.id.txtHandiCap, "+3");
        ((RadioGroup) maker.findViewById(R.id.rgpInOut)).check(R.id.rdoOut);
        type(maker, R.id.txtGroupNumber, "2");
        ShowConfirmCompeInfoActivity confirm = (ShowConfirmCompeInfoActivity) clickNext(maker, R.id.btnHeader);

        // No error dialog, so every organizer field passed its check.
        assertNull(AppDriver.dialog());
        assertEquals("秋季コンペ", text(confirm, R.id.lblTitle));
        assertEquals("秋季コンペ", text(confirm, R.id.lblCompeName));
        assertEquals("2026年12月20日", text(confirm, R.id.lblDate));
        assertEquals(AppDriver.COURSE, text(confirm, R.id.lblCourse));
        StringBuilder members = new StringBuilder();
        AppDriver.texts(confirm.findViewById(R.id.tblMember), members);
        // The member line: OUT, the group number, the name, the birthday in Japanese form and the
        // signed handicap.
        assertEquals("OUT 2組 山田太郎 1980年05月01日 HDCP:+3", members.toString().trim());

        // Back from the confirmation screen starts the competition list, not the organizer form.
        back(confirm);
        list = (ShowCompeListActivity) next(confirm);
        ListView rows = list.getListView();
        // One row: the date, the name and a member count of 1 for the organizer.
        assertEquals(List.of("2026年12月20日 秋季コンペ 1人"), AppDriver.rows(rows.getAdapter(), rows));
        View row = rows.getAdapter().getView(0, null, rows);
        // Icons are compared by the drawable resource they were created from.
        assertEquals(R.drawable.icon_preparation, icon(row, R.id.imgStatus));
        assertEquals(R.drawable.icon_preparation_member, icon(row, R.id.imgStatusMember));
    }

    /** Opens the hole's editor from the course screen, sets par and handicap, and goes back. */
    private static RegisterCourseInfoActivity editHole(RegisterCourseInfoActivity course, String hole, int par,
            String handicap) {
        // Rows match by containment, so "2H" also matches "12H"; the first match is taken, which
        // is the intended hole because rows run in order.
        clickRow(course, hole);
        EntryCourseInfoActivity entry = (EntryCourseInfoActivity) next(course);
        // The editor's title turns "1H" into "1番ホール".
        assertEquals(hole.replace("H", "番ホール"), text(entry, R.id.lblTitle));
        ((RadioGroup) entry.findViewById(R.id.rdgPar)).check(par);
        type(entry, R.id.txtHdcp, handicap);
        // Leaving with Back keeps the edit: the course screen it starts shows the changed hole.
        back(entry);
        return (RegisterCourseInfoActivity) next(entry);
    }

    private static List<String> holes(RegisterCourseInfoActivity course) {
        return AppDriver.rows(course);
    }

    private static int icon(View row, int id) {
        // getCreatedFromResId gives the resource ID the image's drawable was loaded from.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
