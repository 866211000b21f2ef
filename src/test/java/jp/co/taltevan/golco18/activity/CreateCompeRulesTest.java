/*
 * Sets out the rules behind creating a competition: the date field's compact and slash forms,
 * which error lines each form shows and in what order, the question asked before Back drops input,
 * filling the forms from a past competition and its organizer, the area and course search, and a
 * new course's default holes and checks. Each error message is read through error(), which also
 * asserts that the dialog is titled エラー, and its lines are joined with NL.
 */
package jp.co.taltevan.golco18.activity;

import static jp.co.taltevan.golco18.activity.AppDriver.back;
import static jp.co.taltevan.golco18.activity.AppDriver.click;
import static jp.co.taltevan.golco18.activity.AppDriver.clickNext;
import static jp.co.taltevan.golco18.activity.AppDriver.clickRow;
import static jp.co.taltevan.golco18.activity.AppDriver.dialog;
import static jp.co.taltevan.golco18.activity.AppDriver.message;
import static jp.co.taltevan.golco18.activity.AppDriver.next;
import static jp.co.taltevan.golco18.activity.AppDriver.press;
import static jp.co.taltevan.golco18.activity.AppDriver.text;
import static jp.co.taltevan.golco18.activity.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import java.util.Arrays;
import java.util.List;
import jp.co.taltevan.golco18.bean.GolconBean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules that creating a competition rests on: its fields, checks, messages and course screens. */
@RunWith(RobolectricTestRunner.class)
public class CreateCompeRulesTest {

    /**
     * The separator between the lines of one error message.
     */
    private static final String NL = System.lineSeparator();

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void eventDateIsTypedCompactAndShownWithSlashesOutsideTheField() {
        RegisterCompeActivity compe = newCompe(AppDriver.launch());
        View name = compe.findViewById(R.id.txtCompeName);
        View date = compe.findViewById(R.id.txtEventDate);

        // While the date field has focus it shows the compact form; leaving it shows the date with
        // slashes.
        date.requestFocus();
        // The dashes are filtered out as they are typed, which leaves 20261220.
        type(compe, R.id.txtEventDate, "2026-12-20");
        assertEquals("20261220", text(compe, R.id.txtEventDate));
        name.requestFocus();
        // Losing focus reformats the parsed date with slashes.
        assertEquals("2026/12/20", text(compe, R.id.txtEventDate));
        date.requestFocus();
        // Regaining focus turns it back into digits only.
        assertEquals("20261220", text(compe, R.id.txtEventDate));

        // A date that doesn't parse stays as typed, a toast asks for a date, and focus returns to it.
        type(compe, R.id.txtEventDate, "20261232");
        // Day 32 fails strict parsing, so the text is not reformatted.
        name.requestFocus();
        assertEquals("20261232", text(compe, R.id.txtEventDate));
        assertEquals("日付形式で入力してください", ShadowToast.getTextOfLatestToast());
        assertTrue(date.isFocused());
    }

    @Test
    public void competitionChecksShowTheirMessagesAndBackAsksBeforeDroppingInput() {
        ShowCompeListActivity list = AppDriver.launch();
        RegisterCompeActivity compe = newCompe(list);
        assertEquals("コンペ作成", text(compe, R.id.lblTitle));

        // All three required fields are empty, and one dialog lists all three messages in field
        // order.
        click(compe, R.id.btnHeader);
        assertEquals("コンペ名を入力してください" + NL + "開催日を入力してください" + NL + "コースを入力してください",
                error());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        type(compe, R.id.txtCompeName, "秋季コンペ");
        // Feb 30 fails strict parsing, which gives the invalid-date message instead of the
        // empty-date one.
        type(compe, R.id.txtEventDate, "20260230");
        click(compe, R.id.btnHeader);
        assertEquals("開催日に正しい日付を入力してください" + NL + "コースを入力してください", error());
        // Closed with Back instead of OK, the next check still shows its own message.
        dialog().cancel();
        // 2026 is not a leap year, so Feb 28 is its last valid February day; only the course
        // message remains.
        type(compe, R.id.txtEventDate, "20260228");
        click(compe, R.id.btnHeader);
        assertEquals("コースを入力してください", error());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // With input typed, Back asks before leaving.
        back(compe);
        assertEquals("確認", shadowOf(dialog()).getTitle().toString());
        assertEquals("入力した内容は保存されません。戻りますか？", message(dialog()));
        // Negative closes the question, keeps the form and starts no screen.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog());
        assertNull(shadowOf(compe).getNextStartedActivity());
        back(compe);
        // Positive starts the competition list.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ShowCompeListActivity.class.getName(),
                shadowOf(compe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pastCompetitionAndItsOrganizerFillTheForms() {
        ShowCompeListActivity list = AppDriver.launch();
        RegisterCompeActivity compe = newCompe(list);
        // imgRef lists past competitions; with none yet it shows a message instead.
        click(compe, R.id.imgRef);
        assertEquals("過去に参加したコンペがありません", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Back with nothing typed leaves without asking.
        back(compe);
        assertNull(dialog());
        list = (ShowCompeListActivity) next(compe);

        // Creating one competition gives the app a past competition and a past member to offer.
        ShowConfirmCompeInfoActivity past = AppDriver.createCompetition(list, "春季コンペ", "20260410", "鈴木一郎", 1, 3);
        back(past);
        compe = newCompe((ShowCompeListActivity) next(past));
        click(compe, R.id.imgRef);
        assertEquals("過去に参加したコンペ", shadowOf(dialog()).getTitle().toString());
        assertEquals(List.of("春季コンペ"), items(dialog()));
        // Choosing the item fills in the competition name.
        shadowOf(dialog()).clickOnItem(0);
        AppDriver.idle();
        assertEquals("春季コンペ", text(compe, R.id.txtCompeName));

        type(compe, R.id.txtEventDate, "20261220");
        // The course is chosen first because the form does not move on without one.
        RegisterCompeMakerActivity maker = (RegisterCompeMakerActivity) clickNext(withCourse(compe), R.id.btnHeader);
        // imgRef is visible now that a past member exists; with none, it is GONE, as the next test
        // shows.
        assertEquals(View.VISIBLE, maker.findViewById(R.id.imgRef).getVisibility());
        click(maker, R.id.imgRef);
        assertEquals("過去の参加メンバー", shadowOf(dialog()).getTitle().toString());
        assertEquals(List.of("鈴木一郎"), items(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        AppDriver.idle();
        assertEquals("鈴木一郎", text(maker, R.id.txtPlayer));
        // The past member brings back handicap 12, which createCompetition typed, and no birthday,
        // since none was given.
        assertEquals("12", text(maker, R.id.txtHandiCap));
        assertEquals("", text(maker, R.id.txtBirth));
    }

    @Test
    public void organizerChecksShowTheirMessages() {
        RegisterCompeActivity compe = newCompe(AppDriver.launch());
        type(compe, R.id.txtCompeName, "秋季コンペ");
        type(compe, R.id.txtEventDate, "20261220");
        RegisterCompeMakerActivity maker = (RegisterCompeMakerActivity) clickNext(withCourse(compe), R.id.btnHeader);
        // With no past members, the organizer's reference button is hidden.
        assertEquals(View.GONE, maker.findViewById(R.id.imgRef).getVisibility());

        // The birthday is optional, so leaving it empty adds no message.
        click(maker, R.id.btnHeader);
        assertEquals("名前を入力してください" + NL + "ハンディキャップを２桁までの数値で入力してください" + NL
                + "組を２桁までの数値で入力してください", error());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        type(maker, R.id.txtPlayer, "山田太郎");
        // Feb 31 fails the birthday check, 100 has three digits, and group 0 is refused as well.
        type(maker, R.id.txtBirth, "19800231");
        type(maker, R.id.txtHandiCap, "100");
        type(maker, R.id.txtGroupNumber, "0");
        click(maker, R.id.btnHeader);
        assertEquals("誕生日に正しい日付を入力してください" + NL + "ハンディキャップを２桁までの数値で入力してください" + NL
                + "組を２桁までの数値で入力してください", error());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // A word fails the handicap check, and 100 fails the group check.
        type(maker, R.id.txtHandiCap, "ten");
        type(maker, R.id.txtGroupNumber, "100");
        // Focusing the birthday and then the name reformats the valid date with slashes, and the
        // check still accepts that form.
        maker.findViewById(R.id.txtBirth).requestFocus();
        type(maker, R.id.txtBirth, "19800501");
        maker.findViewById(R.id.txtPlayer).requestFocus();
        assertEquals("1980/05/01", text(maker, R.id.txtBirth));
        click(maker, R.id.btnHeader);
        assertEquals("ハンディキャップを２桁までの数値で入力してください" + NL + "組を２桁までの数値で入力してください", error());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // The widest values that pass: "+99" for the handicap and 99 for the group.
        type(maker, R.id.txtHandiCap, "+99");
        type(maker, R.id.txtGroupNumber, "99");
        ((RadioGroup) maker.findViewById(R.id.rgpInOut)).check(R.id.rdoIn);
        ShowConfirmCompeInfoActivity confirm = (ShowConfirmCompeInfoActivity) clickNext(maker, R.id.btnHeader);
        StringBuilder members = new StringBuilder();
        AppDriver.texts(confirm.findViewById(R.id.tblMember), members);
        // IN comes from rdoIn, and the birthday is shown in Japanese form.
        assertEquals("IN 99組 山田太郎 1980年05月01日 HDCP:+99", members.toString().trim());
    }

    @Test
    public void courseSearchListsAreasAndFiltersCoursesAsTyped() {
        SearchCourseAreaActivity areas = (SearchCourseAreaActivity) clickNext(newCompe(AppDriver.launch()),
                R.id.rowCourseName);
        assertEquals("エリア選択", text(areas, R.id.lblTitle));
        // Rows are read as text, so each area's first prefecture row carries the area name too, as
        // in 関東 千葉県.
        assertEquals(Arrays.asList("北海道 北海道", "関東 千葉県", "東京都", "神奈川県", "近畿 大阪府", "兵庫県"), AppDriver.rows(areas));

        clickRow(areas, "東京都");
        // 東京都 is not its area's first row; the area's name still goes on with it.
        Intent toCourses = shadowOf(areas).getNextStartedActivity();
        // The GolconBean extra carries the area name in its course info.
        assertEquals("関東", ((GolconBean) toCourses.getSerializableExtra("entGolconBeanTemp")).entCourseInfoBean.strAreaName);
        // Built with a controller instead of next() so that recreate() can be called below.
        ActivityController<SearchCourseActivity> screen = Robolectric.buildActivity(SearchCourseActivity.class, toCourses).setup();
        AppDriver.idle();
        SearchCourseActivity courses = screen.get();
        assertEquals("東京都", text(courses, R.id.lblTitle));
        // The new-course entry is shown above the results.
        assertEquals(View.VISIBLE, courses.findViewById(R.id.grpNewCourse).getVisibility());
        assertEquals(Arrays.asList(AppDriver.COURSE, "武蔵野グリーンゴルフ倶楽部", "青梅リバーサイドゴルフ"), AppDriver.rows(courses));
        // The filter keeps names that contain the typed text anywhere.
        type(courses, R.id.txtSearch, "ゴルフ");
        assertEquals(Arrays.asList("武蔵野グリーンゴルフ倶楽部", "青梅リバーサイドゴルフ"), AppDriver.rows(courses));
        type(courses, R.id.txtSearch, "リバー");
        assertEquals(List.of("青梅リバーサイドゴルフ"), AppDriver.rows(courses));
        // Turned (made again), the screen filters the reloaded list by the restored text.
        screen.recreate();
        AppDriver.idle();
        courses = screen.get();
        assertEquals(List.of("青梅リバーサイドゴルフ"), AppDriver.rows(courses));
        // Clearing the text brings back all three courses.
        type(courses, R.id.txtSearch, "");
        assertEquals(3, AppDriver.rows(courses).size());
    }

    @Test
    public void newCourseStartsWithDefaultHolesAndItsChecksShowTheirMessages() {
        SearchCourseAreaActivity areas = (SearchCourseAreaActivity) clickNext(newCompe(AppDriver.launch()),
                R.id.rowCourseName);
        RegisterCourseInfoActivity course = newCourse(areas);
        assertEquals("", text(course, R.id.txtCourseName));
        List<String> holes = AppDriver.rows(course);
        assertEquals(18, holes.size());
        for (int i = 1; i <= 18; i++) {
            // Default hole i is par 4 with handicap i, so each handicap from 1 to 18 is used once.
            assertEquals(i + "H パー 4 ハンディキャップ " + i, holes.get(i - 1));
        }
        // Nothing edited: re-search goes straight back to the areas.
        course = newCourse((SearchCourseAreaActivity) reSearch(course));

        // The default holes pass the handicap rule, so only the missing name fails.
        click(course, R.id.btnHeader);
        assertEquals("コース名を入力してください", error());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        clickRow(course, "2H");
        EntryCourseInfoActivity entry = (EntryCourseInfoActivity) next(course);
        // Handicaps 19, 0 and empty each show the range error on Back, and the editor stays open.
        for (String handicap : new String[] {"19", "0", ""}) {
            type(entry, R.id.txtHdcp, handicap);
            back(entry);
            assertEquals(handicap, "ハンディキャップを 1～18 で入力してください", error());
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertNull(dialog());
        }
        // None of the rejected Backs started a screen.
        assertNull(shadowOf(entry).getNextStartedActivity());
        ((RadioGroup) entry.findViewById(R.id.rdgPar)).check(R.id.rdbPar7);
        // Handicap 1 is already hole 1's; the editor accepts it, and the course screen catches the
        // duplicate on saving.
        type(entry, R.id.txtHdcp, "1");
        back(entry);
        course = (RegisterCourseInfoActivity) next(entry);
        assertEquals("2H パー 7 ハンディキャップ 1", AppDriver.rows(course).get(1));

        click(course, R.id.btnHeader);
        // Holes 1 and 2 now both have handicap 1.
        assertEquals("コース名を入力してください" + NL + "ハンディキャップは各ホールで異なる数値にしてください", error());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // With a hole edited, Back and re-search both ask first, and Negative on each keeps the
        // screen.
        back(course);
        assertEquals("このまま戻ると設定したコース情報は保存されません", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // reSearch returns null here, because nothing starts until the dialog is answered.
        reSearch(course);
        assertEquals("コースの再検索", shadowOf(dialog()).getTitle().toString());
        assertEquals("入力されたコースデータはリセットされます", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(course).getNextStartedActivity());

        type(course, R.id.txtCourseName, "新設コース");
        clickRow(course, "1H");
        entry = (EntryCourseInfoActivity) next(course);
        // Hole 1 takes handicap 2, which hole 2 gave up, so every handicap is unique again.
        type(entry, R.id.txtHdcp, "2");
        back(entry);
        course = (RegisterCourseInfoActivity) next(entry);
        // A name and unique handicaps let the header button return to the competition form.
        RegisterCompeActivity compe = (RegisterCompeActivity) clickNext(course, R.id.btnHeader);
        assertEquals("新設コース", text(compe, R.id.lblCourseName));
    }

    private static RegisterCompeActivity newCompe(ShowCompeListActivity list) {
        return (RegisterCompeActivity) clickNext(list, R.id.imgCreateCompe);
    }

    /** Picks the catalogue course through the course screens and returns to the competition. */
    private static RegisterCompeActivity withCourse(RegisterCompeActivity compe) {
        SearchCourseAreaActivity areas = (SearchCourseAreaActivity) clickNext(compe, R.id.rowCourseName);
        clickRow(areas, "東京都");
        SearchCourseActivity courses = (SearchCourseActivity) next(areas);
        clickRow(courses, AppDriver.COURSE);
        return (RegisterCompeActivity) clickNext(next(courses), R.id.btnHeader);
    }

    private static RegisterCourseInfoActivity newCourse(SearchCourseAreaActivity areas) {
        clickRow(areas, "東京都");
        // grpNewCourse on the course list opens an empty course screen with default holes.
        return (RegisterCourseInfoActivity) clickNext(next(areas), R.id.grpNewCourse);
    }

    /** Taps the course screen's footer button that searches the course again. */
    private static Activity reSearch(RegisterCourseInfoActivity course) {
        ListView list = course.getListView();
        // The footer is the last item of the ListView's own adapter, which includes it, unlike the
        // getListAdapter that rows() uses.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("コースを再検索", ((Button) footer).getText().toString());
        footer.performClick();
        AppDriver.idle();
        // peek leaves the intent in place for next(); null means the screen asked a question first
        // and started nothing.
        return shadowOf(course).peekNextStartedActivity() == null ? null : next(course);
    }


    private static List<String> items(AlertDialog dialog) {
        // The dialog's list entries are CharSequences, so they are compared as strings.
        return Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString).toList();
    }

    /** The message of the error dialog showing. */
    private static String error() {
        AlertDialog dialog = dialog();
        // Also asserts the title, so any dialog that is not an error fails here.
        assertEquals("エラー", shadowOf(dialog).getTitle().toString());
        return message(dialog);
    }
}
