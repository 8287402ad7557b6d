/*
 * Shared screen logic for the one-dimensional barcode generators; each subclass only passes a
 * ZXing format, a title and history label, a digit count and the message for a wrong count. A tap
 * on generate validates the field and appends a check digit when a count is set. It then encodes
 * the text into a bitmap, shows it, and stores it with the text and a timestamp in the
 * generated-code history through MyAsyncTask. Save and share work on the image already produced,
 * so generate must run first.
 */
package com.solrezo.qrscanner.generateBarcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGSaver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.generatedHistory.Generate;
import com.solrezo.qrscanner.generatedHistory.GenerateDatabase;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.solrezo.qrscanner.scannerAd.PTL_MainBoxActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.UPCEReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * A barcode screen for one ZXing format, on the Code 128 screen's layout. With a digit count the
 * input must be exactly that many digits (its own message otherwise) and gets its check digit
 * appended; without one, input the format cannot encode ends in the writer's message, as on the
 * Code 128 screen.
 */
abstract class FormatBarcode extends AppCompatActivity implements View.OnClickListener {
    /**
     * The format, toolbar title and history type are fixed per subclass; digits 0 means any length
     * with no check digit.
     */
    final BarcodeFormat format;
    final String type;
    final int digits;
    final int lengthMessage;
    EditText editTextInput;
    ImageView imageViewQRCode;
    /**
     * Last generated image, its PNG bytes and text; save reuses this bitmap rather than encoding
     * the field again.
     */
    Bitmap bitmap;
    byte[] byteArray;
    String text;
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());

    FormatBarcode(BarcodeFormat format, String type, int digits, int lengthMessage) {
        this.format = format;
        this.type = type;
        this.digits = digits;
        this.lengthMessage = lengthMessage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code128_barcode);
        new AdAdmob(this, AdAdmob.ALL_ADS);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(type);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editTextInput = findViewById(R.id.editTextInput);
        imageViewQRCode = findViewById(R.id.imageView);
        TextView counter = findViewById(R.id.textview);
        editTextInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows length over the required count, or over 128 when no count is set: five
                // characters typed on the EAN-13 screen reads 5/12.
                counter.setText(s.length() + "/" + (digits > 0 ? digits : 128));
            }

            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.buttonGenQRCode).setOnClickListener(this);
        findViewById(R.id.buttonSaveToFile).setOnClickListener(this);
        findViewById(R.id.code128share).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonGenQRCode) {
            String input = editTextInput.getText().toString();
            // Empty input fails first. A digit count then requires exactly that many digits, so
            // with 12, both "12345" and twelve characters including a letter give the format's own
            // message.
            if (TextUtils.isEmpty(input)) {
                editTextInput.setError(MainActivity.getTranslatedString(this, R.string.input_required));
            } else if (digits > 0 && !input.matches("\\d{" + digits + "}")) {
                editTextInput.setError(MainActivity.getTranslatedString(this, lengthMessage));
            } else {
                // With a count the check digit is computed and appended, e.g. 12 digits become the
                // 13 that EAN-13 encodes.
                generateBarCode(digits > 0 ? input + checkDigit(input) : input);
            }
        } else if (id == R.id.buttonSaveToFile) {
            saveToFile();
        } else {
            share();
        }
    }

    /**
     * The standard UPC/EAN check digit: from the right, digits weigh 3, 1, 3, ... UPC-E is
     * weighed as the UPC-A number it stands for.
     */
    int checkDigit(String number) {
        // For UPC-E, a placeholder 0 fills the check position the ZXing conversion expects, and
        // the first eleven digits of the expanded UPC-A are weighed.
        String weighed = format == BarcodeFormat.UPC_E ? UPCEReader.convertUPCEtoUPCA(number + "0").substring(0, 11) : number;
        int sum = 0;
        // Index i counts from the right end, so even i gets weight 3.
        for (int i = 0; i < weighed.length(); i++) {
            int digit = weighed.charAt(weighed.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit * 3 : digit;
        }
        // Rounds the sum up to the next ten: 400638133393 sums to 89, giving 1; a sum already a
        // multiple of ten, such as 30, gives 0 instead of 10.
        return (10 - sum % 10) % 10;
    }

    void generateBarCode(String contents) {
        try {
            // Size comes from the shared helper with the barcode width cap; any encoding error,
            // such as content the format cannot hold, lands in the catch and is shown as a toast.
            PTL_MainBoxActivity.Dimensions dimensions = PTL_MainBoxActivity.calculateDynamicSize(format, contents, PTL_MainBoxActivity.MAX_WIDTH_BARCODE);
            BitMatrix bitMatrix = new MultiFormatWriter().encode(contents, format, dimensions.getWidth(), dimensions.getHeight());
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            // Each matrix cell becomes one pixel, stored row by row at y * width + x, black for
            // set cells.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            imageViewQRCode.setImageBitmap(bitmap);
            // The history row keeps a lossless PNG copy, while save writes the bitmap as JPEG.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
            text = contents;
            // Text and time are set before the task is made, since the task copies them when
            // constructed.
            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            new MyAsyncTask().execute();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void saveToFile() {
        // Checks the field first, then whether any image is shown; with text typed but nothing
        // generated, the second toast appears.
        if (TextUtils.isEmpty(editTextInput.getText().toString())) {
            editTextInput.setError(MainActivity.getTranslatedString(this, R.string.enter_digits));
        } else if (imageViewQRCode.getDrawable() == null) {
            Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
        } else {
            // As the other generators: saved to Downloads on API 30+, else to the storage root.
            File folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    : Environment.getExternalStorageDirectory();
            String savePath = folder + File.separator;
            // The millisecond timestamp keeps names distinct; the media scan is given the same
            // name with .jpg so the file is added to the media store.
            String name = "Barcode_" + System.currentTimeMillis();
            boolean saved = new QRGSaver().save(savePath, name, bitmap, QRGContents.ImageType.IMAGE_JPEG);
            MediaScannerConnection.scanFile(this, new String[]{savePath + name + ".jpg"}, null, null);
            Toast.makeText(this, MainActivity.getTranslatedString(this, saved ? R.string.barcode_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();
        }
    }

    void share() {
        // Shares the shown image, so it fails with a toast until generate has run once.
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
        final String text = FormatBarcode.this.text, currentDateTimeString = FormatBarcode.this.currentDateTimeString;
        final byte[] byteArray = FormatBarcode.this.byteArray;
        @Override
        public Void doInBackground(Void... params) {
            // The row's BarcodeFormat field is left unset; the screen label such as UPC_E goes
            // into scanetype instead.
            Generate generate = new Generate();
            generate.setScanetype(type);
            generate.setText(text);
            generate.setImage(byteArray);
            generate.setDate(currentDateTimeString);
            GenerateDatabase.getInstance(FormatBarcode.this).historyDao().insertHistory(generate);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Runs on the main thread after the insert returns, so the toast follows the written
            // row.
            Toast.makeText(FormatBarcode.this, MainActivity.getTranslatedString(FormatBarcode.this, R.string.history_created), Toast.LENGTH_SHORT).show();
        }
    }
}
