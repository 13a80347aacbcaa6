package com.dorletec.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void agreedConsentSavesConfigAndOpensMain() throws Exception {
        ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class).setup();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PrivacyDialog);
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.btn_enter).performClick();
        TestHost.waitFor(() -> shadowOf(c.get()).getNextStartedActivity() != null || c.get().isFinishing());
        UserData ud = new UserData(c.get());
        assertEquals("1", ud.getDate("ischecked", "0"));
        assertEquals("1", ud.getDate("isneedcoin", ""));
        assertEquals(2, ud.getInt("bosscount", 0));
        assertTrue(c.get().isFinishing());
    }
}
