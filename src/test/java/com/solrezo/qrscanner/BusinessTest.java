/*
 * Drives the app's business screens through Robolectric. The drawer opens the article and the deal
 * list, and a tap on a list row opens that deal's detail page. A detail screen started directly
 * with a JSON extra is also checked for the case where the deal has no page. Each test starts from
 * Screens.prepare and reaches its screens through the main activity, so each screen depends on the
 * drawer item or intent that the screen before it sent.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solrezo.qrscanner.business.ArticleActivity;
import com.solrezo.qrscanner.business.DealActivity;
import com.solrezo.qrscanner.business.DealDetailActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    @Before
    public void setUp() {
        Screens.prepare();
        // PicassoProvider is created by hand so Picasso has a context when the article page loads
        // its image.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void learnShowsTheArticle() {
        MainActivity main = Screens.main();
        Screens.drawer(main, R.id.navigation_item_learn);
        ArticleActivity article = Screens.next(main);
        LinearLayout paragraphs = article.findViewById(R.id.articleLayout);
        // Five children with index 2 an ImageView means the picture sits between the text
        // paragraphs; adding or reordering paragraphs changes both checks.
        assertEquals(5, paragraphs.getChildCount());
        assertTrue(((TextView) paragraphs.getChildAt(0)).getText().toString().startsWith("QR codes and barcodes"));
        assertTrue(paragraphs.getChildAt(2) instanceof ImageView);
    }

    @Test
    public void dealsListAndOpenTheirPage() {
        MainActivity main = Screens.main();
        Screens.drawer(main, R.id.navigation_item_deals);
        DealActivity deals = Screens.next(main);
        ListView list = deals.findViewById(R.id.dealList);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Barcode label printer", list.getAdapter().getItem(1));

        // Position 1 is the label printer row checked just above, so the detail screen must
        // receive that deal and no other.
        list.performItemClick(null, 1, 1);
        DealDetailActivity detail = Screens.next(deals);
        WebView page = detail.findViewById(R.id.webview_page);
        // The shadow records the last address handed to the WebView, query included, so any change
        // to how the detail screen builds the address breaks this check.
        assertEquals("https://vendor.example/apps/qrscanner/deals/label-printer?mode=dark", shadowOf(page).getLastLoadedUrl());
        assertEquals("Barcode label printer", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        // When a deal has a page, the empty view stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void dealWithoutPageShowsTheEmptyView() {
        // The deal extra is a JSON object whose url is empty, and the activity is built directly
        // rather than from the list, so this extra alone drives the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealDetailActivity.class)
                .putExtra("deal", "{\"url\":\"\",\"title\":\"Nothing\"}");
        DealDetailActivity detail = Robolectric.buildActivity(DealDetailActivity.class, intent).setup().get();
        WebView page = detail.findViewById(R.id.webview_page);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        // A null last URL shows that no load was attempted, not only that the WebView was hidden.
        assertNull(shadowOf(page).getLastLoadedUrl());
    }
}
