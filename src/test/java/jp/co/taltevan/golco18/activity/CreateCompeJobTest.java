package jp.co.taltevan.golco18.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateCompeJobTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void createsACompetitionFromTheList() {
        ShowCompeListActivity list = AppDriver.launch();
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(list, "秋季コンペ", "20261220", "山田太郎", 2, 1);
        assertNull(AppDriver.dialog());
        assertEquals("秋季コンペ", AppDriver.text(compe, R.id.lblCompeName));
    }
}
