/*
 * totalCount covers all payouts, not just this page, so it can exceed the list's size; it reads 0
 * if absent.
 */
package com.obvalin.model.payoutModel;

import java.util.ArrayList;

/**
 * A page of the payout history and the total number of payouts.
 */
public class Data {

    private ArrayList<TransactionHistoryItem> transactionHistory;
    private int totalCount;

    public ArrayList<TransactionHistoryItem> getTransactionHistory() {
        return transactionHistory;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
