/*
 * Checks three ways of scanning: a camera frame that holds a QR code, a picked and cropped picture
 * that holds an EAN-13 code, and a blank picked picture. The camera test builds an NV21 preview
 * frame and hands it to the Robolectric shadow of the camera the scanner opened. The picture tests
 * answer the picker's and the cropper's activity results by hand. Each test starts from
 * Screens.prepare, which runs before every test, and then follows the screen that was started with
 * Screens.next.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.canhub.cropper.CropImage;
import com.solrezo.qrscanner.scannedHistory.History;
import com.solrezo.qrscanner.scannedHistory.HistoryDatebase;
import com.solrezo.qrscanner.scanner.HomeFragment;
import com.solrezo.qrscanner.scanner.ImageScanner;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Before
    public void setUp() {
        Screens.prepare();
    }

    @Test
    public void cameraFrameWithQrCodeOpensItsResultAndIsStored() throws Exception {
        MainActivity main = Screens.main();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Reads two private fields by reflection, the home fragment's mCodeScanner and then that
        // scanner's camera, so the test drives the same camera whose preview callback the scanner
        // registered.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(home, "mCodeScanner"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The side is the shorter preview dimension so the square code fits inside the frame; for
        // a 640x480 preview the code is requested at 480x480 and sits in the top-left corner.
        Bitmap qr = Screens.code("https://example.org/a", BarcodeFormat.QR_CODE, Math.min(size.width, size.height), Math.min(size.width, size.height));
        // NV21 holds a full luminance plane of width*height bytes followed by interleaved chroma
        // half that size; 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma; the loop below overwrites the whole luminance plane, so only the
        // chroma half keeps this value.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixels past the code's edge, as on the wider side of a non-square preview, stay
                // white.
                boolean dark = x < qr.getWidth() && y < qr.getHeight() && qr.getPixel(x, y) == Color.BLACK;
                // Only luminance is written, row by row at y*width+x, which is the plane
                // PlanarYUVLuminanceSource reads when the scanner decodes.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Delivers the frame at once to the registered preview callback; idling the main looper
        // next runs whatever the decode posted, such as starting the result screen.
        shadowOf(camera).invokePreviewCallback(frame);
        ShadowLooper.idleMainLooper();

        ImageScanner result = Screens.next(main);
        assertEquals("https://example.org/a", ((TextView) result.findViewById(R.id.editTextInput)).getText().toString());
        assertEquals("URL", ((TextView) result.findViewById(R.id.text_code_type)).getText().toString());
        TextView action = result.findViewById(R.id.btn_scan_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Open link", action.getText().toString());
        // Exactly one history row must exist after one scan, holding the text, the format and a
        // non-empty image.
        List<History> rows = HistoryDatebase.getInstance(result).historyDao().getHistoryList();
        assertEquals(1, rows.size());
        assertEquals("https://example.org/a", rows.get(0).text);
        assertEquals(BarcodeFormat.QR_CODE, rows.get(0).type);
        assertTrue(rows.get(0).image.length > 0);
    }

    @Test
    public void pickedAndCroppedPictureIsDecoded() throws Exception {
        MainActivity main = Screens.main();
        // The media button must start a picker for result with ACTION_GET_CONTENT; the test then
        // answers it as the picker would, with the file URI as data.
        main.findViewById(R.id.media).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Twelve digits are given, and ZXing's EAN-13 writer appends the check digit 7, which is
        // why the decoded text below is 5901234123457.
        Uri picture = picture(main, Screens.code("590123412345", BarcodeFormat.EAN_13, 400, 160));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        // Accepting the picked picture must lead to a crop request to the cropper's activity,
        // which the test answers as well.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.canhub.cropper.CropImageActivity", crop.getComponent().getClassName());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, cropped(picture));

        ImageScanner result = Screens.next(main);
        assertEquals("5901234123457", ((TextView) result.findViewById(R.id.editTextInput)).getText().toString());
        assertEquals("EAN_13", ((TextView) result.findViewById(R.id.text_code_type)).getText().toString());
    }

    @Test
    public void pictureWithoutCodeIsReported() throws Exception {
        MainActivity main = Screens.main();
        main.findViewById(R.id.media).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // A plain white 200x200 picture holds no code of any format.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        Uri picture = picture(main, blank);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, cropped(picture));

        // The failure must show the no-code toast.
        assertEquals(main.getString(R.string.no_barcode_qrcode), ShadowToast.getTextOfLatestToast());
        // Drains every activity started so far; none may be the result screen, and an intent
        // without a component compares as null.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(ImageScanner.class.getName(), started.getComponent() == null ? null : started.getComponent().getClassName());
        }
    }

    private static Uri picture(Activity activity, Bitmap bitmap) throws Exception {
        // Every call writes the same file name in the cache folder, so a later picture replaces an
        // earlier one.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** What the cropper's activity returns: here the whole picture, uncropped. */
    private static Intent cropped(Uri picture) {
        CropImage.ActivityResult result = new CropImage.ActivityResult(picture, picture, null, new float[8], null, 0, null, 1);
        assertNotNull(result);
        // The cropper's result extra key, under which its activity returns the result.
        return new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result);
    }
}
