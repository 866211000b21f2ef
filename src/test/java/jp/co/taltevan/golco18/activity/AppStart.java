/*
 * Prints what launching the app reaches on the competition list: its title, any alert dialog's
 * message, each row's visible text and the row count. It asserts nothing itself, so it passes
 * whatever the list shows, unless a step inside launch fails.
 */
package jp.co.taltevan.golco18.activity;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric with the Play stand-in registered: the splash screen runs on
 * to the competition list, and this prints what that screen shows. Run by the README's start
 * command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppDriver.setUp();
        ShowCompeListActivity list = AppDriver.launch();
        System.out.println("== " + list.getLocalClassName() + ": " + AppDriver.text(list, R.id.lblTitle));
        // dialog() is called again for the message and returns the same latest showing dialog.
        if (AppDriver.dialog() != null) {
            System.out.println("dialog: " + shadowOf(AppDriver.dialog()).getMessage());
        }
        for (String row : AppDriver.rows(list)) {
            System.out.println("  " + row);
        }
        System.out.println("(" + list.getListAdapter().getCount() + " competitions)");
    }
}
