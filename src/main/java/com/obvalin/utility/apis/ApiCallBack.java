package com.obvalin.utility.apis;

/**
 * Result of a maps provider request.
 */
public interface ApiCallBack<T> {

    void onDataObtained(T data);

    void onFailure(String message);
}
