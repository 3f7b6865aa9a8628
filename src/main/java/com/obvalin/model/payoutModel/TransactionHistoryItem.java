/*
 * Read-only payout entry. The status code picks paid, pending or failed, and statusMessage matters
 * only in the failed case, e.g. status 0 and status 3 both count as failed. Only itemType has a
 * setter, so a list can mark a placeholder row.
 */
package com.obvalin.model.payoutModel;

/**
 * A payout of the agent's history; status 1 paid, 2 pending, other failed with statusMessage.
 * itemType marks the list's loading row.
 */
public class TransactionHistoryItem {

    private String jobId;
    private double amount;
    private String creationDatetime;
    private int status;
    private String statusMessage;
    private int itemType;

    public String getJobId() {
        return jobId;
    }

    public double getAmount() {
        return amount;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
