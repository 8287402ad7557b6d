/*
 * Turns typed text into a Code 128 barcode bitmap and displays it. It can share the image as a
 * JPEG through a FileProvider or save it as a JPEG on device storage. The generate button runs
 * generateBarCode, which stores the bitmap, its PNG bytes, the text and a timestamp in fields. It
 * then starts MyAsyncTask to insert one history row. Share reads the ImageView's drawable and save
 * reads the bitmap field, so both only produce output after a successful generate. A counter under
 * the input shows its length against 128.
 */
package com.solrezo.qrscanner.generateBarcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGSaver;

import androidx.annotation.NonNull;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;

public class Code128Barcode extends AppCompatActivity implements View.OnClickListener{
    EditText editTextInput;
    CardView buttonGenQRCode, buttonSaveToFile;
    ImageView imageViewQRCode,buttonshare;
    GenerateDatabase appdb;
    String currentDateTimeString;
    Context mContext;
    ScrollView scrollView;
    String type,text;
    public int size ;
    /**
     * PNG bytes of the last generated bitmap, written into the history row.
     */
    byte[] byteArray;
    TextView textView;
    /**
     * Last generated barcode. saveToFile writes this field, while share reads the ImageView's
     * drawable.
     */
    public Bitmap bitmap;

    public Code128Barcode() {
        // The timestamp is taken again at each generate, so every history row gets the moment
        // its code was made.
        currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
        size = 660;
        // Every history row inserted from this screen is labelled with this type.
        this.type ="Code128";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code128_barcode);
        this.mContext = this;
        new AdAdmob(this, AdAdmob.BANNER_ADS);
        this.scrollView = findViewById(R.id.scrollView);
        this.buttonshare= findViewById(R.id.code128share);
        this.editTextInput = findViewById(R.id.editTextInput);
        this.textView= findViewById(R.id.textview);


        setSupportActionBar(findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initComponents looks up editTextInput again by the same id, so the field ends up holding
        // the same view.
        initComponents();

        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A missing drawable means no code has been generated yet on this screen.
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(Code128Barcode.this, MainActivity.getTranslatedString(Code128Barcode.this, R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cast holds because the image is only ever set through setImageBitmap, which
                // wraps the bitmap in a BitmapDrawable.
                Bitmap image = ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap();
                // Each share overwrites the same cache file, replacing the previous image.
                // Try-with-resources closes the stream even when compress or flush fails.
                try (FileOutputStream fout = new FileOutputStream(new File(getExternalCacheDir() + "/image.jpg"))) {
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                    fout.flush();

                } catch (Exception e) {
                    Toast.makeText(Code128Barcode.this, "" + e.toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("*/*");
                // getUriForFile needs a provider registered with this authority whose configured
                // paths cover the external cache folder.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Code128Barcode.this, "com.solrezo.qrscanner.provider", new File(getExternalCacheDir() + "/image.jpg")));

                startActivity(Intent.createChooser(shareIntent, MainActivity.getTranslatedString(Code128Barcode.this, R.string.send_image)));
            }
        });

        this.editTextInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length over 128, so five typed characters display "5/128".
                textView.setText(s.length()+"/"+128);

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Up closes this activity. The call to super still runs and its result is returned.
        if (menuItem.getItemId() == android.R.id.home) {
            // finish current activity
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void initComponents() {
        buttonGenQRCode = findViewById(R.id.buttonGenQRCode);
        buttonSaveToFile = findViewById(R.id.buttonSaveToFile);
        imageViewQRCode = findViewById(R.id.imageView);
        editTextInput = findViewById(R.id.editTextInput);

        buttonGenQRCode.setOnClickListener(this);
        buttonSaveToFile.setOnClickListener(this);
    }

    /**
     * Only the two button ids match the cases below, and any other id falls to default. Generate
     * runs only for non-empty text; otherwise the field shows an error.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                return;
            case R.id.buttonGenQRCode:
                if (!TextUtils.isEmpty(this.editTextInput.getText().toString())) {
                    generateBarCode();
                    break;
                } else {
                    this.editTextInput.setError(MainActivity.getTranslatedString(this, R.string.input_required));
                    return;
                }
            case R.id.buttonSaveToFile:
                saveToFile();
                return;
        }
    }

    private void saveToFile() {
        // Checks run in order: empty input, then no image shown, then a missing bitmap. Each
        // failed check only shows a message.
        if (TextUtils.isEmpty(this.editTextInput.getText().toString())) {
            this.editTextInput.setError(MainActivity.getTranslatedString(this, R.string.enter_text_email_link));
        } else if (this.imageViewQRCode.getDrawable() == null) {
            Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // If an image is shown but the bitmap field is null, control skips to the failure
                // toast below.
                if (this.bitmap != null) {
                    this.imageViewQRCode.setImageBitmap(this.bitmap);
                    File file;
                    // On API 30 and above the file goes into the public Downloads folder; below
                    // that it goes into the storage root.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"Barcode_" + System.currentTimeMillis() + ".jpg");

                    } else {
                        file = new File(Environment.getExternalStorageDirectory(), "Barcode_" + System.currentTimeMillis() + ".jpg");
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // Parent folder with a trailing separator, passed as the directory for the
                    // saver.
                    String savePath = file.getParent() + File.separator;
                    // The name is cut at its first dot, so "Barcode_123.jpg" is passed as
                    // "Barcode_123".
                    boolean saved = new QRGSaver().save(savePath, file.getName().substring(0, file.getName().indexOf(".")), this.bitmap, QRGContents.ImageType.IMAGE_JPEG);
                    // Scanning the saved file lets other apps see it.
                    MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("TAG", "Finished scanning " + path);
                        }
                    });
                    // The saved flag picks the message. The media scan above runs whatever the
                    // save result was.
                    Toast.makeText(this, MainActivity.getTranslatedString(this, saved ? R.string.barcode_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.saving_failed), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void generateBarCode() {
        String content = this.editTextInput.getText().toString();
        // Checked again here even though onClick only calls this method with non-empty text.
        if (TextUtils.isEmpty(content)) {
            this.editTextInput.setError(MainActivity.getTranslatedString(this, R.string.enter_text_email_link));
            return;
        }
        try {
            Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<>();
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            // The requested width and height come from calculateDynamicSize, capped by
            // MAX_WIDTH_BARCODE.
            PTL_MainBoxActivity.Dimensions dimensions = PTL_MainBoxActivity.calculateDynamicSize(BarcodeFormat.CODE_39, content, PTL_MainBoxActivity.MAX_WIDTH_BARCODE);

            // Code128Writer throws on characters Code 128 cannot encode. The catch below shows
            // that exception's message.
            BitMatrix bitMatrix = new Code128Writer().encode(content, BarcodeFormat.CODE_128 , dimensions.getWidth(), dimensions.getHeight(), hintMap);
            // The matrix can be wider than requested, so the bitmap takes its size from the matrix
            // rather than from dimensions.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Every pixel is set: set modules become opaque black, others opaque white.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    this.bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            this.imageViewQRCode.setImageBitmap(this.bitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the bytes. They go into
            // the history row.
            this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            this.byteArray = stream.toByteArray();
            // The text, byteArray and timestamp must be set before the task is created, because
            // MyAsyncTask copies them in its field initializers.
            this.text = content;
            this.appdb = GenerateDatabase.getInstance(this);
            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            new MyAsyncTask().execute();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests both storage permissions when write access is missing. Request code 123 is the one
     * onRequestPermissionsResult checks.
     */
    private void permissionCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }
    }

    /**
     * Any denied permission closes the activity. So does an empty result, which Android returns
     * when the request is interrupted.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                }
                return;
            }
            finish();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inserts one history row off the main thread. The activity fields are taken when the task is
     * created, not when doInBackground runs.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, so a second generate before this one runs cannot
        // change the row.
        final String text = Code128Barcode.this.text, currentDateTimeString = Code128Barcode.this.currentDateTimeString;
        final byte[] byteArray = Code128Barcode.this.byteArray;

        public void onPreExecute() {
            super.onPreExecute();
        }

        public Void doInBackground(Void... voids) {
            Generate generate = new Generate();
            // Unlike the copied fields, type is read from the activity when the task runs. It is
            // only set in the constructor, so the value is the same.
            generate.setScanetype(type);
            generate.setText(text);
            generate.setImage(byteArray);
            generate.setDate(currentDateTimeString);
            // Runs on a background thread. appdb is set in generateBarCode before execute is
            // called.
            appdb.historyDao().insertHistory(generate);
            return null;
        }

        /**
         * Runs on the main thread after the insert, so showing a Toast here is allowed.
         */
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            Toast.makeText(Code128Barcode.this, MainActivity.getTranslatedString(Code128Barcode.this, R.string.history_created), Toast.LENGTH_SHORT).show();
        }
    }
}
