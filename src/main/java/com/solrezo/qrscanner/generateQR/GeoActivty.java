/*
 * Builds a geo: QR code from latitude and longitude fields, which onCreate tries to prefill from
 * the device's last known location, then shows it, records it in the generated-history database,
 * and lets the user share it or save it as a JPEG. onCreate binds the views and then either asks
 * for location permission or reads the last location into the fields. generateQRCode encodes the
 * text, fills text, byteArray and currentDateTimeString, and starts MyAsyncTask, which copies them
 * and inserts a history row off the main thread. Share and save both refuse to act until a code is
 * shown in imageViewQRCode, so a generate has to come first.
 */
package com.solrezo.qrscanner.generateQR;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Handles both card buttons itself; the share icon has its own listener set in onCreate.
 */
public class GeoActivty extends AppCompatActivity implements View.OnClickListener{

    CardView buttonSaveToFile,buttonGenQRCode;
    ImageView imageViewQRCode,buttonshare;
    /**
     * PNG bytes of the last generated code; MyAsyncTask copies it as the history image.
     */
    byte[] byteArray;
    Context mContext;
    EditText lat,lng;
    /**
     * Taken again at each generate, so every history row carries the moment its code was made.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
    String type ="Geo";
    /**
     * The geo: string of the last generate; null until the first one.
     */
    String text;
    /**
     * Set in generateQRCode, so null until the first generate; MyAsyncTask reads it on its
     * background thread.
     */
    GenerateDatabase appdb;

    /**
     * Client that serves the cached last location; created in onCreate before getCurrentLocation
     * uses it.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Request code for the location permission prompt raised in getCurrentLocation.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_activty);
        new AdAdmob(this, AdAdmob.ALL_ADS);
        buttonshare=findViewById(R.id.shareGEO);
        mContext = this;
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initComponents();

        // Must exist before getCurrentLocation runs, since that method calls getLastLocation on
        // it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Runs after initComponents so that lat and lng are bound before the success listener
        // writes into them.
        getCurrentLocation();

        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty preview means no code has been made on this screen, so the user is told
                // to generate one first.
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(GeoActivty.this, MainActivity.getTranslatedString(GeoActivty.this,R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                } else {

                    // The cast holds for images set by this class, since generateQRCode and
                    // saveToFile both use setImageBitmap.
                    Bitmap icon = ((BitmapDrawable) imageViewQRCode.getDrawable()).getBitmap();

                    // Overwrites the single cache file image.jpg on each share; try-with-resources
                    // closes the stream whatever compress does.
                    try (FileOutputStream out = new FileOutputStream(new File(getExternalCacheDir() + "/image" + ".jpg"))) {

                        icon.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        Toast.makeText(GeoActivty.this, ""+e.toString(), Toast.LENGTH_SHORT).show();
                        // Returning after the error toast keeps the chooser from opening over a
                        // file that was not written this time.
                        return;
                    }


                    Intent share = new Intent(Intent.ACTION_SEND);
                    // A wildcard type lets any app that accepts a stream be offered.
                    share.setType("*/*");
                    // getUriForFile maps the cache file to a content URI under this authority; a
                    // provider whose paths cover the external cache is required, or it throws
                    // IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(GeoActivty.this, "com.solrezo.qrscanner.provider", new File(getExternalCacheDir() + "/image" + ".jpg"));
                    share.putExtra(Intent.EXTRA_STREAM, uri);

                    // The chooser is shown every time, even if a default app exists for this type.
                    startActivity(Intent.createChooser(share, MainActivity.getTranslatedString(GeoActivty.this,R.string.send_image)));

                }
            }
        });
    }

    /**
     * The location is read only when fine or coarse location is already granted; otherwise both
     * are requested and the method returns without reading anything.
     */
    private void getCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Request location permissions
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
            return;
        }
        // getLastLocation returns a cached fix rather than asking for a new one, so it can succeed
        // with a null location when the device has none.
        fusedLocationClient.getLastLocation()

                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            // Each value is turned into text with String.valueOf, e.g. 12.5
                            // becomes "12.5"; the user can still edit the fields before
                            // generating.
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();


                            // Fill the input fields with the last known position
                            lat.setText(String.valueOf(latitude));
                            lng.setText(String.valueOf(longitude));


                        } else {
                            // A null location means there is no cached fix; the fields are left as
                            // they are for manual entry.
                            Toast.makeText(GeoActivty.this, MainActivity.getTranslatedString(GeoActivty.this,R.string.no_loc), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's up arrow is handled; it closes the screen, and the call still goes on
        // to the superclass.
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
        lat = findViewById(R.id.latitude);
        lng = findViewById(R.id.longitude);

        buttonGenQRCode.setOnClickListener(this);
        buttonSaveToFile.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Latitude is checked before longitude, and only the first empty one gets an error; the
        // text is checked only for emptiness, not for being a number.
        if (id == R.id.buttonGenQRCode) {
            if (TextUtils.isEmpty(lat.getText().toString())) {
                lat.setError(MainActivity.getTranslatedString(this,R.string.input_required));
            } else if (TextUtils.isEmpty(lng.getText().toString())) {
                lng.setError(MainActivity.getTranslatedString(this,R.string.input_required));

            } else {
                generateQRCode();
            }
        } else if (id == R.id.buttonSaveToFile) {
            saveToFile();
        }
    }


        /**
         * Does no checks of its own and relies on onClick having found both fields non-empty.
         * Example: 12.5 and -7.25 give geo:12.5,-7.25.
         */
        private void generateQRCode() {

        String geoInput = "geo:" + lat.getText().toString() + "," + lng.getText().toString();

        // The TEXT type encodes the string as is, and the bitmap size comes from
        // calculateOptimalSize for this text.
        QRGEncoder qrgEncoder = new QRGEncoder(geoInput, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(geoInput));
            Bitmap qrBitmap = qrgEncoder.getBitmap();
            // Setting Bitmap to ImageView
            imageViewQRCode.setImageBitmap(qrBitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // History keeps a lossless PNG copy, while share and save produce JPEG.
            qrBitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
            byteArray = stream.toByteArray();
            // MyAsyncTask takes these fields when it is made, so they must be set before it.
            text = geoInput;
            appdb= GenerateDatabase.getInstance(this);

            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            // execute returns at once; the insert and its toast come later.
            new MyAsyncTask().execute();


    }

    /**
     * Rebuilds the code from the current fields rather than the preview, so edits made after
     * generating are what get saved, and the preview is updated to match.
     */
    private void saveToFile() {

        String latitude = lat.getText().toString();
        String longitude = lng.getText().toString();
        // Checks run in the order latitude, longitude, then a shown preview, and the first failure
        // ends the method without writing anything.
        if (TextUtils.isEmpty(latitude)) {

            lat.setError(MainActivity.getTranslatedString(this,R.string.enter_text_email_link));

        } else if (TextUtils.isEmpty(longitude)) {
            lng.setError(MainActivity.getTranslatedString(this,R.string.enter_text_email_link));
        } else if (imageViewQRCode.getDrawable() == null) {
            Toast.makeText(this, MainActivity.getTranslatedString(this,R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
        } else {
            try {

                String geoInput = "geo:" + latitude + "," + longitude;

                QRGEncoder qrgEncoder = new QRGEncoder(geoInput, null, QRGContents.Type.TEXT, PTL_MainBoxActivity.calculateOptimalSize(geoInput));
                Bitmap qrBitmap = qrgEncoder.getBitmap();
                // Setting Bitmap to ImageView
                imageViewQRCode.setImageBitmap(qrBitmap);
                File file;
                // From API level R the target is the public Downloads folder; below that it is the
                // root of external storage, with a millisecond timestamp in the name, e.g.
                // QRCode_123.jpg.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QRCode_" + System.currentTimeMillis() + ".jpg");

                } else {
                    file = new File(Environment.getExternalStorageDirectory(), "QRCode_" + System.currentTimeMillis() + ".jpg");
                }
                if (!file.exists()) {
                    // Creates an empty file at the computed path; an IOException here goes to the
                    // catch and shows the failure toast.
                    file.createNewFile();
                }
                // Here the save folder is the parent directory itself, with a trailing separator,
                // rather than a subfolder.
                String savePath = file.getParent() + File.separator;
                // The name passed to QRGSaver is the file name up to its first dot, so
                // QRCode_123.jpg gives QRCode_123, with the JPEG type passed separately.
                boolean saved = new QRGSaver().save(savePath, file.getName().substring(0, file.getName().indexOf(".")), qrBitmap, QRGContents.ImageType.IMAGE_JPEG);
                // Scanning the saved file lets media apps index it; the callback only logs.
                MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("TAG", "Finished scanning " + path);
                            }
                        });
                // The toast reports the saver's boolean result rather than the scan's outcome,
                // which arrives later.
                Toast.makeText(this, MainActivity.getTranslatedString(GeoActivty.this,saved ? R.string.qr_code_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * As an inner class it reads appdb through the activity when doInBackground runs, not when the
     * task is made.
     */
    class MyAsyncTask extends AsyncTask<Void,Void,Void> {
        // Taken when the task is made, so a second generate before this one runs cannot
        // change the row.
        final String text = GeoActivty.this.text, currentDateTimeString = GeoActivty.this.currentDateTimeString;
        final byte[] byteArray = GeoActivty.this.byteArray;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Generate generate = new Generate();
            generate.setScanetype("Location");
            generate.setText(text);
            generate.setImage(byteArray);
            generate.setDate(currentDateTimeString);
            // Runs off the main thread, and the toast in onPostExecute appears only after this
            // insert returns.
            appdb.historyDao().insertHistory(generate);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            super.onPostExecute(unused);
            // onPostExecute runs on the main thread, so the toast can be shown here.
            Toast.makeText(GeoActivty.this, MainActivity.getTranslatedString(GeoActivty.this,R.string.history_created), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Asks for write and read storage permission under request code 123 when write is not granted;
     * the answer arrives in onRequestPermissionsResult.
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
        // Only request code 123 is acted on; other codes, including the location request's, leave
        // the switch with no effect.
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
