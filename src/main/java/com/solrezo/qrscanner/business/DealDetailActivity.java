/*
 * Shows one deal's web page inside this screen. onCreate parses the deal from the "deal" intent
 * extra as JSON. If the deal's url is non-empty, it loads that page in the WebView with the deal's
 * title in the toolbar. If the url is empty, it shows the empty view instead. The inner client
 * keeps clicked links in the same WebView and hides the progress bar when a page finishes loading.
 */
package com.solrezo.qrscanner.business;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.google.gson.Gson;

import java.util.Objects;

public class DealDetailActivity extends AppCompatActivity {
    /**
     * These views are looked up in onCreate. The progress bar starts out shown and is hidden
     * either when a page finishes or at once when there is no url.
     */
    WebView webView;
    Toolbar toolbar;
    LinearLayout emptyView, articleLayout;
    ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_detail);
        new AdAdmob(this, AdAdmob.ALL_ADS);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        toolbar.setTitle(R.string.knowledge_center);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.onSurface));
        toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.onSurface));
        setSupportActionBar(toolbar);
        @SuppressLint("CutPasteId") ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        emptyView = findViewById(R.id.emptyView);
        articleLayout = findViewById(R.id.articleLayout);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webview_page);
        articleLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.surface));
        this.webView.setWebViewClient(new MyWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);

        // The extra holds a Deal serialized as JSON, and Gson fills a new Deal by matching field
        // names.
        Intent intent = getIntent();
        String dealString = intent.getStringExtra("deal");
        Deal deal = new Gson().fromJson(dealString, Deal.class);
        String url = deal.url;
        String title = deal.title;

        // With an empty url no page will load, so onPageFinished never runs. This branch hides the
        // progress bar itself.
        if (!url.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            toolbar.setTitle(title);
            // The "?mode=dark" query is appended to the stored url text as it is, without looking
            // at what the url already holds.
            this.webView.loadUrl(url + "?mode=dark");
        } else {
            emptyView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home because setDisplayHomeAsUpEnabled
        // was called, and it is handled like the back key.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Keeps navigation in this WebView and clears the progress bar once loading ends.
     */
    private class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {
        }

        /**
         * Returning true after loadUrl means the WebView loads each clicked link itself instead of
         * passing it to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Nothing in this class shows the bar again, so later link loads run without it.
            progressBar.setVisibility(View.GONE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
}
