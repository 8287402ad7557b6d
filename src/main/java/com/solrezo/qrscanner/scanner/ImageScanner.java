/*
 * Shows one decoded barcode or QR payload with its image, works out which kind of content it
 * holds, offers a single matching action and records the scan in history. onCreate takes the image
 * from the static Constant.bitmap and the text, type and format from intent extras, then
 * setupButton asks getType which classifier matches first and labels the action button to suit. A
 * click on that button runs getType again and dispatches to the handler for that kind. Each
 * handler parses the payload with its own static parser (SMS, MATMSG or mailto, vCard, MeCard or
 * BizCard, WIFI, geo, VEVENT) and hands the result to a system intent, the contacts or calendar
 * provider, or the Wi-Fi service. MyAsyncTask inserts one history row on a background thread from
 * fields that onCreate fills in first.
 */
package com.solrezo.qrscanner.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.solrezo.qrscanner.Constant;
import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.scannedHistory.History;
import com.solrezo.qrscanner.scannedHistory.HistoryDatebase;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageScanner extends AppCompatActivity {
    private static final String TAG = "ImageScanner";

    Context mContext;

    ImageView imageViewQRCode;
    TextView textResult;
    MaterialButton scanAction;
    MaterialButton scanAgain;
    MaterialButton btn_share;
    ImageView buttonshare;
    /**
     * Fetched once in onCreate and reused by the copy button; myClip holds the last clip put on
     * it.
     */
    public ClipboardManager myClipboard;
    public ClipData myClip;
    TextView text_code_type;
    Bitmap bitmap;
    /**
     * Holds String.valueOf of the ScaneType extra, so a missing extra becomes the four-letter text
     * "null" rather than a null reference; it goes to shareApp and into the history row.
     */
    String type;
    /**
     * Decoded by Gson from the BarcodeType extra, which must be a JSON string holding an enum
     * constant name such as "\"QR_CODE\""; a missing extra leaves it null, and getType then treats
     * the payload as plain text.
     */
    public BarcodeFormat barcodeFormat;

    FrameLayout frameLayout;
    /**
     * The decoded payload from the loadsPosition1 extra; the classifiers, the handlers, the share
     * button and the history row all read it, and it is null when the extra is absent.
     */
    public String text;
    HistoryDatebase appdb;
    /**
     * PNG bytes of the shown image, built once in onCreate and stored with the history row; it is
     * a zero-length array when no bitmap was supplied.
     */
    byte[] byteArray;
    ImageView buttoncopy;
    /**
     * Formatted when the activity object is created, in the default date-time style for the
     * default locale, so the history row records when the screen opened rather than when the
     * background insert runs.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());

    /**
     * Codes returned by getType and switched on by setupButton and the action button; IS_TEXT
     * means there is no action, so the button is hidden.
     */
    final int IS_TEXT = 0;
    final int IS_URL = 1;
    final int IS_PHONE = 2;
    final int IS_SMS = 3;
    final int IS_EMAIL = 4;
    final int IS_CONTACT = 5;
    final int IS_WIFI = 6;
    final int IS_LOCATION = 7;
    final int IS_EVENT = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_scanner);
        mContext = this;

        new AdAdmob(this, AdAdmob.ALL_ADS);

        scanAgain = findViewById(R.id.btn_scan_again);
        scanAction = findViewById(R.id.btn_scan_action);
        btn_share = findViewById(R.id.btn_share);
        buttonshare = findViewById(R.id.shareimagescane);
        buttoncopy = findViewById(R.id.copyimagescane);
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        imageViewQRCode = findViewById(R.id.imageView);
        textResult = findViewById(R.id.editTextInput);
        text_code_type = findViewById(R.id.text_code_type);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here reports android.R.id.home, which onOptionsItemSelected handles
        // by finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A local that shadows the bitmap field; the image comes from the static Constant.bitmap,
        // and if that is null the image view stays empty and the image share button shows its hint
        // toast instead.
        Bitmap bitmap = Constant.bitmap;
        imageViewQRCode.setImageBitmap(bitmap);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (bitmap != null) {
            // PNG is lossless, so the quality argument 100 has no effect; when the bitmap is null
            // the stream stays empty and byteArray ends up with length zero.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        }
        byteArray = bos.toByteArray();

        // Lets a long payload scroll inside the result view instead of being cut off at the view's
        // height.
        textResult.setMovementMethod(new ScrollingMovementMethod());
        textResult.setVerticalScrollBarEnabled(true);


        Intent intent = getIntent();
        text = intent.getStringExtra("loadsPosition1");
        type = String.valueOf(intent.getStringExtra("ScaneType"));
        // Gson turns a JSON string such as "\"CODE_128\"" into the matching enum constant;
        // fromJson given a null string returns null rather than throwing.
        barcodeFormat = new Gson().fromJson(intent.getStringExtra("BarcodeType"), BarcodeFormat.class);
        textResult.setText(text);
        // Must run after text and barcodeFormat are set, since getType reads barcodeFormat to
        // decide whether any content classifier runs at all.
        setupButton(text);


        appdb = HistoryDatebase.getInstance(this);

        // This must run after text, type, barcodeFormat, byteArray and appdb are set, because the
        // task reads them. One history row is inserted per onCreate.
        new MyAsyncTask().execute();

        scanAgain.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns to MainActivity and finishes this screen, so pressing back from
                        // there won't come back to this result.
                        startActivity(new Intent(ImageScanner.this, MainActivity.class));
                        finish();
                    }
                }
        );
        scanAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getType runs again on every click and, besides returning the code, sets the
                // button icon and the type label again. IS_TEXT has no case here, which is
                // harmless because setupButton hides the button for that code.
                switch (getType(text)) {
                    case IS_URL:
                        openUrlInBrowser(ImageScanner.this, text);
                        break;
                    case IS_PHONE:
                        callPhoneNumber(ImageScanner.this, text);
                        break;
                    case IS_SMS:
                        sendSMS(ImageScanner.this, text);
                        break;
                    case IS_EMAIL:
                        sendEmail(ImageScanner.this, text);
                        break;
                    case IS_CONTACT:
                        saveContact(ImageScanner.this, text);
                        break;
                    case IS_WIFI:
                        connectWifi(ImageScanner.this, text);
                        break;
                    case IS_LOCATION:
                        openLocationOnMap(ImageScanner.this, text);
                        break;
                    case IS_EVENT:
                        parseAndSaveEvent(ImageScanner.this, text);
                        break;
                }
            }
        });


        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null and empty text both show the hint toast instead of starting a share.
                if (text == null || text.isEmpty()) {
                    Toast.makeText(ImageScanner.this, MainActivity.getTranslatedString(ImageScanner.this, R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                } else {
                    // type is passed in its string form, which is "null" when the ScaneType extra
                    // was missing.
                    MainActivity.shareApp(ImageScanner.this, type, text);
                }
            }
        });


        buttoncopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever the result view shows, which is the text set in onCreate.
                myClip = ClipData.newPlainText("text", textResult.getText().toString());
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(getApplicationContext(), MainActivity.getTranslatedString(ImageScanner.this, R.string.text_copied_clipboard), Toast.LENGTH_SHORT).show();
            }
        });

        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDrawable is null when no image was set, as happens when Constant.bitmap was
                // null at startup.
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(ImageScanner.this, MainActivity.getTranslatedString(ImageScanner.this, R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                } else {
                    // The cast relies on the view holding a BitmapDrawable, which setImageBitmap
                    // in onCreate produces.
                    Bitmap bitmap = ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap();
                    // Every share writes the same image.jpg in the external cache directory,
                    // replacing the previous one; try-with-resources closes the stream, and any
                    // write error shows the exception text and aborts the share.
                    try (FileOutputStream outputStream = new FileOutputStream(new File(getExternalCacheDir() + "/image" + ".jpg"))) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                    } catch (Exception e) {
                        Toast.makeText(ImageScanner.this, "" + e.toString(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    // The authority must match a FileProvider declared in the manifest whose paths
                    // cover the external cache directory, or getUriForFile throws; the content URI
                    // lets the receiving app read a file it couldn't open by path.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageScanner.this, "com.solrezo.qrscanner.provider", new File(getExternalCacheDir() + "/image" + ".jpg")));
                    startActivity(Intent.createChooser(intent, MainActivity.getTranslatedString(ImageScanner.this, R.string.send_image)));
                }
            }
        });
    }

    int getType(String text) {
        // A null format means the BarcodeType extra was missing, so the text is shown with no type
        // label and no action.
        if (barcodeFormat == null) {
            return IS_TEXT;
        }

        // typeName is the enum constant's name, so only QR_CODE runs the content classifiers;
        // every other format returns IS_TEXT and shows its constant name as the label.
        String typeName = barcodeFormat.toString();

        // Within the QR branch the classifiers run in a fixed order and the first match wins,
        // setting the icon and label as it returns. For example, a text that starts with
        // BEGIN:VCARD, holds END:VCARD and also holds VEVENT markers is treated as a contact,
        // because isContactQr runs before isEventQr. Moving a check changes how such overlapping
        // payloads are classed.
        if (typeName.equals("QR_CODE")) {
            // Check order is important
            if (isUrl(text)) {
                scanAction.setIcon(getResources().getDrawable(R.drawable.ic_open_in_browser_24));
                text_code_type.setText(MainActivity.getTranslatedString(this, R.string.is_url));
                return IS_URL;
            }

            if (isPhoneNumber(text)) {
                scanAction.setIcon(getResources().getDrawable(R.drawable.ic_phone_24));
                text_code_type.setText(MainActivity.getTranslatedString(this, R.string.is_phone));
                return IS_PHONE;
            }

            if (isSmsQr(text)) {
                scanAction.setIcon(getResources().getDrawable(R.drawable.ic_sms_24));
                text_code_type.setText(MainActivity.getTranslatedString(this, R.string.is_sms));
                return IS_SMS;
            }

            if (isEmailQr(text)) {
                scanAction.setIcon(getResources().getDrawable(R.drawable.ic_email_24));
                text_code_type.setText(MainActivity.getTranslatedString(this, R.string.is_email));
                return IS_EMAIL;
            }

            if (isContactQr(text)) {
                scanAction.setIcon(getResources().getDrawable(R.drawable.ic_person_24));
                text_code_type.setText(MainActivity.getTranslatedString(this, R.string.is_contact));
                return IS_CONTACT;
            }

            if (isWifiQr(text)) {
                scanAction.setIcon(getResources().getDrawable(R.drawable.ic_wifi_24));
                text_code_type.setText(MainActivity.getTranslatedString(this, R.string.is_wifi));
                return IS_WIFI;
            }

            if (isLocationQr(text)) {
                scanAction.setIcon(getResources().getDrawable(R.drawable.ic_pin));
                text_code_type.setText(MainActivity.getTranslatedString(this, R.string.is_location));
                return IS_LOCATION;
            }
            if (isEventQr(text)) {
                scanAction.setIcon(getResources().getDrawable(R.drawable.ic_event_24));
                text_code_type.setText(MainActivity.getTranslatedString(this, R.string.is_event));
                return IS_EVENT;
            }

            // Plain text fallback
            text_code_type.setText(MainActivity.getTranslatedString(this, R.string.is_text));
        } else {
            // Barcode type label
            text_code_type.setText(typeName);
        }

        // Reached both by the QR plain-text fallback and by every non-QR format.
        return IS_TEXT;
    }

    void setupButton(String text) {

        // Shows the action button with a verb that matches the type, or hides it for IS_TEXT;
        // getType has already set the icon and the type label before this switch runs.
        switch (getType(text)) {

            case IS_TEXT:
                scanAction.setVisibility(View.GONE);
                break;

            case IS_URL:
                scanAction.setVisibility(View.VISIBLE);
                scanAction.setText(MainActivity.getTranslatedString(this, R.string.open_link));
                break;

            case IS_PHONE:
                scanAction.setVisibility(View.VISIBLE);
                scanAction.setText(MainActivity.getTranslatedString(this, R.string.call_number));
                break;

            case IS_SMS:
                scanAction.setVisibility(View.VISIBLE);
                scanAction.setText(MainActivity.getTranslatedString(this, R.string.send_sms));
                break;

            case IS_EMAIL:
                scanAction.setVisibility(View.VISIBLE);
                scanAction.setText(MainActivity.getTranslatedString(this, R.string.send_email));
                break;

            case IS_CONTACT:
                scanAction.setVisibility(View.VISIBLE);
                scanAction.setText(MainActivity.getTranslatedString(this, R.string.save_contact));
                break;

            case IS_WIFI:
                scanAction.setVisibility(View.VISIBLE);
                scanAction.setText(MainActivity.getTranslatedString(this, R.string.connect_wifi));
                break;

            case IS_LOCATION:
                scanAction.setVisibility(View.VISIBLE);
                scanAction.setText(MainActivity.getTranslatedString(this, R.string.show_map));
                break;

            case IS_EVENT:
                scanAction.setVisibility(View.VISIBLE);
                scanAction.setText(MainActivity.getTranslatedString(this, R.string.save_to_calendar));
                break;
        }
    }

    /* ================= URL ================= */

    public boolean isUrl(String text) {
        // Null or blank text is not a URL; otherwise the whole trimmed text must match the
        // platform's WEB_URL pattern, so a link followed by other words doesn't count.
        if (text == null || text.trim().isEmpty()) return false;

        return Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * startActivity is called on this activity itself; context is used only for the toasts.
     */
    private void openUrlInBrowser(Context context, String url) {
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.invalid_url), Toast.LENGTH_SHORT).show();
            return;
        }

        // Ensure URL has a scheme
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        // The catch covers a device with no app that handles the VIEW intent, which would
        // otherwise end the activity with an uncaught exception.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.unable_to_open_link), Toast.LENGTH_SHORT).show();
        }
    }

    /* ================= PHONE ================= */

    private boolean isPhoneNumber(String text) {
        if (text == null || text.trim().isEmpty()) return false;

        // With a tel: prefix in any case, the rest needs an optional +, one digit, then at least
        // five digits, spaces, hyphens or parentheses, so "tel:+1 (555) 123" passes. Without the
        // prefix the text must be an optional + and 6 to 15 digits only, so "+123456789" passes
        // but "123-4567" does not.
        if (text.toLowerCase().startsWith("tel:")) {
            String number = text.substring(4).trim();
            return number.matches("^[+]?\\d[\\d\\s\\-()]{5,}$");
        }

        // Direct number without tel:
        return text.matches("^[+]?\\d{6,15}$");
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call, so no call
     * permission is needed; "+123456789" becomes "tel:+123456789", while a number already carrying
     * tel: in any case is kept as it is.
     */
    private void callPhoneNumber(Context context, String number) {
        if (number == null || number.trim().isEmpty()) {
            Toast.makeText(ImageScanner.this, MainActivity.getTranslatedString(context, R.string.invalid_number), Toast.LENGTH_SHORT).show();
            return;
        }

        // Ensure it starts with tel:
        if (!number.toLowerCase().startsWith("tel:")) {
            number = "tel:" + number.trim();
        }

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(number));
        // The catch covers a device with no app that handles ACTION_DIAL.
        try {
            startActivity(callIntent);
        } catch (Exception e) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.unable_to_make_call), Toast.LENGTH_SHORT).show();
        }
    }


    private static final int REQUEST_CALL_PERMISSION = 100;


    /* ================= SMS ================= */

    /**
     * Detect SMS QR formats:
     * sms:+123456789:Hello
     * sms:123456789?body=Hello
     * smsto:123456789:Hi
     */
    private boolean isSmsQr(String text) {
        // Either prefix, in any case after trimming, is enough; the text after it isn't checked
        // here, so parseSmsQr may still yield an empty phone number.
        if (text == null || text.trim().isEmpty()) return false;

        String lower = text.toLowerCase().trim();

        if (lower.startsWith("sms:") || lower.startsWith("smsto:"))
            return true;

        // fallback pattern
        return lower.matches("^(sms|smsto):\\+?\\d+.*");
    }

    /**
     * Parse phone number and message from SMS QR
     */
    public static String[] parseSmsQr(String text) {
        // Returns a two-element array of phone and message on every path, with empty strings for
        // whatever is missing, and never null.
        String phone = "";
        String message = "";

        if (text == null || text.isEmpty())
            return new String[]{"", ""};

        String lower = text.toLowerCase();

        // Remove prefix
        if (lower.startsWith("sms:") || lower.startsWith("smsto:")) {
            // Cutting at the first colon removes either prefix in one step, whatever its case:
            // "SMSTO:123456789:Hi" becomes "123456789:Hi".
            text = text.substring(text.indexOf(":") + 1);
        } else {
            return new String[]{"", ""};
        }

        // Pattern 1: sms:+123456789:Hello
        if (text.contains(":")) {
            // The colon form is tried before the query form and splits only at the first colon, so
            // "123456789:Hi:there" gives phone "123456789" and message "Hi:there".
            String[] parts = text.split(":", 2);
            phone = parts[0].trim();
            if (parts.length > 1)
                message = parts[1].trim();
        }

        // Pattern 2: sms:123456789?body=Hello
        else if (text.contains("?")) {
            // For "123456789?body=Hello" this gives phone "123456789" and, because the query
            // starts with body= in any case, message "Hello"; any other query leaves the message
            // empty, and the body is not URL-decoded.
            String[] parts = text.split("\\?", 2);
            phone = parts[0].trim();

            if (parts.length > 1 && parts[1].toLowerCase().startsWith("body=")) {
                message = parts[1].substring(5).trim();
            }
        } else {
            // With no separator, the whole remainder is taken as the phone number.
            phone = text.trim();
        }

        return new String[]{phone, message};
    }

    /**
     * Open SMS app
     */
    public static void openSmsApp(Activity activity, String phone, String message) {
        // SENDTO with an smsto: URI resolves to apps that handle that scheme; the number is
        // percent-encoded so a leading + or spaces survive URI parsing, and the sms_body extra
        // prefills the message. Any failure, such as no app to handle it, shows a toast.
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + Uri.encode(phone)));
            intent.putExtra("sms_body", message);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, MainActivity.getTranslatedString(activity, R.string.unable_to_open_sms_app), Toast.LENGTH_SHORT).show();

        }
    }

    public static void sendSMS(Context context, String qrText) {

        // context must be an Activity because it is cast for openSmsApp; an empty phone from the
        // parser is still passed on, giving a bare smsto: URI.
        String[] smsData = parseSmsQr(qrText);

        if (smsData == null || smsData.length < 2) {
            Log.d("SMS_QR", "Invalid SMS QR format");
            return;
        }

        String phone = smsData[0];
        String message = smsData[1];

        Log.d("SMS_QR", "Phone: " + phone);
        Log.d("SMS_QR", "Body: " + message);

        openSmsApp((Activity) context, phone, message);
    }

    /* ================= EMAIL ================= */


    public static boolean isEmailQr(String text) {
        // Only the mailto: and matmsg: prefixes count, in any case after trimming; a plain address
        // with no prefix is left to the later checks.
        if (text == null || text.isEmpty())
            return false;

        String lower = text.toLowerCase().trim();
        return lower.startsWith("mailto:") || lower.startsWith("matmsg:");
    }

    /**
     * Returns to, subject and body, each empty when absent or when the MATMSG: prefix is missing.
     * Keys match in any case while values keep their original case, and a later duplicate key
     * replaces an earlier one.
     */
    public static String[] parseMatmsg(String text) {
        String to = "";
        String subject = "";
        String body = "";

        if (text == null)
            return new String[]{to, subject, body};

        // Case-insensitive check
        if (!text.toUpperCase().trim().startsWith("MATMSG:"))
            return new String[]{to, subject, body};

        // Remove prefix
        text = text.substring(7);

        // Remove CR LF if exists
        text = text.replaceAll("\\r\\n", "").replaceAll("\\n", "").replaceAll("\\r", "");

        // Replace multiple ; with single ;
        text = text.replaceAll(";+", ";");

        // Split key-value pairs
        String[] parts = text.trim().split(";");

        // For "MATMSG:TO:x;SUB:Hi;BODY:Hello;;" the pairs left after collapsing the semicolons are
        // TO:x, SUB:Hi and BODY:Hello, giving {"x", "Hi", "Hello"}; a ';' always ends a value, and
        // parts with other keys are skipped.
        for (String part : parts) {

            String keyCheck = part.toUpperCase().trim();
            String original = part.trim();

            // Each slice is taken from the original-case part, and its length matches the key just
            // tested: 3 for TO:, 4 for SUB:, 5 for BODY:.
            if (keyCheck.startsWith("TO:")) {
                to = original.substring(3).trim();
            } else if (keyCheck.startsWith("SUB:")) {
                subject = original.substring(4).trim();
            } else if (keyCheck.startsWith("BODY:")) {
                body = original.substring(5).trim();
            }
        }

        return new String[]{to, subject, body};
    }

    /**
     * Returns address, subject and body as three strings; MATMSG text goes to parseMatmsg, and
     * text with neither prefix gets three empty strings.
     */
    public static String[] parseEmailQr(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new String[]{"", "", ""};
        }

        // Convert to lowercase for prefix detection without modifying original text
        String cleanText = text.trim();
        String lowerText = cleanText.toLowerCase();

        // Handle MATMSG format
        if (lowerText.startsWith("matmsg:")) {
            return parseMatmsg(text);
        }

        // Handle mailto format (must have mailto: prefix)
        if (!lowerText.startsWith("mailto:")) {
            return new String[]{"", "", ""};
        }

        String address = "";    // Email address
        String subject = "";    // Email subject
        String body = "";       // Email body

        try {
            // Remove "mailto:" prefix from original text
            text = text.substring(7); // Remove "mailto:" prefix

            // Split address from query parameters
            String addressPart = null;
            String queryPart = null;

            // Without a '?', the whole remainder is the address; with one, the address ends at the
            // first '?' and everything after it is the query.
            int questionMarkIndex = text.indexOf('?');
            if (questionMarkIndex == -1) {
                // No query parameters, just email address
                addressPart = text;
            } else {
                // Split address and query string
                addressPart = text.substring(0, questionMarkIndex);
                queryPart = text.substring(questionMarkIndex + 1);
            }

            // Extract email address
            if (addressPart != null) {
                address = addressPart.trim();
            }

            // Parse query parameters if present
            if (queryPart != null && !queryPart.isEmpty()) {
                // Split parameters by &
                String[] parameters = queryPart.split("&");

                // For "subject=Hi%20there&body=See+you" the loop yields subject "Hi there" and
                // body "See you", since URLDecoder turns both %20 and '+' into spaces. Keys are
                // decoded and lowercased, so Subject= also matches; parts without '=' and unknown
                // keys such as cc are skipped, and a repeated key keeps its last value.
                for (String parameter : parameters) {
                    // Split key=value
                    int equalsIndex = parameter.indexOf('=');
                    if (equalsIndex != -1) {
                        String key = parameter.substring(0, equalsIndex);
                        String value = parameter.substring(equalsIndex + 1);

                        // URL decode the value
                        value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
                        key = URLDecoder.decode(key, StandardCharsets.UTF_8.name()).toLowerCase();

                        if ("subject".equals(key)) {
                            subject = value;
                        } else if ("body".equals(key)) {
                            body = value;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If anything fails, return what we have so far
            e.printStackTrace();
        }

        return new String[]{address, subject, body};
    }

    /**
     * Open email app
     */
    public static void sendEmail(Activity activity, String QRString) {
        // Builds a fresh mailto URI from the parsed parts rather than passing the scanned text on,
        // so MATMSG payloads open the same way as mailto ones.
        String email = "";
        String subject = "";
        String body = "";

        String[] parsedEmail = parseEmailQr(QRString);
        email = parsedEmail[0];
        subject = parsedEmail[1];
        body = parsedEmail[2];

        try {
            // Create mailto URL with encoded parts
            String mailto = "mailto:" + Uri.encode(email) +
                    "?subject=" + Uri.encode(subject) +
                    "&body=" + Uri.encode(body);

            // Each part was percent-encoded with Uri.encode, so spaces, '&' or '?' in a subject or
            // body stay inside their own parameter; empty parts still produce subject= and body=
            // with no value. The chooser lets the user pick an app, and any failure shows a toast.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(mailto));
            activity.startActivity(Intent.createChooser(emailIntent, MainActivity.getTranslatedString(activity, R.string.send_email)));
        } catch (Exception ex) {
            Toast.makeText(activity, MainActivity.getTranslatedString(activity, R.string.not_open_email_app), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }


    /* ================= vCARD ================= */


    public static boolean isContactQr(String text) {
        // Lowercases after trimming, so the prefixes match in any case; a vCard also needs an
        // END:VCARD marker somewhere, while MeCard and BizCard need only their prefix. Its tests
        // are the same as contactQrType's, so any text accepted here gets a nonzero code there.
        if (text == null) return false;

        String qr = text.trim().toLowerCase();

        // Generic vCard
        if (qr.startsWith("begin:vcard") && qr.contains("end:vcard")) {
            return true;
        }
        // MeCard
        if (qr.startsWith("mecard:")) {
            return true;
        }
        // BizCard
        if (qr.startsWith("bizcard:")) {
            return true;
        }
        return false;
    }

    /**
     * Codes are 1 for vCard, 2 for MeCard, 3 for BizCard and 0 for none; saveContact switches on
     * these numbers to pick a parser, so the two must stay in step.
     */
    public static int contactQrType(String text) {

        if (text == null) return 0;

        String qr = text.trim().toLowerCase();

        // Generic VCARD
        if (qr.startsWith("begin:vcard") && qr.contains("end:vcard")) {
            return 1;
        }

        //MECARD
        if (qr.startsWith("mecard:"))
            return 2;

        //bizcard
        if (qr.startsWith("bizcard:"))
            return 3;

        return 0;
    }

    public static Map<String, String> VCardParser(String text) {

        // Returns a map with keys name, organization, email, phone, address, note and url, holding
        // only properties that appear; it never sets title or birthday. A repeated property keeps
        // its last line, and FN and N both write name, so whichever comes later wins.
        Map<String, String> vcard = new HashMap<>();

        if (text == null || text.trim().isEmpty())
            return vcard;

        // Dropping '\r' turns CRLF line ends into plain '\n' before the split.
        text = text.replace("\r", "").trim();
        String p = "";

        String[] lines = text.split("\\n");

        for (String line : lines) {

            p = line.trim();

            // Blank lines and lines starting with BEGIN, END or VERSION are skipped; those three
            // tests are case-sensitive, unlike the property tests below, which use (?i).
            if (p.isEmpty())
                continue;

            // Skip BEGIN / END / VERSION
            if (p.startsWith("BEGIN") ||
                    p.startsWith("END") ||
                    p.startsWith("VERSION"))
                continue;

            // ================= NAME =================
            if (p.matches("(?i)^FN:.*")) {
                // Each value is everything after the first colon, so parameters before it, as in
                // "TEL;TYPE=CELL:123", are dropped while colons inside the value are kept.
                vcard.put("name", p.substring(p.indexOf(":") + 1).trim());
            } else if (p.matches("(?i)^N:.*")) {
                // The structured N fields are joined with spaces: "Doe;John;;;" becomes "Doe John"
                // once the trailing spaces are trimmed.
                vcard.put("name", p.substring(p.indexOf(":") + 1)
                        .trim()
                        .replace(";", " ")
                        .trim());
            }

            // ================= ORGANIZATION =================
            else if (p.matches("(?i)^ORG:.*")) {
                vcard.put("organization", p.substring(p.indexOf(":") + 1).trim());
            }

            // ================= EMAIL =================
            else if (p.matches("(?i)^EMAIL.*:.*")) {
                // EMAIL.* and the TEL.* and ADR.* tests below also accept parameters between the
                // property name and the colon, such as EMAIL;TYPE=WORK.
                vcard.put("email", p.substring(p.indexOf(":") + 1).trim());
            }

            // ================= PHONE =================
            else if (p.matches("(?i)^TEL.*:.*")) {
                vcard.put("phone", p.substring(p.indexOf(":") + 1).trim());
            }

            // ================= ADDRESS =================
            else if (p.matches("(?i)^ADR.*:.*")) {
                // Address parts are joined with a comma and a space: "Street;Town" becomes
                // "Street, Town".
                vcard.put("address", p.substring(p.indexOf(":") + 1)
                        .trim()
                        .replace(";", ", ")
                        .trim());
            }

            // ================= NOTE =================
            else if (p.matches("(?i)^NOTE:.*")) {
                vcard.put("note", p.substring(p.indexOf(":") + 1).trim());
            }

            // ================= URL =================
            else if (p.matches("(?i)^URL:.*")) {
                vcard.put("url", p.substring(p.indexOf(":") + 1).trim());
            }
        }

        return vcard;
    }

    public static Map<String, String> MeCardParser(String text) {

        // Expects "MECARD:" in any case, then KEY:value pairs separated by ';'. For
        // "MECARD:N:Doe,John;TEL:123;EMAIL:x;;" the matcher finds N, TEL and EMAIL, giving name
        // "John Doe", phone "123" and email "x".
        Map<String, String> mecard = new HashMap<>();

        if (text == null || text.isEmpty())
            return mecard;

        // Line breaks are removed rather than replaced with spaces, so a payload wrapped across
        // lines joins back into one string.
        text = text.replace("\n", "")
                .replace("\r", "")
                .trim();

        if (!text.toUpperCase().startsWith("MECARD:"))
            return mecard;

        // Removes the seven characters of MECARD:; the next step drops one trailing ';', so a
        // payload ending in ";;" keeps a single ';' that the matcher ignores.
        text = text.substring(7);

        if (text.endsWith(";"))
            text = text.substring(0, text.length() - 1);

        // Keys must be upper-case letters; a value runs to the next ';' and may contain colons, so
        // a URL value keeps its scheme's colon.
        String regex = "([A-Z]+):([^;]*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            String key = matcher.group(1).trim();
            String value = matcher.group(2).trim();

            switch (key) {
                case "N":
                    // A comma in N is read as last name then first name and swapped, splitting at
                    // the first comma only.
                    if (value.contains(",")) {
                        String[] parts = value.split(",", 2);
                        value = parts[1].trim() + " " + parts[0].trim();
                    }
                    mecard.put("name", value);
                    break;
                case "TEL":
                    mecard.put("phone", value);
                    break;
                case "EMAIL":
                    mecard.put("email", value);
                    break;
                case "ADR":
                    mecard.put("address", value);
                    break;
                case "ORG":
                    mecard.put("organization", value);
                    break;
                case "NOTE":
                    mecard.put("note", value);
                    break;
                case "URL":
                    mecard.put("url", value);
                    break;
                case "BDAY":
                    mecard.put("birthday", value);
                    break;
                default:
                    // Keys not listed above, such as NICKNAME, are kept under their lowercased
                    // name; saveContact doesn't read them.
                    mecard.put(key.toLowerCase(), value);
                    break;
            }
        }

        return mecard;
    }

    public static Map<String, String> BizCardParser(String text) {

        // Keys are single upper-case letters and each pair must end with ';' to match, so a final
        // pair with nothing after it is not captured. For
        // "BIZCARD:N:John;X:Engineer;C:Org;T:123;;" this gives name "John", title "Engineer",
        // organization "Org" and phone "123".
        Map<String, String> bizcard = new HashMap<>();

        if (text == null || text.isEmpty())
            return bizcard;

        text = text.replace("\n", "").replace("\r", "").trim();

        if (!text.toUpperCase().startsWith("BIZCARD:"))
            return bizcard;

        // Removes the eight characters of BIZCARD:, whatever their case, since the check above
        // compared an upper-cased copy.
        text = text.substring(8);

        String regex = "([A-Z]):([^;]*);";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            String key = matcher.group(1).trim();
            String value = matcher.group(2).trim();

            switch (key) {
                case "N":
                    if (value.contains(",")) {
                        String[] parts = value.split(",", 2);
                        value = parts[1].trim() + " " + parts[0].trim();
                    }
                    bizcard.put("name", value);
                    break;
                case "T":
                    bizcard.put("phone", value);
                    break;
                case "E":
                    bizcard.put("email", value);
                    break;
                case "A":
                    bizcard.put("address", value);
                    break;
                case "C":
                    bizcard.put("organization", value);
                    break;
                case "X":
                    bizcard.put("title", value);
                    break;
                default:
                    bizcard.put(key.toLowerCase(), value);
                    break;
            }
        }

        return bizcard;
    }

    /**
     * Parses the payload with the parser that matches contactQrType and writes one new contact in
     * a single batch; text of no known card type returns without any toast.
     */
    public static void saveContact(Context context, String QRString) {
        Map<String, String> contact = new HashMap<>();
        String name = null, org = null, address = null, email = null, phone = null, note = null, title = null, birthday = null, url = null;

        switch (contactQrType(QRString)) {
            case 1:
                contact = VCardParser(QRString);
                break;
            case 2:
                contact = MeCardParser(QRString);
                break;
            case 3:
                contact = BizCardParser(QRString);
                break;
            default:
                return;
        }

        // The toast appears before the write, so it shows even when the batch then fails.
        Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.saving_contact), Toast.LENGTH_SHORT).show();

        // getOrDefault needs API 24; below that level the fields stay null and the null checks
        // below skip every data row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            name = contact.getOrDefault("name", "");
            org = contact.getOrDefault("organization", "");
            address = contact.getOrDefault("address", "");
            email = contact.getOrDefault("email", "");
            phone = contact.getOrDefault("phone", "");
            note = contact.getOrDefault("note", "");
            title = contact.getOrDefault("title", "");
            birthday = contact.getOrDefault("birthday", "");
            url = contact.getOrDefault("url", "");
        }

        Log.d("VCARD", "Name: " + name);
        Log.d("VCARD", "Organization: " + org);
        Log.d("VCARD", "Address: " + address);
        Log.d("VCARD", "Email: " + email);
        Log.d("VCARD", "Phone: " + phone);
        Log.d("VCARD", "Note: " + note);


        ArrayList<ContentProviderOperation> ops =
                new ArrayList<>();

        // Fixed types: every phone is stored as mobile, and every email and organization row as
        // work.
        int cphone_type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        int cemail_type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        int corg_type = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;

        // Operation 0 creates the raw contact with no account; every data row below uses
        // withValueBackReference(RAW_CONTACT_ID, 0) to take the id that insert produces, so it
        // must stay first in the list.
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

// Name
        if (name != null && !name.isEmpty()) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build());
        }

// Phone
        if (phone != null && !phone.isEmpty()) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, cphone_type)
                    .build());
        }

// Email
        if (email != null && !email.isEmpty()) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, cemail_type)
                    .build());
        }

// Organization
        if (org != null && !org.isEmpty()) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, org)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, corg_type)
                    .build());
        }

// Address
        if (address != null && !address.isEmpty()) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address)
                    .build());
        }

// Note
        if (note != null && !note.isEmpty()) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
                    .build());
        }

        // Title / Job Title
        if (title != null && !title.isEmpty()) {
            // The title goes into its own Organization row rather than onto the company row above,
            // so a card with both gives two organization rows.
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, corg_type)
                    .build());
        }

        // Birthday
        if (birthday != null && !birthday.isEmpty()) {
            // The birthday text is stored as the card gives it, with no reformatting; among the
            // three parsers only MeCard's BDAY fills it.
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthday)
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                            ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                    .build());
        }

        // Website
        if (url != null && !url.isEmpty()) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, url)
                    .withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                            ContactsContract.CommonDataKinds.Website.TYPE_WORK)
                    .build());
        }

// Save to contacts
        try {
            // applyBatch runs the operations in list order; a SecurityException, as when the app
            // lacks contact write permission, gets its own message, and any other failure a
            // generic one.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (SecurityException s) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.contact_permission), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.contact_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /* ================= WIFI ================= */

    public static boolean isWifiQr(String text) {
        if (text == null || text.trim().isEmpty()) return false;

        String lower = text.toLowerCase().trim();
        // Needs a WIFI: prefix in any case plus "s:" or "ssid:" anywhere in the lowercased text;
        // the "s:" test is a plain substring search, not a field check.
        return lower.startsWith("wifi:") && (lower.contains("s:") || lower.contains("ssid:"));
    }

    /**
     * The prefix check ignores case, but the field keys are case-sensitive.
     * "WIFI:T:WPA;S:Home;P:pass1;;" yields ssid "Home", password "pass1" and encryption "WPA".
     * Missing fields are absent, so get returns null. A backslash escapes the next character, so
     * "S:Home\;Net" yields ssid "Home;Net".
     */
    public static Map<String, String> parseWifiQr(String text) {
        Map<String, String> data = new HashMap<>();
        if (text == null || !text.toUpperCase().startsWith("WIFI:")) return data;

        // substring(5) drops the five-character prefix whatever its case, since the check above
        // compared an upper-cased copy.
        String body = text.substring(5); // remove WIFI:
        // The lookbehind splits on ';' only when no backslash comes before it, so an escaped
        // semicolon stays inside its value; the empty trailing parts from ";;" are dropped by
        // split.
        String[] parts = body.split("(?<!\\\\);");
        for (String part : parts) {
            part = part.replaceAll("\\\\(.)", "$1");
            // Only S:, P: and T: are read, in upper case; any other key, such as H:, is ignored,
            // and a later repeat of a key replaces the earlier value.
            if (part.startsWith("S:")) data.put("ssid", part.substring(2));
            else if (part.startsWith("P:")) data.put("password", part.substring(2));
            else if (part.startsWith("T:")) data.put("encryption", part.substring(2));
        }
        return data;
    }

    // Android <10 allows direct connect
    public static void connectToWifi(Context context, String ssid, String password, String encryption) {
        if (ssid == null || ssid.isEmpty()) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.invalid_wifi), Toast.LENGTH_SHORT).show();
            return;
        }

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID in double quotes, so Home is stored as
        // "Home" with the quotes included.
        wifiConfig.SSID = "\"" + ssid + "\"";

        // Only WEP or WPA, in any case, set a key; any other value, including null and nopass,
        // configures an open network with no key management. WEP uses key slot 0 and the 40-bit
        // group cipher, and both key kinds are quoted as ASCII passphrases.
        if (encryption != null && encryption.equalsIgnoreCase("WEP")) {
            wifiConfig.wepKeys[0] = "\"" + password + "\"";
            wifiConfig.wepTxKeyIndex = 0;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (encryption != null && encryption.equalsIgnoreCase("WPA")) {
            wifiConfig.preSharedKey = "\"" + password + "\"";
        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns -1 when the configuration is rejected, and the method stops there
        // with a toast.
        int netId = wifiManager.addNetwork(wifiConfig);
        if (netId == -1) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.failed_to_add_network), Toast.LENGTH_SHORT).show();
            return;
        }

        // Disconnecting, enabling the new id with true, which disables the other saved networks,
        // and then reconnecting makes the device switch to the added network.
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.connecting_to) + " " + ssid, Toast.LENGTH_SHORT).show();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void suggestWifi(Context context, String ssid, String password, String encryption) {
        if (ssid == null || ssid.isEmpty()) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.invalid_wifi), Toast.LENGTH_SHORT).show();
            return;
        }
        WifiNetworkSuggestion.Builder suggestionBuilder = new WifiNetworkSuggestion.Builder().setSsid(ssid);
        // A non-null encryption other than nopass, including WEP, sets the password as a WPA2
        // passphrase; null or nopass gives an open-network suggestion.
        if (encryption != null && !encryption.equalsIgnoreCase("nopass")) {
            suggestionBuilder.setWpa2Passphrase(password);
        }
        // Note: WEP not supported by Android 10+ API

        WifiNetworkSuggestion suggestion = suggestionBuilder.build();
        List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
        suggestions.add(suggestion);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // addNetworkSuggestions only registers the network with the system, which decides when to
        // connect; success is reported with a longer toast, and any other status code with a
        // failure toast.
        int status = wifiManager.addNetworkSuggestions(suggestions);
        if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.connect_wifi_manual), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.connect_wifi_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ssid, pass and enc are null when the QR lacks S:, P: or T:. connectToWifi and suggestWifi
     * both reject a null ssid.
     */
    public void connectWifi(Context context, String QRString) {
        Map<String, String> wifiData = parseWifiQr(QRString);
        String ssid = wifiData.get("ssid");
        String pass = wifiData.get("password");
        String enc = wifiData.get("encryption");

        // API 29 and later take the suggestion path; older releases add and enable a
        // WifiConfiguration directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            suggestWifi(context, ssid, pass, enc);
        } else {
            connectToWifi(context, ssid, pass, enc);
        }
    }


    /* ================= LOCATION ================= */

    public static boolean isLocationQr(String text) {
        // Any text starting with geo: after trimming, in any case, counts; the coordinates
        // themselves aren't checked.
        if (text == null || text.trim().isEmpty()) return false;

        text = text.trim().toLowerCase();
        return text.startsWith("geo:");
    }


    public static void openLocationOnMap(Activity activity, String text) {
        try {
            if (text == null || !text.toLowerCase().startsWith("geo:")) {
                Toast.makeText(activity, MainActivity.getTranslatedString(activity, R.string.invalid_location), Toast.LENGTH_SHORT).show();
                return;
            }

            // The trimmed text becomes the URI. The intent first targets one map app by package
            // name; resolveActivity is null when that package is missing or can't handle the URI,
            // so the fallback drops the package and lets any map app open it, and if none can,
            // startActivity throws and the catch shows a toast.
            Uri geoUri = Uri.parse(text.trim());


            // Create intent for geo
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);

            // Optional: set package to Google Maps
            mapIntent.setPackage("com.google.android.apps.maps");

            // Start activity
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(mapIntent);
            } else {
                // fallback if Google Maps is not installed
                mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
                activity.startActivity(mapIntent);
            }

        } catch (Exception e) {
            Toast.makeText(activity, MainActivity.getTranslatedString(activity, R.string.unable_to_open_map), Toast.LENGTH_SHORT).show();
        }
    }

    /* ================= EVENT / CALENDAR ================= */

    public static boolean isEventQr(String text) {
        if (text == null || text.trim().isEmpty()) return false;
        text = text.trim().toUpperCase();
        // Both VEVENT markers must appear somewhere in the text, in any case; they need not start
        // it, so a calendar wrapper around the event is accepted.
        return text.contains("BEGIN:VEVENT") && text.contains("END:VEVENT");
    }

    public static void parseAndSaveEvent(Context context, String QRString) {

        if (QRString == null || QRString.trim().isEmpty()) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.empty_qr), Toast.LENGTH_SHORT).show();
            return;
        }

        // The upper-cased copy serves only the marker test; values are read from the original
        // text, where getValue's keys must appear in upper case.
        String qr = QRString.toUpperCase();

        if (!qr.contains("BEGIN:VEVENT")) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.invalid_event), Toast.LENGTH_SHORT).show();
            return;
        }

        String title = getValue(QRString, "SUMMARY");
        String description = getValue(QRString, "DESCRIPTION");
        String location = getValue(QRString, "LOCATION");

        // DTSTART and DTEND are found only as a bare "KEY:" form; a parameterised line such as
        // DTSTART;TZID=...: isn't found, yields "", and parseDate turns that into -1.
        String start = getValue(QRString, "DTSTART");
        String end = getValue(QRString, "DTEND");

        long startTime = parseDate(start);
        long endTime = parseDate(end);

        // Without both times no event is written, and the toast reuses the invalid-event message.
        if (startTime == -1 || endTime == -1) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.invalid_event), Toast.LENGTH_SHORT).show();
            return;
        }

        try {

            // The calendar provider requires a calendar id, a start, an end and a time zone for a
            // non-repeating event, so all four are set; the zone is the device default.
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            values.put(CalendarContract.Events.DTSTART, startTime);
            values.put(CalendarContract.Events.DTEND, endTime);
            values.put(CalendarContract.Events.CALENDAR_ID, 1); // default calendar
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            // insert returns null when the provider rejects the row, which selects the failure
            // toast below.
            Uri uri = context.getContentResolver()
                    .insert(CalendarContract.Events.CONTENT_URI, values);

            if (uri != null) {
                Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.event_saved), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.failed_event), Toast.LENGTH_SHORT).show();
            }

        } catch (SecurityException se) {

            // If permission not granted -> open calendar app
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, description)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

            // Started from the given context; ACTION_INSERT needs no calendar permission and shows
            // the prefilled event for the user to confirm and save.
            context.startActivity(intent);
        }
    }

    /**
     * Finds the first "KEY:" anywhere, case-sensitively, and returns the rest of that line
     * trimmed, or "" when it is absent. In "SUMMARY:Team sync\r\nDTSTART:..." the value runs to
     * the '\n' and trim removes the '\r', giving "Team sync".
     */
    private static String getValue(String text, String key) {

        int start = text.indexOf(key + ":");
        if (start == -1) return "";

        int lineEnd = text.indexOf("\n", start);
        if (lineEnd == -1) lineEnd = text.length();

        return text.substring(start + key.length() + 1, lineEnd).trim();
    }

    /**
     * Parses the form yyyyMMdd'T'HHmmss in the device time zone, or in UTC when a trailing 'Z'
     * marks it so. Unparseable input, including "", returns -1.
     */
    private static long parseDate(String date) {

        // A null date throws NullPointerException at endsWith, and the catch turns that into -1 as
        // well.
        try {

            SimpleDateFormat format =
                    new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());

            format.setTimeZone(date.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());

            // DateFormat.parse(String) reads from the start and ignores trailing characters, so
            // the 'Z' of a UTC time doesn't make parsing fail; a date-only value with no time part
            // throws ParseException and gives -1.
            Date d = format.parse(date);
            return d.getTime();

        } catch (ParseException | NullPointerException e) {
            return -1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow finishes this screen just as back does; super still runs for
        // every item.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    /**
     * Public and calls the superclass back handling, so calling it has the same effect as pressing
     * back.
     */
    public void backPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads text, barcodeFormat, currentDateTimeString, type and byteArray from the activity when
     * doInBackground runs, not when the task is created; as an inner class it keeps a reference to
     * the activity until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Runs on a background thread, so the database write stays off the UI thread; each
            // execution adds one History row, with no duplicate check.
            History history = new History(
                    text, barcodeFormat,
                    currentDateTimeString, type, byteArray);

            appdb.historyDao().insertHistory(history);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }


}
