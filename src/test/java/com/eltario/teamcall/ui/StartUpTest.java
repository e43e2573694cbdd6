/*
 * Robolectric test of the boot flow. It launches BootActivity through AppHarness and takes each
 * next activity it reports, then clicks through the guide and checks the tab screen's four
 * fragments. Finally it relaunches twice to see how the stored login tag routes a later start.
 */
package com.eltario.teamcall.ui;

import android.app.Activity;

import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.activity.BootActivity;
import com.eltario.teamcall.ui.activity.GuideActivity;
import com.eltario.teamcall.ui.activity.LoginActivity;
import com.eltario.teamcall.ui.activity.TabNavActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the app's start, from BootActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Rule
    public final AppHarness harness = new AppHarness();

    @Test
    public void firstLaunchShowsTheGuideThenTheFourTabsAndALaterLaunchAsksForALogin() throws Exception {
        AppHarness.launch(BootActivity.class, null);
        Activity guide = AppHarness.next(10000);
        assertTrue(guide instanceof GuideActivity);
        guide.findViewById(com.eltario.teamcall.R.id.btn_jump).performClick();
        Activity tabs = AppHarness.next(5000);
        assertTrue(tabs instanceof TabNavActivity);
        // Only the first tab's fragment must already have a view; tabs 2 to 4 need only exist, as
        // the loop after checks.
        assertNotNull(tabs.getFragmentManager().findFragmentByTag("nav_1").getView());
        for (int i = 2; i <= 4; i++) assertNotNull(tabs.getFragmentManager().findFragmentByTag("nav_" + i));
        System.out.println(AppHarness.screen(tabs));

        // Until a first login the login tag lets later launches open the tabs; once a user has
        // logged in and out, they open the login screen.
        AppHarness.launch(BootActivity.class, null);
        // A second launch with the login tag untouched skips the guide and lands on the tabs
        // again.
        assertEquals(TabNavActivity.class, AppHarness.next(10000).getClass());
        // Clearing the tag stands for a user who has logged out, so the launch after it must reach
        // LoginActivity.
        UserPreferences.setLoginTag(false);
        AppHarness.launch(BootActivity.class, null);
        assertEquals(LoginActivity.class, AppHarness.next(10000).getClass());
    }
}
