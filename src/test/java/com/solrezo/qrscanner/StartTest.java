/*
 * Follows launch from the splash screen through the progress screen to the main screen, which must
 * show HomeFragment titled Scan, with the paused looper's clock advanced by hand to run each
 * delayed step. Backing out of the splash and destroying it must start nothing, even after the
 * delay passes. Recreating the main screen must leave one back stack entry with HomeFragment in
 * the container.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.solrezo.qrscanner.scanner.HomeFragment;
import com.solrezo.qrscanner.scannerAd.PTL_MainBoxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherReachesMainActivityWithTheScanScreen() {
        PTL_MainBoxActivity splash = Robolectric.buildActivity(PTL_MainBoxActivity.class).setup().get();
        // Advances the paused looper clock by three seconds and runs every task due by then, which
        // must include the splash's delayed start.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent progress = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProgressActivityWithAdMobNativeAd.class.getName(), progress.getComponent().getClassName());
        // The splash must also finish itself so that it does not stay behind the next screen.
        assertTrue(splash.isFinishing());

        ProgressActivityWithAdMobNativeAd loading = Robolectric.buildActivity(ProgressActivityWithAdMobNativeAd.class, progress).setup().get();
        // One second of looper time must be enough for the progress screen to start the main
        // screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent main = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof HomeFragment);
        assertEquals("Scan", activity.getTitle().toString());
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() {
        ActivityController<PTL_MainBoxActivity> splash = Robolectric.buildActivity(PTL_MainBoxActivity.class).setup();
        splash.get().onBackPressed();
        // The splash is destroyed before its delay passes, so the pending start must be dropped
        // rather than run later.
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void recreatedMainScreenKeepsOneHome() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // recreate destroys the activity and builds it again from saved state; the restored
        // fragments and what onCreate adds must together still give one back stack entry.
        main.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, main.get().getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
