/*
 * Replacement for androidx.viewbinding, which no registry serves here and which the cropper's
 * CropImageActivity (com.canhub.cropper) needs: a binding is a view tree with a root.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
