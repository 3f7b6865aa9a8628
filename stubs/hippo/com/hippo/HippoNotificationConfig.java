// Stand-in for the chat SDK's com.hippo.HippoNotificationConfig: recognises chat pushes by their "hippo" key and posts them as plain notifications.
package com.hippo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class HippoNotificationConfig {
    /** The data key that marks a push as a chat push. */
    public static final String MARKER_KEY = "hippo";
    private static final String CHANNEL_ID = "hippo_chat";
    private static final int NOTIFICATION_ID = 2;

    private int smallIcon;
    private int largeIcon;
    private boolean soundEnabled;
    private int priority;

    public boolean isHippoNotification(Map<String, String> data) {
        return data != null && data.containsKey(MARKER_KEY);
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setNotificationSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Posts the push's "message" JSON (its "title" and "new_message") as a notification. */
    public void showNotification(Context context, Map<String, String> data) {
        String title = "";
        String text = "";
        try {
            JSONObject message = new JSONObject(data.containsKey("message") ? data.get("message") : "{}");
            title = message.optString("title", "");
            text = message.optString("new_message", "");
        } catch (JSONException e) {
            text = data.get("message");
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(priority)
                .setAutoCancel(true);
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        if (!soundEnabled) {
            builder.setSilent(true);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
