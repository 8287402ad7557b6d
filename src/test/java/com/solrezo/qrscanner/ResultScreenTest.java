/*
 * Checks the scan result screen with one sample of each content kind. The action button must turn
 * the text into the right intent, contact insert, calendar insert or Wi-Fi suggestion. The act
 * helper requires the button to be visible, clicks it, and returns the intent the screen sent. The
 * last test covers copy, text and image share, and scan again, which reopens the main activity and
 * finishes the result screen.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;

import com.solrezo.qrscanner.scanner.ImageScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** The result screen as HomeFragment opens it, one sample of each kind of content. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
    @Before
    public void setUp() {
        Screens.prepare();
    }

    private static Intent act(String text) throws Exception {
        ImageScanner screen = Screens.result(text);
        // The action button must be visible; if it is not, the sample text was not recognised as
        // actionable content.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_scan_action).getVisibility());
        screen.findViewById(R.id.btn_scan_action).performClick();
        return Screens.sent(screen);
    }

    @Test
    public void linksMessagesMailAndPlacesOpenTheirApps() throws Exception {
        Intent url = act("https://example.org/a");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(Uri.parse("https://example.org/a"), url.getData());

        Intent sms = act("SMSTO:5551234:Hi there");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:5551234"), sms.getData());
        // The SMSTO text splits at its second colon: the number goes into the smsto: URI and the
        // rest into the sms_body extra.
        assertEquals("Hi there", sms.getStringExtra("sms_body"));

        Intent mail = act("mailto:jane@example.org?subject=Hello%20you&body=See+you");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data string is rebuilt, not passed through: @ becomes %40 and the + in the body
        // becomes %20.
        assertEquals("mailto:jane%40example.org?subject=Hello%20you&body=See%20you", mail.getDataString());

        Intent matmsg = act("MATMSG:TO:jane@example.org;SUB:Hi;BODY:Text;;");
        // The MATMSG fields TO, SUB and BODY map to the same mailto form as a mailto code.
        assertEquals("mailto:jane%40example.org?subject=Hi&body=Text", matmsg.getDataString());

        Intent call = act("tel:+44 20 7946 0958");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The spaces in the number stay in the tel: URI.
        assertEquals(Uri.parse("tel:+44 20 7946 0958"), call.getData());

        Intent map = act("geo:51.5,-0.12");
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals(Uri.parse("geo:51.5,-0.12"), map.getData());
    }

    @Test
    public void contactsAndEventsAreSaved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Screens.result("BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jane;;;\nTEL;TYPE=CELL:5551234\nEMAIL:jane@example.org\nEND:VCARD")
                .findViewById(R.id.btn_scan_action).performClick();
        String vcard = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        // The vCard N field Doe;Jane yields "Doe Jane", while the MECARD below gives Roe,Rick and
        // must yield "Rick Roe".
        assertTrue(vcard, vcard.contains("Doe Jane") && vcard.contains("5551234") && vcard.contains("jane@example.org"));
        Screens.result("MECARD:N:Roe,Rick;TEL:5559876;;").findViewById(R.id.btn_scan_action).performClick();
        String mecard = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        assertTrue(mecard, mecard.contains("Rick Roe") && mecard.contains("5559876"));

        Screens.result("BEGIN:VEVENT\nSUMMARY:Team meeting\nLOCATION:Room 1\nDTSTART:20260105T090000\nDTEND:20260105T100000\nEND:VEVENT")
                .findViewById(R.id.btn_scan_action).performClick();
        // Index 0 assumes no earlier insert call in this test; the contacts above are read from
        // the provider operations instead.
        ContentValues event = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Team meeting", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Room 1", event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(app.getString(R.string.event_saved), ShadowToast.getTextOfLatestToast());

        TimeZone local = TimeZone.getDefault();
        // The default zone is moved to New York so that a time wrongly read as local would differ
        // from UTC. The finally block restores it so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Screens.result("BEGIN:VEVENT\nSUMMARY:Call\nDTSTART:20260105T090000Z\nDTEND:20260105T100000Z\nEND:VEVENT")
                    .findViewById(R.id.btn_scan_action).performClick();
        } finally {
            TimeZone.setDefault(local);
        }
        ContentValues utc = shadowOf(app.getContentResolver()).getInsertStatements().get(1).getContentValues();
        // With the Z suffix the start is a UTC instant, so the stored millis must not shift with
        // the default zone set above.
        assertEquals(Long.valueOf(1767603600000L), utc.getAsLong(CalendarContract.Events.DTSTART));
    }

    @Test
    public void wifiCodeSuggestsTheNetwork() throws Exception {
        ImageScanner screen = Screens.result("WIFI:T:WPA;S:Home\\;Net;P:secret;;");
        screen.findViewById(R.id.btn_scan_action).performClick();
        WifiManager wifi = (WifiManager) screen.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, wifi.getNetworkSuggestions().size());
        // The escaped semicolon in the network name is unescaped, giving Home;Net.
        assertEquals("Home;Net", wifi.getNetworkSuggestions().get(0).getSsid());
        assertEquals(screen.getString(R.string.connect_wifi_manual), ShadowToast.getTextOfLatestToast());

        Screens.result("WIFI:T:WPA;s:Home;P:secret;;").findViewById(R.id.btn_scan_action).performClick();
        // A lower-case s: key is not accepted, so the code counts as invalid and no second
        // suggestion is added.
        assertEquals(screen.getString(R.string.invalid_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(1, wifi.getNetworkSuggestions().size());
    }

    @Test
    public void copyShareAndScanAgain() throws Exception {
        ImageScanner screen = Screens.result("Plain words");
        // Text without a known prefix is labelled Text.
        assertEquals("Text", ((android.widget.TextView) screen.findViewById(R.id.text_code_type)).getText().toString());

        screen.findViewById(R.id.copyimagescane).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Plain words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.findViewById(R.id.btn_share).performClick();
        assertEquals("Plain words", Screens.sent(screen).getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.shareimagescane).performClick();
        Uri image = Screens.sent(screen).getParcelableExtra(Intent.EXTRA_STREAM);
        // This is the same cached image path as sharing on the generator screens.
        assertEquals("content://com.solrezo.qrscanner.provider/external_cache/image.jpg", image.toString());

        screen.findViewById(R.id.btn_scan_again).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Scan again starts the main activity and finishes the result screen.
        assertTrue(screen.isFinishing());
    }
}
