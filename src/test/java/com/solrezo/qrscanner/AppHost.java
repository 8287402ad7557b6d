/*
 * Runs the app from its launcher under Robolectric on a 360 by 640 night screen. It steps the main
 * looper in 100 ms slices and builds each activity the current one starts, until MainActivity is
 * reached. It then lays out the window, prints every visible non-empty text and saves a PNG. This
 * happens once as shown and once with the drawer open.
 */
package com.solrezo.qrscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.solrezo.qrscanner.scannerAd.PTL_MainBoxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The app's host here: starts the launcher activity as Android would, follows each activity it
 * starts and lets the timers run until MainActivity shows, then prints the texts on the screen and
 * writes target/screenshot.png, and again with the drawer open (target/screenshot-drawer.png). Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-night-mdpi")
public class AppHost {
    @Test
    public void start() throws IOException {
        Activity activity = Robolectric.buildActivity(PTL_MainBoxActivity.class).setup().get();
        // Each round lets delayed timers fire, then takes the next started intent; the loop ends
        // only when an activity built from such an intent is a MainActivity.
        while (!(activity instanceof MainActivity)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("started " + next.getComponent().getShortClassName());
                // The started intent is passed along so the new activity sees its extras.
                activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            }
        }
        ShadowLooper.idleMainLooper();
        System.out.println("title: " + activity.getTitle());
        screenshot(activity, "target/screenshot.png");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so after one idle it is fully out for the second
        // shot.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        screenshot(activity, "target/screenshot-drawer.png");
    }

    private static void screenshot(Activity activity, String file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so exact 360 by 640 specs match the configured screen size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
        printTexts(screen);
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // ClassNotFoundException is wrapped as unchecked, which fails the run if a started
            // component has no class.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
