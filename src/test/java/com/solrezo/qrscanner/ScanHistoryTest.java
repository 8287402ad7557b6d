/*
 * Exercises the scan history page. Two result screens are opened, which stores two scans. The page
 * must list them newest first with a count label, then support copy, share, delete with
 * confirmation, and clear all. Rows come from the scanned-history database, which is separate from
 * generated history.
 */
package com.solrezo.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrezo.qrscanner.scannedHistory.History;
import com.solrezo.qrscanner.scannedHistory.HistoryDatebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanHistoryTest {
    @Before
    public void setUp() {
        Screens.prepare();
    }

    @Test
    public void listsScansNewestFirstAndCopiesSharesDeletesAndClears() throws Exception {
        MainActivity main = Screens.main();
        // Opening a result screen alone stores the scan; no button press is needed.
        Screens.result("first scan");
        Screens.result("second scan");
        Screens.drawer(main, R.id.scan_history_menu);

        ListView list = main.findViewById(R.id.historydisplayre);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Count: 2", ((TextView) main.findViewById(R.id.countHistory)).getText().toString());
        View newest = rows.getView(0, null, list);
        assertEquals("second scan", ((TextView) newest.findViewById(R.id.histext)).getText().toString());
        // Scans opened through Screens.result are labelled QR_CODE.
        assertEquals("QR_CODE", ((TextView) newest.findViewById(R.id.histype)).getText().toString());

        newest.findViewById(R.id.copySCAN).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("second scan"));

        newest.findViewById(R.id.shareSCAN).performClick();
        Uri image = Screens.sent(main).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solrezo.qrscanner.provider", image.getAuthority());

        newest.findViewById(R.id.deleteSCAN).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // Delete shrinks the same adapter in place once the positive answer is given.
        assertEquals(1, rows.getCount());
        List<History> stored = HistoryDatebase.getInstance(main).historyDao().getHistoryList();
        assertEquals(1, stored.size());
        assertEquals("first scan", stored.get(0).text);

        main.findViewById(R.id.clearAllHistory).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The earlier adapter reference is checked after clear all, so this page must empty its
        // existing adapter rather than replace it.
        assertEquals(0, rows.getCount());
        assertEquals(0, HistoryDatebase.getInstance(main).historyDao().getHistoryList().size());
        assertEquals("Count: 0", ((TextView) main.findViewById(R.id.countHistory)).getText().toString());

        main.findViewById(R.id.clearAllHistory).performClick();
        // With nothing left, clear all only shows the no_item_to_clear toast.
        assertEquals(main.getString(R.string.no_item_to_clear), ShadowToast.getTextOfLatestToast());
    }
}
