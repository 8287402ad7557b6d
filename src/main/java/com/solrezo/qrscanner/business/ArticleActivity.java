/*
 * Builds the knowledge-center screen at runtime. The bundled JSON is parsed with Gson into an
 * array of Paragraph, and each entry becomes a TextView appended to the layout, followed by an
 * ImageView that Picasso fills when the entry has an image. The toolbar's up arrow closes the
 * screen.
 */
package com.solrezo.qrscanner.business;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The knowledge-center article from assets/article.json: each Paragraph as a text, followed by
 * its image when one is given.
 */
public class ArticleActivity extends AppCompatActivity {
    LinearLayout articleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        new AdAdmob(this, AdAdmob.ALL_ADS);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.knowledge_center);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        articleLayout = findViewById(R.id.articleLayout);

        // Stays empty if the asset cannot be read, so the screen then shows only the toolbar.
        Paragraph[] paragraphs = new Paragraph[0];
        try (Reader reader = new InputStreamReader(getAssets().open("article.json"))) {
            paragraphs = new Gson().fromJson(reader, Paragraph[].class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Paragraph paragraph : paragraphs) {
            TextView textView = new TextView(this);
            textView.setText(paragraph.text);
            // Bottom padding of 24 pixels spaces each paragraph from what follows.
            textView.setPadding(0, 0, 0, 24);
            articleLayout.addView(textView);
            if (paragraph.image != null && !paragraph.image.isEmpty()) {
                ImageView imageView = new ImageView(this);
                // The view is added before the load starts, so its place in the order is fixed
                // while Picasso fetches the image in the background.
                articleLayout.addView(imageView);
                Picasso.get().load(paragraph.image).into(imageView);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
