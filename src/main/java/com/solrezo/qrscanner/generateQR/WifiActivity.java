/*
 * Builds a Wi-Fi join QR code from a network name, a password and an encryption type chosen in a
 * spinner. It shows the code and lets the user share it, save it to shared storage, and log each
 * generated code to history. The generate button passes validation in onClick and then calls
 * generateQRCode. That method formats the text through the static generateWifiQrText, encodes and
 * displays it, and keeps the PNG bytes and timestamp in fields for MyAsyncTask to insert as a
 * history row. The spinner listener keeps encryptType current, and validation, generation and
 * saving all read it. Sharing and saving refuse to run until an image is shown.
 */
package com.solrezo.qrscanner.generateQR;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;
import androidmads.library.qrgenearator.QRGSaver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.generatedHistory.Generate;
import com.solrezo.qrscanner.generatedHistory.GenerateDatabase;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.solrezo.qrscanner.scannerAd.PTL_MainBoxActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class WifiActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "WifiActivity";

    EditText networkName, password;
    ImageView buttonshare;
    CardView buttonGenQRCode, buttonSaveToFile;
    ImageView imageViewQRCode;
    /**
     * WIFI: payload of the most recent generate, copied by MyAsyncTask when it is made.
     */
    String text;
    Context mContext;
    GenerateDatabase appdb;
    /**
     * Taken again at each generate, so every history row carries the moment its code was made.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
    /**
     * text and byteArray are set on the main thread before MyAsyncTask is made, which takes them
     * then.
     */
    byte[] byteArray;
    String type = "Wifi";
    /**
     * The spinner's selected label. It starts empty, which generateWifiQrText treats as WPA, and
     * it is compared with "nopass" without regard to case.
     */
    String encryptType = "";

    Spinner spinnerEncryption;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        mContext = this;

        new AdAdmob(this, AdAdmob.ALL_ADS);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        spinnerEncryption = findViewById(R.id.spinnerEncryption);
        buttonshare = findViewById(R.id.shareWIFI);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The spinner items come from R.array.encryption_types, and the chosen item's text itself
        // becomes the T: value, upper-cased, or selects the nopass form.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.encryption_types,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerEncryption.setAdapter(adapter);


        initComponents();


        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(WifiActivity.this, MainActivity.getTranslatedString(WifiActivity.this,R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                } else {
                    // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast holds for
                    // every image this activity puts in the view.
                    Bitmap bitmap = ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap();
                    // Every share overwrites the same image.jpg in the app's external cache;
                    // try-with-resources closes the stream on both paths.
                    try (FileOutputStream out = new FileOutputStream(new File(getExternalCacheDir() + "/" + "image.jpg"))) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        // On a write failure the exception text is shown and no share is started.
                        Toast.makeText(WifiActivity.this, "" + e.toString(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("*/*");
                    // FileProvider gives the receiving app a content URI under this authority
                    // instead of a file path; the authority must match the provider declared for
                    // the app.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(WifiActivity.this, "com.solrezo.qrscanner.provider", new File(getExternalCacheDir() + "/" + "image.jpg")));
                    startActivity(Intent.createChooser(shareIntent, MainActivity.getTranslatedString(WifiActivity.this,R.string.send_image)));
                }
            }
        });

        spinnerEncryption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The item's display text is stored as it is; case is handled later by the nopass
                // comparisons and upper-casing.
                String selectedEncryption = parent.getItemAtPosition(position).toString();
                encryptType=selectedEncryption;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes the screen; every item still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initComponents() {

        buttonGenQRCode = findViewById(R.id.buttonGenQRCode);
        buttonSaveToFile = findViewById(R.id.buttonSaveToFile);

        imageViewQRCode = findViewById(R.id.imageView);
        networkName = findViewById(R.id.networkname);
        password = findViewById(R.id.password);

        buttonGenQRCode.setOnClickListener(this);
        buttonSaveToFile.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.buttonGenQRCode:

                // A network name of spaces only counts as empty. No password is needed when nopass
                // is chosen; generateWifiQrText then leaves it out.
                if (TextUtils.isEmpty(networkName.getText().toString().trim())) {
                    networkName.setError(MainActivity.getTranslatedString(WifiActivity.this,R.string.input_required));
                    return;
                } else if (TextUtils.isEmpty(password.getText().toString()) && !encryptType.equalsIgnoreCase("nopass")) {
                    password.setError(MainActivity.getTranslatedString(WifiActivity.this,R.string.input_required));
                    return;
                } else {

                    generateQRCode();

                }
                break;


            case R.id.buttonSaveToFile:
                saveToFile();
                break;
        }

    }


    /**
     * Builds a WIFI: string. Returns "" when the SSID is null or blank. Leading and trailing
     * spaces are dropped from SSID and password, a null password becomes "", and a null or blank
     * encryption becomes WPA. A backslash goes before each \ ; , : and " in SSID and password,
     * as the format asks.
     */
    public static @NonNull String generateWifiQrText(
            @Nullable String rawSsid,
            @Nullable String password,
            @Nullable String encryption) {
        // Blank names return "" here, but onClick and saveToFile reject a blank name first, so the
        // activity never encodes an empty string.
        if (rawSsid == null || rawSsid.trim().isEmpty()) {
            return "";
        }

        // The Java literal "\\\\$1" is the replacement \\$1, which means a literal backslash
        // followed by the captured character: "Cafe;1" becomes "Cafe\;1".
        String ssid = rawSsid.trim().replaceAll("([\\\\;,:\"])", "\\\\$1");

        String pass = password == null ? "" : password.trim().replaceAll("([\\\\;,:\"])", "\\\\$1");

        // Upper-casing lets spinner labels in any case match; for example "wpa" becomes "WPA".
        String enc = encryption == null ? "" : encryption.trim().toUpperCase();
        if (enc.isEmpty()) {
            enc = "WPA";
        }

        if (enc.equals("NOPASS")) {

            // The T: field is written in lower case and the P: field is left out: ("Cafe;1",
            // anything, "nopass") gives "WIFI:T:nopass;S:Cafe\;1;;".
            return "WIFI:T:nopass;S:" + ssid + ";;";
        }



        // For example, ("Cafe;1", "a:b", "wpa") gives "WIFI:T:WPA;S:Cafe\;1;P:a\:b;;", and the
        // trailing ";;" ends the record.
        return "WIFI:T:" + enc + ";S:" + ssid + ";P:" + pass + ";;";
    }


    /**
     * Does no checks of its own and relies on onClick having rejected a blank name and a missing
     * password.
     */
    private void generateQRCode() {

        String ssid = networkName.getText().toString();
        String pass = password.getText().toString();

        text= WifiActivity.generateWifiQrText(ssid,pass,encryptType);

        // No extra bundle and type TEXT, so the WIFI: string is encoded exactly as built; the size
        // comes from calculateOptimalSize for this text.
        QRGEncoder qrgEncoder = new QRGEncoder(text, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(text));
        Bitmap qrCodeImage = qrgEncoder.getBitmap();
        imageViewQRCode.setImageBitmap(qrCodeImage);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value is ignored; these bytes become the history row's
        // image.
        qrCodeImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byteArray = stream.toByteArray();

        appdb = GenerateDatabase.getInstance(this);
        currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
        // The task copies text, bytes and timestamp when it is made, but it reads appdb only when
        // doInBackground runs, so appdb must be set before this call.
        new MyAsyncTask().execute();
    }


    /**
     * Runs the same checks as onClick, plus a check for a shown image, then encodes the current
     * field values again. Edits made after generating therefore appear in the saved file, and no
     * history row is written.
     */
    private void saveToFile() {

        String ssid = networkName.getText().toString();
        String pass = password.getText().toString();


        if (TextUtils.isEmpty(ssid.trim())) {
            networkName.setError(MainActivity.getTranslatedString(WifiActivity.this,R.string.enter_text_email_link));
        }else if (TextUtils.isEmpty(pass) && !encryptType.equalsIgnoreCase("nopass")) {
            password.setError(MainActivity.getTranslatedString(WifiActivity.this,R.string.enter_text_email_link));
        } else if (imageViewQRCode.getDrawable() == null) {
            Toast.makeText(WifiActivity.this, MainActivity.getTranslatedString(WifiActivity.this,R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
        } else {
            try {

                String text= WifiActivity.generateWifiQrText(ssid,pass,encryptType);
                QRGEncoder qrgEncoder = new QRGEncoder(text, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(text));
                Bitmap bitmap = qrgEncoder.getBitmap();
                imageViewQRCode.setImageBitmap(bitmap);

                File qrFile;
                // From Android R on, the file goes into the public Downloads folder; earlier
                // versions use the root of external storage. The name comes from the current time
                // in milliseconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    qrFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QRCode_" + System.currentTimeMillis() + ".jpg");
                } else {
                    qrFile = new File(Environment.getExternalStorageDirectory(), "QRCode_" + System.currentTimeMillis() + ".jpg");
                }
                if (!qrFile.exists()) {
                    // createNewFile can throw IOException, which the catch below turns into the
                    // failure message.
                    qrFile.createNewFile();
                }
                QRGSaver qrgSaver = new QRGSaver();
                // QRGSaver takes a directory with a trailing separator plus a base name; the media
                // scanner gets the saved file.
                String savePath = qrFile.getParent() + File.separator;

                // The base name is everything before the first dot, so "QRCode_42.jpg" becomes
                // "QRCode_42". The returned flag picks the message shown below.
                boolean saved = qrgSaver.save(savePath, qrFile.getName().substring(0, qrFile.getName().indexOf(".")), bitmap, QRGContents.ImageType.IMAGE_JPEG);

                // The scan runs asynchronously, and its callback only logs the path.
                MediaScannerConnection.scanFile(this, new String[]{qrFile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });

                Toast.makeText(this, MainActivity.getTranslatedString(WifiActivity.this,saved ? R.string.qr_code_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();


            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Asks for write and read storage permissions under request code 123 when write is not
     * granted; the answer arrives in onRequestPermissionsResult.
     */
    private void permissionCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                    123);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        // Any single denied permission closes the activity, and so does an empty
                        // result.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            finish();

                        }
                    }
                } else {
                    finish();

                }

            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Inserts one history row for each generate on a background thread, then confirms on the main
     * thread.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, so a second generate before this one runs cannot
        // change the row.
        final String text = WifiActivity.this.text, currentDateTimeString = WifiActivity.this.currentDateTimeString;
        final byte[] byteArray = WifiActivity.this.byteArray;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            Generate scan = new Generate();
            // The row type here is the literal "Wi-Fi", not the type field.
            scan.setScanetype("Wi-Fi");
            scan.setText(text);
            scan.setImage(byteArray);
            scan.setDate(currentDateTimeString);
            // Runs on the worker thread, which keeps the database insert off the main thread.
            appdb.historyDao().insertHistory(scan);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so showing a toast here is allowed.
            Toast.makeText(WifiActivity.this, MainActivity.getTranslatedString(WifiActivity.this,R.string.history_created), Toast.LENGTH_SHORT).show();
        }
    }


}
