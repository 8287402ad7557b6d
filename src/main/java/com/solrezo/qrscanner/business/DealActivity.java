/*
 * Reads the bundled deals with Gson and shows their titles in a plain list. On a tap, it
 * serialises the chosen Deal back to JSON and hands it to the detail screen. The tapped row's
 * position indexes straight into deals, so the titles list must keep the same order.
 */
package com.solrezo.qrscanner.business;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the deals bundled in assets/deals.json by title. A tap opens DealDetailActivity with the
 * deal as JSON in the "deal" extra.
 */
public class DealActivity extends AppCompatActivity {
    ListView listView;
    /**
     * Starts empty so a failed read leaves an empty list rather than null.
     */
    List<Deal> deals = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal);
        new AdAdmob(this, AdAdmob.ALL_ADS);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.deals);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try (Reader reader = new InputStreamReader(getAssets().open("deals.json"))) {
            // Arrays.asList gives a fixed-size list backed by the parsed array, so nothing may be
            // added to it later.
            deals = Arrays.asList(new Gson().fromJson(reader, Deal[].class));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Titles are copied in deal order, one per deal, so list positions line up with deals.
        List<String> titles = new ArrayList<>();
        for (Deal deal : deals) {
            titles.add(deal.title);
        }
        listView = findViewById(R.id.dealList);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, DealDetailActivity.class)
                        .putExtra("deal", new Gson().toJson(deals.get(position)))));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow finishes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
