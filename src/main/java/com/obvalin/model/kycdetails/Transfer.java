/*
 * Read-only record of a payment transfer. Only itemType has a setter, so a list can mark an entry
 * as its loading row after creation; every other field is filled reflectively and read back.
 * stripeResponse is kept as unparsed text.
 */
package com.obvalin.model.kycdetails;

/**
 * A Stripe transfer of the agent's history; itemType marks the list's loading row.
 */
public class Transfer {

    private String jobId;
    private double amount;
    private String currency;
    private String creationDatetime;
    private boolean isTransfered;
    private String stripeResponse;
    private int itemType;

    public String getJobId() {
        return jobId;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public boolean isTransfered() {
        return isTransfered;
    }

    public String getStripeResponse() {
        return stripeResponse;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
