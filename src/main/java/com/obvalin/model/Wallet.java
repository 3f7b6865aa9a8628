/*
 * Read-only wallet entry with no setters, so its values can only be filled reflectively; a missing
 * walletType reads 0, which matches none of the listed kinds.
 */
package com.obvalin.model;

/**
 * A wallet of the agent and its balance; walletType 1 wallet, 2 credit, 4 hourly earning, 5 meal earning.
 */
public class Wallet {

    private int walletType;
    private String walletName;
    private double walletBalance;

    public int getWalletType() {
        return walletType;
    }

    public String getWalletName() {
        return walletName;
    }

    public double getWalletBalance() {
        return walletBalance;
    }
}
