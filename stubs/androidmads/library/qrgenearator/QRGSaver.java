/*
 * Stand-in for the QR generator library androidmads.library.qrgenearator, which no registry
 * serves here: writes a bitmap to <folder><name>.jpg or .png.
 */
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class QRGSaver {
    /**
     * The folder is made when missing. Returns false when the bitmap is null or the file cannot be
     * written.
     */
    public boolean save(String saveLocation, String imageName, Bitmap bitmap, int imageFormat) {
        if (bitmap == null) {
            return false;
        }
        boolean jpeg = imageFormat == QRGContents.ImageType.IMAGE_JPEG;
        File folder = new File(saveLocation);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        File file = new File(folder, imageName + (jpeg ? ".jpg" : ".png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
