// Stand-in for the chat SDK's signed-in user details, as CommonData.getUserDetails() returns them.
package com.hippo.model;

public class UserDetails {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String en_user_id;
        private Long user_id;

        public String getEn_user_id() {
            return en_user_id;
        }

        public Long getUserId() {
            return user_id;
        }
    }
}
