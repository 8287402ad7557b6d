/*
 * Turns a phone number and a message into an SMSTO QR code, shows it, and lets the user share it,
 * save it to shared storage, and log each generated code to history. The generate button passes
 * validation in onClick and then calls generateQRCode. That method encodes the text, displays the
 * image, and keeps its PNG bytes, text and timestamp in fields. It then starts MyAsyncTask, which
 * inserts a history row off the main thread. Sharing and saving both refuse to run until an image
 * is shown, so they depend on a generate having happened first.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;
import androidmads.library.qrgenearator.QRGSaver;

import androidx.annotation.NonNull;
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

public class SMSActivty extends AppCompatActivity implements View.OnClickListener {

    EditText number, sms;
    ImageView buttonshare;
    CardView buttonGenQRCode, buttonSaveToFile;
    ImageView imageViewQRCode;
    /**
     * Set only by generateQRCode; the share and save paths use their own local bitmaps instead.
     */
    Bitmap bitmap;
    Context mContext;
    GenerateDatabase appdb;
    /**
     * Taken again at each generate, so every history row carries the moment its code was made.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
    /**
     * PNG bytes of the most recent generated code, which become the image column of its history
     * row.
     */
    byte[] byteArray;
    String type = "SMS";
    /**
     * SMSTO payload of the most recent generate, for example "SMSTO:123:Hi".
     */
    String text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_m_s_activty);
        mContext = this;

        new AdAdmob(this, AdAdmob.ALL_ADS);

        buttonshare = findViewById(R.id.shareSMS);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The action bar is the toolbar set on the line above, and its up arrow arrives in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before any click can arrive, because the share listener below reads
        // imageViewQRCode, which is assigned here.
        initComponents();




        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image view is empty until a generate or save has set a bitmap, so nothing
                // can be shared before that.
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(SMSActivty.this, MainActivity.getTranslatedString(SMSActivty.this,R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                } else {

                    // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast holds for
                    // every image this activity puts in the view.
                    Bitmap bitmap = ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap();
                    // Every share writes to the same image.jpg in the app's external cache,
                    // overwriting the previous one; try-with-resources closes the stream on both
                    // success and failure.
                    try (FileOutputStream out = new FileOutputStream(new File(getExternalCacheDir() + "/" + "image.jpg"))) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        // On a write failure the exception text is shown and no share is started.
                        Toast.makeText(SMSActivty.this, "" + e.toString(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("*/*");
                    // FileProvider turns the cache file into a content URI under this authority,
                    // so the receiving app reads it without a file path; the authority string must
                    // match the provider declared for the app.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SMSActivty.this, "com.solrezo.qrscanner.provider", new File(getExternalCacheDir() + "/" + "image.jpg")));
                    startActivity(Intent.createChooser(shareIntent, MainActivity.getTranslatedString(SMSActivty.this,R.string.send_image)));

                }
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

        number = findViewById(R.id.number);
        sms = findViewById(R.id.sms);

        buttonGenQRCode.setOnClickListener(this);
        buttonSaveToFile.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.buttonGenQRCode:
                // The number is checked before the message, so when both are empty only the number
                // field shows an error, and return skips generation.
                if (TextUtils.isEmpty(number.getText().toString())) {
                    number.setError(MainActivity.getTranslatedString(SMSActivty.this,R.string.input_required));
                    return;
                } else if (TextUtils.isEmpty(sms.getText().toString())) {
                    sms.setError(MainActivity.getTranslatedString(SMSActivty.this,R.string.input_required));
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

    private void generateQRCode() {

        // The same two checks run again here in the opposite order, message first, so the method
        // also stands on its own.
        String msg = sms.getText().toString();
        String phone = number.getText().toString();

        if (TextUtils.isEmpty(msg)) {
            sms.setError(MainActivity.getTranslatedString(SMSActivty.this,R.string.enter_text_email_link));
        }else if (TextUtils.isEmpty(phone)) {
                    number.setError(MainActivity.getTranslatedString(SMSActivty.this,R.string.enter_text_email_link));
        } else {


            // Fields are joined with colons: number "123" and message "Hi" give "SMSTO:123:Hi".
            // Colons inside the message are kept as typed.
            text="SMSTO:" + phone +":"+msg;
            // No extra bundle and type TEXT, so the string is encoded exactly as built; the bitmap
            // size comes from calculateOptimalSize for this text.
            QRGEncoder qrgEncoder = new QRGEncoder(text,null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(text));

            bitmap = qrgEncoder.getBitmap();
            imageViewQRCode.setImageBitmap(bitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value is ignored; these bytes are what the history
            // row stores.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
            appdb = GenerateDatabase.getInstance(this);
            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            // The task copies text, timestamp and bytes when it is made, but it reads appdb only
            // when doInBackground runs, so appdb has to be set before execute.
            new MyAsyncTask().execute();
        }
    }


    /**
     * Needs both fields and a shown image, then encodes the current field text again rather than
     * reusing the shown bitmap, so edits made after generating appear in the saved file. No
     * history row is written here.
     */
    private void saveToFile() {

        String msg = sms.getText().toString();
        String phone = number.getText().toString();


        if (TextUtils.isEmpty(msg)) {
            sms.setError(MainActivity.getTranslatedString(SMSActivty.this,R.string.enter_text_email_link));
        }else if (TextUtils.isEmpty(phone)) {
            number.setError(MainActivity.getTranslatedString(SMSActivty.this,R.string.enter_text_email_link));
        }  else if (imageViewQRCode.getDrawable() == null) {
            Toast.makeText(SMSActivty.this, MainActivity.getTranslatedString(SMSActivty.this,R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
        } else {
            try {

                String text="SMSTO:" + phone +":"+msg;
                QRGEncoder qrgEncoder = new QRGEncoder(text, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(text));
                Bitmap bitmap = qrgEncoder.getBitmap();
                imageViewQRCode.setImageBitmap(bitmap);

                File qrFile;
                // From Android R on, the file goes into the public Downloads folder; earlier
                // versions use the root of external storage. Each save gets a name built from the
                // current time in milliseconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    qrFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QRCode_" + System.currentTimeMillis() + ".jpg");
                } else {
                    qrFile = new File(Environment.getExternalStorageDirectory(), "QRCode_" + System.currentTimeMillis() + ".jpg");
                }
                if (!qrFile.exists()) {
                    // createNewFile can throw IOException, which lands in the catch below and
                    // shows the failure message.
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

                Toast.makeText(this, MainActivity.getTranslatedString(SMSActivty.this,saved ? R.string.qr_code_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();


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
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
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
        final String text = SMSActivty.this.text, currentDateTimeString = SMSActivty.this.currentDateTimeString;
        final byte[] byteArray = SMSActivty.this.byteArray;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            Generate scan = new Generate();
            // The row type comes from the outer type field, "SMS".
            scan.setScanetype(type);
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
            Toast.makeText(SMSActivty.this, MainActivity.getTranslatedString(SMSActivty.this,R.string.history_created), Toast.LENGTH_SHORT).show();
        }
    }
}
