/*
 * Backs a list view of saved scan records, building one row per History entry from the list given
 * by the caller. Each row shows type, date, text, scan type and the decoded image. It also wires
 * three buttons: share writes the shown image as a JPEG into the external cache and sends it
 * through a chooser, copy puts the shown fields on the clipboard, and delete asks for confirmation
 * before removing the record. Delete goes through the DAO and also removes the entry from the
 * caller's list, so that list is mutated in place.
 */
package com.solrezo.qrscanner.scannedHistory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solrezo.qrscanner.MainActivity;
import com.solrezo.qrscanner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class HistoryDisplayAdapter  extends BaseAdapter {
    /**
     * Stays null until a delete button is clicked, when it is filled from
     * HistoryDatebase.getInstance.
     */
    HistoryDatebase appdb;
    Activity activity;
    Context context;
    List<History> historyDisplayList;
    LayoutInflater inflater;

    public HistoryDisplayAdapter(List<History> historyDisplayList, Context context, Activity activity) {
        this.historyDisplayList = historyDisplayList;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.activity = activity;
    }

    /**
     * A null list shows a "no record" toast and reports zero rows; an empty list also gives zero
     * but without the toast.
     */
    public int getCount() {
        if (this.historyDisplayList == null) {
            Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.no_record_found), Toast.LENGTH_SHORT).show();
            Log.d("TAG", "getCount: " + this.historyDisplayList);
            return 0;
        }
        return this.historyDisplayList.size();
    }

    /**
     * Returns the boxed position, not the History at that position.
     */
    public Object getItem(int i) {
        return Integer.valueOf(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * The recycled view argument is not reused; a fresh row is inflated on every call.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final History history = this.historyDisplayList.get(position);
        final View row = this.inflater.inflate(R.layout.item_history, viewGroup, false);
        Log.d("TAG----->", "getView: " + position);
        final TextView scanTypeView = row.findViewById(R.id.hisscanetype);
        final TextView dateView = row.findViewById(R.id.hisdate);
        final TextView textView = row.findViewById(R.id.histext);
        final ImageView imageView = row.findViewById(R.id.hisimage);
        TextView typeView = row.findViewById(R.id.histype);
        typeView.setText(String.valueOf(history.type));
        dateView.setText(history.date);
        textView.setText(history.text);
        // Decodes the stored bytes for display; image must be non-null, since its length is read.
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(history.image, 0, history.image.length));
        // Only the exact value "QR_CODE" is relabelled as "QR Code"; any other scan type is shown
        // as stored.
        if ("QR_CODE".equals(history.scanetype)) {
            scanTypeView.setText("QR Code");
        } else {
            scanTypeView.setText(history.scanetype);
        }
        row.findViewById(R.id.shareSCAN).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Takes the bitmap from the ImageView rather than the stored bytes. It is written
                // at JPEG quality 100 to the fixed name image.jpg, so each share overwrites the
                // previous file.
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                try (FileOutputStream fileOutputStream = new FileOutputStream(new File(context.getExternalCacheDir() + "/image.jpg"))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                } catch (Exception e) {
                    // On any write failure the exception text is shown and no share intent is
                    // sent.
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                // FileProvider turns the cache file into a content URI under this authority, so
                // the receiving app can read it.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.solrezo.qrscanner.provider", new File(context.getExternalCacheDir() + "/image.jpg")));
                context.startActivity(Intent.createChooser(intent, MainActivity.getTranslatedString(context, R.string.send_image)));
            }
        });
        row.findViewById(R.id.copySCAN).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", "Type : " + typeView.getText().toString() + "\nDate : " + dateView.getText().toString() + "\n Text : " + textView.getText().toString() + "\nScan Type : " + scanTypeView.getText().toString()));
                Toast.makeText(context, MainActivity.getTranslatedString(context, R.string.text_copied_clipboard), Toast.LENGTH_SHORT).show();
            }
        });
        row.findViewById(R.id.deleteSCAN).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Looked up on each click using the button's context.
                appdb = HistoryDatebase.getInstance(view.getContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(MainActivity.getTranslatedString(view.getContext(), R.string.delete_history)).setCancelable(false).setPositiveButton(MainActivity.getTranslatedString(view.getContext(), R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Copies id, scan type, text, image and date from the current list entry
                        // into a fresh History, which is passed to the DAO.
                        History history = new History();
                        history.setId(historyDisplayList.get(position).getId());
                        history.setScanetype(historyDisplayList.get(position).scanetype);
                        history.setText(historyDisplayList.get(position).text);
                        history.setImage(historyDisplayList.get(position).image);
                        history.setDate(historyDisplayList.get(position).date);
                        appdb.historyDao().deleteHistory(history);
                        // position was captured when the row was built. Removing the entry and
                        // calling notifyDataSetChanged rebuilds the rows, so the later entries get
                        // new positions and new listeners.
                        historyDisplayList.remove(position);
                        notifyDataSetChanged();
                        Toast.makeText(view.getContext(), MainActivity.getTranslatedString(view.getContext(), R.string.item_deleted), Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(MainActivity.getTranslatedString(view.getContext(), R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling only closes the dialog; nothing is deleted.
                        dialogInterface.cancel();
                    }
                });
                builder.create().show();
            }
        });
        return row;
    }
}
