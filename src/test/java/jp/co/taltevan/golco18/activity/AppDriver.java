/*
 * Test helpers that move through the app's screens under Robolectric. Every step that leaves a
 * screen reads the intent that screen started and builds the next activity from it with open(), so
 * tests chain clickNext, next and back instead of starting screens directly. setUp must run first
 * in each test, because it changes how background tasks run and fills play, which startPlay needs.
 * After each click or key press, idle() drains the main looper, so dialogs and started intents are
 * in place for the next assertion.
 */
package jp.co.taltevan.golco18.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.android.vending.billing.PlayStoreStandIn;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the app's screens under Robolectric the way the app joins them: each screen is started
 * from the intent the previous one sent. Background tasks run at once, so idle() finishes them.
 */
public final class AppDriver {

    /**
     * Set by setUp. startPlay asks it to deliver a purchase and to supply the result handed to
     * onActivityResult.
     */
    public static PlayStoreStandIn play;

    private AppDriver() {
    }

    /** Registers the Play stand-in and makes background tasks run on the calling thread. */
    public static void setUp() {
        // With Runnable::run as the executor, doInBackground runs inside execute(), and idle()
        // then delivers the result posted back to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        play = PlayStoreStandIn.register(RuntimeEnvironment.getApplication());
    }

    public static void idle() {
        // Runs the tasks that are due on the paused main looper; delayed tasks wait until the
        // clock reaches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, and idle() then runs what
        // those steps posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the given one started last. */
    public static Activity next(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so calling next twice for a
        // single start fails this assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getLocalClassName(), intent);
        try {
            // The intent's component names the screen class, and the same intent is passed on so
            // the new screen reads its extras.
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app at its splash screen and returns the competition list it opens. */
    public static ShowCompeListActivity launch() {
        ShowSplashActivity splash = open(ShowSplashActivity.class, new Intent());
        // The splash moves on only after a delay, which plain idle() does not reach, so the clock
        // is advanced one second before the started list is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return (ShowCompeListActivity) next(splash);
    }

    public static void click(Activity activity, int id) {
        // performClick calls the listener directly; idle() then runs what it posted, including
        // task results.
        activity.findViewById(id).performClick();
        idle();
    }

    /** The latest alert dialog still showing, leaving out the loading spinner; null if none. */
    public static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest. Dismissed dialogs stay in the shown list, so isShowing
        // filters them out. ProgressDialog is itself an AlertDialog, so it has to be left out by
        // name.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Clicks the view and opens the screen that the click started. */
    public static Activity clickNext(Activity activity, int id) {
        click(activity, id);
        return next(activity);
    }

    /** Presses and releases Back, as the hardware key does. */
    public static void back(Activity activity) {
        // Activity acts on Back at key up, after tracking the down event, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Input filters and text watchers run inside setText, so no idle() follows.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the first list row whose texts contain the given text. */
    public static void clickRow(ListActivity activity, String text) {
        ListView list = activity.getListView();
        // Row texts come from views the adapter builds again, not from laid-out children, so rows
        // below the visible area are found too.
        List<String> rows = rows(list.getAdapter(), list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                // Gives the list's item listener a newly built row view, the position and that
                // row's ID, as a tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // The failure message lists every row's text, to show what was there.
        throw new AssertionError("no row with " + text + " in " + rows);
    }

    /** Taps the dialog's button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    public static void press(AlertDialog dialog, int which) {
        // getButton returns null for a button the dialog lacks, and the click then throws.
        dialog.getButton(which).performClick();
        idle();
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Creates a competition through the screens, from the list's create button to the new
     * competition's screen: name and date, a course from the catalogue, then the organizer.
     */
    public static ShowConfirmCompeInfoActivity createCompetition(ShowCompeListActivity list,
            String name, String date, String organizer, int groupCode, int groupNumber) {
        // Passes an empty birthday; the other overload sets the handicap to "12".
        return createCompetition((RegisterCompeActivity) clickNext(list, R.id.imgCreateCompe), name, date,
                organizer, "", groupCode, groupNumber);
    }

    /** The same steps from the create screen on, with the organizer's birthday. */
    public static ShowConfirmCompeInfoActivity createCompetition(RegisterCompeActivity compe, String name,
            String date, String organizer, String birth, int groupCode, int groupNumber) {
        type(compe, R.id.txtCompeName, name);
        type(compe, R.id.txtEventDate, date);
        // The course is chosen in three steps: the area list, Tokyo's courses, then the course
        // screen, whose header button goes back to the competition form.
        SearchCourseAreaActivity areas = (SearchCourseAreaActivity) clickNext(compe, R.id.rowCourseName);
        clickRow(areas, "東京都");
        SearchCourseActivity courses = (SearchCourseActivity) next(areas);
        clickRow(courses, COURSE);
        RegisterCourseInfoActivity course = (RegisterCourseInfoActivity) next(courses);
        // The header button starts the competition form as a new activity, so compe now refers to
        // that one.
        compe = (RegisterCompeActivity) clickNext(course, R.id.btnHeader);
        RegisterCompeMakerActivity maker = (RegisterCompeMakerActivity) clickNext(compe, R.id.btnHeader);
        fillMember(maker, organizer, birth, "12", groupCode, String.valueOf(groupNumber));
        return (ShowConfirmCompeInfoActivity) clickNext(maker, R.id.btnHeader);
    }

    /** Fills the organizer's or a member's form (group code 1 = IN, 2 = OUT). */
    public static void fillMember(Activity screen, String name, String birth, String hdcp, int groupCode,
            String groupNumber) {
        // groupCode 1 checks rdoIn and any other value checks rdoOut. The birthday is typed even
        // when empty, which clears the field.
        type(screen, R.id.txtPlayer, name);
        type(screen, R.id.txtBirth, birth);
        type(screen, R.id.txtHandiCap, hdcp);
        ((RadioGroup) screen.findViewById(R.id.rgpInOut)).check(groupCode == 1 ? R.id.rdoIn : R.id.rdoOut);
        type(screen, R.id.txtGroupNumber, groupNumber);
    }

    /** Adds a member from the member list's register button; returns the refreshed list. */
    public static ShowMemberListActivity addMember(ShowMemberListActivity members, String name, String birth,
            String hdcp, int groupCode, int groupNumber) {
        RegisterMemberActivity add = (RegisterMemberActivity) clickNext(members, R.id.btnRegMember);
        fillMember(add, name, birth, hdcp, groupCode, String.valueOf(groupNumber));
        members = (ShowMemberListActivity) clickNext(add, R.id.btnHeader);
        // Fails the caller's test if saving showed an error dialog instead of returning to the
        // list.
        assertNull(dialog());
        return members;
    }

    /** Adds a member to a competition in status 1 through its member list, then Back to it. */
    public static ShowConfirmCompeInfoActivity addMember(ShowConfirmCompeInfoActivity compe, String name,
            String hdcp, int groupCode, int groupNumber) {
        // Members added this way have no birthday.
        ShowMemberListActivity members = addMember((ShowMemberListActivity) clickNext(compe, R.id.linMember),
                name, "", hdcp, groupCode, groupNumber);
        // Back from the member list starts the competition screen again, and next() opens it.
        back(members);
        return (ShowConfirmCompeInfoActivity) next(members);
    }

    /** Joins a competition with a group's join ID in the list's join dialog. */
    public static void join(ShowCompeListActivity list, String jid) {
        // The join button shows a dialog holding txtJoin, and OK is pressed on that same dialog.
        click(list, R.id.imgJoinCompe);
        ((EditText) dialog().findViewById(R.id.txtJoin)).setText(jid);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** From the competition screen in play, through the leaderboard to score entry. */
    public static EntryScoreActivity openEntry(ShowConfirmCompeInfoActivity compe) {
        // The leaderboard comes first; its input button leads to score entry.
        return (EntryScoreActivity) clickNext(clickNext(compe, R.id.btnLeaderboard), R.id.btnInputScore);
    }

    /**
     * Pays for a competition in status 1 and starts play: the settlement screen, a purchase the
     * Play stand-in is told to deliver, and the purchase-complete dialog's OK. Returns the
     * competition's screen in status 2.
     */
    public static ShowConfirmCompeInfoActivity startPlay(ShowConfirmCompeInfoActivity compe) throws Exception {
        PlayStartActivity pay = (PlayStartActivity) clickNext(compe, R.id.btnSettlement);
        play.deliverPurchase();
        click(pay, R.id.btnCompePlay);
        // Robolectric returns no activity result by itself, so the purchase result is passed to
        // onActivityResult by hand with request code 1001 and RESULT_OK.
        shadowOf(pay).callOnActivityResult(1001, Activity.RESULT_OK, play.purchaseResult());
        idle();
        // OK on the purchase-complete dialog starts the competition screen that next() opens.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        return (ShowConfirmCompeInfoActivity) next(pay);
    }

    /** The mail the activity last handed to the mailer chooser, an ACTION_SENDTO mailto: intent. */
    public static Intent sentMail(Activity activity) {
        // The chooser wrapper is checked before the inner intent is returned, so a plain send or a
        // different title fails here.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("メーラー選択", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The mail intent itself travels in the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        return mail;
    }

    /** A course of the stand-in's catalogue (Tokyo). */
    public static final String COURSE = "多摩ヒルズカントリークラブ";

    public static List<String> rows(ListActivity screen) {
        // getListAdapter is the adapter the screen set, without list footers: the course screen
        // counts 18 holes here even though its ListView also holds a re-search footer.
        return rows(screen.getListAdapter(), screen.getListView());
    }

    /** The texts of every TextView in each row of the adapter, one line per row. */
    public static List<String> rows(Adapter adapter, ViewGroup parent) {
        List<String> rows = new ArrayList<>();
        // Each row view is built with no convertView, so no state from an earlier row is reused.
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(adapter.getView(i, null, parent), row);
            // trim drops the space that texts() leaves after the last TextView; a row then reads
            // like "1H パー 4 ハンディキャップ 7".
            rows.add(row.toString().trim());
        }
        return rows;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void texts(View view, StringBuilder out) {
        // Hidden and gone views, together with all their children, add nothing, so the string
        // holds only what is shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews, so their text is included as well.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
