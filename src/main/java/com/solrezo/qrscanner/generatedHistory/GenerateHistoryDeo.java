/*
 * Operations on the Generate history table: add, change or remove one row, remove all, read all.
 */
package com.solrezo.qrscanner.generatedHistory;

import java.util.List;

public interface GenerateHistoryDeo {
    void insertHistory(Generate generate);

    void deleteHistory(Generate generate);

    void updateHistory(Generate generate);

    void deleteall();

    List<Generate> getHistoryList();
}
