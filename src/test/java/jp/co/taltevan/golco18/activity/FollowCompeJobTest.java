/*
 * Follows a competition from the watchers' screens: the leaderboard ranking and its comment
 * ticker, the comment list tab, the hole-by-hole card, a single score, ending play, and the score
 * mail. A second device is imitated in the same process: the stored UID is cleared, the app is
 * launched, the device joins with a group ID read from the owner's ID screen, and the owner's UID
 * is put back afterwards. ownerPlaysTwoHoles, joinId, hole and comment build the shared state that
 * most tests start from. The tab tests reach their child screens through getCurrentActivity and
 * setCurrentTab.
 */
package jp.co.taltevan.golco18.activity;

import static jp.co.taltevan.golco18.activity.AppDriver.click;
import static jp.co.taltevan.golco18.activity.AppDriver.clickNext;
import static jp.co.taltevan.golco18.activity.AppDriver.next;
import static jp.co.taltevan.golco18.activity.AppDriver.text;
import static jp.co.taltevan.golco18.activity.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.web.WebDao;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.RealActivityGroup.class, TabShadows.TabChildren.class})
public class FollowCompeJobTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void leaderboardRanksMembersAndShowsTheComments() throws Exception {
        Map.Entry<String, ShowConfirmCompeInfoActivity> in1 = joinId(ownerPlaysTwoHoles(), "IN 1組");
        ShowLeaderboardHostActivity owner = (ShowLeaderboardHostActivity) clickNext(in1.getValue(), R.id.btnLeaderboard);
        assertEquals("リーダーボード", text(owner, R.id.lblTitle));
        // Rows are rank|name|score|hole. The owner is -1 after two holes. The IN member has not
        // played, so he is ranked 2 with a blank score and hole 0. The retired member is ranked
        // "-" at +1, with only the hole played before retiring.
        assertEquals(List.of("1|山田|-1|2", "2|田中||0", "-|佐藤|+1|1"), ranking(owner));

        // A second device joins IN 1 and enters 田中's eagle on hole 10 with a comment.
        String ownerUid = PreferenceManager.getPreference().getUID();
        EntryScoreActivity entry = scoresOnAnotherDevice(in1.getKey(), "秋季コンペ");
        comment(entry, 0, "イーグル!");
        // Gross 2 on hole 10 (par 4) with handicap 0 is net -2, which puts him first.
        hole(entry, 2);
        AppDriver.back(entry);
        ShowLeaderboardHostActivity host = (ShowLeaderboardHostActivity) next(entry);

        ShowPresentRankingActivity ranking = (ShowPresentRankingActivity) host.getCurrentActivity();
        assertEquals(List.of("1|田中|-2|1", "2|山田|-1|2", "-|佐藤|+1|1"), ranking(host));
        ViewGroup table = (ViewGroup) ranking.findViewById(R.id.tblScore);
        // Child 1 is the first ranked row, a member of this device's group, and it uses
        // bg_leaderboard_table_2; child 2 must use another colour.
        int own = ranking.getResources().getColor(R.color.bg_leaderboard_table_2);
        assertEquals(own, ((ColorDrawable) table.getChildAt(1).findViewById(R.id.lblPlayer).getBackground()).getColor());
        assertTrue(own != ((ColorDrawable) table.getChildAt(2).findViewById(R.id.lblPlayer).getBackground()).getColor());
        ViewGroup ticker = (ViewGroup) ranking.findViewById(R.id.linTicker);
        // Newest comment first, each shown with its hole and name; runs of spaces are collapsed
        // before comparing.
        assertEquals("10H 田中 イーグル! 1H 山田 ナイスバーディー", texts(ticker).replaceAll(" +", " "));
        for (int i = 0; i < ticker.getChildCount(); i++) {
            if (texts(ticker.getChildAt(i)).startsWith("1H")) {
                ticker.getChildAt(i).performClick();
            }
        }
        // The ticker item for hole 1 opens that member's score for hole 1.
        assertScoreOpened(ranking, "山田", 1);

        host.getTabHost().setCurrentTab(1);
        AppDriver.idle();
        ShowCommentListActivity comments = (ShowCommentListActivity) host.getCurrentActivity();
        ListView view = comments.getListView();
        List<String> rows = AppDriver.rows(view.getAdapter(), view);
        // The time is relative and varies, so the rows are matched against a pattern with \S+前.
        assertTrue(rows.toString(), rows.get(0).matches("IN 1 田中 10ホール \\S+前 イーグル!"));
        assertTrue(rows.toString(), rows.get(1).matches("OUT 1 山田 1ホール \\S+前 ナイスバーディー"));
        // The comment from this device's group sits right, and the other group's comment sits
        // left.
        assertEquals(Gravity.RIGHT, side(view, 0));
        assertEquals(Gravity.LEFT, side(view, 1));
        AppDriver.clickRow(comments, "田中");
        assertScoreOpened(comments, "田中", 10);

        // Back on the owner's device: the refresh brings in 田中's score, and his row opens his group.
        PreferenceManager.getPreference().putUID(ownerUid);
        // The header button refreshes the owner's leaderboard, which brings in the other device's
        // eagle.
        click(owner, R.id.btnHeader);
        assertEquals(List.of("1|田中|-2|1", "2|山田|-1|2", "-|佐藤|+1|1"), ranking(owner));
        ranking = (ShowPresentRankingActivity) owner.getCurrentActivity();
        ((ViewGroup) ranking.findViewById(R.id.tblScore)).getChildAt(1).performClick();
        ShowHolebyholeActivity card = (ShowHolebyholeActivity) next(ranking);
        assertEquals("IN 1組", text(card, R.id.lblGroup));
        // His card opens on the IN half with hole 10 gross 2 and net -2 in the subtotal and total
        // cells.
        assertEquals("田中 2 2 -2 2 -2", values(card, 0));
    }

    @Test
    public void holeByHoleShowsEachGroupsCard() throws Exception {
        Activity host = clickNext(ownerPlaysTwoHoles(), R.id.btnLeaderboard);
        ShowHolebyholeActivity card = (ShowHolebyholeActivity) clickNext(host, R.id.btnHoleByHole);
        assertEquals("OUT 1組", text(card, R.id.lblGroup));
        // The half being shown has its own button disabled.
        assertFalse(card.findViewById(R.id.btnOut).isEnabled());
        assertEquals("1 2 3 4 5 6 7 8 9 OUT計", line(card, "lblHole"));
        // OUT par is 4+4+3+5+4+4+3+4+5 = 36.
        assertEquals("4 4 3 5 4 4 3 4 5 36", line(card, "lblPar"));
        assertEquals("7 11 17 1 9 5 15 13 3", line(card, "lblHandi"));
        assertEquals("山田 4 5 9 -1", values(card, 0));
        // The owner (HDCP 12) gets a stroke on hole 1 (HDCP 7) and on hole 2 (HDCP 11). Gross 4 on
        // par 4 is net 3, marked ○; gross 5 on par 4 is net 4, marked －. Together that is -1.
        assertEquals("○－·······", marks(card, 0));
        assertEquals("佐藤 5 － 棄権 +1", values(card, 1));
        // Handicap 0: gross 5 on par 4 is △. The retired hole shows － as text but has no picture.
        assertEquals("△········", marks(card, 1));
        // The third member row is hidden because the group has two members.
        assertEquals(View.GONE, row(card, 2).getVisibility());

        click(card, R.id.btnIn);
        assertEquals("10 11 12 13 14 15 16 17 18 IN計 合計", line(card, "lblHole"));
        assertEquals("4 5 3 4 4 4 3 5 4 36 72", line(card, "lblPar"));
        // No IN holes have been played, so only the totals carried from OUT show.
        assertEquals("山田 9 -1", values(card, 0));
        assertEquals("佐藤 棄権 +1", values(card, 1));

        click(card, R.id.btnOut);
        // A net cell opens the score for that member and hole.
        row(card, 0).findViewById(R.id.lblNet2).performClick();
        assertScoreOpened(card, "山田", 2);
        click(card, R.id.btnNextGroup);
        assertEquals("IN 1組", text(card, R.id.lblGroup));
        // The IN 1 member has no scores, so only his name shows.
        assertEquals("田中", values(card, 0));
        click(card, R.id.btnPrevGroup);
        assertEquals("OUT 1組", text(card, R.id.lblGroup));
    }

    @Test
    public void scoreDetailShowsOneMembersHole() throws Exception {
        ShowLeaderboardHostActivity host = (ShowLeaderboardHostActivity) clickNext(ownerPlaysTwoHoles(), R.id.btnLeaderboard);
        host.getTabHost().setCurrentTab(1);
        AppDriver.idle();
        ShowCommentListActivity comments = (ShowCommentListActivity) host.getCurrentActivity();
        AppDriver.clickRow(comments, "ナイスバーディー");
        ShowScoreActivity score = (ShowScoreActivity) next(comments);
        assertEquals("山田", text(score, R.id.lblTitle));
        // Hole 1, par 4, HDCP 7, gross 4, ○, net (3) after the stroke from handicap 12, and the
        // comment.
        assertEquals("1 4 7 4 ○ (3) ナイスバーディー", String.join(" ", text(score, R.id.lblHole), text(score, R.id.lblPar),
                text(score, R.id.lblHandicap), text(score, R.id.lblGross), text(score, R.id.lblNet),
                text(score, R.id.lblNetNum), text(score, R.id.lblComment)));
    }

    @Test
    public void ownerEndsTheCompetition() throws Exception {
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "納会", "20261227", "山田", 2, 1);
        compe = AppDriver.startPlay(AppDriver.addMember(compe, "佐藤", "0", 2, 1));
        // Hole 1 is entered for both members before the OUT 1 group ID is read.
        Map.Entry<String, ShowConfirmCompeInfoActivity> out1 = joinId(enterHole(compe, 4, 5), "OUT 1組");
        compe = out1.getValue();
        click(compe, R.id.btnClose);
        AlertDialog confirm = AppDriver.dialog();
        assertEquals("コンペ終了", shadowOf(confirm).getTitle().toString());
        // With scores missing, the end dialog warns that only the owner can edit for 24 hours
        // afterwards; the negative answer keeps play going.
        assertEquals("参加者全員のスコア入力が終わっていません。\nコンペ終了後 24 時間以内は、幹事のみスコアの編集ができます。\n"
                + "未入力のスコアは幹事が入力してください。\nこのままコンペを終了しますか？\n", AppDriver.message(confirm));
        AppDriver.press(confirm, DialogInterface.BUTTON_NEGATIVE);

        // Meanwhile a second device in OUT 1 enters the rest: 佐藤 retires and 山田 plays to hole 18 in par.
        String ownerUid = PreferenceManager.getPreference().getUID();
        EntryScoreActivity entry = scoresOnAnotherDevice(out1.getKey(), "納会");
        // The second device opens at hole 2 because hole 1 is saved; there the owner scores par
        // and the second member retires.
        hole(entry, 4, 0);
        // These are the pars of holes 3 to 18. Only the owner's row is entered each time, since
        // the retired member counts as scored.
        for (int par : new int[] {3, 5, 4, 4, 3, 4, 5, 4, 5, 3, 4, 4, 4, 3, 5, 4}) {
            assertTrue(entry.findViewById(R.id.btnNextHole).isEnabled());
            click(entry, R.id.btnNextHole);
            hole(entry, par, 0);
        }
        // Back on the owner's device, with every score in, the dialog drops the missing-score
        // warning.
        PreferenceManager.getPreference().putUID(ownerUid);
        click(compe, R.id.btnClose);
        assertEquals("コンペ終了後 24 時間以内は、幹事のみスコアの編集ができます。\nコンペを終了しますか？\n",
                AppDriver.message(AppDriver.dialog()));
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("コンペを終了しました。", AppDriver.message(AppDriver.dialog()));
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(compe.findViewById(R.id.btnClose).isShown());
        for (int id : new int[] {R.id.btnEditScore, R.id.btnResultCheck, R.id.btnPrint}) {
            assertTrue(compe.findViewById(id).isShown());
        }
        ShowLeaderboardHostActivity result = (ShowLeaderboardHostActivity) clickNext(compe, R.id.btnResultCheck);
        // Par on all 18 holes with handicap 12 gives net -12, and F marks a finished round.
        assertEquals(List.of("1|山田|-12|F", "-|佐藤|+1|1"), ranking(result));
        assertFalse(result.findViewById(R.id.btnInputScore).isShown());
    }

    @Test
    public void scoreTableMailAndFinalAfterADay() throws Exception {
        ShowConfirmCompeInfoActivity compe = AppDriver.startPlay(
                AppDriver.createCompetition(AppDriver.launch(), "忘年会", "20261227", "山田", 2, 1));
        click(compe, R.id.btnClose);
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        // The first positive confirms the end, and the second dismisses the notice.
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertScoreMail(compe);

        // Moves the stubbed clock 25 hours forward, past the 24-hour window for the owner's edits.
        WebDao.postJsonData("https://www.golfapp.example/stub/clock", "{\"hours\":25}");
        AppDriver.back(compe);
        ShowCompeListActivity list = (ShowCompeListActivity) next(compe);
        AppDriver.clickRow(list, "忘年会");
        compe = (ShowConfirmCompeInfoActivity) next(list);
        // After the window, edit is hidden while the results and the mail stay available.
        assertFalse(compe.findViewById(R.id.btnEditScore).isShown());
        assertTrue(compe.findViewById(R.id.btnResultCheck).isShown());
        assertScoreMail(compe);
    }

    private static void assertScoreMail(ShowConfirmCompeInfoActivity compe) {
        click(compe, R.id.btnPrint);
        Intent mail = AppDriver.sentMail(compe);
        assertEquals("【ゴルコン18】忘年会 スコア表のお知らせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets the final .* run across line breaks after the dashed line; the link must end
        // in a numeric page id.
        assertTrue(body, body.matches("(?s)忘年会  スコア表のお知らせ\n\n皆様、お疲れ様でした！\n忘年会のスコア表はここから閲覧してください。\n\n"
                + "https://www\\.golfapp\\.example/score/\\d+\\.html\n\n-+\n.*"));
    }

    /** Which side a comment row's layout keeps to. */
    private static int side(ListView list, int row) {
        // The row is built fresh from the adapter, and its gravity is masked down to the
        // horizontal part.
        return ((LinearLayout) list.getAdapter().getView(row, null, list)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /** The screen started last is the score of the member's hole. */
    private static void assertScoreOpened(Activity from, String member, int hole) {
        // Takes the last recorded start, so each call checks one new start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ShowScoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(hole, intent.getIntExtra("Hole", 0));
        assertEquals(member, ((GolconBean) intent.getSerializableExtra("entGolconBean")).entMemberInfoBean.MemberName);
    }

    /**
     * The owner's device makes 秋季コンペ with 山田 (HDCP 12) and 佐藤 in OUT 1 and 田中 in IN 1,
     * starts play and enters two holes for OUT 1: hole 1 山田 4 with a comment and 佐藤 5, hole 2
     * 山田 5 and 佐藤 retires. Returns the competition's screen.
     */
    static ShowConfirmCompeInfoActivity ownerPlaysTwoHoles() throws Exception {
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "秋季コンペ", "20261220", "山田", 2, 1);
        // The 2, 1 put the second member in OUT 1 and the 1, 1 put the third in IN 1; both have
        // handicap "0".
        compe = AppDriver.startPlay(AppDriver.addMember(AppDriver.addMember(compe, "佐藤", "0", 2, 1), "田中", "0", 1, 1));
        EntryScoreActivity entry = AppDriver.openEntry(compe);
        // The comment goes in before the scores, so that the save of hole 1 carries it.
        comment(entry, 0, "ナイスバーディー");
        hole(entry, 4, 5);
        click(entry, R.id.btnNextHole);
        hole(entry, 5, 0);
        return leave(entry);
    }

    /** Reads a group's join ID on the owner's ID screen and goes Back; returns it with the new competition screen. */
    static Map.Entry<String, ShowConfirmCompeInfoActivity> joinId(ShowConfirmCompeInfoActivity compe, String group) {
        ShowIdInfoActivity ids = (ShowIdInfoActivity) clickNext(compe, R.id.btnShowId);
        String jid = null;
        for (String row : AppDriver.rows(ids)) {
            // The ID is the fourth space-separated field of the group's row. If several rows
            // match, the last one wins; if none match, jid stays null.
            jid = row.startsWith(group) ? row.split(" ")[3] : jid;
        }
        AppDriver.back(ids);
        return Map.entry(jid, (ShowConfirmCompeInfoActivity) next(ids));
    }

    /** A new device (the app launched again without a uid) joins with the ID and opens score entry. */
    static EntryScoreActivity scoresOnAnotherDevice(String jid, String compeName) {
        // An empty UID makes the next launch act as a new device; callers save the owner's UID
        // before this and put it back afterwards.
        PreferenceManager.getPreference().putUID("");
        ShowCompeListActivity list = AppDriver.launch();
        AppDriver.join(list, jid);
        AppDriver.clickRow(list, compeName);
        return AppDriver.openEntry((ShowConfirmCompeInfoActivity) next(list));
    }

    /** From the competition screen in play, enters the next hole for the own group and comes back. */
    static ShowConfirmCompeInfoActivity enterHole(ShowConfirmCompeInfoActivity compe, int... gross) {
        EntryScoreActivity entry = AppDriver.openEntry(compe);
        hole(entry, gross);
        return leave(entry);
    }

    /** Back from score entry to the leaderboard, and Back again to the competition screen. */
    static ShowConfirmCompeInfoActivity leave(EntryScoreActivity entry) {
        AppDriver.back(entry);
        Activity host = next(entry);
        AppDriver.back(host);
        return (ShowConfirmCompeInfoActivity) next(host);
    }


    /** Enters the shown hole for the rows in order (0 = retire, a long press on minus) and saves it. */
    static void hole(EntryScoreActivity entry, int... gross) {
        ListView list = entry.getListView();
        for (int i = 0; i < gross.length; i++) {
            // Each row view is built fresh from the adapter, so no on-screen layout is needed.
            View row = list.getAdapter().getView(i, null, list);
            TextView score = (TextView) row.findViewById(R.id.lblScore);
            // Tapping the score first confirms the hole's par as the starting value.
            score.performClick();
            if (gross[i] == 0) {
                row.findViewById(R.id.btnMinus).performLongClick();
            }
            // Steps one click at a time towards the target, rereading the label each time: par 4
            // to 2 takes two minus clicks. A retired row (0) skips the loop.
            while (gross[i] > 0 && Integer.parseInt(score.getText().toString()) != gross[i]) {
                row.findViewById(Integer.parseInt(score.getText().toString()) < gross[i] ? R.id.btnPlus : R.id.btnMinus).performClick();
            }
        }
        click(entry, R.id.btnSaveScore);
    }

    /** Writes a comment for the row through the comment screen. */
    static void comment(EntryScoreActivity entry, int row, String text) {
        ListView list = entry.getListView();
        list.getAdapter().getView(row, null, list).findViewById(R.id.btnComment).performClick();
        EntryCommentActivity screen = (EntryCommentActivity) next(entry);
        type(screen, R.id.txtComment, text);
        click(screen, R.id.btnHeader);
        // Delivers the comment screen's result straight to entry under request code 160.
        shadowOf(entry).callOnActivityResult(160, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppDriver.idle();
    }

    /** The ranking tab's rows as rank|name|score|hole. */
    static List<String> ranking(ShowLeaderboardHostActivity host) {
        ViewGroup table = (ViewGroup) host.getCurrentActivity().findViewById(R.id.tblScore);
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            rows.add(String.join("|", ((TextView) row.findViewById(R.id.lblRank)).getText(),
                    ((TextView) row.findViewById(R.id.lblPlayer)).getText(), ((TextView) row.findViewById(R.id.lblScore)).getText(),
                    ((TextView) row.findViewById(R.id.lblHole)).getText()));
        }
        return rows;
    }

    private static View row(ShowHolebyholeActivity card, int member) {
        return ((ViewGroup) card.findViewById(R.id.tblScore)).getChildAt(member);
    }

    /** A header row's shown, non-empty texts: holes 1-9 (or 10-18), the subtotal and the total. */
    private static String line(ShowHolebyholeActivity card, String row) {
        List<String> texts = new ArrayList<>();
        for (String cell : List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "SubTotal", "Total")) {
            // Builds ids such as lblHole1 to lblHole9, lblHoleSubTotal and lblHoleTotal. Hidden or
            // empty cells are left out, which is why the OUT half has no total.
            TextView view = (TextView) card.findViewById(card.getResources().getIdentifier(row + cell, "id", card.getPackageName()));
            if (view.isShown() && view.length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return String.join(" ", texts);
    }

    /** A member row's shown, non-empty texts: name, gross by hole, subtotals and totals. */
    private static String values(ShowHolebyholeActivity card, int member) {
        return texts(row(card, member)).replaceAll(" +", " ");
    }

    /** The pictures of a member row's nine net cells: ◎ ○ － △, or · for none. */
    private static String marks(ShowHolebyholeActivity card, int member) {
        View row = row(card, member);
        Map<Integer, String> pictures = Map.of(R.drawable.bg_double_circle, "◎", R.drawable.bg_circle, "○",
                R.drawable.bg_line, "－", R.drawable.bg_triangle, "△");
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= 9; i++) {
            View net = row.findViewById(card.getResources().getIdentifier("lblNet" + i, "id", card.getPackageName()));
            // Maps the resource each cell's background was created from to its symbol; any other
            // background, or none, becomes ·.
            out.append(pictures.getOrDefault(shadowOf(net.getBackground()).getCreatedFromResId(), "·"));
        }
        return out.toString();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        AppDriver.texts(view, out);
        return out.toString().trim();
    }
}
