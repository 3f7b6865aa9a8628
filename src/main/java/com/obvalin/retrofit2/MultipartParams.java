/*
 * Collects named request bodies for a Retrofit multipart call. Callers chain add and addFile on a
 * Builder, then build hands the finished map to the call through getMap. Text values become
 * plain-text bodies, and a file's name is carried inside its map key.
 */
package com.obvalin.retrofit2;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Parts of a multipart request: text values, and files sent under their file name.
 */
public class MultipartParams {

    private static final MediaType TEXT = MediaType.parse("text/plain");

    /**
     * This is the builder's own map, so anything added to the builder after build also shows up
     * here.
     */
    private final Map<String, RequestBody> map;

    private MultipartParams(Builder builder) {
        map = builder.map;
    }

    public Map<String, RequestBody> getMap() {
        return map;
    }

    public static class Builder {
        /**
         * A HashMap keeps no order, so parts go out in no fixed order, and reusing a key replaces
         * the earlier part.
         */
        private final HashMap<String, RequestBody> map = new HashMap<>();

        /** A null value is left out. */
        public Builder add(String key, Object value) {
            // The value is sent as its String.valueOf text, so 5 goes out as "5".
            if (value != null) map.put(key, RequestBody.create(TEXT, String.valueOf(value)));
            return this;
        }

        public Builder addFile(String key, File file) {
            // Null when the extension is unknown; the body is then created with no media type.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            // @PartMap takes the part name from the key, so the file name rides along in it.
            map.put(key + "\"; filename=\"" + file.getName(),
                    RequestBody.create(type == null ? null : MediaType.parse(type), file));
            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(this);
        }
    }
}
