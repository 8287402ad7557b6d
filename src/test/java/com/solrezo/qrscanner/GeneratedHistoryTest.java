/*
 * Exercises the generated-codes history page. One QR code and one Code128 barcode are made through
 * the real screens. The history list is then checked for order, the count label, copy, share,
 * delete with confirmation, and clear all. A second test holds back async tasks so that clear all
 * is pressed before the list has loaded.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrezo.qrscanner.generatedHistory.Generate;
import com.solrezo.qrscanner.generatedHistory.GenerateDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeneratedHistoryTest {
    @Before
    public void setUp() {
        Screens.prepare();
    }

    /**
     * Only screens with an editTextInput field fit this helper; here that is the URL QR card and
     * the Code128 barcode card.
     */
    private static void generate(MainActivity main, int page, int card, String input) {
        Screens.drawer(main, page);
        main.findViewById(card).performClick();
        Activity screen = Screens.next(main);
        ((EditText) screen.findViewById(R.id.editTextInput)).setText(input);
        screen.findViewById(R.id.buttonGenQRCode).performClick();
    }

    private static String count(MainActivity main) {
        return ((TextView) main.findViewById(R.id.countHistory)).getText().toString();
    }

    @Test
    public void listsGeneratedCodesNewestFirstAndCopiesSharesDeletesAndClears() {
        MainActivity main = Screens.main();
        generate(main, R.id.gen_qr_menu, R.id.url, "https://example.org/a");
        generate(main, R.id.gen_barcode_menu, R.id.code128, "Hello 128");
        Screens.drawer(main, R.id.gen_history_menu);

        ListView list = main.findViewById(R.id.historydisplayre);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Count: 2", count(main));
        // Passing a null convertView builds a fresh row, so clicks reach the listeners the adapter
        // sets on that row.
        View newest = rows.getView(0, null, list);
        assertEquals("Hello 128", ((TextView) newest.findViewById(R.id.histext)).getText().toString());
        // The newest row is the barcode, made second, and its type label names the symbology.
        assertEquals("Code128", ((TextView) newest.findViewById(R.id.histype)).getText().toString());

        newest.findViewById(R.id.copySCAN).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Hello 128"));

        newest.findViewById(R.id.shareSCAN).performClick();
        Uri image = Screens.sent(main).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solrezo.qrscanner.provider", image.getAuthority());

        newest.findViewById(R.id.deleteSCAN).performClick();
        // Delete waits on a confirmation dialog. Only the positive answer removes the row, from
        // both the adapter and the database.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows.getCount());
        List<Generate> stored = GenerateDatabase.getInstance(main).historyDao().getHistoryList();
        assertEquals(1, stored.size());
        assertEquals("https://example.org/a", stored.get(0).text);

        main.findViewById(R.id.clearAllHistory).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, GenerateDatabase.getInstance(main).historyDao().getHistoryList().size());
        // The list is looked up again instead of reusing rows, so the check holds whether clear
        // all empties the old adapter or sets a new one.
        ListView reloaded = main.findViewById(R.id.historydisplayre);
        assertEquals(0, reloaded.getAdapter().getCount());
        assertEquals("Count: 0", count(main));

        main.findViewById(R.id.clearAllHistory).performClick();
        // With nothing left, a second clear all only shows the no_item_to_clear toast.
        assertEquals(main.getString(R.string.no_item_to_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearAllBeforeTheListHasLoadedClearsNothing() {
        MainActivity main = Screens.main();
        generate(main, R.id.gen_qr_menu, R.id.url, "https://example.org/a");
        // An executor that drops every task means any AsyncTask the page starts never runs, so the
        // page opens without loaded rows.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Screens.drawer(main, R.id.gen_history_menu);

        main.findViewById(R.id.clearAllHistory).performClick();
        assertEquals(main.getString(R.string.no_item_to_clear), ShadowToast.getTextOfLatestToast());
        // The stored row survives, which shows clear all works from the loaded list, not straight
        // from the database.
        assertEquals(1, GenerateDatabase.getInstance(main).historyDao().getHistoryList().size());
    }
}
