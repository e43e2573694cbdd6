package com.eltario.teamcall;

import android.app.Activity;

import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.activity.BootActivity;
import com.eltario.teamcall.ui.activity.GuideActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README "Start"): launches the app from BootActivity under Robolectric against
 * the replacement servers, as a user starts it, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Each test gets the harness's replacement servers and app state, so a launch here never
     * reaches the real routers.
     */
    @Rule
    public final AppHarness harness = new AppHarness();

    @Test
    public void start() throws Exception {
        System.out.println("== first launch");
        // First launch: nothing is stored yet, so BootActivity takes the path a newly installed
        // app takes.
        Activity screen = AppHarness.launch(BootActivity.class, null);
        // Runs until no new screen opens within 10 seconds.
        while (screen != null) {
            System.out.println(AppHarness.screen(screen));
            // The guide screen waits for its skip button, so without this click the walk would
            // stop on it.
            if (screen instanceof GuideActivity) screen.findViewById(R.id.btn_jump).performClick();
            screen = AppHarness.next(10000);
        }
        System.out.println("== later launch, after a user has logged in and out");
        // A cleared login tag makes BootActivity open the login screen instead of the tabs.
        UserPreferences.setLoginTag(false);
        screen = AppHarness.launch(BootActivity.class, null);
        while (screen != null) {
            System.out.println(AppHarness.screen(screen));
            screen = AppHarness.next(10000);
        }
    }
}
