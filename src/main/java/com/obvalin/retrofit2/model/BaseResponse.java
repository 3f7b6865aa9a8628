/*
 * Base of the Gson reply models; ResponseResolver reads status to decide between success and
 * failure.
 */
package com.obvalin.retrofit2.model;

/**
 * The fields every server reply carries: the status code (Codes.StatusCode) and a message.
 */
public class BaseResponse {

    /**
     * Stays 0 when the JSON has no status field; ResponseResolver takes 0 to mean the body is not
     * a server reply.
     */
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
