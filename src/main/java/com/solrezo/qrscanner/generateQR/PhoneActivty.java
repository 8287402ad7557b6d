/*
 * Base screen for text-to-QR generators: layout and payload are the two hooks a subclass
 * overrides, and encoding, showing, saving, sharing and the history insert are shared. Generate
 * and save both rebuild the payload from the current fields and encode it with QRGEncoder at a
 * size picked from its length. Only generate records history, and save needs a code to be shown
 * already.
 */
package com.solrezo.qrscanner.generateQR;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;
import androidmads.library.qrgenearator.QRGSaver;

import androidx.appcompat.app.AppCompatActivity;

import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.generatedHistory.Generate;
import com.solrezo.qrscanner.generatedHistory.GenerateDatabase;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.solrezo.qrscanner.scannerAd.PTL_MainBoxActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Screen that encodes a phone number as "tel:<number>", which ImageScanner reads back as a phone
 * number, with sharing, saving to storage and a history entry of type "Phone".
 */
public class PhoneActivty extends AppCompatActivity implements View.OnClickListener {
    ImageView imageViewQRCode;
    EditText editTextInput;
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
    /**
     * Label stored with each history row; a subclass initializer such as MyQRActivity's runs after
     * this field initializer, so its value wins.
     */
    String type = "Phone";
    String text;
    byte[] byteArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the overridable layout() during onCreate, so a subclass layout must hold every id
        // looked up below.
        setContentView(layout());
        new AdAdmob(this, AdAdmob.ALL_ADS);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imageViewQRCode = findViewById(R.id.imageView);
        editTextInput = findViewById(R.id.editTextInput);
        findViewById(R.id.buttonGenQRCode).setOnClickListener(this);
        findViewById(R.id.buttonSaveToFile).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
    }

    int layout() {
        return R.layout.activity_phone;
    }

    /** The text to encode, or null after marking the empty field. */
    String payload() {
        // Trimmed, so a field of only spaces counts as empty, and " 555 " encodes as tel:555.
        String number = editTextInput.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            editTextInput.setError(MainActivity.getTranslatedString(this, R.string.input_required));
            return null;
        }
        return "tel:" + number;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Share is handled before the payload, so it needs no valid input, only a shown image.
        if (id == R.id.share) {
            share();
            return;
        }
        String payload = payload();
        // payload has already marked the field with an error, so nothing more is shown.
        if (payload == null) {
            return;
        }
        // Encoded for both generate and save, so a save writes what the fields hold now, not what
        // was last generated.
        Bitmap bitmap = new QRGEncoder(payload, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(payload)).getBitmap();
        if (id == R.id.buttonGenQRCode) {
            imageViewQRCode.setImageBitmap(bitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // The PNG bytes, text and time go to the history row through MyAsyncTask.
            byteArray = stream.toByteArray();
            text = payload;
            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            new MyAsyncTask().execute();
        } else if (imageViewQRCode.getDrawable() == null) {
            Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
        } else {
            // As the other generators: saved to Downloads on API 30+, else to the storage root.
            imageViewQRCode.setImageBitmap(bitmap);
            File folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    : Environment.getExternalStorageDirectory();
            String savePath = folder + File.separator;
            // Named by the current millisecond; the scan path adds .jpg to match the JPEG type so
            // the file reaches the media store.
            String name = "QRCode_" + System.currentTimeMillis();
            boolean saved = new QRGSaver().save(savePath, name, bitmap, QRGContents.ImageType.IMAGE_JPEG);
            MediaScannerConnection.scanFile(this, new String[]{savePath + name + ".jpg"}, null, null);
            Toast.makeText(this, MainActivity.getTranslatedString(this, saved ? R.string.qr_code_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();
        }
    }

    void share() {
        // Sends the displayed bitmap, which the last generate or save put there.
        if (imageViewQRCode.getDrawable() == null) {
            Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
        } else {
            MainActivity.shareImage(this, ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap());
        }
    }

    /** Inserts one history row off the main thread, then confirms with a toast. */
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, so a second generate before this one runs cannot
        // change the row.
        final String text = PhoneActivty.this.text, currentDateTimeString = PhoneActivty.this.currentDateTimeString;
        final byte[] byteArray = PhoneActivty.this.byteArray;
        @Override
        public Void doInBackground(Void... voids) {
            Generate generate = new Generate();
            // type is read from the activity when the task runs rather than copied like the
            // others; it is only set during construction.
            generate.setScanetype(type);
            generate.setText(text);
            generate.setImage(byteArray);
            generate.setDate(currentDateTimeString);
            GenerateDatabase.getInstance(PhoneActivty.this).historyDao().insertHistory(generate);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Posted on the main thread once the insert returns.
            Toast.makeText(PhoneActivty.this, MainActivity.getTranslatedString(PhoneActivty.this, R.string.history_created), Toast.LENGTH_SHORT).show();
        }
    }
}
