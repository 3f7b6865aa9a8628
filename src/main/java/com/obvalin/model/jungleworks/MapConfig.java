/*
 * Describes which map provider to use and the credentials for each. getType selects the provider,
 * and the matching nested getter supplies its keys. Each nested type is read-only, and any nested
 * getter returns null if its object was never filled, so check the one that type selects.
 */
package com.obvalin.model.jungleworks;

/**
 * The fleet's maps provider and its keys. type picks the provider: 1 HERE, 2 Google, 3 Mapbox,
 * any other value the fleet's own maps service (jungleMap).
 */
public class MapConfig {
    /**
     * A missing type reads 0, which is none of 1, 2 or 3, so it selects the fleet's own service.
     */
    private int type;
    private JungleMap jungleMap;
    private HereMap hereMap;
    private GoogleMap googleMap;
    private MapBox mapBox;

    public int getType() {
        return type;
    }

    public JungleMap getJungleMap() {
        return jungleMap;
    }

    public HereMap getHereMap() {
        return hereMap;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public MapBox getMapBox() {
        return mapBox;
    }

    public static class JungleMap {
        private String android_fm_key;
        /**
         * Kept as an int; this class does not interpret it.
         */
        private int skip_cache;

        public String getAndroid_fm_key() {
            return android_fm_key;
        }

        public int getSkip_cache() {
            return skip_cache;
        }
    }

    public static class HereMap {
        private String appId;
        private String appCode;

        public String getAppId() {
            return appId;
        }

        public String getAppCode() {
            return appCode;
        }
    }

    public static class GoogleMap {
        private String clientId;
        private String signature;
        private String apiKey;

        public String getClientId() {
            return clientId;
        }

        public String getSignature() {
            return signature;
        }

        public String getApiKey() {
            return apiKey;
        }
    }

    public static class MapBox {
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }
}
