/*
 * Gson fills data and appId as raw JsonElements, so the reply parses whatever JSON types they
 * arrive as. Each getter then decides how to read them: as text, as the raw element, as a list of
 * ids, or as a model class.
 */
package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.obvalin.retrofit2.model.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The usual server reply: status, message and a data part that each caller reads as its own
 * model. For batched requests appId lists the app ids the reply answers.
 */
public class CommonResponse extends BaseResponse {

    private JsonElement data;
    private JsonElement appId;

    /** The data part as text: a plain value as it is, an object or array as JSON. */
    public String getData() {
        if (data == null || data.isJsonNull()) return null;
        // A primitive is unwrapped: 5 gives "5" and the string "ok" gives ok without quotes, while
        // {"a":1} gives its JSON text.
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    /** The data part as sent: a String when it is a JSON string, otherwise the JSON element. */
    public Object getDataObject() {
        if (data == null || data.isJsonNull()) return null;
        // Only a JSON string is unwrapped; a number or boolean is returned as its JsonElement.
        return data.isJsonPrimitive() && data.getAsJsonPrimitive().isString() ? data.getAsString() : data;
    }

    public List<String> getAppId() {
        if (appId == null || appId.isJsonNull()) return null;
        List<String> ids = new ArrayList<>();
        if (appId.isJsonArray()) {
            // Each array item goes through getAsString, so 7 becomes "7" and a JSON null becomes
            // null; an item that is an object or array throws.
            for (JsonElement id : appId.getAsJsonArray()) ids.add(id.isJsonNull() ? null : id.getAsString());
        } else {
            // A single value becomes a one-item list.
            ids.add(appId.getAsString());
        }
        return ids;
    }

    JsonElement getDataElement() {
        return data;
    }

    public <T> T toResponseModel(Class<T> classOfT) {
        // A new Gson is made on each call; null data gives null.
        return new Gson().fromJson(data, classOfT);
    }
}
