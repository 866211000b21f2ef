/*
 * Each test starts from a launched competition list and drives one preparation task through the
 * real screens: editing the competition, its course holes and its members, filling from a past
 * competition, mailing the invitation, joining from a second device, and the list's how-to link
 * and back-press exit. AppDriver.next and clickNext build the activity that the previous screen
 * started. Each step therefore works on the screen returned by the call before it. AppDriver.idle
 * runs before views are read once a screen is rebuilt or a dialog item is picked.
 */
package jp.co.taltevan.golco18.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioGroup;
import java.util.ArrayList;
import java.util.List;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Preparing a competition in status 1: one test for each thing its screen lets the user do. */
@RunWith(RobolectricTestRunner.class)
public class PrepareCompeJobTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void editsNameAndDate() {
        ShowCompeListActivity list = AppDriver.launch();
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(list, "春季コンペ", "20261010", "山田太郎", 2, 1);

        // Opened from an existing competition, the register screen works in edit mode.
        RegisterCompeActivity edit = (RegisterCompeActivity) AppDriver.clickNext(compe, R.id.linCompeInfo);
        assertEquals("コンペ編集", AppDriver.text(edit, R.id.lblTitle));
        // The date stored from "20261010" is shown back in the slash form.
        assertEquals("2026/10/10", AppDriver.text(edit, R.id.txtEventDate));
        AppDriver.type(edit, R.id.txtCompeName, "夏季コンペ");
        AppDriver.type(edit, R.id.txtEventDate, "20260705");
        compe = (ShowConfirmCompeInfoActivity) AppDriver.clickNext(edit, R.id.btnHeader);
        assertNull(AppDriver.dialog());
        assertEquals("夏季コンペ", AppDriver.text(compe, R.id.lblCompeName));
        // The summary writes the date without zero padding, while the list row below pads month
        // and day.
        assertEquals("2026年7月5日", AppDriver.text(compe, R.id.lblDate));

        AppDriver.back(compe);
        list = (ShowCompeListActivity) AppDriver.next(compe);
        assertEquals(List.of("2026年07月05日 夏季コンペ 1人"), AppDriver.rows(list));
    }

    @Test
    public void editsTheCourseHoles() {
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "春季コンペ", "20261010", "山田太郎", 2, 1);

        AppDriver.click(compe, R.id.linCourse);
        // Built by hand through an ActivityController, instead of through AppDriver.next, so the
        // test can pause, resume and recreate the same screen.
        ActivityController<RegisterCourseInfoActivity> screen = Robolectric.buildActivity(RegisterCourseInfoActivity.class,
                shadowOf(compe).getNextStartedActivity()).setup();
        AppDriver.idle();
        // Paused and resumed, the screen keeps one re-search button; turned (made again), it shows no error.
        screen.pause().resume();
        AppDriver.idle();
        // After a pause and resume the list must still have exactly one footer.
        assertEquals(1, screen.get().getListView().getFooterViewsCount());
        // Recreating the screen rebuilds it from scratch; it must come back with no error dialog.
        screen.recreate();
        AppDriver.idle();
        assertNull(AppDriver.dialog());
        RegisterCourseInfoActivity course = screen.get();
        AppDriver.clickRow(course, "1H");
        EntryCourseInfoActivity hole = (EntryCourseInfoActivity) AppDriver.next(course);
        ((RadioGroup) hole.findViewById(R.id.rdgPar)).check(R.id.rdbPar5);
        AppDriver.back(hole);
        course = (RegisterCourseInfoActivity) AppDriver.next(hole);
        AppDriver.type(course, R.id.txtCourseName, "多摩ヒルズCC");
        compe = (ShowConfirmCompeInfoActivity) AppDriver.clickNext(course, R.id.btnHeader);
        assertNull(AppDriver.dialog());
        assertEquals("多摩ヒルズCC", AppDriver.text(compe, R.id.lblCourse));

        // Opened again, the course screen reads the saved holes back from the service.
        course = (RegisterCourseInfoActivity) AppDriver.clickNext(compe, R.id.linCourse);
        List<String> rows = AppDriver.rows(course);
        // Hole 1 kept its handicap 7 and now has par 5.
        assertEquals("1H パー 5 ハンディキャップ 7", rows.get(0));
        // Hole 2 was never touched and keeps par 4 and handicap 11.
        assertEquals("2H パー 4 ハンディキャップ 11", rows.get(1));
        assertEquals("多摩ヒルズCC", AppDriver.text(course, R.id.txtCourseName));
    }

    @Test
    public void addsChangesAndDeletesAMember() {
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "春季コンペ", "20261010", "山田太郎", 2, 1);
        ShowMemberListActivity members = (ShowMemberListActivity) AppDriver.clickNext(compe, R.id.linMember);
        // A new competition's member list holds only its organizer, in OUT 1組 with handicap 12.
        assertEquals(List.of("OUT 1組 山田太郎  HDCP:12"), AppDriver.rows(members));

        members = AppDriver.addMember(members, "鈴木一郎", "19800501", "20", 1, 1);
        assertEquals(List.of("OUT 1組 山田太郎  HDCP:12", "IN 1組 鈴木一郎 1980年05月01日 HDCP:20"), AppDriver.rows(members));

        AppDriver.clickRow(members, "鈴木一郎");
        RegisterMemberActivity edit = (RegisterMemberActivity) AppDriver.next(members);
        // The birthday entered as "19800501" comes back in slash form on the edit screen.
        assertEquals("1980/05/01", AppDriver.text(edit, R.id.txtBirth));
        AppDriver.type(edit, R.id.txtHandiCap, "18");
        members = (ShowMemberListActivity) AppDriver.clickNext(edit, R.id.btnHeader);
        assertEquals("IN 1組 鈴木一郎 1980年05月01日 HDCP:18", AppDriver.rows(members).get(1));

        AppDriver.clickRow(members, "鈴木一郎");
        edit = (RegisterMemberActivity) AppDriver.next(members);
        AppDriver.click(edit, R.id.btnDelete);
        AlertDialog confirm = AppDriver.dialog();
        assertEquals("メンバーの削除", shadowOf(confirm).getTitle().toString());
        assertEquals("このメンバーを削除しますか？", AppDriver.message(confirm));
        // Only the positive button of this confirmation deletes the member; the list then shows
        // only the organizer again.
        AppDriver.press(confirm, DialogInterface.BUTTON_POSITIVE);
        members = (ShowMemberListActivity) AppDriver.next(edit);
        assertEquals(List.of("OUT 1組 山田太郎  HDCP:12"), AppDriver.rows(members));
    }

    @Test
    public void fillsANewMemberFromAPastCompetition() {
        ShowCompeListActivity list = AppDriver.launch();
        // The first competition is made without a past one, with a birthday for its organizer, so
        // a past member with a birthday exists.
        ShowConfirmCompeInfoActivity past = create(list, false, "春季コンペ", "山田太郎", "19700315");
        AppDriver.back(past);
        list = (ShowCompeListActivity) AppDriver.next(past);

        // The second competition follows the first and has a different organizer with no birthday.
        ShowConfirmCompeInfoActivity compe = create(list, true, "秋季コンペ", "佐藤花子", "");
        ShowMemberListActivity members = (ShowMemberListActivity) AppDriver.clickNext(compe, R.id.linMember);
        RegisterMemberActivity add = (RegisterMemberActivity) AppDriver.clickNext(members, R.id.btnRegMember);
        // imgRef on the member screen offers the members of past competitions.
        AppDriver.click(add, R.id.imgRef);
        AlertDialog pick = AppDriver.dialog();
        assertEquals("過去の参加メンバー", shadowOf(pick).getTitle().toString());
        // The one entry is the past competition's organizer.
        assertEquals(1, pick.getListView().getCount());
        shadowOf(pick).clickOnItem(0);
        AppDriver.idle();
        assertEquals("山田太郎", AppDriver.text(add, R.id.txtPlayer));
        assertEquals("1970/03/15", AppDriver.text(add, R.id.txtBirth));
        // Picking the entry fills name, birthday in slash form and handicap.
        assertEquals("12", AppDriver.text(add, R.id.txtHandiCap));
    }

    @Test
    public void mailsTheInvitation() {
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "春季コンペ", "20261010", "山田太郎", 2, 1);
        ShowMemberListActivity members = AppDriver.addMember(
                (ShowMemberListActivity) AppDriver.clickNext(compe, R.id.linMember), "鈴木一郎", "19800501", "20", 1, 1);
        AppDriver.back(members);
        compe = (ShowConfirmCompeInfoActivity) AppDriver.next(members);

        // On the summary screen, btnHeader sends the invitation mail.
        AppDriver.click(compe, R.id.btnHeader);
        Intent mail = AppDriver.sentMail(compe);
        assertEquals("【ゴルコン18】春季コンペ 開催のお知らせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body lists each group under a bracketed header, OUT before IN. The course line uses
        // AppDriver.COURSE because the course was never renamed.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("春季コンペ  開催のお知らせ\n\n"
                + "開催日: 2026年10月10日\nコース: " + AppDriver.COURSE + "\n\n参加メンバー(敬称略):\n"
                + "[OUT 1組]\n山田太郎  HDCP:12\n[IN 1組]\n鈴木一郎 1980年05月01日 HDCP:20\n\n\n---"));
    }

    @Test
    public void secondDeviceJoinsWithTheGroupsJoinId() {
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "春季コンペ", "20261010", "山田太郎", 2, 1);
        // The join ID of the organizer's group, as members.php gave it to the app.
        AppDriver.click(compe, R.id.linMember);
        // Opening the member list passes the whole bean in its intent, which is where the join ID
        // can be read.
        GolconBean bean = (GolconBean) shadowOf(compe).getNextStartedActivity().getSerializableExtra("entGolconBean");
        // The first member in the list is the organizer, and their Id serves as the join ID.
        String jid = bean.MemberInfoList().get(0).Id;

        // With the stored UID emptied, the next launch starts with an empty competition list.
        PreferenceManager.getPreference().putUID("");
        ShowCompeListActivity list = AppDriver.launch();
        assertEquals(0, list.getListAdapter().getCount());
        // A malformed ID gets an error dialog and adds nothing.
        AppDriver.join(list, "ABC-123");
        assertEquals("参加用IDが正しくありません。", AppDriver.message(AppDriver.dialog()));
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getListAdapter().getCount());

        // Confirmed while the list is still loading, the join still goes through.
        List<Runnable> held = new ArrayList<>();
        // Background tasks are held instead of run, so the list is still loading when the join is
        // confirmed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        list = AppDriver.open(ShowCompeListActivity.class, new Intent());
        AppDriver.join(list, jid);
        // Direct execution is restored before the held tasks run, so any task they start also runs
        // at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        AppDriver.idle();
        assertNull(AppDriver.dialog());
        assertEquals(List.of("2026年10月10日 春季コンペ 1人"), AppDriver.rows(list));
        AppDriver.clickRow(list, "春季コンペ");
        // peek leaves the started intent in place for AppDriver.next.
        bean = (GolconBean) shadowOf(list).peekNextStartedActivity().getSerializableExtra("entGolconBean");
        // OwnerFlag 0 marks the joined competition as not owned on this device.
        assertEquals(0, bean.entCompeInfoBean.OwnerFlag);
        compe = (ShowConfirmCompeInfoActivity) AppDriver.next(list);
        assertEquals("春季コンペ", AppDriver.text(compe, R.id.lblCompeName));
    }

    @Test
    public void listOpensTheHowToAndLeavesOnASecondBackWithinTwoSeconds() {
        ShowCompeListActivity list = AppDriver.launch();
        // The how-to button starts a view intent for a fixed web page instead of an app screen.
        AppDriver.click(list, R.id.btnHowTo);
        Intent howTo = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, howTo.getAction());
        assertEquals("http://www.golfapp.example/operation.html", howTo.getDataString());

        AppDriver.back(list);
        // The first back only shows the exit hint and keeps the list open.
        assertEquals(list.getString(R.string.g020_pop_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        AppDriver.back(list);
        // A second back, with no time advanced in between, finishes the list.
        assertTrue(list.isFinishing());
    }


    /**
     * Creates a competition as AppDriver.createCompetition does (OUT 1, HDCP 12), with the
     * organizer's birthday, and if asked first picks the list's only competition with the create
     * screen's imgRef as the past one it follows.
     */
    private static ShowConfirmCompeInfoActivity create(ShowCompeListActivity list, boolean fromPast, String name,
            String organizer, String birth) {
        // imgCreateCompe opens the screen for a new competition.
        RegisterCompeActivity compe = (RegisterCompeActivity) AppDriver.clickNext(list, R.id.imgCreateCompe);
        if (fromPast) {
            // With a past competition chosen, the new one follows it; the dialog lists the past
            // competitions and the first is picked.
            AppDriver.click(compe, R.id.imgRef);
            assertEquals("過去に参加したコンペ", shadowOf(AppDriver.dialog()).getTitle().toString());
            shadowOf(AppDriver.dialog()).clickOnItem(0);
            AppDriver.idle();
        }
        // This overload of createCompetition also takes the organizer's birthday.
        return AppDriver.createCompetition(compe, name, "20261010", organizer, birth, 2, 1);
    }
}
