/* Stand-in for the camera scanner library com.budiyev.android.codescanner (see CodeScanner). */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/** The camera preview surface that CodeScanner draws into. */
public class CodeScannerView extends FrameLayout {
    final SurfaceView previewView;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewView = new SurfaceView(context);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
