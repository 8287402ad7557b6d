/*
 * Checks the main activity's drawer links, its back button, and the rate-us prompt. Drawer items
 * that leave the app are judged by the intent they send. Back is checked first from another page
 * and then from the scan page, where it raises an exit dialog. The rate-us tests seed the launch
 * count and first-launch time in preferences before starting the activity. They then run the
 * looper ahead so a delayed prompt can appear.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.solrezo.qrscanner.scanner.HomeFragment;
import com.solrezo.qrscanner.sharedPreference.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        Screens.prepare();
    }

    private static Intent select(MainActivity main, int item) {
        // The helper selects the item, then returns the intent that selection sent.
        Screens.drawer(main, item);
        return Screens.sent(main);
    }

    @Test
    public void drawerLinksSendTheirIntents() {
        MainActivity main = Screens.main();
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Solrezo"), select(main, R.id.more_apps).getData());
        assertEquals(Uri.parse(MainActivity.GOOGLE_PLAYSTORE_URL), select(main, R.id.rateus).getData());
        Intent share = select(main, R.id.share_menu);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_msg) + "\n" + MainActivity.GOOGLE_PLAYSTORE_URL, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse(MainActivity.ABOUT), select(main, R.id.about_us).getData());
        assertEquals(Uri.parse(main.getString(R.string.privacy_policy)), select(main, R.id.privacy).getData());
    }

    @Test
    public void backOnTheScanScreenAsksBeforeExit() {
        MainActivity main = Screens.main();
        Screens.drawer(main, R.id.gen_qr_menu);
        // From another page, back returns to the scan page (HomeFragment) without a dialog.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);

        // On the scan page, back asks before leaving, so the fragment is still in place while the
        // dialog is open.
        main.onBackPressed();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        // The positive answer opens the developer's store page and leaves the activity running;
        // the negative answer below finishes it.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Solrezo"), Screens.sent(main).getData());
        assertTrue(!main.isFinishing());

        main.onBackPressed();
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    /** Launches and days as they stand before this start, which counts one more launch. */
    private static MainActivity startAfter(int launches, int days) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceUtils.putValue(app, RateUs.LAUNCHES, launches);
        // The first launch is moved back by the given days; for example, 4 days puts it 4 ×
        // 86,400,000 ms before now.
        PreferenceUtils.putValue(app, RateUs.FIRST_LAUNCH, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        MainActivity main = Screens.main();
        // Running the looper 10 seconds ahead lets a delayed prompt post before the test looks for
        // it.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return main;
    }

    @Test
    public void rateUsWaitsForBothDelays() {
        // 5 stored launches plus this start make 6, which is too few. 6 plus this start make 7,
        // but 3 days is too short. Together these cases show the prompt needs both 7 launches and
        // 4 days.
        startAfter(5, 5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        startAfter(6, 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateUsOnTheSeventhLaunchAfterFourDays() {
        // 6 stored launches plus this start make 7, and 4 days have passed, so both conditions are
        // met.
        MainActivity main = startAfter(6, 4);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rate_us_title), shadowOf(prompt).getTitle().toString());

        // The neutral answer opens a mail to the contact address, with device details in the body.
        Screens.answer(DialogInterface.BUTTON_NEUTRAL);
        Intent mail = Screens.sent(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:" + main.getString(R.string.pref_contact_summary)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Device Info:\n App Name: QR Scanner"));

        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse(MainActivity.GOOGLE_PLAYSTORE_URL), Screens.sent(main).getData());

        // Each answer closes the prompt, so it is shown again before the negative button is
        // pressed.
        prompt.show();
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer resets the launch count to 0 and the first launch to about now, so
        // both delays start over.
        assertEquals(0, PreferenceUtils.getIntValue(main, RateUs.LAUNCHES));
        assertTrue(System.currentTimeMillis() - PreferenceUtils.getLongValue(main, RateUs.FIRST_LAUNCH) < TimeUnit.DAYS.toMillis(1));
    }
}
