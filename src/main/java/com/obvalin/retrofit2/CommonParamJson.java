/*
 * The Builder collects key-value pairs in a HashMap. build hands that same map to the result, so a
 * later add on the builder still changes an object already built.
 */
package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request body: values keep their type (numbers, lists, nested maps).
 */
public class CommonParamJson {

    private final Map<String, Object> map;

    private CommonParamJson(Builder builder) {
        map = builder.map;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public static class Builder {
        private final HashMap<String, Object> map = new HashMap<>();

        public Builder add(String key, Object value) {
            // A null value is stored, unlike in CommonParams, and a repeated key keeps the last
            // value.
            map.put(key, value);
            return this;
        }

        public CommonParamJson build() {
            return new CommonParamJson(this);
        }
    }
}
