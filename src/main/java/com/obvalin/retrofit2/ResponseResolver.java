/*
 * Retrofit calls onResponse or onFailure, and both sort the outcome into the subclass's success or
 * failure. Both hide the loader before anything else. Every failing path goes through fail, which
 * shows the snackbar and then calls failure. Because the loader shows in the constructor, a
 * resolver is built just before its call is enqueued, and each call gets its own.
 */
package com.obvalin.retrofit2;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.retrofit2.model.BaseResponse;
import com.obvalin.utility.Utils;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for server calls. A reply whose status is one the callers handle as an answer goes to
 * success; any other status, an HTTP error, a failed connection (NETWORK_ERROR) or an unreadable
 * reply (PARSING_ERROR) goes to failure. The loader shows from construction until the reply, and
 * a failure's message is shown in a snackbar, as the flags say; both need an Activity context.
 */
public abstract class ResponseResolver<T> implements Callback<T> {

    /**
     * May be null; describe then uses the raw fallback text instead of a localized description.
     */
    private final Context context;
    private final boolean showLoader;
    private final boolean showError;

    public ResponseResolver(Context context) {
        this(context, false, false);
    }

    public ResponseResolver(Context context, boolean showLoader) {
        this(context, showLoader, false);
    }

    public ResponseResolver(Context context, boolean showLoader, boolean showError) {
        this.context = context;
        // The loader flag is kept only for an Activity, so hideLoader dismisses only a dialog this
        // resolver showed.
        this.showLoader = showLoader && context instanceof Activity;
        this.showError = showError;
        if (this.showLoader) ProgressDialog.INSTANCE.show((Activity) context);
    }

    public abstract void success(T t);

    public abstract void failure(APIError<?> error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // This runs first so that every path below ends with the loader gone.
        hideLoader();
        T body = response.body();
        // A non-2xx reply has a null body and its content in errorBody, so it is checked before
        // the body.
        if (!response.isSuccessful()) {
            onHttpError(response);
            return;
        }
        // A successful reply can still have no body, for example an empty response; that is
        // treated as unreadable.
        if (body == null) {
            fail(new APIError<>(Codes.StatusCode.PARSING_ERROR.getStatusCode(),
                    describe(Constants.StatusDescription.PARSING_ERROR, null)));
            return;
        }
        // Bodies that carry no status, such as lists or raw bodies, skip the status check.
        if (!(body instanceof BaseResponse)) {
            success(body);
            return;
        }
        BaseResponse reply = (BaseResponse) body;
        // Only the four statuses below count as answers; every other status becomes an APIError
        // holding the reply's status and message.
        switch (Codes.StatusCode.get(reply.getStatus())) {
            // Answers the callers read in success: done, pickup first, task deleted, availability
            // changed meanwhile.
            case ACTION_COMPLETE:
            case PICK_UP_INCOMPLETE:
            case TASK_DELETED:
            case AVAIBALITY_STATUS_CHANGED:
                success(body);
                break;
            default:
                fail(toError(reply));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        hideLoader();
        Constants.StatusDescription description;
        // The order matters: ConnectException is a SocketException, so it must be tested before
        // the general SocketException branch or it would be reported as a reset.
        if (t instanceof JsonParseException || t instanceof MalformedJsonException) {
            description = Constants.StatusDescription.PARSING_ERROR;
        } else if (t instanceof UnknownHostException) {
            description = Constants.StatusDescription.NO_INTERNET;
        } else if (t instanceof SocketTimeoutException) {
            description = Constants.StatusDescription.SOCKET_TIMED_OUT;
        } else if (t instanceof ConnectException) {
            description = Constants.StatusDescription.CONNECTION_REFUSED;
        } else if (t instanceof SSLHandshakeException) {
            description = Constants.StatusDescription.SSL_HANDSHAKE_FAILED;
        } else if (t instanceof EOFException) {
            description = Constants.StatusDescription.UNEXPECTED_END_OF_STREAM;
        } else if (t instanceof SocketException) {
            description = Constants.StatusDescription.CONNECTION_RESET_BY_PEER;
        } else {
            description = Constants.StatusDescription.UNKNOWN_ERROR_OCCURRED;
        }
        // Only unreadable replies get PARSING_ERROR; every other throwable, including unknown
        // ones, gets NETWORK_ERROR.
        Codes.StatusCode code = description == Constants.StatusDescription.PARSING_ERROR
                ? Codes.StatusCode.PARSING_ERROR : Codes.StatusCode.NETWORK_ERROR;
        fail(new APIError<>(code.getStatusCode(), describe(description, t.getMessage())));
    }

    /**
     * An HTTP error status: the body, when it is a server reply, gives the status and message.
     */
    private void onHttpError(Response<T> response) {
        // The error body is a stream, so it is read only once, here.
        CommonResponse reply = null;
        try {
            if (response.errorBody() != null) {
                reply = new Gson().fromJson(response.errorBody().string(), CommonResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Status 0 is the int default when the JSON has no status, so such a body falls back to
        // the HTTP code and reason, e.g. 404 with "Not Found" when there is no context.
        if (reply != null && reply.getStatus() != 0) {
            fail(toError(reply));
        } else {
            fail(new APIError<>(response.code(), describe(Constants.StatusDescription.HTTP_ERROR, response.message())));
        }
    }

    private APIError<T> toError(BaseResponse reply) {
        if (reply instanceof CommonResponse) {
            CommonResponse response = (CommonResponse) reply;
            // Only the first app id is passed on; a null or empty list gives null.
            List<String> appIds = response.getAppId();
            return new APIError<>(reply.getStatus(), reply.getMessage(), response.getDataElement(),
                    appIds == null || appIds.isEmpty() ? null : appIds.get(0));
        }
        return new APIError<>(reply.getStatus(), reply.getMessage());
    }

    private String describe(Constants.StatusDescription description, String fallback) {
        // With a context the localized description wins and the fallback is dropped; without one
        // the raw message is used.
        return context == null ? fallback : description.getMessage(context);
    }

    private void fail(APIError<T> error) {
        // With a non-Activity context no snackbar shows, but failure is still called.
        if (showError && context instanceof Activity) {
            Utils.snackBar((Activity) context, error.getMessage());
        }
        failure(error);
    }

    private void hideLoader() {
        if (showLoader) ProgressDialog.dismiss();
    }
}
