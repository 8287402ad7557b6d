/*
 * Helpers the Robolectric tests share to act as a user does. prepare must run before any activity
 * is built: it makes AsyncTask work run inline, drops singleton databases left by earlier tests,
 * grants the camera permission and clears Constant.bitmap. main, next and result build activities
 * through every lifecycle step, and drawer and answer act on them; each of these then idles the
 * main looper so posted work is done before a test asserts. code and decode turn text into a ZXing
 * bitmap and back.
 */
package com.solrezo.qrscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.room.RoomDatabase;

import com.solrezo.qrscanner.generatedHistory.GenerateDatabase;
import com.solrezo.qrscanner.scannedHistory.HistoryDatebase;
import com.solrezo.qrscanner.scanner.ImageScanner;
import com.google.gson.Gson;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** What the tests do as a user does: start the main screen, use the drawer, follow new screens. */
final class Screens {
    private Screens() {
    }

    /** Fresh databases, background work run at once, and the camera permission granted. */
    static void prepare() {
        // With Runnable::run as the executor, an AsyncTask's background part runs at once on the
        // calling thread, so its effects are visible as soon as the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Closes and clears the static field named instance of each database class, so a database
        // kept by an earlier test is not reused.
        forget(HistoryDatebase.class);
        forget(GenerateDatabase.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Constant.bitmap is static and outlives a test, so it is cleared here.
        Constant.bitmap = null;
    }

    private static void forget(Class<? extends RoomDatabase> database) {
        RoomDatabase instance = ReflectionHelpers.getStaticField(database, "instance");
        if (instance != null) {
            instance.close();
            ReflectionHelpers.setStaticField(database, "instance", null);
        }
    }

    static MainActivity main() {
        // setup takes the activity through create, start and resume; idling then runs posted work
        // such as fragment transactions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void drawer(MainActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.navigation_drawer);
        // Calls the selection handler directly instead of tapping the drawer; an id missing from
        // the menu passes null, as Menu.findItem gives null then.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /** The result screen as HomeFragment opens it after a scan of a QR code with this text. */
    static ImageScanner result(String text) throws Exception {
        // Set before the activity is built, so the image is in place when the screen's onCreate
        // runs.
        Constant.bitmap = code(text, BarcodeFormat.QR_CODE, 200, 200);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageScanner.class)
                .putExtra("loadsPosition1", text)
                .putExtra("BarcodeType", new Gson().toJson(BarcodeFormat.QR_CODE))
                .putExtra("ScaneType", "QR Code");
        ImageScanner screen = Robolectric.buildActivity(ImageScanner.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Presses the button of the dialog shown last. */
    static void answer(int button) {
        // The argument is one of DialogInterface's button constants such as BUTTON_POSITIVE; with
        // no dialog shown this throws a NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // Each call takes the next intent off the shadow's queue; with none left, or with an
        // implicit intent that has no component, the next line throws a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The cast is unchecked, so a wrong T fails only with a ClassCastException at the
            // caller.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent inside the chooser the activity started last, or that intent itself. */
    static Intent sent(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A share chooser wraps the real intent in EXTRA_INTENT; any other intent is returned as
        // it is.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    static Bitmap code(String text, BarcodeFormat format, int width, int height) throws Exception {
        // The matrix can be larger than the size asked for when the code needs more room, and the
        // bitmap follows the matrix, not the requested size.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    static Result decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Throws NotFoundException when the pixels hold no readable code.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
    }

    static Result decode(ImageView view) throws Exception {
        // Needs the view to show a BitmapDrawable; any other drawable throws a ClassCastException.
        return decode(((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
