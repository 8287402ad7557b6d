/*
 * Drives each barcode generator screen from the drawer and checks four things. The image shown
 * must decode to the expected format and text, and a history row must record the type. Saving must
 * write exactly one decodable JPEG to Downloads, and sharing must send the provider's image URI. A
 * second test feeds in inputs that each screen must refuse.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.solrezo.qrscanner.generatedHistory.Generate;
import com.solrezo.qrscanner.generatedHistory.GenerateDatabase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    @Before
    public void setUp() {
        Screens.prepare();
    }

    /**
     * Opens the generator chosen by card from the barcode menu, types the input and presses
     * generate; idling lets posted work finish before the assertions.
     */
    private static Activity open(int card, String input) {
        MainActivity main = Screens.main();
        Screens.drawer(main, R.id.gen_barcode_menu);
        main.findViewById(card).performClick();
        Activity screen = Screens.next(main);
        ((EditText) screen.findViewById(R.id.editTextInput)).setText(input);
        screen.findViewById(R.id.buttonGenQRCode).performClick();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static List<Generate> rows(Activity screen) {
        return GenerateDatabase.getInstance(screen).historyDao().getHistoryList();
    }

    /**
     * text is the expected decoded value, which can differ from input when the format appends a
     * check digit.
     */
    private static void assertMakes(int card, int share, String input, String text, BarcodeFormat format, String type) throws Exception {
        Activity screen = open(card, input);
        Result shown = Screens.decode((ImageView) screen.findViewById(R.id.imageView));
        assertEquals(format, shown.getBarcodeFormat());
        assertEquals(text, shown.getText());
        List<Generate> rows = rows(screen);
        // The last row returned is taken as the one this generation just stored.
        assertEquals(type, rows.get(rows.size() - 1).scanetype);

        screen.findViewById(R.id.buttonSaveToFile).performClick();
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.matches("Barcode_\\d+\\.jpg"));
        // type serves as the failure message; more than one match would mean an earlier file was
        // left behind.
        assertEquals(type, 1, saved.length);
        assertEquals(text, Screens.decode(BitmapFactory.decodeFile(saved[0].getPath())).getText());
        // Deleting the file keeps the next call in the same test at one match.
        assertTrue(saved[0].delete());

        screen.findViewById(share).performClick();
        Uri image = Screens.sent(screen).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.solrezo.qrscanner.provider/external_cache/image.jpg", image.toString());
    }

    @Test
    public void eachScreenEncodesItsFormat() throws Exception {
        // EAN-8 appends a check digit: with weights 3 and 1 alternating from the left, 1234567
        // sums to 60, and 60 mod 10 is 0, giving 12345670.
        assertMakes(R.id.ena8, R.id.shareEAN8, "1234567", "12345670", BarcodeFormat.EAN_8, "EAN_8");
        // EAN-13 weights 1 and 3 from the left: 590123412345 sums to 83, and 10 minus 3 gives the
        // check digit 7.
        assertMakes(R.id.ena13, R.id.code128share, "590123412345", "5901234123457", BarcodeFormat.EAN_13, "EAN_13");
        assertMakes(R.id.upsa, R.id.code128share, "03600029145", "036000291452", BarcodeFormat.UPC_A, "UPC_A");
        assertMakes(R.id.upse, R.id.code128share, "0123456", "01234565", BarcodeFormat.UPC_E, "UPC_E");
        assertMakes(R.id.code39, R.id.code128share, "ABC-123", "ABC-123", BarcodeFormat.CODE_39, "Code39");
        assertMakes(R.id.code93, R.id.code128share, "CODE 93", "CODE 93", BarcodeFormat.CODE_93, "Code93");
        assertMakes(R.id.code128, R.id.code128share, "Hello 128", "Hello 128", BarcodeFormat.CODE_128, "Code128");
        assertMakes(R.id.itf, R.id.code128share, "123456", "123456", BarcodeFormat.ITF, "ITF");
    }

    @Test
    public void wrongLengthOrKindIsRefused() {
        // Eleven digits are given where twelve are required; the refusal shows as an error on the
        // input field.
        Activity ean13 = open(R.id.ena13, "59012341234");
        assertEquals(ean13.getString(R.string.twelve_digits_input_required),
                ((EditText) ean13.findViewById(R.id.editTextInput)).getError().toString());

        Activity upca = open(R.id.upsa, "0360002914A");
        assertEquals(upca.getString(R.string.eleven_digits_input_required),
                ((EditText) upca.findViewById(R.id.editTextInput)).getError().toString());

        Activity ean8 = open(R.id.ena8, "12345");
        assertEquals(ean8.getString(R.string.seven_digits_input_required),
                ((EditText) ean8.findViewById(R.id.editTextInput)).getError().toString());

        // ITF needs an even length, so five digits raise a toast, leave the image empty and store
        // no history row.
        Activity itf = open(R.id.itf, "12345");
        assertEquals("The length of the input should be even", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ImageView) itf.findViewById(R.id.imageView)).getDrawable());
        assertEquals(0, rows(itf).size());
    }
}
