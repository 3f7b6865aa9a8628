/*
 * Read-only record of one wallet transaction with no constructor or setters, so its fields can
 * only be filled reflectively, as a JSON mapper does, and read back through the getters. A missing
 * transactionType reads 0, so such an entry is not a credit.
 */
package com.obvalin.model;

/**
 * A wallet transaction; transactionType 1 is a credit.
 */
public class Transaction {

    private String referenceId;
    private int walletType;
    private String description;
    private String remarks;
    private int transactionType;
    private double amount;
    private String creationDatetime;

    public String getReferenceId() {
        return referenceId;
    }

    public int getWalletType() {
        return walletType;
    }

    public String getDescription() {
        return description;
    }

    public String getRemarks() {
        return remarks;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public double getAmount() {
        return amount;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }
}
