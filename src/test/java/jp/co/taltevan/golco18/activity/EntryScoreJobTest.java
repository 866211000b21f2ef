/*
 * Drives score and comment entry through the app's own screens. Each test builds a competition
 * through AppDriver, starts play and opens EntryScoreActivity, then works the list rows through
 * the static helpers. Every row helper calls rows() first; rows() idles the looper and checks that
 * one child is laid out per adapter item, so getChildAt(row) finds a real row. openComment and
 * closeComment share commentRequest and must be called in that order: the first records the
 * started-for-result intent, and the second hands the comment screen's result back against it.
 * EntryScoreRulesTest imports the package-private helpers.
 */
package jp.co.taltevan.golco18.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Score and comment entry (EntryScoreActivity, EntryCommentActivity) through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class EntryScoreJobTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void entersAndSavesAHoleForTheGroup() throws Exception {
        // The trailing 2, 1 place a person in OUT group 1; the third test passes 2, 2 and gets
        // "OUT 2組". All three members share one group, so one entry screen lists them all.
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "春季コンペ", "20261220", "山田太郎", 2, 1);
        compe = AppDriver.addMember(compe, "佐藤次郎", "24", 2, 1);
        compe = AppDriver.addMember(compe, "鈴木三郎", "6", 2, 1);
        EntryScoreActivity entry = AppDriver.openEntry(AppDriver.startPlay(compe));

        // During play the group bar is hidden; group labels and switching only show up in the
        // owner's edit after the end, as the third test checks.
        assertEquals(View.GONE, entry.findViewById(R.id.layoutGroup).getVisibility());
        // hole() joins the PAR and HDCP labels; the first hole of OUT reads par 4, HDCP 7.
        assertEquals("PAR 4 HDCP 7", hole(entry));
        // Untouched rows show the hole's par, 4, but the second test shows that this value is not
        // yet a score: saving fails until the score label is tapped.
        assertEquals(Arrays.asList("山田太郎 コメント － 4 ＋", "佐藤次郎 コメント － 4 ＋", "鈴木三郎 コメント － 4 ＋"), rows(entry));
        AppDriver.click(entry, R.id.btnHowTo);
        assertEquals(View.VISIBLE, entry.findViewById(R.id.scoreHelpLayout2).getVisibility());
        AppDriver.click(entry, R.id.btnCloseHelp);
        // Advances the main looper one second so that work posted with a delay after the close
        // runs before the visibility check.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, entry.findViewById(R.id.scoreHelpLayout2).getVisibility());

        // The first row only confirms the shown 4. The second row goes 4 → 5 → 6 through plus
        // alone, and the third row goes 4 → 3 through minus.
        tap(entry, 0, R.id.lblScore);
        tap(entry, 1, R.id.btnPlus);
        tap(entry, 1, R.id.btnPlus);
        tap(entry, 2, R.id.btnMinus);
        // Drawn again, the rows keep what was entered.
        ((BaseAdapter) entry.getListAdapter()).notifyDataSetChanged();
        assertEquals(Arrays.asList("山田太郎 コメント － 4 ＋", "佐藤次郎 コメント － 6 ＋", "鈴木三郎 コメント － 3 ＋"), rows(entry));
        // Next hole stays disabled while the hole's scores are unsaved.
        assertFalse(entry.findViewById(R.id.btnNextHole).isEnabled());
        AppDriver.click(entry, R.id.btnSaveScore);
        // Once saved, each row drops its buttons and shows only the name and the score.
        assertEquals(Arrays.asList("山田太郎 4", "佐藤次郎 6", "鈴木三郎 3"), rows(entry));

        clickEnabled(entry, R.id.btnNextHole);
        // The second hole of OUT: par 4, HDCP 11.
        assertEquals("PAR 4 HDCP 11", hole(entry));
        for (int i = 0; i < 3; i++) {
            tap(entry, i, R.id.lblScore);
        }
        // Back with unsaved changes asks first. The positive answer saves, and the screen lands on
        // the leaderboard host.
        AppDriver.back(entry);
        assertEquals("変更したスコアを確定しますか？", AppDriver.message(AppDriver.dialog()));
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity board = AppDriver.next(entry);
        assertEquals(ShowLeaderboardHostActivity.class, board.getClass());

        entry = (EntryScoreActivity) AppDriver.clickNext(board, R.id.btnInputScore);
        // The leaderboard reopens entry at the third hole (par 3, HDCP 17), the one after the two
        // saved holes, which shows that the confirm dialog saved the second hole.
        assertEquals("PAR 3 HDCP 17", hole(entry));

        // Entry opened from the hole-by-hole card starts on the same hole, and Back returns to
        // that card rather than to the leaderboard.
        Activity card = AppDriver.clickNext(entry, R.id.btnHoleByHole);
        entry = (EntryScoreActivity) AppDriver.clickNext(card, R.id.btnInputScore);
        assertEquals("PAR 3 HDCP 17", hole(entry));
        AppDriver.back(entry);
        assertEquals(ShowHolebyholeActivity.class, AppDriver.next(entry).getClass());
    }

    @Test
    public void commentIsSavedWithTheScoreAndClearedWhenEmptied() throws Exception {
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "月例コンペ", "20261220", "山田太郎", 2, 1);
        EntryScoreActivity entry = AppDriver.openEntry(AppDriver.startPlay(compe));

        // The comment screen is started for a result; openComment fires it and builds the screen
        // by hand.
        EntryCommentActivity comment = openComment(entry, 0);
        assertEquals("コメント入力", AppDriver.text(comment, R.id.lblTitle));
        // Preset buttons append to the text, so two presses join the phrases with nothing between
        // them.
        preset(comment, "ナイスショット！").performClick();
        preset(comment, "バーディー！").performClick();
        assertEquals("ナイスショット！バーディー！", AppDriver.text(comment, R.id.txtComment));
        // The soft keyboard's action key (it sends no key event) closes the keyboard.
        ((TextView) comment.findViewById(R.id.txtComment)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        closeComment(entry, comment);
        // With a comment set, the row's button switches from コメント to コメント有.
        assertEquals(Arrays.asList("山田太郎 コメント有 － 4 ＋"), rows(entry));

        // A comment alone is not a score: the row's shown 4 was never confirmed, so saving raises
        // g160_save_error.
        AppDriver.click(entry, R.id.btnSaveScore);
        AlertDialog error = AppDriver.dialog();
        assertEquals(entry.getString(R.string.g160_save_error), AppDriver.message(error));
        AppDriver.press(error, DialogInterface.BUTTON_POSITIVE);
        tap(entry, 0, R.id.lblScore);
        AppDriver.click(entry, R.id.btnSaveScore);
        assertEquals(Arrays.asList("山田太郎 4"), rows(entry));

        // Editing the saved hole reopens the same comment text.
        AppDriver.click(entry, R.id.btnEditScore);
        comment = openComment(entry, 0);
        assertEquals("ナイスショット！バーディー！", AppDriver.text(comment, R.id.txtComment));
        // Emptying the text must clear the comment, not keep the old one.
        AppDriver.type(comment, R.id.txtComment, "");
        closeComment(entry, comment);
        assertEquals(Arrays.asList("山田太郎 コメント － 4 ＋"), rows(entry));
        AppDriver.click(entry, R.id.btnSaveScore);

        // Opened again after the save, the row shows the plain comment button and an empty text,
        // so the clearing was stored.
        AppDriver.click(entry, R.id.btnEditScore);
        assertEquals(Arrays.asList("山田太郎 コメント － 4 ＋"), rows(entry));
        assertEquals("", AppDriver.text(openComment(entry, 0), R.id.txtComment));
    }

    @Test
    public void ownerEditsEveryGroupAfterTheCompetitionEnds() throws Exception {
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "秋季コンペ", "20261220", "山田太郎", 2, 1);
        compe = AppDriver.addMember(compe, "佐藤次郎", "24", 2, 1);
        compe = AppDriver.addMember(compe, "高橋四郎", "18", 2, 2);
        // Ending play makes the edit button available to the owner.
        compe = endCompetition(AppDriver.startPlay(compe));

        EntryScoreActivity entry = (EntryScoreActivity) AppDriver.clickNext(compe, R.id.btnEditScore);
        // In the owner's edit the footer buttons are hidden.
        assertEquals(View.GONE, entry.findViewById(R.id.layoutFooterButtons).getVisibility());
        assertEquals("OUT 1組", AppDriver.text(entry, R.id.lblGroup));
        assertEquals(Arrays.asList("山田太郎 コメント － 4 ＋", "佐藤次郎 コメント － 4 ＋"), rows(entry));
        AppDriver.click(entry, R.id.btnNextGroup);
        assertEquals("OUT 2組", AppDriver.text(entry, R.id.lblGroup));
        // The only OUT 2 member goes from 4 to 5 by plus alone, which counts as an entered score.
        tap(entry, 0, R.id.btnPlus);
        AppDriver.click(entry, R.id.btnSaveScore);
        assertEquals(Arrays.asList("高橋四郎 5"), rows(entry));
        AppDriver.click(entry, R.id.btnPrevGroup);
        assertEquals("OUT 1組", AppDriver.text(entry, R.id.lblGroup));
        // Switching groups keeps the hole: OUT 1 is still on its first hole.
        assertEquals("PAR 4 HDCP 7", hole(entry));

        AppDriver.back(entry);
        compe = (ShowConfirmCompeInfoActivity) AppDriver.next(entry);
        // When edit is opened again, OUT 1 still starts at its first hole, while OUT 2 starts at
        // its second hole (HDCP 11) because its first hole was saved.
        entry = (EntryScoreActivity) AppDriver.clickNext(compe, R.id.btnEditScore);
        AppDriver.click(entry, R.id.btnNextGroup);
        assertEquals("PAR 4 HDCP 11", hole(entry));
    }

    // ---- helpers, shared with EntryScoreRulesTest ----

    /** Ends play as the owner: close, 終了する, then OK on コンペを終了しました。 */
    static ShowConfirmCompeInfoActivity endCompetition(ShowConfirmCompeInfoActivity compe) {
        AppDriver.click(compe, R.id.btnClose);
        // The first positive answer confirms the end, and the second dialog is the notice that
        // play has ended.
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog done = AppDriver.dialog();
        assertEquals("コンペを終了しました。", AppDriver.message(done));
        AppDriver.press(done, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, compe.findViewById(R.id.btnEditScore).getVisibility());
        return compe;
    }

    static String hole(EntryScoreActivity entry) {
        return AppDriver.text(entry, R.id.lblPar) + " " + AppDriver.text(entry, R.id.lblHandi);
    }

    /** The member rows as the list shows them (the looper lays the list out). */
    static List<String> rows(EntryScoreActivity entry) {
        AppDriver.idle();
        ListView list = entry.getListView();
        // A row beyond the laid-out children would make getChildAt return null, so the counts must
        // match before any helper indexes rows.
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            AppDriver.texts(list.getChildAt(i), row);
            // AppDriver.texts appends each view's text into one line; trim drops the outer spaces.
            rows.add(row.toString().trim());
        }
        return rows;
    }

    /** Clicks a view inside the list's row. */
    static void tap(EntryScoreActivity entry, int row, int id) {
        // Called only for the layout and the count check; its result is not used.
        rows(entry);
        entry.getListView().getChildAt(row).findViewById(id).performClick();
        AppDriver.idle();
    }

    static void longPress(EntryScoreActivity entry, int row, int id) {
        rows(entry);
        // A long press on minus is how a member retires.
        entry.getListView().getChildAt(row).findViewById(id).performLongClick();
        AppDriver.idle();
    }

    /** Clicks a button the user can press, failing if it is disabled. */
    static void clickEnabled(Activity activity, int id) {
        assertTrue(activity.findViewById(id).isEnabled());
        AppDriver.click(activity, id);
    }

    /**
     * The request recorded by openComment, which closeComment needs in order to route the result
     * back.
     */
    private static ShadowActivity.IntentForResult commentRequest;

    private static EntryCommentActivity openComment(EntryScoreActivity entry, int row) {
        rows(entry);
        View r = entry.getListView().getChildAt(row);
        // A row shows btnComment while it has no comment and btnCommentHas once it has one, so
        // whichever is visible is clicked.
        View button = r.findViewById(R.id.btnComment).getVisibility() == View.VISIBLE
                ? r.findViewById(R.id.btnComment) : r.findViewById(R.id.btnCommentHas);
        button.performClick();
        commentRequest = shadowOf(entry).getNextStartedActivityForResult();
        // The comment screen uses request code 160; FollowCompeJobTest.comment passes the same
        // code directly.
        assertEquals(160, commentRequest.requestCode);
        // Robolectric records the start but does not launch the activity, so it is built here from
        // the recorded intent.
        EntryCommentActivity comment = Robolectric.buildActivity(EntryCommentActivity.class, commentRequest.intent).setup().get();
        AppDriver.idle();
        return comment;
    }

    private static void closeComment(EntryScoreActivity entry, EntryCommentActivity comment) {
        AppDriver.click(comment, R.id.btnHeader);
        assertTrue(comment.isFinishing());
        // The stored intent is passed so that the result is matched to the pending request for it.
        shadowOf(entry).receiveResult(commentRequest.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        AppDriver.idle();
    }

    private static Button preset(EntryCommentActivity comment, String text) {
        ViewGroup table = (ViewGroup) comment.findViewById(R.id.table);
        // The preset table holds rows of buttons; contentEquals compares the label as a
        // CharSequence.
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                Button button = (Button) row.getChildAt(j);
                if (text.contentEquals(button.getText())) {
                    return button;
                }
            }
        }
        // Fails the test when no preset button carries the text.
        throw new AssertionError("no preset " + text);
    }
}
