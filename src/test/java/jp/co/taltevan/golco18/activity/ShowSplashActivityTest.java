/*
 * Launches the app after AppDriver.setUp and checks the state of a first start: preferences hold a
 * uid of exactly 32 lowercase hex digits, the competition list shows its title, no dialog is open
 * and the list holds no competitions.
 */
package jp.co.taltevan.golco18.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jp.co.taltevan.golco18.pref.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowSplashActivityTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void firstRunRegistersTheDeviceAndOpensTheCompetitionList() {
        ShowCompeListActivity list = AppDriver.launch();

        String uid = PreferenceManager.getPreference().getUID();
        assertTrue("uid " + uid, uid.matches("[0-9a-f]{32}"));
        assertEquals("コンペ一覧", AppDriver.text(list, R.id.lblTitle));
        assertNull(AppDriver.dialog());
        assertEquals(0, list.getListAdapter().getCount());
    }
}
