/*
 * Runs a live camera scanner and a gallery-image scanner for QR codes and barcodes, then opens
 * ImageScanner with the decoded text, the format and a type label in intent extras, and a bitmap
 * in the static Constant.bitmap. On the camera path, the CodeScanner callback hops to the UI
 * thread, and handleSuccessfulScan then calls generateAndNavigateToResult, which re-encodes the
 * text into a fresh barcode image with ZXing writers. On the image path, the flow is pickImage,
 * then startCrop, then cropImage, then getBitmapFromUri, then processSelectedImage, which decodes
 * the photo and crops the code's region out of it. currentBarcodeType and Constant.bitmap must be
 * assigned before the intent is built. The preview starts once camera permission is held and on
 * resume, and is released on pause and destroy.
 */
package com.solrezo.qrscanner.scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solrezo.qrscanner.Constant;
import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.detector.Detector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class HomeFragment extends Fragment {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 50;
    /**
     * Created in onCreateView and set to null in onDestroy, which is why every later use checks it
     * for null first.
     */
    private CodeScanner mCodeScanner;
    private CodeScannerView scannerView;
    private ExtendedFloatingActionButton scanImageButton;
    /**
     * Built once in onCreate and reused for every gallery image passed to decodeBitmap.
     */
    private MultiFormatReader multiFormatReader;
    /**
     * Either "QR Code" or "Barcode"; it is written just before each navigation and sent as the
     * "ScaneType" extra, so a stale value would be sent if the assignment came after the intent
     * was built.
     */
    private String currentBarcodeType;
    private static final String TAG = "HomeFragment";

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created. A successful crop is decoded from its content URI and scanned; an
     * IOException is rethrown unchecked. On an unsuccessful result, only a non-null error is
     * printed, and the user sees nothing.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), result -> {
        if (result.isSuccessful()) {
            try {
                processSelectedImage(getBitmapFromUri(result.getUriContent()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            Exception exception = result.getError();
            if (exception != null) {
                exception.printStackTrace();
            }
        }
    });

    /**
     * GetContent delivers a null URI when the user leaves the picker without choosing, so only a
     * real selection reaches the cropper.
     */
    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
        if (uri != null) {
            startCrop(uri);
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reader is set up here instead of in onCreateView, so it exists once per fragment
        // instance, before any picked image can be processed.
        initializeBarcodeReader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Order matters: the views must be found before setupCodeScanner uses scannerView and
        // setupClickListeners uses scanImageButton, and the permission check comes last because it
        // may start a preview that needs mCodeScanner.
        initializeViews(view);
        setupCodeScanner();
        setupClickListeners();
        checkCameraPermission();

        return view;
    }

    private void initializeBarcodeReader() {
        multiFormatReader = new MultiFormatReader();
        // Hints are collected in a table and applied with setHints: TRY_HARDER plus a list of
        // seven allowed formats.
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39
        ));
        multiFormatReader.setHints(hints);
    }

    private void initializeViews(View view) {
        scannerView = view.findViewById(R.id.scanner_view);
        scanImageButton = view.findViewById(R.id.media);
    }

    private void setupCodeScanner() {
        // The scanner is bound to the layout's CodeScannerView; flash starts off and autofocus on.
        mCodeScanner = new CodeScanner(requireContext(), scannerView);
        mCodeScanner.setFlashEnabled(false);
        mCodeScanner.setAutoFocusEnabled(true);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // The decode result is posted to the UI thread because handleSuccessfulScan shows
                // toasts and starts an activity.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleSuccessfulScan(result);
                    }
                });
            }
        });

        mCodeScanner.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(@NonNull final Throwable error) {
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // By the time the posted runnable runs, the fragment may be detached, and
                        // requireContext would then throw, so the toast is shown only while
                        // attached.
                        if (isAdded()) {
                            Toast.makeText(requireContext(), getString(R.string.camera_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    private void setupClickListeners() {
        scanImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });
    }

    /**
     * Plays the device's default notification sound as a scan cue; any exception is logged as a
     * warning only, so the scan flow continues without sound.
     */
    private void playSuccessSound() {
        try {
            android.media.Ringtone r = android.media.RingtoneManager.getRingtone(
                    requireContext(),
                    android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
            );
            r.play();
        } catch (Exception e) {
            Log.w(TAG, "Could not play success sound", e);
        }
    }
    /**
     * Camera-path navigation: the decoded text is re-encoded into a clean image, stored in
     * Constant.bitmap, and ImageScanner is started with the extras "loadsPosition1" (text),
     * "BarcodeType" (format as Gson JSON) and "ScaneType". If the image cannot be generated, the
     * same screen still opens, with "GenerationFailed" set. Any exception while building or
     * starting the intent ends in an error toast, and nothing is opened.
     */
    private void generateAndNavigateToResult(String scannedText, BarcodeFormat barcodeFormat) {
        try {
            Bitmap barcodeBitmap = generateBarcodeBitmap(scannedText, barcodeFormat);

            if (barcodeBitmap != null) {
                // Store the generated barcode bitmap
                Constant.bitmap = barcodeBitmap;

                // Navigate to ImageScanner
                Intent intent = new Intent(getActivity(), ImageScanner.class);
                intent.putExtra("loadsPosition1", scannedText);
                // Gson writes an enum as its quoted name, so QR_CODE travels as the JSON string
                // "QR_CODE" with quotes.
                intent.putExtra("BarcodeType", new Gson().toJson(barcodeFormat));
                intent.putExtra("ScaneType", currentBarcodeType);
                startActivity(intent);
            } else {
                // If barcode generation fails, navigate with null bitmap
                Log.w(TAG, "Barcode generation failed, navigating with null bitmap");
                // Cleared so the result screen cannot pick up a bitmap left over from an earlier
                // scan alongside this text.
                Constant.bitmap = null;

                Intent intent = new Intent(getActivity(), ImageScanner.class);
                intent.putExtra("loadsPosition1", scannedText);
                intent.putExtra("BarcodeType", new Gson().toJson(barcodeFormat));
                intent.putExtra("ScaneType", currentBarcodeType);
                intent.putExtra("GenerationFailed", true); // Add flag for failed generation
                startActivity(intent);

                // The success toast appears only on this branch; on the normal branch the toast
                // from handleSuccessfulScan is the only one.
                Toast.makeText(requireContext(), getString(R.string.scanned_success), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in generateAndNavigateToResult: ", e);
            Toast.makeText(requireContext(), getString(R.string.error_generating_barcode), Toast.LENGTH_SHORT).show();
        }
    }
    // Barcode generation with format-specific handling
    private Bitmap generateBarcodeBitmap(String content, BarcodeFormat format) {
        try {
            // Use different sizes for different barcode types
            switch (format) {
                case QR_CODE:
                    return generateQRCodeBitmap(content, 350, 350);

                case EAN_13:
                case EAN_8:
                case UPC_A:
                case UPC_E:
                    // UPC/EAN barcodes use a shorter height
                    return generateProductBarcodeBitmap(content, format, 350, 120);

                case CODE_128:
                case CODE_39:
                    return generateLinearBarcodeBitmap(content, format, 350, 150);

                // For formats that MultiFormatWriter cannot encode, it throws
                // IllegalArgumentException, which is not a WriterException, so it skips the linear
                // fallback and lands in the catch below.
                default:
                    // Fallback for other formats
                    return generateLinearBarcodeBitmap(content, format, 350, 150);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error generating barcode for format: " + format, e);
            return null;
        }
    }

    // QR Code specific generation
    private Bitmap generateQRCodeBitmap(String content, int width, int height) throws WriterException {
        // Uses the writer's default quiet zone; a WriterException propagates to
        // generateBarcodeBitmap.
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Copies the matrix pixel by pixel into an ARGB bitmap, set bits black and clear bits
        // white; at 350×350 that is 122,500 setPixel calls.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    // Linear barcode generation (Code 128, Code 39)
    private Bitmap generateLinearBarcodeBitmap(String content, BarcodeFormat format, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 1); // Reduced margin for linear barcodes

            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // Only the requested width × height of the matrix is read by the loop below.
            BitMatrix bitMatrix = multiFormatWriter.encode(content, format, width, height, hints);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, "Error generating linear barcode: ", e);
            // Fallback to generation at the barcode's natural size, scaled afterwards
            return generateLinearBarcodeFallback(content, format);
        }
    }

    // Fallback method for linear barcodes
    private Bitmap generateLinearBarcodeFallback(String content, BarcodeFormat format) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 1);

            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // Requesting 0 by 0 lets the writer size the matrix itself, and the code then scales
            // that matrix to a fixed height.
            BitMatrix bitMatrix = multiFormatWriter.encode(content, format, 0, 0, hints);

            // Calculate optimal dimensions
            int originalWidth = bitMatrix.getWidth();
            int originalHeight = bitMatrix.getHeight();

            int targetHeight = 150;
            // Width follows the matrix's aspect ratio at a height of 150. For a 100×1 matrix, 150
            // / 1 × 100 gives 15000, which the next line cuts to 350.
            int targetWidth = (int) ((float) targetHeight / originalHeight * originalWidth);
            targetWidth = Math.min(targetWidth, 350); // Max width constraint

            Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

            // Scale the bit matrix to fill the image
            for (int x = 0; x < targetWidth; x++) {
                for (int y = 0; y < targetHeight; y++) {
                    // Nearest-neighbour sampling. With originalWidth 100 and targetWidth 350, x =
                    // 349 maps to (int)(349 × 0.2857) = 99, so indexes stay inside the matrix
                    // because x < targetWidth.
                    int originalX = (int) (x * ((float) originalWidth / targetWidth));
                    int originalY = (int) (y * ((float) originalHeight / targetHeight));
                    bitmap.setPixel(x, y, bitMatrix.get(originalX, originalY) ? Color.BLACK : Color.WHITE);
                }
            }

            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Fallback barcode generation also failed: ", e);
            return null;
        }
    }

    // Product barcode (UPC/EAN) specific generation
    private Bitmap generateProductBarcodeBitmap(String content, BarcodeFormat format, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Margin of two modules for UPC/EAN; unlike the linear path, a WriterException here
            // returns null with no fallback.
            hints.put(EncodeHintType.MARGIN, 2);

            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            BitMatrix bitMatrix = multiFormatWriter.encode(content, format, width, height, hints);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, "Error generating product barcode: ", e);
            return null;
        }
    }

    /**
     * When permission is already granted the preview starts at once; otherwise it starts from
     * onRequestPermissionsResult after the user grants it.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            startCameraPreview();
        }
    }

    /**
     * Gallery-path scan: a null image is ignored silently. The decode result drives everything:
     * its format picks the crop method and the type label, and its text goes to the result screen.
     * The image shown is the crop of the user's own photo, not a re-encoded barcode; if cropping
     * yields null, the whole photo is used. A null result means no code was found, and the user
     * gets a toast.
     */
    private void processSelectedImage(Bitmap image) {
        if (image != null) {
            try {
                // Optimize image for scanning
                Bitmap optimizedImage = preprocessImageForScanning(image);
                Result result = decodeBitmap(optimizedImage);

                if (result != null) {
                    // Extract barcode region from image
                    Bitmap barcodeRegionBitmap = extractBarcodeRegion(image, result);

                    // If region extraction fails, use original image
                    Bitmap finalBitmap = (barcodeRegionBitmap != null) ? barcodeRegionBitmap : image;

                    playSuccessSound();

                    // Show success message
                    Toast.makeText(requireContext(), getString(R.string.scanned_success_format) + " " + result.getBarcodeFormat(), Toast.LENGTH_SHORT).show();

                    // Set barcode type and store the bitmap for the image scanner
                    currentBarcodeType = (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) ? "QR Code" : "Barcode";
                    // navigateToResultScreen does not touch Constant.bitmap, so it must be set
                    // here before the call.
                    Constant.bitmap = finalBitmap; // Use the extracted region bitmap

                    navigateToResultScreen(result.getText(), result.getBarcodeFormat());
                } else {
                    if (isAdded()) {
                        Toast.makeText(requireContext(), getString(R.string.no_barcode_qrcode), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing selected image: ", e);
                handleImageDecodeError();
            }
        }
    }

    /**
     * Builds the same three extras as the camera path but never adds "GenerationFailed"; it relies
     * on the caller having set currentBarcodeType and Constant.bitmap.
     */
    private void navigateToResultScreen(String scannedText, BarcodeFormat barcodeFormat) {
        try {
            Intent intent = new Intent(getActivity(), ImageScanner.class);
            intent.putExtra("loadsPosition1", scannedText);
            intent.putExtra("BarcodeType", new Gson().toJson(barcodeFormat));
            intent.putExtra("ScaneType", currentBarcodeType);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error navigating to result screen: ", e);
            Toast.makeText(requireContext(), getString(R.string.error_navigating), Toast.LENGTH_SHORT).show();
        }
    }

    private void handleSuccessfulScan(Result result) {
        // Drops the result when the fragment is no longer attached, because the toast and
        // startActivity below need a context.
        if (result == null || !isAdded()) return;

        try {
            playSuccessSound();

            String scannedText = result.getText();
            Toast.makeText(requireContext(), getString(R.string.scan_successful), Toast.LENGTH_SHORT).show();

            // Set barcode type for Camera Scan
            currentBarcodeType = (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) ? "QR Code" : "Barcode";

            // generateAndNavigateToResult catches its own exceptions, so the preview restart below
            // is still reached when generation or navigation fails.
            generateAndNavigateToResult(scannedText, result.getBarcodeFormat());
            // Restarts the preview so scanning can continue; onPause releases it again once the
            // result screen covers this fragment.
            mCodeScanner.startPreview();

        } catch (Exception e) {
            Log.e(TAG, "Error handling scan result: ", e);
            if (isAdded()) {
                Toast.makeText(requireContext(), getString(R.string.error_processing_result), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, which is delivered when the request is interrupted,
            // counts as a denial and shows the denial toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraPreview();
            } else {
                if (isAdded()) {
                    Toast.makeText(requireContext(), getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Guarded because mCodeScanner is null after onDestroy; a failing start produces a toast while
     * attached and leaves the fragment running.
     */
    private void startCameraPreview() {
        try {
            if (mCodeScanner != null) {
                mCodeScanner.startPreview();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting camera preview: ", e);
            if (isAdded()) {
                Toast.makeText(requireContext(), getString(R.string.error_starting_camera), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the preview only if permission is already held; it never asks again here, so a
        // user who denied it is not prompted on every resume.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCameraPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCodeScanner != null) {
            // Frees the camera while the fragment is in the background; onResume starts the
            // preview again.
            mCodeScanner.releaseResources();
        }
    }

    private void openImagePicker() {
        // Restricts the picker to any image MIME type.
        pickImage.launch("image/*");
    }

    /**
     * Reads the picked or cropped content into a bitmap and closes the stream after decoding. The
     * copy gives a mutable ARGB_8888 bitmap whatever config the decoder chose, which is the layout
     * the later getPixels and crop steps work with.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (inputStream != null) {
            inputStream.close();
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    private void startCrop(Uri uri) {
        // Black toolbar with white menu icons, rotation and flipping allowed, and the crop button
        // titled from the done string. The intent chooser is off because the source URI is already
        // chosen.
        CropImageOptions cropImageOptions = new CropImageOptions();
        cropImageOptions.toolbarColor = Color.BLACK;
        cropImageOptions.activityMenuIconColor = Color.WHITE;
        cropImageOptions.allowRotation = true;
        cropImageOptions.allowFlipping = true;
        cropImageOptions.cropMenuCropButtonTitle = getResources().getString(R.string.done);
        cropImageOptions.showCropLabel = true;
        cropImageOptions.showIntentChooser = false;
        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(uri, cropImageOptions);
        cropImage.launch(cropImageContractOptions);
    }

    /**
     * Reads all pixels row by row into one int array, converts them to luminance, binarizes them
     * with HybridBinarizer's local thresholds and decodes. Both NotFoundException and any other
     * exception return null, so callers cannot tell "no code" from a failure.
     */
    private Result decodeBitmap(Bitmap bitmap) {
        try {
            // One int per pixel: a 4000×3000 photo needs 12,000,000 ints, about 48 MB, for this
            // array alone.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            return multiFormatReader.decode(binaryBitmap);
        } catch (NotFoundException e) {
            // No barcode found - this is a normal case, not an error
            Log.d(TAG, "No barcode found in image - this is normal");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error decoding bitmap: ", e);
            return null;
        }
    }

    private void handleImageDecodeError() {
        if (isAdded()) {
            // Shown only while attached; processSelectedImage reaches this only when something
            // other than decoding throws.
            Toast.makeText(requireContext(), MainActivity.getTranslatedString(requireContext(), R.string.image_not_clear), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCodeScanner != null) {
            // Set to null after release so later onPause and startCameraPreview calls skip it.
            mCodeScanner.releaseResources();
            mCodeScanner = null;
        }
    }

    // Barcode region extraction method
    private Bitmap extractBarcodeRegion(Bitmap originalBitmap, Result result) {
        if (result == null || originalBitmap == null) {
            return null;
        }
        try {
            // For QR codes, use precise detection
            if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                return extractQRRegionPrecise(originalBitmap);
            } else {
                return extractLinearBarcodeRegion(originalBitmap, result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error extracting barcode region: ", e);
            return null;
        }
    }

    private Bitmap extractLinearBarcodeRegion(Bitmap originalBitmap, Result result) {
        try {
            ResultPoint[] points = result.getResultPoints();

            if (points == null || points.length < 2) {
                Log.d(TAG, "No position points available for barcode");
                // With fewer than two points there is no box to build, so the crop falls back to
                // contrast analysis or a centre crop.
                return performSmartCrop(originalBitmap, result);
            }

            Log.d(TAG, "Barcode format: " + result.getBarcodeFormat() + ", points: " + points.length);

            // Use point-based cropping for linear barcodes
            if (points.length >= 2) {
                return extractRegionFromLinearPoints(originalBitmap, points);
            }

            return performSmartCrop(originalBitmap, result);

        } catch (Exception e) {
            Log.e(TAG, "Error in linear barcode extraction: ", e);
            return performSmartCrop(originalBitmap, result);
        }
    }

    /**
     * Builds the bounding box of the non-null result points and pads it widely, since points from
     * a linear code give almost no height. The padded box is clamped to the bitmap, so
     * createBitmap gets in-range coordinates.
     */
    private Bitmap extractRegionFromLinearPoints(Bitmap originalBitmap, ResultPoint[] points) {
        // Calculate bounding box for linear barcode
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;

        for (ResultPoint point : points) {
            if (point != null) {
                minX = Math.min(minX, point.getX());
                minY = Math.min(minY, point.getY());
                maxX = Math.max(maxX, point.getX());
                maxY = Math.max(maxY, point.getY());
            }
        }

        // Add padding (more vertical padding for linear barcodes)
        float horizontalPadding = (maxX - minX) * 0.5f;
        // More vertical padding for linear codes: points from one scan row give almost no height,
        // so it is at least a quarter of the width.
        float verticalPadding = Math.max((maxY - minY) * 2.0f, (maxX - minX) * 0.25f);

        // Padding is 50% of the width, and 200% of the height or a quarter of the width, whichever
        // is more. For x 100..300 and y 200..202, the region is 0..400 × 150..252.
        int left = Math.max(0, (int) (minX - horizontalPadding));
        int top = Math.max(0, (int) (minY - verticalPadding));
        int right = Math.min(originalBitmap.getWidth(), (int) (maxX + horizontalPadding));
        int bottom = Math.min(originalBitmap.getHeight(), (int) (maxY + verticalPadding));

        int width = right - left;
        int height = bottom - top;

        Log.d(TAG, String.format("Linear barcode region: %dx%d at (%d,%d)", width, height, left, top));

        // A region of 20 pixels or less on either side returns null, and processSelectedImage then
        // shows the whole photo.
        if (width > 20 && height > 20) { // Minimum size check
            return Bitmap.createBitmap(originalBitmap, left, top, width, height);
        }

        return null;
    }

    /**
     * Used when no usable points exist. It first tries the highest-contrast window and otherwise
     * takes a centred square half the shorter side long; any exception returns the original
     * bitmap.
     */
    private Bitmap performSmartCrop(Bitmap originalBitmap, Result result) {
        // Cropping when no usable position points are available
        try {
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();

            // Try to detect barcode using contrast analysis
            Bitmap barcodeBitmap = findBarcodeWithContrast(originalBitmap);

            if (barcodeBitmap != null) {
                return barcodeBitmap;
            }

            // Final fallback: square center crop
            int cropSize = Math.min(originalWidth, originalHeight) / 2;
            int left = (originalWidth - cropSize) / 2;
            int top = (originalHeight - cropSize) / 2;

            return Bitmap.createBitmap(originalBitmap, left, top, cropSize, cropSize);

        } catch (Exception e) {
            Log.e(TAG, "Error in smart crop: ", e);
            return originalBitmap;
        }
    }

    /**
     * Draws the source through a zero-saturation ColorMatrix into a new ARGB bitmap, so red, green
     * and blue are equal and the low byte holds the gray level read by calculateContrastMap. On
     * failure it returns the colour source, and the low byte is then the blue channel.
     */
    private Bitmap toGrayscale(Bitmap source) {
        if (source == null) return null;

        try {
            int width = source.getWidth();
            int height = source.getHeight();

            Bitmap grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(grayscaleBitmap);
            android.graphics.Paint paint = new android.graphics.Paint();

            // Create color matrix for grayscale conversion
            android.graphics.ColorMatrix colorMatrix = new android.graphics.ColorMatrix();
            colorMatrix.setSaturation(0); // 0 = grayscale

            android.graphics.ColorMatrixColorFilter filter = new android.graphics.ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(filter);

            canvas.drawBitmap(source, 0, 0, paint);

            return grayscaleBitmap;

        } catch (Exception e) {
            Log.e(TAG, "Error converting to grayscale: ", e);
            return source;
        }
    }

    /**
     * Converts to grayscale, scores each pixel's horizontal contrast, picks the best square
     * window, pads it by 20 pixels clamped to the image and crops. It returns null when no window
     * has any contrast or when any step throws.
     */
    private Bitmap findBarcodeWithContrast(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Convert to grayscale
            Bitmap grayscale = toGrayscale(bitmap);

            // Calculate contrast map
            int[] contrastMap = calculateContrastMap(grayscale);

            // Find region with highest contrast (likely barcode area)
            Rect barcodeRegion = findHighContrastRegion(contrastMap, width, height);

            if (barcodeRegion != null) {
                // Add padding
                barcodeRegion.left = Math.max(0, barcodeRegion.left - 20);
                barcodeRegion.top = Math.max(0, barcodeRegion.top - 20);
                barcodeRegion.right = Math.min(width, barcodeRegion.right + 20);
                barcodeRegion.bottom = Math.min(height, barcodeRegion.bottom + 20);

                return Bitmap.createBitmap(bitmap,
                        barcodeRegion.left,
                        barcodeRegion.top,
                        barcodeRegion.width(),
                        barcodeRegion.height());
            }

        } catch (Exception e) {
            Log.e(TAG, "Error in contrast-based detection: ", e);
        }
        return null;
    }

    /**
     * Scores each inner pixel as |c − left| + |c − right| using the low byte, so vertical bar
     * edges score high; the first and last rows and columns stay 0. Each score lies between 0 and
     * 510, for example a black pixel between two white ones gives 255 + 255.
     */
    private int[] calculateContrastMap(Bitmap grayscaleBitmap) {
        int width = grayscaleBitmap.getWidth();
        int height = grayscaleBitmap.getHeight();
        int[] contrastMap = new int[width * height];
        int[] pixels = new int[width * height];

        grayscaleBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Calculate local contrast for each pixel
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int current = pixels[y * width + x] & 0xFF;
                int left = pixels[y * width + (x - 1)] & 0xFF;
                int right = pixels[y * width + (x + 1)] & 0xFF;

                int horizontalContrast = Math.abs(current - left) + Math.abs(current - right);
                contrastMap[y * width + x] = horizontalContrast;
            }
        }

        return contrastMap;
    }

    private Rect findHighContrastRegion(int[] contrastMap, int width, int height) {
        // Use sliding window to find region with highest total contrast
        int windowSize = Math.min(width, height) / 4;
        int maxContrast = 0;
        Rect bestRegion = null;

        for (int y = 0; y <= height - windowSize; y += windowSize / 2) {
            for (int x = 0; x <= width - windowSize; x += windowSize / 2) {
                int regionContrast = 0;

                for (int dy = y; dy < y + windowSize; dy++) {
                    for (int dx = x; dx < x + windowSize; dx++) {
                        regionContrast += contrastMap[dy * width + dx];
                    }
                }

                // Strict comparison keeps the first window on ties, and a map that is zero
                // everywhere leaves bestRegion null.
                if (regionContrast > maxContrast) {
                    maxContrast = regionContrast;
                    bestRegion = new Rect(x, y, x + windowSize, y + windowSize);
                }
            }
        }

        return bestRegion;
    }

    /**
     * Crops the bounding box of the QR detector's points, padded by 20% of the box on each side
     * and clamped to the bitmap. Null input, fewer than two points, a box under 10 pixels or
     * out-of-range coordinates return null.
     */
    private Bitmap createCroppedBitmapFromPoints(Bitmap originalBitmap, ResultPoint[] points) {
        // Parameter checks
        if (originalBitmap == null || points == null || points.length < 2) {
            Log.w(TAG, "Invalid parameters for createCroppedBitmapFromPoints");
            return null;
        }

        try {
            // Calculate bounding box manually
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = Float.MIN_VALUE;
            float maxY = Float.MIN_VALUE;

            // Find the bounding box of all points
            for (int i = 0; i < points.length; i++) {
                ResultPoint point = points[i];
                if (point != null) {
                    float x = point.getX();
                    float y = point.getY();

                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);

                    Log.d(TAG, String.format("Point: (%.1f, %.1f)", x, y));
                }
            }

            Log.d(TAG, String.format("Bounding box - minX: %.1f, minY: %.1f, maxX: %.1f, maxY: %.1f",
                    minX, minY, maxX, maxY));

            // Add padding to ensure we capture the entire barcode with some margin
            float paddingX = (maxX - minX) * 0.2f; // 20% padding
            float paddingY = (maxY - minY) * 0.2f; // 20% padding

            // Calculate final coordinates with padding
            int left = Math.max(0, (int) (minX - paddingX));
            int top = Math.max(0, (int) (minY - paddingY));
            int right = Math.min(originalBitmap.getWidth(), (int) (maxX + paddingX));
            int bottom = Math.min(originalBitmap.getHeight(), (int) (maxY + paddingY));

            int width = right - left;
            int height = bottom - top;

            Log.d(TAG, "Cropping to - left: " + left + ", top: " + top + ", width: " + width + ", height: " + height);

            // Validate dimensions
            if (width <= 0 || height <= 0) {
                Log.w(TAG, "Invalid crop dimensions: " + width + "x" + height);
                return null;
            }

            // Minimum viable crop size
            if (width < 10 || height < 10) {
                Log.w(TAG, "Crop region too small: " + width + "x" + height);
                return null;
            }

            // Ensure coordinates are within bitmap bounds
            if (left >= originalBitmap.getWidth() || top >= originalBitmap.getHeight() ||
                    right > originalBitmap.getWidth() || bottom > originalBitmap.getHeight()) {
                Log.w(TAG, "Crop region outside bitmap bounds");
                return null;
            }

            Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap, left, top, width, height);
            Log.d(TAG, "Successfully cropped region: " + width + "x" + height);
            return croppedBitmap;

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Illegal argument when cropping: ", e);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error in createCroppedBitmapFromPoints: ", e);
            return null;
        }
    }

    private Bitmap extractQRRegionPrecise(Bitmap bitmap) {
        try {
            // Use specialized QR code detector
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            // Runs ZXing's QR detector on a freshly binarized copy of the full image, separate
            // from the decode's own points; if no QR code is found here, null is returned, the
            // caller falls back to the whole image, and no contrast crop is tried.
            Detector qrDetector = new Detector(binaryBitmap.getBlackMatrix());
            DetectorResult detectionResult = qrDetector.detect();

            if (detectionResult != null && detectionResult.getPoints() != null) {
                ResultPoint[] points = detectionResult.getPoints();
                Log.d(TAG, "QR code detected with " + points.length + " points");
                return createCroppedBitmapFromPoints(bitmap, points);
            }
        } catch (NotFoundException e) {
            Log.d(TAG, "QR code not found with precise detection");
        } catch (Exception e) {
            Log.e(TAG, "Error in precise QR extraction: ", e);
        }
        return null;
    }

    /**
     * Returns its input unchanged, so decodeBitmap and extractBarcodeRegion work on the same pixel
     * coordinates.
     */
    private Bitmap preprocessImageForScanning(Bitmap original) {
        return original;
    }
}
