/*
 * Builds a mailto QR code from the address, subject and body fields, shows it, records it in the
 * generated-history database, and lets the user share it or save it as a JPEG. onClick routes the
 * generate and save buttons. generateQRCode encodes the text, fills the shared fields text,
 * byteArray and currentDateTimeString, and starts MyAsyncTask, which copies those fields and
 * inserts a history row off the main thread. Sharing and saving both refuse to act until a code is
 * shown in imageViewQRCode, so a generate has to come first. The share listener writes the shown
 * bitmap to the external cache and hands it out through a FileProvider URI.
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

import androidx.appcompat.app.AppCompatActivity;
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

/**
 * Acts as the click listener for both card buttons itself; the share icon gets its own anonymous
 * listener in onCreate.
 */
public class EmailActivity extends AppCompatActivity implements View.OnClickListener {

    CardView buttonSaveToFile,buttonGenQRCode;
    ImageView imageViewQRCode,buttonshare;
    /**
     * PNG bytes of the most recently generated code; MyAsyncTask copies it when made and stores it
     * as the history image.
     */
    byte[] byteArray;
    Context mContext;
    EditText email,body,subject;
    /**
     * Taken again at each generate, so every history row carries the moment its code was made.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
    /**
     * Read by MyAsyncTask at run time and stored as the row type.
     */
    String type ="Email";
    /**
     * The mailto string of the last generate; null until the first one.
     */
    String text;
    /**
     * Fetched in generateQRCode rather than onCreate, so it is null until the first generate;
     * MyAsyncTask reads it on its background thread.
     */
    GenerateDatabase appdb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_activty);
        new AdAdmob(this, AdAdmob.ALL_ADS);
        buttonshare=findViewById(R.id.shareEmail);
        mContext = this;
        setSupportActionBar(findViewById(R.id.toolbar));
        // setSupportActionBar on the line above installs the toolbar, which is what
        // getSupportActionBar returns here, so the up arrow appears on it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Binds imageViewQRCode before the share listener below is set, since that listener reads
        // it.
        initComponents();
        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No drawable means nothing has been generated or saved on this screen yet, so
                // there is nothing to share.
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(EmailActivity.this,MainActivity.getTranslatedString(EmailActivity.this,R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                } else {

                    // The cast holds for the images this class sets, since generateQRCode and
                    // saveToFile both use setImageBitmap.
                    Bitmap icon = ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap();

                    // The one cache file image.jpg is overwritten on every share;
                    // try-with-resources closes the stream whether or not compress succeeds.
                    try (FileOutputStream out = new FileOutputStream(new File(getExternalCacheDir() + "/image" + ".jpg"))) {

                        icon.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        Toast.makeText(EmailActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                        // Returning here keeps a chooser from opening over a file that was not
                        // written this time.
                        return;
                    }


                    Intent share = new Intent(Intent.ACTION_SEND);
                    // A wildcard type lets any app that accepts a stream appear in the chooser.
                    share.setType("*/*");
                    // FileProvider turns the cache path into a content URI other apps can read;
                    // the authority must belong to a provider whose paths cover the external
                    // cache, or getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(EmailActivity.this, "com.solrezo.qrscanner.provider", new File(getExternalCacheDir() + "/image" + ".jpg"));

                    share.putExtra(Intent.EXTRA_STREAM, uri);

                    // createChooser shows the picker every time, even when the user has a default
                    // app for this type.
                    startActivity(Intent.createChooser(share,MainActivity.getTranslatedString(EmailActivity.this,R.string.send_image)));

                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's up arrow is handled; it closes the screen, and the call still falls
        // through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initComponents() {
        buttonGenQRCode = findViewById(R.id.buttonGenQRCode);
        buttonSaveToFile = findViewById(R.id.buttonSaveToFile);
        imageViewQRCode = findViewById(R.id.imageView);
        email = findViewById(R.id.email);
        subject = findViewById(R.id.subject);
        body = findViewById(R.id.body);


        buttonGenQRCode.setOnClickListener(this);
        buttonSaveToFile.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The first empty field, in the order email, body, subject, gets the error and stops the
        // generate; later fields are not checked until it is filled.
        int id = v.getId();
        if (id == R.id.buttonGenQRCode) {
            if (TextUtils.isEmpty(email.getText().toString())) {
                email.setError(MainActivity.getTranslatedString(this,R.string.input_required));
            } else if (TextUtils.isEmpty(body.getText().toString())) {
                body.setError(MainActivity.getTranslatedString(this,R.string.input_required));
            } else if (TextUtils.isEmpty(subject.getText().toString())) {
                subject.setError(MainActivity.getTranslatedString(this,R.string.input_required));
            } else {

                generateQRCode();

            }
        } else if (id == R.id.buttonSaveToFile) {
            // Save does its own validation and also needs a code already shown.
            saveToFile();
        }
    }

    /**
     * The empty checks repeat those in onClick, here in the order email, subject, body and with a
     * different message.
     */
    private void generateQRCode() {
        String mailID = email.getText().toString();
        String mailSubject = subject.getText().toString();
        String mailBody = body.getText().toString();
        if (TextUtils.isEmpty(mailID)) {

            email.setError(MainActivity.getTranslatedString(this,R.string.enter_text_email_link));

        } else if (TextUtils.isEmpty(mailSubject)) {
            subject.setError(MainActivity.getTranslatedString(this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(mailBody)) {
            body.setError(MainActivity.getTranslatedString(this,R.string.enter_text_email_link));
        } else {

            String emailText = "mailto:" + mailID + "?subject=" + Uri.encode(mailSubject) + "&body=" + Uri.encode(mailBody);

            // The TEXT type encodes the string unchanged, and the bitmap size comes from
            // calculateOptimalSize for this text.
            QRGEncoder qrgEncoder = new QRGEncoder(emailText, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(emailText));
            Bitmap qrBitmap = qrgEncoder.getBitmap();
            // Setting Bitmap to ImageView
            imageViewQRCode.setImageBitmap(qrBitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // History keeps a lossless PNG copy, while the share and save paths write JPEG.
            qrBitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
            byteArray = stream.toByteArray();
            // MyAsyncTask takes text and byteArray when it is made and reads appdb on a background
            // thread, so they must be set before it is made.
            text = emailText;
            appdb= GenerateDatabase.getInstance(this);

            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            MyAsyncTask myAsyncTask = new MyAsyncTask();
            // execute returns at once; the insert happens later on a background thread, and the
            // toast follows in onPostExecute.
            myAsyncTask.execute();
        }
    }

    /**
     * Rebuilds the code from the current field text rather than reusing the preview, so an edit
     * made after generating is what gets saved, and the preview is replaced to match.
     */
    private void saveToFile() {
        String mailID = email.getText().toString();
        String mailSubject = subject.getText().toString();
        String mailBody = body.getText().toString();
        if (TextUtils.isEmpty(mailID)) {

            email.setError(MainActivity.getTranslatedString(this,R.string.enter_text_email_link));

        } else if (TextUtils.isEmpty(mailSubject)) {
            subject.setError(MainActivity.getTranslatedString(this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(mailBody)) {
            body.setError(MainActivity.getTranslatedString(this,R.string.enter_text_email_link));
        } else {
            try {
                // A shown preview is required even though the image saved is rebuilt from the
                // fields below.
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(this, MainActivity.getTranslatedString(EmailActivity.this,R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
                } else {

                    String emailText = "mailto:" + mailID + "?subject=" + Uri.encode(mailSubject) + "&body=" + Uri.encode(mailBody);

                    QRGEncoder qrgEncoder = new QRGEncoder(emailText, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(emailText));
                    Bitmap qrBitmap = qrgEncoder.getBitmap();
                    // Setting Bitmap to ImageView
                    imageViewQRCode.setImageBitmap(qrBitmap);
                    File file;
                    // From API level R the target is the public Downloads folder; below that it is
                    // the root of external storage. The millisecond timestamp keeps names apart,
                    // e.g. QRCode_123.jpg.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QRCode_" + System.currentTimeMillis() + ".jpg");

                    } else {
                        file = new File(Environment.getExternalStorageDirectory(), "QRCode_" + System.currentTimeMillis() + ".jpg");
                    }
                    // This only creates an empty file at the computed path; the image bytes are
                    // handed to QRGSaver with the folder from savePath.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // The image is saved under the same name in "<parent>/QR/BARCODE Scanner",
                    // below the directory that holds the file created above, and scanned there.
                    String savePath = file.getParent() + File.separator + "QR/BARCODE Scanner";
                    // The name passed to QRGSaver is the file name up to its first dot, so
                    // QRCode_123.jpg gives QRCode_123; the JPEG type is passed separately.
                    boolean saved = new QRGSaver().save(savePath, file.getName().substring(0, file.getName().indexOf(".")), qrBitmap, QRGContents.ImageType.IMAGE_JPEG);
                    // A placeholder that the image did not follow into the folder is not kept.
                    if (!saved) file.delete();
                    // The path scanned is the saved name inside savePath, e.g. <parent>/QR/BARCODE
                    // Scanner/QRCode_123.jpg; the scan runs asynchronously and its callback only
                    // logs.
                    MediaScannerConnection.scanFile(this, new String[]{new File(savePath, file.getName()).getPath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("TAG", "Finished scanning " + path);
                                }
                            });
                    // The toast reports the saver's result; an IOException from createNewFile
                    // skips to the catch instead.
                    Toast.makeText(this, MainActivity.getTranslatedString(EmailActivity.this,saved ? R.string.qr_code_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * As an inner class it reaches appdb and type through the activity, and appdb is read when
     * doInBackground runs, not when the task is made.
     */
    class MyAsyncTask extends AsyncTask<Void,Void,Void> {
        // Taken when the task is made, so a second generate before this one runs cannot
        // change the row.
        final String text = EmailActivity.this.text, currentDateTimeString = EmailActivity.this.currentDateTimeString;
        final byte[] byteArray = EmailActivity.this.byteArray;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Generate generate = new Generate();
            generate.setScanetype(type);
            generate.setText(text);
            generate.setImage(byteArray);
            generate.setDate(currentDateTimeString);
            // Runs on the background thread, so the database write does not block the UI.
            appdb.historyDao().insertHistory(generate);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            super.onPostExecute(unused);
            // onPostExecute runs on the main thread after the insert returns, so the toast can be
            // shown here.
            Toast.makeText(EmailActivity.this, MainActivity.getTranslatedString(EmailActivity.this,R.string.history_created), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Asks for write and read storage permission under request code 123 when write is not granted;
     * the answer comes back through onRequestPermissionsResult.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 123 is acted on; any other code leaves the switch with no effect.
        switch (requestCode) {
            case 123: {
                // An empty result array, as when the prompt is interrupted, closes the screen;
                // otherwise it closes when the first result is denied.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            finish();
                        }
                    }
                } else {
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Default back behaviour, which finishes the activity.
        super.onBackPressed();
    }

}
