/*
 * Checks the affiliate fallbacks that replace failed ad loads. One is a banner whose click opens
 * the configured link. The other is a popup whose close button draws with the expected colors and
 * dismisses the popup.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.solrezo.qrscanner.generateBarcode.Code128Barcode;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The ad stand-in's loads fail, so the app's own affiliate banner and popup show instead. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() {
        Screens.prepare();
        // Picasso takes its context from this provider, so the provider is registered before any
        // screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        AdAdmob.BANNER_ID = "banner-unit";
        // The link lists are static, so they are cleared before one entry is added to each; every
        // test then sees exactly one banner and one popup.
        AdAdmob.redirectBannerURLList.clear();
        AdAdmob.imageBannerURLList.clear();
        AdAdmob.redirectPopUpURLList.clear();
        AdAdmob.imagePopUpURLList.clear();
        AdAdmob.redirectBannerURLList.add("https://ads.example/banner");
        AdAdmob.imageBannerURLList.add("file:///banner.png");
        AdAdmob.redirectPopUpURLList.add("https://ads.example/popup");
        AdAdmob.imagePopUpURLList.add("file:///popup.png");
    }

    @Test
    public void failedBannerShowsTheAffiliateAndADrawerAdNeedsADrawer() {
        Activity screen = Robolectric.buildActivity(Code128Barcode.class).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.imgTest).performClick();
        assertEquals(Uri.parse("https://ads.example/banner"), Screens.sent(screen).getData());

        // This screen has no navigation drawer; the test passes if building a display ad there
        // still runs without throwing.
        assertNull(screen.findViewById(R.id.navigation_drawer));
        new AdAdmob(screen, AdAdmob.DISPLAY_ADS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void affiliatePopupHasAReadableCloseButton() {
        MainActivity main = Screens.main();
        AdAdmob.setCount_Ads(main, 3);
        AdAdmob.FullscreenAd_Counter(main);
        Button close = AdAdmob.popupWindow.getContentView().findViewById(R.id.btnTest2);
        // The popup content is not laid out here, so it is measured and placed by hand; a zero
        // width would make createBitmap throw.
        close.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        close.layout(0, 0, close.getMeasuredWidth(), close.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(close.getWidth(), close.getHeight(), Bitmap.Config.ARGB_8888);
        close.draw(new Canvas(shot));
        // A pixel ten in from the left at mid-height samples the button background, compared as an
        // ARGB int.
        assertEquals(0xffff6900, shot.getPixel(10, close.getHeight() / 2));
        assertEquals(0xffffffff, close.getCurrentTextColor());
        close.performClick();
        assertFalse(AdAdmob.popupWindow.isShowing());
    }
}
