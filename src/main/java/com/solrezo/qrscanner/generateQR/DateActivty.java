/*
 * Builds a calendar-event QR code from five text fields, lets the user save it as a JPEG to public
 * storage or share it, and records each generated code in a history database. initComponents binds
 * the views and wires the start and end fields to date-then-time pickers that write compact
 * timestamps, and onClick validates the fields and routes to generateQRCode or saveToFile.
 * generateQRCode renders the event text, shows the bitmap, and fills the text, byteArray and
 * currentDateTimeString fields, which a new MyAsyncTask copies and inserts off the main thread.
 * Sharing and saving both work from the bitmap currently shown in imageViewQRCode, so a code must
 * be generated first.
 */
package com.solrezo.qrscanner.generateQR;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateActivty extends AppCompatActivity implements View.OnClickListener {


    GenerateDatabase appdb;
    Context mContext;
    EditText sdatetime, edatetime, title, desc, location;
    /**
     * Every history row written from this screen is tagged with this fixed type.
     */
    String type = "Event";
    /**
     * Taken again at each generate, so every history row carries the moment its code was made.
     */
    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
    CardView buttonGenQRCode, buttonSaveToFile;
    ImageView imageViewQRCode, buttonshare;
    String text;
    /**
     * PNG bytes of the most recently generated code, stored in history alongside its text.
     */
    byte[] byteArray;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_activty);
//ads
        new AdAdmob(this, AdAdmob.ALL_ADS);
//share
        buttonshare = findViewById(R.id.shareDATE);

        mContext = this;
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed; the up
        // arrow it enables arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initComponents();
//share
        buttonshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty ImageView means no code has been generated yet on this screen, so there
                // is nothing to share.
                if (imageViewQRCode.getDrawable() == null) {
                    Toast.makeText(DateActivty.this, MainActivity.getTranslatedString(DateActivty.this,R.string.generate_code_to_share), Toast.LENGTH_SHORT).show();
                }else {
                    // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast holds for
                    // any image set by generateQRCode or saveToFile.
                    Bitmap icon = ((BitmapDrawable)imageViewQRCode.getDrawable()).getBitmap();

                    // try-with-resources closes the stream before the file is handed to the share
                    // intent.
                    try (FileOutputStream out = new FileOutputStream(new File(getExternalCacheDir() + "/image.jpg"))) {
                        // Every share overwrites the same image.jpg in the external cache. If
                        // writing fails, the error is toasted and nothing is shared.
                        icon.compress(Bitmap.CompressFormat.JPEG,100,out);
                        out.flush();

                    }catch (Exception e){
                        Toast.makeText(DateActivty.this, ""+e.toString(),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent share=new Intent(Intent.ACTION_SEND);
                    share.setType("*/*");

                    // FileProvider turns the cache file into a content URI, since plain file URIs
                    // cannot be passed to other apps on newer Android; getUriForFile throws
                    // IllegalArgumentException if the authority or path is not configured for the
                    // provider.
                    Uri imgUri = FileProvider.getUriForFile(DateActivty.this,"com.solrezo.qrscanner.provider", new File(getExternalCacheDir() + "/"+ "image.jpg"));
                    share.putExtra(Intent.EXTRA_STREAM, imgUri);
                    startActivity(Intent.createChooser(share, MainActivity.getTranslatedString(DateActivty.this,R.string.send_image)));
                }

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the toolbar's up arrow; finishing returns to the previous screen, and the
        // call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Init all of the UI elements and their respective on-click listeners.
     */
    private void initComponents() {
        buttonGenQRCode = findViewById(R.id.buttonGenQRCode);
        buttonSaveToFile = findViewById(R.id.buttonSaveToFile);
        imageViewQRCode = findViewById(R.id.imageView);
        sdatetime = findViewById(R.id.sdatetime);
        edatetime = findViewById(R.id.edatetime);
        title = findViewById(R.id.title);
        desc = findViewById(R.id.desc);
        location = findViewById(R.id.location);
        buttonGenQRCode.setOnClickListener(this);
        buttonSaveToFile.setOnClickListener(this);

        // One Calendar, initialised to now, is shared by both pickers, so the end picker opens on
        // whatever date and time were last chosen for either field.
        final Calendar calendar = Calendar.getInstance();
        // Tapping the field opens a date picker and, once a day is chosen, a 24-hour time picker;
        // the field text is set only after both are confirmed, so cancelling the time picker
        // leaves the old text even though the Calendar's date has already changed.
        sdatetime.setOnClickListener(v -> new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            // DatePickerDialog reports months zero-based, matching Calendar.set, so no adjustment
            // is needed.
            calendar.set(year, month, dayOfMonth);
            new TimePickerDialog(this, (view1, hourOfDay, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                // Seconds are forced to zero and Locale.US keeps ASCII digits; hour 14, minute 30
                // on day 5 of month index 2 formats as the year followed by 0305T143000. Without a
                // trailing Z, iCalendar reads such a value as floating local time.
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd'T'HHmmss",
                        Locale.US);
                String date = s.format(calendar.getTime());
                sdatetime.setText(date);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show());
        // Same picker chain as the start field, writing into edatetime and reusing the shared
        // Calendar.
        edatetime.setOnClickListener(v -> new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            new TimePickerDialog(this, (view1, hourOfDay, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd'T'HHmmss",
                        Locale.US);
                String date = s.format(calendar.getTime());
                edatetime.setText(date);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Fields are checked in the order start, end, location, title, description; only the first
        // empty one gets an error, and generation runs only when all five hold text.
        if (id == R.id.buttonGenQRCode) {
            if (TextUtils.isEmpty(sdatetime.getText().toString())) {
                sdatetime.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.input_required));
            } else if (TextUtils.isEmpty(edatetime.getText().toString())) {
                edatetime.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.input_required));
            } else if (TextUtils.isEmpty(location.getText().toString())) {
                location.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.input_required));
            } else if (TextUtils.isEmpty(title.getText().toString())) {
                title.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.input_required));
            } else if (TextUtils.isEmpty(desc.getText().toString())) {
                desc.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.input_required));
            } else {
                generateQRCode();
            }
        } else if (id == R.id.buttonSaveToFile) {
            // Saving runs its own validation and also needs a code to be already shown.
            saveToFile();
        }
    }

    /**
     * This method is used to generate a QR code.
     */
    private void generateQRCode() {
        String title1 = title.getText().toString();
        String desc1 = desc.getText().toString();
        String location1 = location.getText().toString();
        String sdatetime1 = sdatetime.getText().toString();
        String edatetime1 = edatetime.getText().toString();
        // These checks repeat those in onClick with a different message; on the button path every
        // field already holds text.
        if (TextUtils.isEmpty(title1)) {
            title.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(desc1)) {
            desc.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(location1)) {
            location.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(sdatetime1)) {
            sdatetime.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(edatetime1)) {
            edatetime.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else {
            // Fields are inserted verbatim after fixed keys, one per line; a title of Party and a
            // location of Hall give the lines SUMMARY:Party and LOCATION:Hall between BEGIN:VEVENT
            // and END:VEVENT.
            String txtCalendar = "BEGIN:VEVENT" +
                    "\nSUMMARY:" + title1 +
                    "\nDESCRIPTION:" + desc1 +
                    "\nLOCATION:" + location1 +
                    "\nDTSTART:" + sdatetime1 +
                    "\nDTEND:" + edatetime1 +
                    "\nEND:VEVENT";

            // The payload decides the bitmap dimension passed to QRGEncoder; the Bundle is null
            // because the TEXT type needs no extra data.
            int optimalSize = PTL_MainBoxActivity.calculateOptimalSize(txtCalendar);

            QRGEncoder qrgEncoder = new QRGEncoder(txtCalendar,null, QRGContents.Type.TEXT, optimalSize);
            Bitmap bitmap = qrgEncoder.getBitmap();

            imageViewQRCode.setImageBitmap(bitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 is ignored; these bytes, not the JPEG written
            // for sharing, are what history stores.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();

            // text and byteArray must be set before the task is made, because it takes these
            // fields rather than arguments.
            text = txtCalendar;
            // appdb is set before execute because the task reads this outer field when
            // doInBackground runs.
            appdb = GenerateDatabase.getInstance(this);
            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            new MyAsyncTask().execute();
        }

    }

    /**
     * This method is used to save a QR code image to the external public directory.
     */
    private void saveToFile() {
        String title1 = title.getText().toString();
        String desc1 = desc.getText().toString();
        String location1 = location.getText().toString();
        String sdatetime1 = sdatetime.getText().toString();
        String edatetime1 = edatetime.getText().toString();

        if (TextUtils.isEmpty(title1)) {
            title.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(desc1)) {
            desc.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(location1)) {
            location.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(sdatetime1)) {
            sdatetime.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else if (TextUtils.isEmpty(edatetime1)) {
            edatetime.setError( MainActivity.getTranslatedString(DateActivty.this,R.string.enter_text_email_link));
        } else if (imageViewQRCode.getDrawable() == null) {
            Toast.makeText(this,  MainActivity.getTranslatedString(DateActivty.this,R.string.generate_some_code_to_save), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The payload and bitmap are rebuilt from the current fields, so the saved image
                // and the ImageView match what is typed now, even if it was edited after the last
                // generate.
                String txtCalendar = "BEGIN:VEVENT" +
                        "\nSUMMARY:" + title1 +
                        "\nDESCRIPTION:" + desc1 +
                        "\nLOCATION:" + location1 +
                        "\nDTSTART:" + sdatetime1 +
                        "\nDTEND:" + edatetime1 +
                        "\nEND:VEVENT";

                int optimalSize = PTL_MainBoxActivity.calculateOptimalSize(txtCalendar);

                QRGEncoder qrgEncoder = new QRGEncoder(txtCalendar,null, QRGContents.Type.TEXT, optimalSize);
                Bitmap bitmap = qrgEncoder.getBitmap();

                imageViewQRCode.setImageBitmap(bitmap);

                File file;
                // From Android 11 (API R) the file goes to the public Downloads folder, and on
                // older versions to the root of external storage. Each name carries
                // System.currentTimeMillis(), e.g. QRCode_123.jpg.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "QRCode_" + System.currentTimeMillis() + ".jpg");
                }
                else{
                    file = new File(Environment.getExternalStorageDirectory(),
                            "QRCode_" + System.currentTimeMillis() + ".jpg");
                }
                if (!file.exists()) {
                    // createNewFile throws IOException when the directory cannot be written, which
                    // lands in the catch below and shows saving_failed.
                    file.createNewFile();
                }

                // save file
                String path = file.getParent() + File.separator;
                // QRGSaver gets the folder with a trailing separator and the name cut at its first
                // dot, e.g. QRCode_123 from QRCode_123.jpg, with the image type passed separately;
                // its boolean result picks the toast.
                boolean saved = new QRGSaver().save(path, file.getName().substring(0, file.getName().indexOf(".")), bitmap, QRGContents.ImageType.IMAGE_JPEG);
                // Scan the saved image so it shows up in the gallery
                MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });
                Toast.makeText(this, MainActivity.getTranslatedString(DateActivty.this,saved ? R.string.qr_code_saved : R.string.saving_failed), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, MainActivity.getTranslatedString(this, R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Check for required permissions to read and write to external storage.
     */
    private void permissionCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 is the request code used in permissionCheck; an empty result array or a denied first
        // entry closes the activity.
        if (requestCode == 123) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    } else
                        finish();
                }
            } else
                finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Inserts one history row per generate; each execute needs a fresh instance, since an
     * AsyncTask can run only once.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, so a second generate before this one runs cannot
        // change the row.
        final String text = DateActivty.this.text, currentDateTimeString = DateActivty.this.currentDateTimeString;
        final byte[] byteArray = DateActivty.this.byteArray;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a background thread so the database insert does not block the UI; it uses the
         * copied fields plus the outer appdb and type.
         */
        @Override
        public Void doInBackground(Void... voids) {
            Generate generate = new Generate();
            generate.setScanetype(type);
            generate.setText(text);
            generate.setImage(byteArray);
            generate.setDate(currentDateTimeString);
            appdb.historyDao().insertHistory(generate);

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Toast.makeText(DateActivty.this,  MainActivity.getTranslatedString(DateActivty.this,R.string.history_created), Toast.LENGTH_SHORT).show();
        }
    }

}
