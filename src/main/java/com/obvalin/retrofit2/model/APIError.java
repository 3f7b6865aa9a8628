/*
 * Carries a failed call from ResponseResolver to its failure callback. The reply's data stays as
 * raw JSON until the caller picks a model class with toResponseModel.
 */
package com.obvalin.retrofit2.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * A failed call: the reply's status code (or NETWORK_ERROR / PARSING_ERROR), its message, and the
 * reply's data and app id when the server sent them.
 */
public class APIError<T> {

    private final int statusCode;
    private final String message;
    /**
     * The raw data element of the failing reply; null for network, parsing and plain HTTP errors.
     */
    private final JsonElement data;
    private final String appId;

    public APIError(int statusCode, String message) {
        this(statusCode, message, null, null);
    }

    public APIError(int statusCode, String message, JsonElement data, String appId) {
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
        this.appId = appId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAppId() {
        return appId;
    }

    /** The reply's data as the given model; null when the reply had none. */
    public <M> M toResponseModel(Class<M> classOfM) {
        // A new Gson is built on every call; data that does not match the class raises a Gson
        // exception.
        return new Gson().fromJson(data, classOfM);
    }
}
