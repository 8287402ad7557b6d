/*
 * Lets the user type seven digits, appends the EAN-8 check digit, draws the result as a barcode
 * bitmap, saves it to the generated-history database, and can share it or save it as a JPEG.
 * onClick checks the field and calls generateBarCode. generateBarCode turns the BitMatrix into
 * pixels, shows the bitmap, and sets the text, byteArray and timestamp fields. MyAsyncTask copies
 * those fields and inserts the row off the UI thread. The bitmap field is also read by saveToFile,
 * while sharing reads the image view's drawable; both check that drawable first and show a toast
 * when none is set.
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
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGSaver;

import androidx.appcompat.app.ActionBar;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;

public class EAN_8Barcode extends AppCompatActivity implements View.OnClickListener {


    CardView buttonGenQRCode, buttonSaveToFile;
    EditText editTextInput;
    ImageView imageViewQRCode , buttonshare;
    /**
     * The last generated barcode. saveToFile writes this field rather than the view's drawable, so
     * generateBarCode must have assigned it.
     */
    public Bitmap bitmap;
    /**
     * PNG bytes of the last barcode, kept as the image of its history row.
     */
    byte[] byteArray;

    /**
     * Character count of the field at the last generate tap; only the seven-character check reads
     * it.
     */
    int length;
    Context mContext;
    /**
     * Taken again at each generate, so every history entry carries the moment its code was made.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance()
            .format(new Date());
    GenerateDatabase appdb;
    String text;
    public int size = 660;
    /**
     * Stored as the scan type of every history row this screen writes.
     */
    String  type="EAN_8";
    TextView textView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_a_n_8_barcode);
        new AdAdmob(this,AdAdmob.ALL_ADS);

        buttonshare=findViewById(R.id.shareEAN8);

        mContext = this;
        editTextInput = findViewById(R.id.editTextInput);
        textView=findViewById(R.id.textview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, which onOptionsItemSelected turns into finish().
        actionBar.setDisplayHomeAsUpEnabled(true);



        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable stays null until a barcode has been set on the view, so nothing can
                // be shared before a generate.
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(EAN_8Barcode.this, MainActivity.getTranslatedString(EAN_8Barcode.this, R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                } else {
                    Bitmap bitmap = ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap();
                    // Writes to one fixed name in the external cache, so each share overwrites the
                    // last image. If writing fails, the toast shows the exception and nothing is
                    // shared.
                    try (FileOutputStream stream = new FileOutputStream(new File(getExternalCacheDir() + "/image.jpg"))) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.flush();
                    } catch (Exception e) {
                        Toast.makeText(EAN_8Barcode.this, e.toString(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("*/*");
                    // The authority string must match the provider declared in the manifest, or
                    // getUriForFile throws IllegalArgumentException.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            EAN_8Barcode.this,
                            "com.solrezo.qrscanner.provider", //(use your app signature + ".provider" )
                            new File(getExternalCacheDir() + "/image.jpg")));
                    startActivity(Intent.createChooser(shareIntent, MainActivity.getTranslatedString(EAN_8Barcode.this, R.string.send_image)));
                }
            }
        });


        // Must run before any tap: the share listener reads imageViewQRCode, which is only
        // assigned here.
        initComponents();

        editTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            } @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows a live count against seven; for example, "123" shows 3/7. The count itself
                // does not limit what can be typed.
                textView.setText(s.length()+"/7");
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    private void initComponents() {
        buttonGenQRCode = findViewById(R.id.buttonGenQRCode);
        buttonSaveToFile = findViewById(R.id.buttonSaveToFile);
        imageViewQRCode = findViewById(R.id.imageView);
        editTextInput = findViewById(R.id.editTextInput);
        buttonGenQRCode.setOnClickListener(this);
        buttonSaveToFile.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Empty input and inputs shorter than seven characters get an error on the field and stop
        // here. For example, "12345" has length 5 and gets the seven-digits message; only longer
        // input reaches generateBarCode.
        if (id == R.id.buttonGenQRCode) {
            length = editTextInput.getText().length();
            if (TextUtils.isEmpty(editTextInput.getText().toString())) {
                editTextInput.setError(MainActivity.getTranslatedString(EAN_8Barcode.this,R.string.input_required));
                return;
            }else if(length<7) {
                editTextInput.setError(MainActivity.getTranslatedString(EAN_8Barcode.this,R.string.seven_digits_input_required));
                return;
            }
            generateBarCode();
        } else if (id == R.id.buttonSaveToFile) {
            saveToFile();
        }
    }
    private void generateBarCode() {
        String contents = editTextInput.getText().toString();
        // Appends the check digit computed from the typed digits. For example, "1234567" becomes
        // "12345670".
        contents = contents + calculateChecksumDigit(contents);

        try {
            Hashtable < EncodeHintType, ErrorCorrectionLevel > hintMap = new Hashtable <> ();
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            EAN8Writer writer = new EAN8Writer();
            PTL_MainBoxActivity.Dimensions dimensions = PTL_MainBoxActivity.calculateDynamicSize(BarcodeFormat.CODE_39, editTextInput.getText().toString(),PTL_MainBoxActivity.MAX_WIDTH_BARCODE);

            BitMatrix bitMatrix = writer.encode(contents, BarcodeFormat.EAN_8, dimensions.getWidth(), dimensions.getHeight(), hintMap);

            // The bitmap takes the matrix's own size rather than the requested dimensions, so each
            // matrix cell becomes exactly one pixel.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            imageViewQRCode.setImageBitmap(bitmap);
            // History keeps a lossless PNG of the image, while sharing and saving write JPEG.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
            // text and byteArray must be assigned before the task starts, because the task
            // takes these fields when it is made. text is the encoded input with its check
            // digit.
            text=contents;

            // Fetched here because MyAsyncTask reads appdb from the activity when it runs, not
            // when it is made.
            appdb = GenerateDatabase.getInstance(this);

            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            //Calling the async task for inserting the generated code into the history database
            new MyAsyncTask().execute();

        } catch (Exception e) {
            // If any step before execute throws, the exception message appears as a long toast,
            // and no history row is written for this attempt.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Inserts one history row for the barcode just generated. A new instance is made for each
     * generate, since an AsyncTask can run only once.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, so a second generate before this one runs cannot
        // change the row.
        final String text = EAN_8Barcode.this.text, currentDateTimeString = EAN_8Barcode.this.currentDateTimeString;
        final byte[] byteArray = EAN_8Barcode.this.byteArray;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public Void doInBackground(Void... params) {

            // Fills the row from the snapshot fields, plus the EAN_8 type shared by every row from
            // this screen.
            Generate generate = new Generate();
            generate.setScanetype(type);
            generate.setText(text);
            generate.setImage(byteArray);
            generate.setDate(currentDateTimeString);



            // Runs on the background thread. appdb is the live outer field, which generateBarCode
            // sets just before execute.
            appdb.historyDao().insertHistory(generate);

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after the insert returns, so the toast appears only once the
            // row has been written.
            Toast.makeText(EAN_8Barcode.this, MainActivity.getTranslatedString(EAN_8Barcode.this,R.string.history_created), Toast.LENGTH_SHORT).show();


        }
    }

    /**
     * Every character must be a digit, or Integer.parseInt throws NumberFormatException. Even
     * indices weigh 3 and odd ones weigh 1, as EAN-8 weighs its seven digits. Example "1234567":
     * 3+2+9+4+15+6+21 = 60, so the result is (10-0)%10 = 0.
     */
    private int calculateChecksumDigit(String contents) {
        int sum = 0;

        for (int i = 0; i < contents.length(); i++) {
            int digit = i % 2 == 0 ? Integer.parseInt(String.valueOf(contents.charAt(i))) * 3 : Integer.parseInt(String.valueOf(contents.charAt(i)));

            sum = sum + digit;
        }

        // Single check digit: 0 when the sum is already a multiple of ten
        return (10 - (sum % 10)) % 10;
    }

    /**
     * Writes the last generated bitmap to public storage as a JPEG, then asks the media scanner to
     * index it. Empty input is checked before the missing image, so a cleared field blocks saving
     * even while a barcode is still shown.
     */
    private void saveToFile() {

        if (TextUtils.isEmpty(editTextInput.getText().toString())) {
            editTextInput.setError(MainActivity.getTranslatedString(this,R.string.enter_digits));
        } else if (imageViewQRCode.getDrawable() == null) {
            Toast.makeText(EAN_8Barcode.this, MainActivity.getTranslatedString(EAN_8Barcode.this,R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
        } else {
            try {

                 // Puts the bitmap field back on the view, so the screen matches the image about
                 // to be written.
                 imageViewQRCode.setImageBitmap(bitmap);
               File file;
                // From API 30 the file goes to the Downloads folder, and below that to the storage
                // root. The millisecond timestamp keeps names distinct, as in Barcode_123.jpg.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                 file = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "Barcode_" + System.currentTimeMillis() + ".jpg");
                }else{
                   file = new File(
                            Environment.getExternalStorageDirectory(),
                            "Barcode_" + System.currentTimeMillis() + ".jpg");
                }

                // Creates the empty file first; an IOException here skips straight to the failure
                // toast in the catch.
                if(!file.exists())
                { file.createNewFile();}



                // The directory path ends in a separator; the media scanner gets the saved file.
                String savePath = file.getParent() + File.separator;

                QRGSaver qrgSaver = new QRGSaver();
                // The name is passed without its extension, cut at the first dot, so
                // Barcode_123.jpg becomes Barcode_123. The returned flag chooses the success or
                // failure toast below.
                boolean saved = qrgSaver.save(savePath,file.getName().substring(0,file.getName().indexOf(".")),bitmap, QRGContents.ImageType.IMAGE_JPEG);

                // The scan is requested whether or not saving succeeded, and its callback only
                // logs the scanned path.
                MediaScannerConnection.scanFile(EAN_8Barcode.this, new String[]{file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });

                Toast.makeText(EAN_8Barcode.this,MainActivity.getTranslatedString(EAN_8Barcode.this,saved ? R.string.barcode_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();
            } catch (IOException e)
            {
                e.printStackTrace();
                Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.saving_failed), Toast.LENGTH_LONG).show();
            }

        }
    }



    /**
     * Requests write and read storage access together under code 123, which
     * onRequestPermissionsResult handles. Nothing happens when write access is already granted.
     */
    private void permissionCheck() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    123);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 123, the activity closes when the result array is empty, as Android delivers
        // for an interrupted request, or when the first result is a denial. Other request codes
        // are ignored.
        switch (requestCode) {
            case 123:
                if (grantResults.length <= 0) {
                    finish();
                } else {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            finish();
                        }
                    }
                }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
