/*
 * Turns typed text into a QR code, shows it, and lets the user share it, save it as a JPEG, or, on
 * generate, record it in the generated-history database. Generate and Save taps arrive in onClick.
 * generateQRCode encodes the input and puts the text, the bitmap's PNG bytes, the database handle
 * and a fresh timestamp into fields, then starts MyAsyncTask, which copies those values when it is
 * made and inserts the row off the UI thread. Share and save both refuse when imageViewQRCode has
 * no drawable. Share writes the shown bitmap to a cache JPEG and hands out a FileProvider URI,
 * while save re-encodes the current input into a new file in public storage.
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

/**
 * Acts as the click listener for the generate and save cards, wired in initComponents; the share
 * view gets its own anonymous listener in onCreate.
 */
public class textActivity extends AppCompatActivity implements View.OnClickListener {
    CardView buttonGenQRCode,buttonSaveToFile;
    /**
     * buttonshare is an ImageView used as the share button, while imageViewQRCode's drawable
     * serves as the "a code exists" test for share and save.
     */
    ImageView imageViewQRCode,buttonshare;
    EditText editTextInput;
    Context mContext;
    /**
     * Fetched again from GenerateDatabase.getInstance on every generate; MyAsyncTask reads this
     * field when it runs, not when it is made.
     */
    GenerateDatabase appdb;
    /**
     * Taken again at each generate, so every history row carries the moment its code was made.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
    /**
     * Stored as the kind of every history row this screen writes.
     */
    String type = "Text";
    String text;
    /**
     * text and byteArray are filled by generateQRCode just before MyAsyncTask is made, which
     * takes them then.
     */
    byte[] byteArray;
    /**
     * Holds the last generated bitmap; saveToFile encodes its own local bitmap instead of reading
     * this one.
     */
    Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textactivity);
        mContext=this;
        buttonshare = findViewById(R.id.shareText);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose taps reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initComponents();
        new AdAdmob(textActivity.this,AdAdmob.ALL_ADS );
        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no drawable nothing has been generated yet, so only a hint is shown.
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(textActivity.this, MainActivity.getTranslatedString(textActivity.this, R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                } else {
                    // The cast holds for the images this class sets, because setImageBitmap wraps
                    // the bitmap in a BitmapDrawable.
                    Bitmap imageBitmap = ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap();
                    // The file name is fixed, so each share overwrites the previous image;
                    // try-with-resources closes the stream before the file is handed out.
                    try (FileOutputStream imageOut = new FileOutputStream(new File(getExternalCacheDir() + "/" + "image" + ".jpg"))) {
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
                        imageOut.flush();
                    } catch (Exception e) {
                        // Any write failure shows the exception text and returns, so no share
                        // intent is sent.
                        Toast.makeText(textActivity.this, "" + e.toString(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    // The authority string must match a FileProvider declared for the app, or
                    // getUriForFile throws; the content URI lets the receiving app read a file
                    // from the app's cache.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(textActivity.this, "com.solrezo.qrscanner.provider", new File(getExternalCacheDir() + "/" + "image" + ".jpg")));
                    startActivity(Intent.createChooser(intent, MainActivity.getTranslatedString(textActivity.this, R.string.send_image)));

                }

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the call to super still runs afterwards.
        if (item.getItemId() == android.R.id.home)
            this.finish();
        return super.onOptionsItemSelected(item);
    }

    private void initComponents() {

        buttonGenQRCode = findViewById(R.id.buttonGenQRCode);
        buttonSaveToFile= findViewById(R.id.buttonSaveToFile);
        imageViewQRCode = findViewById(R.id.imageView);
        editTextInput = findViewById(R.id.editTextInput);

        buttonGenQRCode.setOnClickListener(this);
        buttonSaveToFile.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Empty input is caught here with input_required, so generateQRCode's own check, which
        // uses a different message, is reached only with text.
        if (id == R.id.buttonGenQRCode) {
            if (TextUtils.isEmpty(editTextInput.getText().toString())) {
                editTextInput.setError(MainActivity.getTranslatedString(this, R.string.input_required));
            } else {
                generateQRCode();
            }
        } else if (id == R.id.buttonSaveToFile) {
            // Save does its own empty-input and has-code checks.
            saveToFile();
        }
    }


    private void generateQRCode() {
        String inputValue = editTextInput.getText().toString();
        if (TextUtils.isEmpty(inputValue)) {
            editTextInput.setError(MainActivity.getTranslatedString(this, R.string.enter_text_email_link));
        } else {
            // The raw input goes in as TEXT content, with the dimension from
            // PTL_MainBoxActivity.calculateOptimalSize for that same input.
            QRGEncoder qrgEncoder = new QRGEncoder(inputValue, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(inputValue));
            bitmap = qrgEncoder.getBitmap();
            // Shown at once, so share and save find a drawable from now on.
            imageViewQRCode.setImageBitmap(bitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument; these bytes become the history
            // image, while share and save write JPEG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
            // text, byteArray and appdb must all be assigned before the task is made, because it
            // reads them from the fields.
            text=inputValue;
            appdb = GenerateDatabase.getInstance(this);
            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            // Nothing waits for the insert; the toast in onPostExecute is the only sign that it
            // finished.
            new MyAsyncTask().execute();
        }
    }

    /**
     * Re-encodes whatever the input holds now rather than the bitmap already shown, so text edited
     * after generating is saved and displayed as the new code; no history row is written here.
     */
    private void saveToFile() {
        String value = editTextInput.getText().toString();

        if (TextUtils.isEmpty(value)) {
            editTextInput.setError(MainActivity.getTranslatedString(this, R.string.enter_text_email_link));
        } else {
            if (imageViewQRCode.getDrawable() == null) {
                Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
            } else {
                QRGEncoder qrgEncoder = new QRGEncoder(value, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(value));
                try {
                    Bitmap bitmap = qrgEncoder.getBitmap();
                    imageViewQRCode.setImageBitmap(bitmap);

                    // Public Downloads directory on API 30+, external storage root otherwise
                    File file;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                "QRCode_" + System.currentTimeMillis() + ".jpg");
                    } else {
                        file = new File(Environment.getExternalStorageDirectory(),
                                "QRCode_" + System.currentTimeMillis() + ".jpg");
                    }

                    // Makes an empty file at the chosen path first; the millisecond timestamp in
                    // the name normally makes it new.
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    // The parent directory with a trailing separator, which is the directory
                    // argument QRGSaver receives.
                    String savePath = file.getParent() + File.separator;

                    QRGSaver qrgSaver = new QRGSaver();
                    // Cut at the first dot, so QRCode_12345.jpg gives QRCode_12345; the JPEG type
                    // is passed to QRGSaver separately.
                    String fileName = file.getName().substring(0, file.getName().indexOf("."));
                    // The returned flag only chooses between the success and failure toasts below.
                    boolean saved = qrgSaver.save(savePath, fileName, bitmap, QRGContents.ImageType.IMAGE_JPEG);

                    String[] paths = new String[]{file.getPath()};
                    // Asks the media scanner to index the file so media apps can list it; the
                    // callback only logs the path.
                    MediaScannerConnection.scanFile(this, paths, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("TAG", "Finished scanning " + path);
                                }
                            });


                    Toast.makeText(this, MainActivity.getTranslatedString(this, saved ? R.string.qr_code_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.saving_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks for write and read external storage under request code 123, but only when write is not
     * already granted; the answer comes back in onRequestPermissionsResult.
     */
    private void permissionCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }
    }

    // Closes the screen when the storage permission request is denied
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 123 is handled; an empty result array, which Android gives for a cancelled
        // request, closes the screen too.
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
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
     * Each generate makes a new instance, since an AsyncTask can be executed only once.
     */
    class MyAsyncTask extends AsyncTask<Void,Void,Void> {
        // Taken when the task is made, so a second generate before this one runs cannot
        // change the row.
        final String text = textActivity.this.text, currentDateTimeString = textActivity.this.currentDateTimeString;
        final byte[] byteArray = textActivity.this.byteArray;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Builds one history row from the captured values plus the outer type and inserts it
            // through the DAO on the background thread.
            Generate generate = new Generate();
            generate.setScanetype(type);
            generate.setText(text);
            generate.setImage(byteArray);
            generate.setDate(currentDateTimeString);
            // appdb is not captured; it is read from the outer field at this point.
            appdb.historyDao().insertHistory(generate);
            return null;
        }
        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the UI thread, so the toast can be shown from here.
            Toast.makeText(textActivity.this,MainActivity.getTranslatedString(textActivity.this, R.string.history_created), Toast.LENGTH_SHORT).show();

        }
    }
}
