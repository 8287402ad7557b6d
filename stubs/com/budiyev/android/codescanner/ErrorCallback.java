/* Stand-in for the camera scanner library com.budiyev.android.codescanner (see CodeScanner). */
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

public interface ErrorCallback {
    void onError(@NonNull Throwable error);
}
