/*
 * The four empty shadows add no @Implementation methods, so TabHost, TabSpec, TabActivity and
 * ActivityGroup run the framework's own code, while TabChildren takes over LocalActivityManager so
 * each tab's activity is built through an ActivityController. They act only in tests that list
 * them as shadows.
 */
package jp.co.taltevan.golco18.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tab screens under Robolectric: its own shadows of the tab classes never start a tab's screen,
 * so these let the framework's run and start each tab's screen as Robolectric starts any screen.
 */
public final class TabShadows {

    private TabShadows() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    /** Starts a tab's activity as Robolectric starts any screen, pausing the tab left behind. */
    @Implements(LocalActivityManager.class)
    public static class TabChildren {
        /**
         * One controller per tab id, kept for the whole test, so going back to a tab resumes the
         * same activity; a later intent for a known id is ignored.
         */
        private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
        private ActivityController<? extends Activity> current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            // Pauses the tab being left; on the first call there is none.
            if (current != null) {
                current.pause();
            }
            current = tabs.get(id);
            if (current == null) {
                // The intent must name an explicit component, since the class is loaded from it.
                current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .create().start().resume();
                tabs.put(id, current);
            } else {
                current.resume();
            }
            // TabHost takes this window's decor view as the tab's content.
            return current.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Null until a tab has been started.
            return current == null ? null : current.get();
        }
    }
}
