/*
 * Checks the QR generator screens end to end. Each card opened from the drawer's create QR page
 * takes typed fields, and the generate button encodes them. The image is then decoded back to
 * text, and the newest row of the generated history database must hold the same payload and type
 * label. Further tests cover a required field left empty, a save that fails, and the saved and
 * shared image files. The helpers run in a fixed order (open, type, generate), because generate
 * reads the image only after the main looper has run.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.solrezo.qrscanner.generatedHistory.Generate;
import com.solrezo.qrscanner.generatedHistory.GenerateDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateQrTest {
    @Before
    public void setUp() {
        Screens.prepare();
    }

    /** Opens the QR screen of the given card from the drawer's create QR page. */
    private static Activity open(int card) {
        MainActivity main = Screens.main();
        Screens.drawer(main, R.id.gen_qr_menu);
        main.findViewById(card).performClick();
        return Screens.next(main);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String generate(Activity screen) throws Exception {
        screen.findViewById(R.id.buttonGenQRCode).performClick();
        // Work posted by the click runs on the main looper, so the looper is idled first;
        // otherwise the image view may not hold the finished bitmap when it is decoded.
        ShadowLooper.idleMainLooper();
        return Screens.decode((ImageView) screen.findViewById(R.id.imageView)).getText();
    }

    private static List<Generate> rows(Activity screen) {
        // All screens in one test share this database, so rows pile up across cards and later
        // checks see every earlier row.
        return GenerateDatabase.getInstance(screen).historyDao().getHistoryList();
    }

    private static void assertMakes(Activity screen, String payload, String type) throws Exception {
        assertEquals(payload, generate(screen));
        List<Generate> rows = rows(screen);
        // The newest row is taken as the last one the DAO returns, so this relies on the DAO
        // listing rows oldest first.
        assertEquals(payload, rows.get(rows.size() - 1).text);
        assertEquals(type, rows.get(rows.size() - 1).scanetype);
    }

    @Test
    public void eachKindEncodesItsPayloadAndStoresIt() throws Exception {
        Activity url = open(R.id.url);
        type(url, R.id.editTextInput, "https://example.org/a");
        assertMakes(url, "https://example.org/a", "URL");

        Activity text = open(R.id.text);
        type(text, R.id.editTextInput, "Hello there");
        assertMakes(text, "Hello there", "Text");

        Activity phone = open(R.id.phone);
        type(phone, R.id.editTextInput, "5551234");
        // The phone card adds a tel: prefix to the bare number.
        assertMakes(phone, "tel:5551234", "Phone");

        Activity email = open(R.id.email);
        // On the email screen, R.id.email is the address field; the same id also names the card on
        // the create page.
        type(email, R.id.email, "jane@example.org");
        type(email, R.id.subject, "Hi & bye?");
        type(email, R.id.body, "Line 1\nLine 2");
        // Subject and body are percent-encoded with %20 for spaces, not +. For example, "Hi &
        // bye?" becomes Hi%20%26%20bye%3F and the newline in the body becomes %0A.
        assertMakes(email, "mailto:jane@example.org?subject=Hi%20%26%20bye%3F&body=Line%201%0ALine%202", "Email");

        Activity sms = open(R.id.sms);
        type(sms, R.id.number, "5551234");
        type(sms, R.id.sms, "Hi");
        // The SMS payload is the number and the message joined by colons, after an upper-case
        // SMSTO: scheme.
        assertMakes(sms, "SMSTO:5551234:Hi", "SMS");

        Activity geo = open(R.id.geo);
        type(geo, R.id.latitude, "51.5");
        type(geo, R.id.longitude, "-0.12");
        assertMakes(geo, "geo:51.5,-0.12", "Location");

        Activity event = open(R.id.date);
        type(event, R.id.title, "Meeting");
        type(event, R.id.desc, "Plans");
        type(event, R.id.location, "Room 1");
        type(event, R.id.sdatetime, "20260105T090000");
        type(event, R.id.edatetime, "20260105T100000");
        // The event fields are joined with \n in this fixed order, between BEGIN:VEVENT and
        // END:VEVENT.
        assertMakes(event, "BEGIN:VEVENT\nSUMMARY:Meeting\nDESCRIPTION:Plans\nLOCATION:Room 1"
                + "\nDTSTART:20260105T090000\nDTEND:20260105T100000\nEND:VEVENT", "Event");

        Activity wifi = open(R.id.wifi);
        type(wifi, R.id.networkname, "Home;Net");
        type(wifi, R.id.password, "se:cret");
        ((Spinner) wifi.findViewById(R.id.spinnerEncryption)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // The ; in the network name and the : in the password are escaped with a backslash,
        // because both characters delimit fields in the WIFI: format.
        assertMakes(wifi, "WIFI:T:WEP;S:Home\\;Net;P:se\\:cret;;", "Wi-Fi");

        Activity mine = open(R.id.mrqr);
        type(mine, R.id.name, "Jane Doe");
        type(mine, R.id.phone, "5551234");
        type(mine, R.id.email, "jane@example.org");
        // Each MECARD field ends with ; and the record ends with ;;.
        assertMakes(mine, "MECARD:N:Jane Doe;TEL:5551234;EMAIL:jane@example.org;;", "MyQR");
        // Nine cards each generated once give nine rows, one per successful generate.
        assertEquals(9, rows(mine).size());
    }

    @Test
    public void emptyFieldIsMarkedAndStoresNothing() {
        Activity sms = open(R.id.sms);
        type(sms, R.id.sms, "Hi");
        sms.findViewById(R.id.buttonGenQRCode).performClick();
        assertEquals(sms.getString(R.string.input_required), ((EditText) sms.findViewById(R.id.number)).getError().toString());
        // With the number left empty, the field carries the input_required error and no drawable
        // is set.
        assertEquals(null, ((ImageView) sms.findViewById(R.id.imageView)).getDrawable());

        Activity wifi = open(R.id.wifi);
        // A name made only of spaces counts as empty, so the input is trimmed before the check.
        type(wifi, R.id.networkname, "   ");
        type(wifi, R.id.password, "secret");
        wifi.findViewById(R.id.buttonGenQRCode).performClick();
        assertEquals(wifi.getString(R.string.input_required), ((EditText) wifi.findViewById(R.id.networkname)).getError().toString());
        assertEquals(null, ((ImageView) wifi.findViewById(R.id.imageView)).getDrawable());
        // The sms and wifi screens share one database, so zero rows covers both refused attempts.
        assertEquals(0, rows(sms).size());
    }

    @Test
    public void failedSaveIsToldAndLeavesNoFile() throws Exception {
        Activity email = open(R.id.email);
        type(email, R.id.email, "jane@example.org");
        type(email, R.id.subject, "Hi");
        type(email, R.id.body, "Text");
        generate(email);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        // An ordinary file named QR in Downloads is what makes this save fail. The next two checks
        // confirm the failure toast and that no QRCode_ file is left behind.
        assertTrue(new File(downloads, "QR").createNewFile());
        email.findViewById(R.id.buttonSaveToFile).performClick();
        assertEquals(email.getString(R.string.saving_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.listFiles((dir, name) -> name.startsWith("QRCode_")).length);
    }

    @Test
    public void savedAndSharedImagesHoldTheCode() throws Exception {
        Activity url = open(R.id.url);
        type(url, R.id.editTextInput, "https://example.org/saved");
        generate(url);
        url.findViewById(R.id.buttonSaveToFile).performClick();
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.matches("QRCode_\\d+\\.jpg"));
        assertEquals(1, saved.length);
        // Decoding the JPEG back to the same text shows the file holds a readable code, not just
        // some bytes.
        assertEquals("https://example.org/saved", Screens.decode(BitmapFactory.decodeFile(saved[0].getPath())).getText());

        url.findViewById(R.id.shareURL).performClick();
        Intent share = Screens.sent(url);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing goes through the app's content provider under its external_cache path, so the
        // image must be image.jpg in the external cache directory, as checked next.
        assertEquals("content://com.solrezo.qrscanner.provider/external_cache/image.jpg", image.toString());
        File cached = new File(url.getExternalCacheDir(), "image.jpg");
        assertTrue(cached.length() > 0);
        assertNotNull(Screens.decode(BitmapFactory.decodeFile(cached.getPath())));
    }
}
