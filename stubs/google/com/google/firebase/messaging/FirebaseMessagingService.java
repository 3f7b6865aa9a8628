// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: the service that push messages are handed to (here by the device's `push`).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Not bound to: messages are handed to onMessageReceived. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
