/*
 * Holds the single googleKey string read from the fleet's reply.
 */
package com.obvalin.model;

/**
 * The fleet's map keys.
 */
public class Map {
    private String googleKey;

    public String getGoogleKey() {
        return googleKey;
    }
}
