/*
 * Works like CommonParamJson, but every value becomes text through String.valueOf: 5 is sent as
 * "5" and true as "true". build shares the builder's map, so a later add on the builder changes a
 * built object.
 */
package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * Form fields of a request. Values are sent as their string form; a null value is left out.
 */
public class CommonParams {

    private final Map<String, String> map;

    private CommonParams(Builder builder) {
        map = builder.map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {
        private final HashMap<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            // Dropping nulls keeps the map usable as a Retrofit @FieldMap, which throws on null
            // values; a repeated key overwrites the earlier one.
            if (value != null) map.put(key, String.valueOf(value));
            return this;
        }

        public CommonParams build() {
            return new CommonParams(this);
        }
    }
}
