/*
 * Loads the scan history off the UI thread, shows it newest first and keeps a count line above or
 * beside it. Until the load finishes, madapter stays null, so the clear button and showCount both
 * depend on that task having run. Clearing asks first, then empties the table, the shared list and
 * the view, in that order.
 */
package com.solrezo.qrscanner.scannedHistory;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.scannerAd.AdAdmob;

import java.util.Collections;
import java.util.List;

/**
 * Shows scan history, newest first, with a clear-all button that asks before deleting every row.
 * It shares its layout with the generated history.
 */
public class DisplayHistory extends Fragment {
    ListView listView;
    /**
     * Null until onPostExecute builds it; its list is the reversed query result.
     */
    HistoryDisplayAdapter madapter;
    Button clearAllBtn;
    TextView countHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_history, container, false);
        listView = view.findViewById(R.id.historydisplayre);
        countHistory = view.findViewById(R.id.countHistory);
        clearAllBtn = view.findViewById(R.id.clearAllHistory);
        // The load is asynchronous, so the view is returned empty and is filled once the task
        // posts back.
        new MyAsyncTask().execute();
        new AdAdmob(getActivity(), AdAdmob.ALL_ADS);

        clearAllBtn.setOnClickListener(v -> {
            // Checks the shown list; with nothing shown only a toast appears.
            if (madapter == null || madapter.historyDisplayList.isEmpty()) {
                Toast.makeText(getContext(), MainActivity.getTranslatedString(requireContext(), R.string.no_item_to_clear), Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(getContext())
                    .setMessage(MainActivity.getTranslatedString(requireContext(), R.string.clear_the_history))
                    .setCancelable(false)
                    .setPositiveButton(MainActivity.getTranslatedString(requireContext(), R.string.yes), (dialog, id) -> {
                        // The table is cleared first, then the adapter's list, then the redraw and
                        // count run, so the screen shows zero only once the rows are gone.
                        HistoryDatebase.getInstance(getContext()).historyDao().deleteall();
                        madapter.historyDisplayList.clear();
                        madapter.notifyDataSetChanged();
                        showCount();
                        Toast.makeText(getContext(), MainActivity.getTranslatedString(requireContext(), R.string.scan_history_cleared), Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton(MainActivity.getTranslatedString(requireContext(), R.string.no), (dialog, id) -> dialog.cancel())
                    .show();
        });
        return view;
    }

    void showCount() {
        // Reads the size of the adapter's list, so it must run after madapter is set, as it is in
        // onPostExecute and in the clear handler.
        countHistory.setText(MainActivity.getTranslatedString(requireContext(), R.string.count) + ": " + madapter.historyDisplayList.size());
    }

    /** Reads the rows off the UI thread; rows come back in insertion order and are shown reversed. */
    class MyAsyncTask extends AsyncTask<Void, Void, List<History>> {
        @Override
        public List<History> doInBackground(Void... params) {
            return HistoryDatebase.getInstance(getContext()).historyDao().getHistoryList();
        }

        @Override
        public void onPostExecute(List<History> rows) {
            // If the fragment was detached while the query ran, nothing is bound; otherwise
            // requireContext in showCount would throw.
            if (!isAdded()) {
                return;
            }
            // The reversal is done in place: rows stored with ids 1, 2, 3 display as 3, 2, 1.
            Collections.reverse(rows);
            madapter = new HistoryDisplayAdapter(rows, getContext(), getActivity());
            listView.setAdapter(madapter);
            showCount();
        }
    }
}
