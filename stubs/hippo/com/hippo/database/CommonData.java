// Stand-in for the chat SDK's com.hippo.database.CommonData: the signed-in chat user, of whom there is none (the app never signs one in).
package com.hippo.database;

import com.hippo.model.UserDetails;

public class CommonData {
    private CommonData() {
    }

    /** The chat user's details; null, as no chat user is ever signed in here. */
    public static UserDetails getUserDetails() {
        return null;
    }
}
