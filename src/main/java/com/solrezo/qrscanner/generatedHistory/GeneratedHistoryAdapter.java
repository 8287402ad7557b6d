/*
 * Binds each generated-code record to a row of the scan history layout, with share, copy and
 * delete buttons. The adapter holds the same list object its creator passes in, so removing an
 * entry here shrinks that caller's list too. A delete goes to the generated database first, then
 * the list, and then notifyDataSetChanged redraws the rows. All three steps run on the main thread
 * inside the dialog's yes handler.
 */
package com.solrezo.qrscanner.generatedHistory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;

import java.util.List;

/**
 * List adapter for generated-code rows, using the scan history's row layout. It keeps the
 * caller's list, so a delete here also shrinks the list GenerateHistory reads.
 */
public class GeneratedHistoryAdapter extends BaseAdapter {
    /**
     * The constructor stores the caller's list without copying it, and every count, lookup and
     * delete works on that one object.
     */
    public List<Generate> historyDisplayList;
    Context context;
    Activity activity;
    LayoutInflater inflater;

    public GeneratedHistoryAdapter(List<Generate> historyDisplayList, Context context, Activity activity) {
        this.historyDisplayList = historyDisplayList;
        this.context = context;
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return historyDisplayList.size();
    }

    public Object getItem(int i) {
        return historyDisplayList.get(i);
    }

    public long getItemId(int i) {
        // Row ids are the database keys, not positions, so a row keeps its id when entries above
        // it are deleted.
        return historyDisplayList.get(i).id;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        final Generate generate = historyDisplayList.get(position);
        // Each call inflates a new row and does not use the view passed in for reuse, so every row
        // gets fresh listeners bound to its own record.
        View row = inflater.inflate(R.layout.item_history, viewGroup, false);
        final ImageView imageView = row.findViewById(R.id.hisimage);
        final TextView typeView = row.findViewById(R.id.histype);
        final TextView dateView = row.findViewById(R.id.hisdate);
        final TextView textView = row.findViewById(R.id.histext);
        // The scan-type view of the shared layout is hidden, and generated records show only type,
        // date and text.
        row.findViewById(R.id.hisscanetype).setVisibility(View.GONE);
        typeView.setText(generate.scanetype);
        dateView.setText(generate.date);
        textView.setText(generate.text);
        // image must be non-null, because its length is read directly; the whole array is decoded.
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(generate.image, 0, generate.image.length));

        // Shares the bitmap already decoded into the image view, read back through its
        // BitmapDrawable, instead of decoding the bytes again.
        row.findViewById(R.id.shareSCAN).setOnClickListener(v ->
                MainActivity.shareImage(context, ((BitmapDrawable) imageView.getDrawable()).getBitmap()));
        row.findViewById(R.id.copySCAN).setOnClickListener(v -> {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text",
                    "Type : " + typeView.getText() + "\nDate : " + dateView.getText() + "\n Text : " + textView.getText()));
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.text_copied_clipboard), Toast.LENGTH_SHORT).show();
        });
        row.findViewById(R.id.deleteSCAN).setOnClickListener(v -> new AlertDialog.Builder(v.getContext())
                .setMessage(MainActivity.getTranslatedString(context, R.string.delete_history))
                .setCancelable(false)
                .setPositiveButton(MainActivity.getTranslatedString(context, R.string.yes), (dialog, which) -> {
                    // The stored row is deleted before the in-memory entry, and
                    // notifyDataSetChanged runs after both, so the redraw reads a list that
                    // matches the database.
                    GenerateDatabase.getInstance(context).historyDao().deleteHistory(generate);
                    historyDisplayList.remove(generate);
                    notifyDataSetChanged();
                    Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.item_deleted), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(MainActivity.getTranslatedString(context, R.string.no), (dialog, which) -> dialog.cancel())
                .show());
        return row;
    }
}
