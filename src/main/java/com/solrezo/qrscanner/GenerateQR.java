/*
 * Turns typed text into a QR code image that the user can then share or save as a JPEG. The
 * generate button checks the input and draws the encoded bitmap into the image view. The share
 * button reads that bitmap back from the view, writes it to the app's external cache and offers it
 * to a chooser through a content URI. The save button encodes the current text again and writes it
 * to a file named with a timestamp. Sharing and saving both depend on the image view's drawable
 * and stop with a toast while it is empty.
 */
package com.solrezo.qrscanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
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

import com.solrezo.qrscanner.generatedHistory.GenerateDatabase;
import com.solrezo.qrscanner.scannerAd.AdAdmob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("ALL")
public class GenerateQR extends AppCompatActivity implements View.OnClickListener {
    String type = "Text";
    EditText editTextInput;
    ImageView imageViewQRCode;
    ImageView buttonshare;
    /**
     * Set to this activity in onCreate.
     */
    Context mContext;
    CardView buttonGenQRCode;
    CardView buttonSaveToFile;
    GenerateDatabase appdb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_q_r);
        this.mContext = this;
        // Created with ALL_ADS for this screen; the instance is not kept in a field.
        new AdAdmob(this,AdAdmob.ALL_ADS);
        buttonshare=findViewById(R.id.share);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before the share listener is used, because that listener reads imageViewQRCode,
        // which initComponents assigns.
        initComponents();
        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null drawable means no code has been generated yet on this screen.
                if (imageViewQRCode.getDrawable() == null ) {

                    Toast.makeText(GenerateQR.this, MainActivity.getTranslatedString(GenerateQR.this, R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                } else {

                    // The cast holds because generateQRCode and saveToFile fill the view with
                    // setImageBitmap, which wraps the bitmap in a BitmapDrawable.
                    Bitmap bitmap = ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap();

                    // The same file name is used every time, so each share overwrites the previous
                    // image; try-with-resources closes the stream even when writing fails.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(new File(getExternalCacheDir()+"/"+"image.jpg"))) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
                        fileOutputStream.flush();
                    }catch (Exception e){
                        Toast.makeText(GenerateQR.this, e.toString(), Toast.LENGTH_SHORT).show();
                        // Returning here stops the share intent from pointing at a file that was
                        // not written.
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    // The authority string must match a FileProvider declared for this app whose
                    // paths include the external cache directory, or getUriForFile throws.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(GenerateQR.this,"com.solrezo.qrscanner.provider",new File(getExternalCacheDir()+"/"+"image.jpg")));
                    startActivity(Intent.createChooser(intent, MainActivity.getTranslatedString(GenerateQR.this, R.string.send_image)));

                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initComponents() {
        this.buttonGenQRCode = findViewById(R.id.buttonGenQRCode);
        this.buttonSaveToFile = findViewById(R.id.buttonSaveToFile);
        this.imageViewQRCode = findViewById(R.id.imageView);
        this.editTextInput = findViewById(R.id.editTextInput);
        this.buttonGenQRCode.setOnClickListener(this);
        this.buttonSaveToFile.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two card views registered in initComponents reach this switch.
        switch (v.getId()) {
            case R.id.buttonGenQRCode:
                // Empty input gets an error on the field instead of a code; generateQRCode repeats
                // the same check with a different message.
                if (!TextUtils.isEmpty(this.editTextInput.getText().toString())) {
                    generateQRCode();
                    return;
                } else {
                    this.editTextInput.setError(MainActivity.getTranslatedString(this,R.string.input_required));
                    return;
                }
            case R.id.buttonSaveToFile:
                saveToFile();
                return;
            default:
                return;
        }
    }

    public void generateQRCode() {
                String qrInput = this.editTextInput.getText().toString();
                if (!TextUtils.isEmpty(qrInput)) {
                    // Encodes the text as plain TEXT content with 150 as the dimension, and
                    // replaces whatever image was shown before.
                    this.imageViewQRCode.setImageBitmap(new QRGEncoder(qrInput, null, QRGContents.Type.TEXT, 150).getBitmap());
                    appdb = GenerateDatabase.getInstance(this);
                    return;
                } else {
                    this.editTextInput.setError(MainActivity.getTranslatedString(this, R.string.enter_text_email_link));
                    return;
                }
    }

    /**
     * Checks for text first and then for a generated image, so empty input reports the text error
     * even when an older image is still shown.
     */
    private void saveToFile() {
        File file;
        String qrInput = this.editTextInput.getText().toString();
        if (TextUtils.isEmpty(qrInput)) {
            this.editTextInput.setError(MainActivity.getTranslatedString(this, R.string.enter_text_email_link));
        } else if (this.imageViewQRCode.getDrawable() == null) {
            Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Encodes from the field's current text, so the saved image matches the text even
                // if it was edited after generating, and the view is updated to match.
                Bitmap bitmap = new QRGEncoder(qrInput, null, QRGContents.Type.TEXT, 150).getBitmap();
                this.imageViewQRCode.setImageBitmap(bitmap);
                // On API 30 and later the file goes in the public Downloads folder; earlier
                // versions use the root of external storage. The name has the form QRCode_<current
                // millis>.jpg.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QRCode_" + System.currentTimeMillis() + ".jpg");
                } else {
                    file = new File(Environment.getExternalStorageDirectory(), "QRCode_" + System.currentTimeMillis() + ".jpg");
                }

                if (!file.exists()) {
                    file.createNewFile();
                }

                // The directory plus a separator, and the name up to its first dot:
                // "QRCode_123.jpg" becomes "QRCode_123". The JPEG type is passed to QRGSaver
                // separately.
                String savePath = file.getParent() + File.separator;
                boolean saved = new QRGSaver().save(savePath, file.getName().substring(0, file.getName().indexOf(".")), bitmap, QRGContents.ImageType.IMAGE_JPEG);
                // Asks the media scanner to scan the saved file. The callback only logs the scanned
                // path.
                MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });
                // The toast depends on QRGSaver's result, not on whether the file above was
                // created.
                Toast.makeText(this, MainActivity.getTranslatedString(this, saved ? R.string.qr_code_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Requests both read and write storage access with code 123 when write access is missing; the
     * answer arrives in onRequestPermissionsResult.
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
        switch (requestCode) {
            case 123: {

                // An empty result, as when the request is interrupted, closes the screen.
                if (grantResults.length <= 0) {
                    finish();
                } else {
                    // Any denied permission in the result closes the screen.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            finish();
                        }
                    }
                }
                return;
            }

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
