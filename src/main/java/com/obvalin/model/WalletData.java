/*
 * Groups the two lists of the wallet reply; either getter returns null if its list was never
 * filled, so check before iterating.
 */
package com.obvalin.model;

import java.util.ArrayList;

/**
 * The wallet screen's reply: the balances and the transactions found.
 */
public class WalletData {

    private ArrayList<Transaction> transactionHistory;
    private ArrayList<Wallet> walletBalance;

    public ArrayList<Transaction> getTransactionHistory() {
        return transactionHistory;
    }

    public ArrayList<Wallet> getWalletBalance() {
        return walletBalance;
    }
}
