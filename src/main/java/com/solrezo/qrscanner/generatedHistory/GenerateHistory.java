/*
 * Shows the history of generated codes from GenerateDatabase as a list with a row count and a
 * clear-all button. When the view is created, a background task reads every row, reverses the list
 * and installs a GeneratedHistoryAdapter. The adapter's list is the in-memory copy that the clear
 * button checks and empties. Clearing removes every row from the table, sets the count to zero and
 * detaches and reattaches the fragment so its view is built again.
 */
package com.solrezo.qrscanner.generatedHistory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.scannerAd.AdAdmob;

import java.util.Collections;
import java.util.List;

public class GenerateHistory extends Fragment {

    ListView listView;
    /**
     * Null until the background task finishes; the clear button checks for this.
     */
    GeneratedHistoryAdapter madapter;
    Button clearAllBtn;
    LinearLayout line;
    List<Generate> historyDisplayList;
    TextView countHistory;
    GenerateDatabase gdb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_generate_history, container, false);

        listView= view.findViewById(R.id.historydisplayre);
        countHistory = view.findViewById(R.id.countHistory);
        // Runs before the clear button is wired, so the list may still be loading when the user
        // first taps it.
        new MyAsyncTask().execute();
        clearAllBtn = view.findViewById(R.id.clearAllHistory);
        new AdAdmob(getActivity(),AdAdmob.ALL_ADS);

        clearAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks the adapter's in-memory list, not the table. With nothing shown, or the
                // list not loaded yet, only a toast appears and no dialog opens.
                if (madapter != null && !madapter.historyDisplayList.isEmpty()) {

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(MainActivity.getTranslatedString(requireContext(), R.string.clear_the_history)).setCancelable(false)
                                .setPositiveButton(MainActivity.getTranslatedString(requireContext(), R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The delete runs on the UI thread, inside the dialog's
                                        // click handler.
                                        gdb = GenerateDatabase.getInstance(getContext());
                                        gdb.historyDao().deleteall();
                                        try {
                                            // refreshFragment rebuilds the view, which runs
                                            // onCreateView again and starts a new load task
                                            // against the now empty table.
                                            madapter.notifyDataSetChanged();
                                            refreshFragment();
                                        } catch (IllegalMonitorStateException e) {
                                            e.printStackTrace();
                                        }
                                        madapter.historyDisplayList.clear();
                                        // The count is set to zero directly rather than read back
                                        // from the table.
                                        countHistory.setText(MainActivity.getTranslatedString(getContext(), R.string.count) + ": " + 0);
                                        Toast.makeText(getContext(), MainActivity.getTranslatedString(requireContext(), R.string.generate_history_cleared), Toast.LENGTH_SHORT).show();
                                     }
                                })
                                .setNegativeButton(MainActivity.getTranslatedString(requireContext(), R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        builder.create().show();
                    } catch (NullPointerException e) {
                        e.getStackTrace();
                    }


                } else {
                    Toast.makeText(getContext(), MainActivity.getTranslatedString(requireContext(), R.string.no_item_to_clear), Toast.LENGTH_SHORT).show();
                }

            }
        });



        return view;
    }
    /**
     * Detaching and then attaching the same fragment destroys its view and creates it again
     * through onCreateView.
     */
    public void refreshFragment(){
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The query runs in doInBackground off the UI thread; onPostExecute then fills the views on
     * the UI thread.
     */
    class MyAsyncTask extends
            AsyncTask<Void, Void, List<Generate>> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public List<Generate> doInBackground(final Void... params) {
            return GenerateDatabase.getInstance(getContext()).historyDao().getHistoryList();
        }
        @Override
        public void onPostExecute(final List<Generate> rows) {
            super.onPostExecute(rows);
            historyDisplayList = rows;
            // Reverses the list in place, so rows returned as [A, B, C] are shown as [C, B, A].
            Collections.reverse(historyDisplayList);
             madapter = new GeneratedHistoryAdapter(historyDisplayList,getContext(),getActivity());
            listView.setAdapter(madapter);
            // The count comes from the adapter's list, so it matches what is shown.
            int size = madapter.historyDisplayList.size();
            countHistory.setText(MainActivity.getTranslatedString(getContext(), R.string.count)+": "+size);
        }

    }

}
