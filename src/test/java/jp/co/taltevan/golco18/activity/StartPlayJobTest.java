/*
 * Drives the competition screens end to end under Robolectric through AppDriver, which launches
 * the app, creates competitions, adds members, clicks views and returns the activity each click
 * starts. Every test builds a one-member competition with newCompe, and most reach
 * PlayStartActivity through the settlement button. Outcomes are read from dialogs and from which
 * button group ShowConfirmCompeInfoActivity shows: group 1 while in preparation, group 2 once play
 * has started. Purchases go through AppDriver.play, which must be told to let one through before a
 * purchase can succeed.
 */
package jp.co.taltevan.golco18.activity;

import static jp.co.taltevan.golco18.activity.AppDriver.click;
import static jp.co.taltevan.golco18.activity.AppDriver.clickNext;
import static jp.co.taltevan.golco18.activity.AppDriver.dialog;
import static jp.co.taltevan.golco18.activity.AppDriver.message;
import static jp.co.taltevan.golco18.activity.AppDriver.next;
import static jp.co.taltevan.golco18.activity.AppDriver.press;
import static jp.co.taltevan.golco18.activity.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import java.util.List;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartPlayJobTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void unpaidPurchaseLeavesTheCompetitionInPreparation() {
        ShowConfirmCompeInfoActivity compe = newCompe("春季コンペ");
        PlayStartActivity pay = (PlayStartActivity) clickNext(compe, R.id.btnSettlement);
        // The fee is 100 yen per member; here only the creator, so ¥100, and with four members it
        // reads ¥400.
        assertEquals("使用料金 ￥100", text(pay, R.id.btnCompePlay));
        assertEquals("「春季コンペ」(1名)のプレイを開始します。\n使用料金は100円です。", text(pay, R.id.lblComment01));
        assertEquals("ご利用規約", text(pay, R.id.lblLink01));
        assertEquals("お支払いについて", text(pay, R.id.lblLink02));

        // With no purchase let through beforehand, the click ends in this refusal dialog and
        // starts no activity, so the competition stays unpaid.
        click(pay, R.id.btnCompePlay);
        AlertDialog refused = dialog();
        assertEquals("アプリ内課金を利用できません", shadowOf(refused).getTitle().toString());
        assertEquals("Google Playのバージョンが古いため、アプリ内課金を利用できません。", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(pay).getNextStartedActivity());

        AppDriver.back(pay);
        assertInPreparation((ShowConfirmCompeInfoActivity) next(pay));
    }

    @Test
    public void paidPurchaseStartsPlay() throws Exception {
        ShowConfirmCompeInfoActivity compe = newCompe("夏季コンペ");
        PlayStartActivity pay = (PlayStartActivity) clickNext(compe, R.id.btnSettlement);
        // Called before the click that asks for the purchase, so that request is let through.
        AppDriver.play.deliverPurchase();
        click(pay, R.id.btnCompePlay);
        // Robolectric shows no purchase screen, so the test hands Play's answer back itself; 1001
        // has to be the request code PlayStartActivity expects.
        shadowOf(pay).callOnActivityResult(1001, Activity.RESULT_OK, AppDriver.play.purchaseResult());
        AppDriver.idle();

        AlertDialog done = dialog();
        assertEquals("購入完了", shadowOf(done).getTitle().toString());
        assertEquals("[夏季コンペ]の決済が完了しました。", message(done));
        // The token that purchaseResult just recorded must have been consumed by the app.
        assertTrue("purchase consumed", AppDriver.play.ownedTokens().isEmpty());
        press(done, DialogInterface.BUTTON_POSITIVE);
        assertPlaying((ShowConfirmCompeInfoActivity) next(pay));
    }

    @Test
    public void alreadyPaidIdStartsPlayWithoutBuyingAgain() {
        ShowConfirmCompeInfoActivity compe = newCompe("秋季コンペ");
        GolconBean bean = (GolconBean) compe.getIntent().getSerializableExtra("entGolconBean");
        // Saving this competition's id as already paid makes the play button skip buying: no
        // deliverPurchase and no activity result, yet the completion dialog appears.
        PreferenceManager.getPreference().putCompeId(bean.entCompeInfoBean.CompeId);
        PlayStartActivity pay = (PlayStartActivity) clickNext(compe, R.id.btnSettlement);
        click(pay, R.id.btnCompePlay);

        AlertDialog done = dialog();
        assertEquals("[秋季コンペ]の決済が完了しました。", message(done));
        press(done, DialogInterface.BUTTON_POSITIVE);
        assertPlaying((ShowConfirmCompeInfoActivity) next(pay));
    }

    @Test
    public void fiveMembersInOneGroupAreRefused() {
        ShowConfirmCompeInfoActivity compe = newCompe("冬季コンペ");
        ShowMemberListActivity members = (ShowMemberListActivity) clickNext(compe, R.id.linMember);
        // Three more members with the creator's group argument make four in group 1, still
        // allowed, and a fee of 4 × 100 = ¥400.
        for (String name : new String[] {"佐藤", "鈴木", "高橋"}) {
            members = AppDriver.addMember(members, name, "", "20", 2, 1);
        }
        AppDriver.back(members);
        compe = (ShowConfirmCompeInfoActivity) next(members);
        PlayStartActivity pay = (PlayStartActivity) clickNext(compe, R.id.btnSettlement);
        assertEquals("使用料金 ￥400", text(pay, R.id.btnCompePlay));
        // Closing the payment screen returns to the competition unpaid, so its members can still
        // be edited.
        compe = (ShowConfirmCompeInfoActivity) clickNext(pay, R.id.btnCloseDialog);

        // A fifth member in the same group breaks the four-per-group limit, so settlement shows an
        // error dialog instead of starting PlayStartActivity.
        members = AppDriver.addMember((ShowMemberListActivity) clickNext(compe, R.id.linMember), "田中", "", "20", 2, 1);
        AppDriver.back(members);
        compe = (ShowConfirmCompeInfoActivity) next(members);
        click(compe, R.id.btnSettlement);
        AlertDialog refused = dialog();
        assertEquals("エラー", shadowOf(refused).getTitle().toString());
        assertEquals("グループのメンバーは4名以内にしてください", message(refused));
        assertNull(shadowOf(compe).getNextStartedActivity());
        press(refused, DialogInterface.BUTTON_POSITIVE);
        assertInPreparation(compe);
    }

    @Test
    public void idScreenListsEachGroupsJoinIdAndMailsIt() throws Exception {
        ShowConfirmCompeInfoActivity compe = newCompe("記念コンペ");
        // A last argument of 2 puts 佐藤 in group 2, so the ID screen lists two rows.
        ShowMemberListActivity members = AppDriver.addMember((ShowMemberListActivity) clickNext(compe, R.id.linMember), "佐藤", "", "20", 2, 2);
        AppDriver.back(members);
        compe = AppDriver.startPlay((ShowConfirmCompeInfoActivity) next(members));

        ShowIdInfoActivity ids = (ShowIdInfoActivity) clickNext(compe, R.id.btnShowId);
        assertEquals("参加用ID", text(ids, R.id.lblTitle));
        List<String> rows = AppDriver.rows(ids);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("OUT 1組 参加用ID: \\d{8} 山田太郎 メール送信"));
        assertTrue(rows.get(1), rows.get(1).matches("OUT 2組 参加用ID: \\d{8} 佐藤 メール送信"));
        // Split on spaces, a row such as "OUT 2組 参加用ID: 12345678 佐藤 メール送信" gives the eight-digit
        // ID at index 3.
        String id = rows.get(1).split(" ")[3];

        // Builds group 2's row straight from the adapter and clicks its mail button; the mail
        // intent is then read through AppDriver.sentMail.
        View row = ids.getListAdapter().getView(1, null, ids.getListView());
        row.findViewById(R.id.btnSendMail).performClick();
        Intent mail = AppDriver.sentMail(ids);
        assertEquals("【ゴルコン18】記念コンペ 参加用IDのお知らせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body repeats the ID read from the row and shows the date given to newCompe as
        // 20261220 as 2026年12月20日.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "記念コンペ  参加用IDのお知らせ\n\n\n参加用ID: \n\n" + id + "\n\n\n開催日: 2026年12月20日\nコース: " + AppDriver.COURSE + "\n"));

        AppDriver.back(ids);
        assertPlaying((ShowConfirmCompeInfoActivity) next(ids));
    }

    private static ShowConfirmCompeInfoActivity newCompe(String name) {
        // All competitions share the date 20261220 and the creator 山田太郎, who becomes group 1's row
        // on the ID screen.
        return AppDriver.createCompetition(AppDriver.launch(), name, "20261220", "山田太郎", 2, 1);
    }

    private static void assertInPreparation(ShowConfirmCompeInfoActivity compe) {
        assertEquals(View.VISIBLE, compe.findViewById(R.id.lstButtonGroup1).getVisibility());
        assertEquals(View.GONE, compe.findViewById(R.id.lstButtonGroup2).getVisibility());
    }

    /**
     * Play started: the second button group replaces the first, with the leaderboard, ID and close
     * buttons shown.
     */
    private static void assertPlaying(ShowConfirmCompeInfoActivity compe) {
        assertEquals(View.GONE, compe.findViewById(R.id.lstButtonGroup1).getVisibility());
        assertEquals(View.VISIBLE, compe.findViewById(R.id.lstButtonGroup2).getVisibility());
        assertEquals(View.VISIBLE, compe.findViewById(R.id.btnLeaderboard).getVisibility());
        assertEquals(View.VISIBLE, compe.findViewById(R.id.btnShowId).getVisibility());
        assertEquals(View.VISIBLE, compe.findViewById(R.id.btnClose).getVisibility());
    }
}
