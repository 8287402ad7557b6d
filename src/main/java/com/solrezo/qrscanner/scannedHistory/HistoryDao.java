package com.solrezo.qrscanner.scannedHistory;

import java.util.List;

/**
 * Data access for scan history rows, implemented by HistoryDao_Impl.
 */
public interface HistoryDao {
    void insertHistory(History history);

    void deleteHistory(History history);

    void updateHistory(History history);

    void deleteall();

    List<History> getHistoryList();
}
