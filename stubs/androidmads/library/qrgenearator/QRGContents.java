/*
 * Stand-in for the QR generator library androidmads.library.qrgenearator, which no registry
 * serves here: only the constants this app passes.
 */
package androidmads.library.qrgenearator;

public class QRGContents {
    public static final class Type {
        /** The data is encoded as it is given. */
        public static final String TEXT = "TEXT_TYPE";
    }

    public static final class ImageType {
        public static final int IMAGE_PNG = 0;
        public static final int IMAGE_JPEG = 1;
    }
}
