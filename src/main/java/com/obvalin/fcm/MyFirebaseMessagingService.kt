/*
 * Receives Firebase Cloud Messaging pushes and turns each into a system notification, a callback
 * on the open screen, a tone, vibration or a stored record. onMessageReceived calls
 * resolvePushNotification first. Hippo chat pushes go either to HippoNotificationConfig or to this
 * class's own Hippo builder. All other pushes are parsed from their "message" JSON into an
 * AppNotification and routed by flag, then by app state: analyseNotification when in the
 * foreground, otherwise resolveNotificationAction, both ending in sendNotification. The raw
 * message is then relayed over UDP when that setting is on. The companion object holds the
 * notification managers, channels, looping MediaPlayer and Vibrator, so the static cancel helpers
 * can reach what earlier pushes started.
 */
package com.obvalin.fcm

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.text.Html
import android.text.TextUtils
import android.view.View

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.hippo.HippoNotificationConfig
import com.hippo.database.CommonData
import com.hippo.model.FuguConversation
import com.obvalin.HomeActivity
import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.activities.FreeLancerTaskActivity
import com.obvalin.activities.OTPActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Keys
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.model.AppNotification
import com.obvalin.receiver.NotificationReceiver
import com.obvalin.structure.BaseApplication
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * One config object per service instance; every Hippo push sets its icons, sound and priority
     * again before showNotification reads them.
     */
    private val hippoNotificationConfig = HippoNotificationConfig()
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // A token that Utils.isEmpty rejects is neither logged nor passed to
        // Dependencies.saveDeviceToken.
        if (Utils.isEmpty(token)) {
            return
        }
        Log.e("New Device Token>>>>>>>>>>>>  ", token)
        Dependencies.saveDeviceToken(this, token)
    }


    /**
     * Sorts a push in two stages. Hippo pushes are handled and returned at once. Other pushes are
     * parsed and run through a first when: flags 9, 10, 14 and 26 end there, while 15 and 25 only
     * call into the open screen and go on. Flags 2, 4 and 6 are then saved to the database. The
     * last step picks foreground or background handling from AppManager.appStatus. For example,
     * flag 25 reaches FreeLancerTaskActivity.managePush and is still shown as a notification, but
     * flag 26 stops after managePush.
     */
    private fun resolvePushNotification(remoteMessage: RemoteMessage) {
        // The app's own payload is a JSON string under the "message" key. Hippo pushes are instead
        // recognised from the whole data map.
        var message = remoteMessage.data.get("message")

        Log.e(TAG, "Message: $message")

        if (hippoNotificationConfig.isHippoNotification(remoteMessage.data)) {
            // this condition is to make sure this push is of fugu
            hippoNotificationConfig.setSmallIcon(R.mipmap.ic_notif)
            hippoNotificationConfig.setLargeIcon(R.mipmap.ic_launcher)
            hippoNotificationConfig.setNotificationSoundEnabled(true)
            hippoNotificationConfig.setPriority(Notification.PRIORITY_HIGH)
            // When BaseApplication.isKillState is false, an open task or taxi screen is first told
            // about the message, then the library shows the notification. Otherwise this class
            // builds the Hippo notification itself through showHippoNotification.
            if (!BaseApplication.isKillState) {
                checkTransactionIDExist(remoteMessage);
                hippoNotificationConfig.showNotification(applicationContext, remoteMessage.data)
            } else {
                showHippoNotification(remoteMessage.data, applicationContext)

            }
            // The return keeps Hippo payloads from ever being parsed as AppNotification.
            // onMessageReceived still relays them over UDP afterwards.
            return
        }
        // arrived_at is set to the current wall-clock time in milliseconds as a decimal string, so
        // later readers see when the push reached the device rather than when it was sent.
        val notification = Gson().fromJson(message, AppNotification::class.java)
        notification.arrived_at = java.lang.String.valueOf(System.currentTimeMillis())
        val flag = notification.flag
        Log.e(TAG, "flag: $flag")
        val appManager:AppManager = AppManager.getInstance()
        // Flags with no branch here, for example 1, 2 or 7, skip this block and go on to the
        // shared handling below.
        when (flag) {
            14 -> {
                // update the location mode and restart location updates when needed
                appManager.setLocationMode(applicationContext, notification.battery_usage)
                // Location updates restart only when Dependencies.getActivityStillStatus returns
                // false and a user is logged in. The location mode is saved either way.
                if (!Dependencies.getActivityStillStatus(BaseApplication.get())) {
                    if (appManager.isLoggedIn(this)) {
                        appManager.restartLocationUpdateService(applicationContext)
                    }
                }
                return
            }
            // Flag 9 produces no notification, record or callback. Only the UDP relay in
            // onMessageReceived still sees it.
            9 -> return
            10 -> {
                if (!Dependencies.getActivityStillStatus(BaseApplication.get())) {
                    if (appManager.isLoggedIn(this)) {
                        appManager.restartLocationUpdateService(applicationContext)
                    }
                }
                return
            }
            15 -> {
                // Flag 15 is handed to updateRegistrationStatus when the current screen is
                // VerificationActivity or OTPActivity. There is no return, so it then also goes
                // through the normal display path.
                if (appManager.activity is VerificationActivity) {
                    (appManager.activity as VerificationActivity?)!!.updateRegistrationStatus(notification)
                } else if (appManager.activity is OTPActivity) {
                    (appManager.activity as OTPActivity?)!!.updateRegistrationStatus(notification)
                } else if (appManager.activity is OTPActivity) {
                    (appManager.activity as OTPActivity?)!!.updateRegistrationStatus(notification)
                }
            }
            25 -> {
                if (appManager.activity is FreeLancerTaskActivity) {
                    (appManager.activity as FreeLancerTaskActivity?)!!.managePush(notification)
                }

            }
            // Unlike flag 25, flag 26 returns after managePush, so it is never saved or shown as a
            // notification.
            26 -> {
                if (appManager.activity is FreeLancerTaskActivity) {
                    (appManager.activity as FreeLancerTaskActivity?)!!.managePush(notification)
                }
                return
            }
        }
        // Reached by every flag except 9, 10, 14 and 26.
        Log.e(TAG, "not return: $flag")
        when (flag) {
            // The save and badge update happen before the foreground/background split, so flags 2,
            // 4 and 6 are stored even when the display path later drops or silences them.
            2, 4, 6 -> {
                notification.saveToDatabase(applicationContext)
                if (appManager.activity is HomeActivity) {
                    val homeActivity: HomeActivity = appManager.activity as HomeActivity
                    homeActivity.manageNotificationBadge()
                }
            }
        }
        // A null status is treated like IN_BACKGROUND. Any other enum value not listed gets no
        // display at all.
        val appStatus: Constants.AppStatus? = appManager.appStatus
        if (appStatus==null) {
            resolveNotificationAction(notification)
        } else {
            when (appStatus) {
                Constants.AppStatus.IN_FOREGROUND -> analyseNotification(notification)
                Constants.AppStatus.IN_BACKGROUND -> resolveNotificationAction(notification)
                else -> {}
            }

        }
    }

    /**
     * Passes the parsed "message" JSON to checkTransactionIDExist on whichever of
     * TaskDetailsActivity or TaxiActivity is current. A missing key makes the !! throw, and
     * malformed JSON throws a JSONException. Both are caught, so that screen is just not told.
     */
    private fun checkTransactionIDExist(remoteMessage: RemoteMessage) {
        if (AppManager.getInstance().activity is TaskDetailsActivity) {
            try {
                var message = remoteMessage.data.get("message")!!
                var response = JSONObject(message)
                (AppManager.getInstance().activity as TaskDetailsActivity?)!!.checkTransactionIDExist(response)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        } else if(AppManager.getInstance().activity is TaxiActivity){
            try {
                var message = remoteMessage.data.get("message")!!
                var response = JSONObject(message)
                (AppManager.getInstance().activity as TaxiActivity?)!!.checkTransactionIDExist(response)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Wraps the raw message in an envelope with device_type, fleet_id, flag 1 and the parsed
     * message under "data", and sends it as one datagram. Nothing is sent while
     * AppManager.isUdpEnable is false. A null or non-JSON msg throws inside the try, so nothing is
     * sent then either. onMessageReceived runs off the main thread, so the blocking lookup and
     * send here do not raise NetworkOnMainThreadException.
     */
    private fun informServerViaUDP(msg: String?) {
        if (!AppManager.getInstance().isUdpEnable(this)) {
            return
        }
        var socket: DatagramSocket? = null
        try {
            val jsonObject = JSONObject()


            jsonObject.put("device_type", Dependencies.getDeviceType(this))
            jsonObject.put("fleet_id", Dependencies.getFleetId(applicationContext))
            jsonObject.put("flag", 1)
            // msg is parsed into a JSONObject, so "data" holds a nested object rather than an
            // escaped string.
            jsonObject.put("data", JSONObject(msg))

            val message = jsonObject.toString()

            socket = DatagramSocket()
            val bytes = message.toByteArray()
            socket.send(
                DatagramPacket(
                    bytes,
                    bytes.size,
                    InetAddress.getByName("relay.dispatch.example"),
                    8015
                )
            )

            Log.i("Message", "==$message")

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The socket is closed on success and on every caught failure, including a failure
            // inside send.
            socket?.close()
        }
    }

    /**
     * Foreground handling. Flag 7 first updates the saved fleet status: is_available 1 gives true,
     * any other value gives false. If LauncherActivity is on screen, a full system notification is
     * posted. Otherwise the push is shown in the app through AppManager.showNotification, with a
     * short tone for every flag but 8.
     */
    private fun analyseNotification(appNotification: AppNotification) {
        val appManager:AppManager = AppManager.getInstance()
        // A duty change applies in front as in the background, and Home's switch shows it.
        if (appNotification.flag == 7) {
            appManager.setFleetStatus(applicationContext, appNotification.is_available == 1)
            (appManager.activity as? HomeActivity)?.showFleetStatus()
        }
        if (appManager.activity is LauncherActivity) {
            sendNotification(appNotification)
        } else {
            if (appNotification.flag != 8) {
                ringtone()
            }
            (appManager.showNotification(appNotification));
            // When a home refresh is needed, the tag names the flag and the count is the number of
            // jobs. For example, flag 2 with 3 jobs gives "home_refresh_foreground_push_job_2" and
            // 3.
            if (appManager.checkHomeApiRequiredForNotification(appNotification)) {
                appManager.refreshHomeData(
                    this,
                    "home_refresh_foreground_push_job_" + appNotification.flag,
                    appNotification.jobs.size
                );
            }
        }
    }

    /**
     * Background handling. Flag 7 plays the short tone, posts the notification and then stores
     * fleet status. Flag 8 is dropped, and every other flag goes straight to sendNotification.
     */
    private fun resolveNotificationAction(appNotification: AppNotification) {
        val appManager:AppManager = AppManager.getInstance()
        when (appNotification.flag) {
            7 -> {
                ringtone()
                sendNotification(appNotification)
                appManager.setFleetStatus(
                    applicationContext,
                    appNotification.is_available == 1
                )
            }
            8 -> return
            else -> sendNotification(appNotification)
        }
    }

    /**
     * Builds and posts the app's system notification. It first prepares three NotificationReceiver
     * intents carrying the AppNotification. Flag 8 goes to the screen's listener instead and
     * returns. Other flags are saved to preferences, except flag 1. If the NOTIFICATIONS setting
     * is off, it stops there. Otherwise it refreshes home data when needed, starts the tone and
     * vibration, and posts under id 0.
     */
    private fun sendNotification(appNotification: AppNotification) {
        val appManager:AppManager = AppManager.getInstance()
        val bundle = Bundle()
        // The parcel is stored under NotificationReceiver's class name as its key, so whoever
        // reads it back must use that same key.
        bundle.putParcelable(NotificationReceiver::class.java.getName(), appNotification)
        val notificationIntent = getNotificationIntent()
        notificationIntent.putExtras(bundle)
        val notificationRejectIntent = getNotificationIntent()
        notificationRejectIntent.action = "decline"
        notificationRejectIntent.putExtras(bundle)
        val notificationOpenIntent = getNotificationIntent()
        notificationOpenIntent.action = "open"
        notificationOpenIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        notificationOpenIntent.putExtras(bundle)
        // accept_button picks the main action: 0 is acknowledge, 1 is accept and 2 is ok. Any
        // other value leaves the action null, and then no buttons are added. The same index picks
        // the button label from an array in that same order.
        if (appNotification.accept_button == 0) {
            notificationIntent.action = "acknowledge"
        } else if (appNotification.accept_button == 1) {
            notificationIntent.action = "accept"
        } else if (appNotification.accept_button == 2) {
            notificationIntent.action = "ok"
        }
        // Flag 8 never shows a system notification. It only tells the current screen, if that
        // screen implements TaskNotificationDialog.Listener.
        when (appNotification.flag) {
            8 -> {
                try {
                    // If there is no current activity, the assignment to a non-null Activity
                    // throws. The catch below then swallows it, so the flag-8 push is lost.
                    val activity1:Activity = appManager.activity
                    if (activity1 is TaskNotificationDialog.Listener) {
                       // The listener runs on the UI thread because this code runs on the
                       // messaging worker thread.
                       activity1.runOnUiThread {
                            var listener:TaskNotificationDialog.Listener = activity1 as TaskNotificationDialog.Listener;
                           listener.onTaskStatusChanged(
                                appNotification.flag,
                                null as Bundle?
                            );
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace();
                }
                return
            }
        }

        // Every flag but 1 is saved to preferences. For flag 16, resetNotification runs right
        // after that save.
        if (appNotification.flag!=1) {
            appNotification.saveToSharedPreferences(applicationContext)
        }
        if (appNotification.flag== 16) {
            AppNotification.resetNotification(applicationContext)
        }
        // The saves above happen before this check, so turning notifications off silences a push
        // without discarding it.
        val enableNotification:Boolean = appManager.getSetting(
            applicationContext,
            Keys.Setting.NOTIFICATIONS
        )


        if (!enableNotification) {
            return
        }
        val message:String = Utils.assign(appNotification.message, getString(R.string.obvalin_notification))
        // The manager is cached in the companion object and shared with clearNotification.
        if (notificationManager == null) {
            notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        val context:Context = this
        val intent:Intent = Intent(context, LauncherActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        if (appNotification.flag==2|| appNotification.flag==6|| appNotification.flag==4) {
            appManager.refreshHomeData(
                context,
                "home_refresh_background_push_job_" + appNotification.flag,
                appNotification.jobs.size
            )
        }

        // For flag 1, the new task is first put into the global task list. Home data is refreshed
        // only when setNewTaskInGlobalTaskFromNotification returns false.
        if (appNotification.flag==1) {
            if (appManager != null) {
                if (appManager.setNewTaskInGlobalTaskFromNotification(
                        appNotification
                    ) == false
                ) {
                    appManager.refreshHomeData(
                        context,
                        "home_refresh_background_push_job_" + appNotification.flag,
                        appNotification.jobs.size
                    )
                }
            }
        }
        // All audible and vibration alerting for this notification comes from
        // playNotificationSound. The channel and builder below have their own sound and vibration
        // switched off.
        playNotificationSound()
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val pendingIntent:PendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // The channel is created once per process and cached. triggerHippoNotification uses the
        // same "notification_channel" id. Android keeps the sound and vibration settings of a
        // channel that already exists, so whichever of the two creates it first on a device
        // decides them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                notificationChannel = NotificationChannel(
                    "notification_channel",
                    getString(R.string.app_notifcation), NotificationManager.IMPORTANCE_HIGH
                )
                notificationChannel!!.setSound(null, null)
                notificationChannel!!.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationChannel!!.setBypassDnd(true)
                notificationChannel!!.setShowBadge(true)
                notificationChannel!!.enableLights(true)
                if (notificationManager != null) {
                    notificationManager!!.createNotificationChannel(notificationChannel!!)
                }
            }
        }
        val builder:NotificationCompat.Builder =
            NotificationCompat.Builder(context, "notification_channel")
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        applicationContext.resources,
                        R.mipmap.ic_launcher
                    )
                )
                .setSmallIcon(R.mipmap.ic_notif)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setPriority(Notification.PRIORITY_HIGH)
                .setChannelId("notification_channel")
        builder.setContentIntent(pendingIntent)
        // The action buttons hand their intents to NotificationReceiver: accept, acknowledge or ok, and decline.
        if (notificationIntent.action != null) builder.addAction(0, getString(intArrayOf(R.string.acknowledge_text, R.string.accept_text, R.string.ok_text)[appNotification.accept_button]), PendingIntent.getBroadcast(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .addAction(0, getString(R.string.decline_text), PendingIntent.getBroadcast(context, 2, notificationRejectIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        if (appNotification.job_id > 0) {
            builder.setSubText(appNotification.job_id.toString() + "")
        }

        // Dismissing the notification broadcasts to OnNotificationCancelReceiver.
        val deleteIntent:Intent = Intent(context, OnNotificationCancelReceiver::class.java)
        builder.setDeleteIntent(
            PendingIntent.getBroadcast(
                applicationContext,
                0,
                deleteIntent,
                0
            )
        )


        builder.setVibrate(null)
        builder.setSound(null)
        val notification:Notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        // With REPEAT_NOTIFICATIONS on, the notification is marked insistent. The same setting
        // also keeps playNotificationSound from stopping its looping tone after 2 seconds.
        if (appManager.getSetting(
                applicationContext,
                Keys.Setting.REPEAT_NOTIFICATIONS
            )
        ) {
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
        }
        notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS

        // A fixed id of 0 means each new app notification replaces the previous one. Hippo
        // notifications use id 1, so the two kinds do not overwrite each other.
        notificationManager!!.notify(0, notification)
    }

    /**
     * All three action intents come from here and differ only by action. They are wrapped with
     * request codes 1 and 2 so their PendingIntents stay distinct.
     */
    private fun getNotificationIntent(): Intent {
        val intent:Intent = Intent(this, NotificationReceiver::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        return intent
    }

    /**
     * Builds a FuguConversation from the Hippo message and stores the extras bundle in
     * Dependencies.hippoBundle. For announcement pushes that carry an image URL, it loads that
     * image first. Then it calls triggerHippoNotification. A missing channel_id or label throws a
     * JSONException, which is caught, and then nothing is shown.
     */
    private fun showHippoNotification(appNotification: Map<String, String>, context: Context) {
        try {
            val jsonObject:Bundle
            val message:String = appNotification.get("message") ?: ""

            val messageJson:JSONObject = JSONObject(message)

            if (notificationHippoManager == null) {
                notificationHippoManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            }
            val fuguConversation:FuguConversation = FuguConversation()
            fuguConversation.setChannelId(messageJson.getLong("channel_id"))
            fuguConversation.setEnUserId(CommonData.getUserDetails().getData().getEn_user_id())
            fuguConversation.setUserId(CommonData.getUserDetails().getData().getUserId())
            fuguConversation.setLabel(messageJson.getString("label"))
            fuguConversation.setLabelId(messageJson.optLong("label_id"))
            fuguConversation.setDisableReply(0)
            // A chat opens directly only when the channel id is negative and the label id is
            // positive. For example, channel_id -1 with label_id 42 opens the chat, while label_id
            // absent gives 0 and does not.
            if (fuguConversation.getChannelId()
                < 0 && fuguConversation.getLabelId() > 0
            ) {
                fuguConversation.setOpenChat(true)
            }

            fuguConversation.setStartChannelsActivity(true)

            jsonObject = Bundle()

            jsonObject.putString("conversation", Gson().toJson(fuguConversation))
            jsonObject.putBoolean("is_announcement_push", messageJson.optInt("is_announcement_push") == 1)
            jsonObject.putString("push_source", "FUGU")
            Dependencies.hippoBundle = jsonObject
            // The image URL comes from custom_attributes.image.image_url. If either object is
            // missing, the NullPointerException is swallowed, the URL stays empty and a text-only
            // notification is posted.
            if (messageJson.has("is_announcement_push") && messageJson.optInt(
                    "is_announcement_push",
                    0
                ) == 1
            ) {
                var bitmapUrl = ""

                try {
                    bitmapUrl = messageJson.optJSONObject("custom_attributes").optJSONObject("image")
                        .optString(
                            "image_url", ""
                        )
                } catch (e: Exception) {
                }
                if (!TextUtils.isEmpty(bitmapUrl)) {
                    try {
                        // The notification is posted from the Glide callback. Success passes the
                        // bitmap, while failure or clearing posts it without an image.
                        Glide.with(context).asBitmap().load(bitmapUrl)
                            .into(object : CustomTarget<Bitmap?>() {
                                override fun onResourceReady(
                                    resource: Bitmap, transition: Transition<in Bitmap?>?
                                ) {
                                    triggerHippoNotification(jsonObject, context, messageJson, resource)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                    triggerHippoNotification(jsonObject, context, messageJson, null)
                                }

                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    triggerHippoNotification(jsonObject, context, messageJson, null)
                                }
                            })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    triggerHippoNotification(jsonObject, context, messageJson, null)
                }
            } else {
                triggerHippoNotification(jsonObject, context, messageJson, null)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds and posts the Hippo notification under id 1, with a big-picture style when a bitmap
     * is given. The tap opens LauncherActivity with the conversation bundle. Any failure, such as
     * a missing "title", is caught and nothing is posted.
     */
    private fun triggerHippoNotification(bundle: Bundle, context: Context, messageJson: JSONObject, bitmap: Bitmap?) {
        try {
            var content:String = messageJson.optString("new_message", "")
            // The four characters <, >, " and ' are turned into entities before Html.fromHtml.
            // This makes markup in chat text display literally: "a<b>" shows as "a<b>" instead of
            // being parsed as a tag.
            content = content.replace("<".toRegex(), "&lt;").replace(">".toRegex(), "&gt;")
                .replace("\"".toRegex(), "&quot;").replace("'".toRegex(), "&#39;")
            var notificationIntent:Intent = Intent(this, LauncherActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.putExtras(bundle)
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val pendingIntent:PendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            // The Hippo channel is configured once with red lights, a vibration pattern and the
            // default notification sound under alarm usage. createNotificationChannel is called on
            // every post, and Android ignores it once the channel exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationHippoChannel == null) {
                    notificationHippoChannel = NotificationChannel(
                        "notification_channel",
                        getString(R.string.app_notifcation), NotificationManager.IMPORTANCE_HIGH
                    )

                    notificationHippoChannel!!.enableLights(true)
                    notificationHippoChannel!!.lightColor = Color.RED
                    notificationHippoChannel!!.enableVibration(true)
                    notificationHippoChannel!!.vibrationPattern = longArrayOf(
                        100,
                        200,
                        300,
                        400,
                        500,
                        400,
                        300,
                        200,
                        400
                    )
                    val attributes:AudioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()

                    notificationHippoChannel!!.setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        attributes
                    )
                }
                if (notificationHippoChannel != null) {
                    notificationHippoManager!!.createNotificationChannel(notificationHippoChannel!!)
                }
            }
            val notificationBuilder:NotificationCompat.Builder =
                NotificationCompat.Builder(this, "notification_channel")
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            context.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    .setSmallIcon(R.mipmap.ic_notif)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentTitle(messageJson.getString("title"))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(Html.fromHtml(content)))
                    .setContentText(Html.fromHtml(content))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setChannelId("notification_channel")
            notificationBuilder.setContentIntent(pendingIntent)

            // Without a bitmap, the builder keeps its big-text style. With one, the image becomes
            // both the large icon and the big picture, and the large icon is hidden in the
            // expanded view.
            if (bitmap == null) {
                notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(Html.fromHtml(content)))
            } else {
                notificationBuilder.setLargeIcon(bitmap)
                notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?)
                        .setBigContentTitle(messageJson.getString("title"))
                        .setSummaryText(Html.fromHtml(content))
                )
            }
            val notification:Notification = notificationBuilder.build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Hides the platform's "right_icon" view in the heads-up and expanded layouts.
                // getIdentifier returns 0 when the id does not exist, and then nothing is changed.
                val iconId:Int = context.resources.getIdentifier("right_icon", "id", "android")
                if (iconId != 0) {
                    if (notification.headsUpContentView != null) {
                        notification.headsUpContentView!!.setViewVisibility(iconId, View.INVISIBLE)
                    }
                    if (notification.bigContentView != null) {
                        notification.bigContentView!!.setViewVisibility(iconId, View.INVISIBLE)
                    }
                }
            }
            // play the tone directly when the ringer is not in normal mode
            val audioManager:AudioManager? = setVolumeSetting()
            // setVolumeSetting returns null unless ALWAYS_ON_NOTIFICATIONS is on. So the extra
            // tone plays only with that setting on and the ringer silent or on vibrate.
            if (audioManager != null) {
                if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                    (this)?.ringtone()
                }
            }
            notificationHippoManager!!.notify(1, notification)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only with ALWAYS_ON_NOTIFICATIONS on, raises the music stream to three quarters of its
     * maximum when it is below that, then returns the AudioManager. Otherwise it returns null.
     * With integer division and a maximum of 15, the target is 7 + 3 = 10, so a volume of 6
     * becomes 10 and a volume of 12 is left alone.
     */
    private fun setVolumeSetting(): AudioManager? {
        val appManager:AppManager = AppManager.getInstance()
        if (appManager.getSetting(
                this,
                Keys.Setting.ALWAYS_ON_NOTIFICATIONS
            )
        ) {
            val audioManager:AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            try {
                val curVolume:Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume:Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                var minVolume:Int = 0
                try {
                    minVolume = (maxVolume / 2) + ((maxVolume / 2) / 2)
                } catch (e: Exception) {
                    minVolume = maxVolume / 2
                }
                if (curVolume < minVolume) {
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        minVolume,
                        0
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return audioManager
        }
        return null
    }

    /**
     * Plays a one-shot alert only with ALWAYS_ON_NOTIFICATIONS on: 1 second of vibration and 2
     * seconds of the chosen tone. It uses a local MediaPlayer, so cancelNotificationSound cannot
     * stop it early.
     */
    private fun ringtone() {
        // getting up the system's volume
        try {
            val appManager:AppManager = AppManager.getInstance()
            if (appManager.getSetting(
                    this,
                    Keys.Setting.ALWAYS_ON_NOTIFICATIONS
                )
            ) {
                setVolumeSetting()
                val service:MyFirebaseMessagingService = this
                // Posting to the main looper gives the no-argument Handler below a looper to bind
                // to, since the messaging thread has none.
                Handler(mainLooper).post {
                    try {
                        val v:Vibrator =
                            service.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        v.vibrate(1000)
                        var folderPath:String =
                            AppManager.getInstance().getNotificationTone(service.applicationContext)
                        if (Utils.isEmpty(folderPath)) {
                            folderPath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + service.packageName + "/" + R.raw.tune
                        }
                        val mediaPlayer:MediaPlayer =
                            MediaPlayer.create(service.applicationContext, Uri.parse(folderPath))
                        mediaPlayer.start()
                        Handler().postDelayed({
                            mediaPlayer.stop()
                            v.cancel()
                        }, 2000)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the tone and vibration that go with a system notification, only with
     * ALWAYS_ON_NOTIFICATIONS on. Both repeat, are kept in companion fields and last until
     * cancelNotificationSound. Unless REPEAT_NOTIFICATIONS is on, that call is scheduled 2 seconds
     * later.
     */
    private fun playNotificationSound() {
        try {
            val appManager:AppManager = AppManager.getInstance()

            //getting up the system's volume
            if (appManager.getSetting(
                    this,
                    Keys.Setting.ALWAYS_ON_NOTIFICATIONS
                )
            ) {
                val service:MyFirebaseMessagingService = this

                Handler(mainLooper).post {
                    try {
                        setVolumeSetting()
                        // Any tone and vibration from an earlier push are stopped before the
                        // shared fields are replaced. Otherwise the old looping player would be
                        // left running with no reference to stop it.
                        cancelNotificationSound()
                        val vibrationPref:Int = (appManager.getNotificationVibration(service))
                        vibrator = (service.applicationContext.getSystemService(
                            Context.VIBRATOR_SERVICE
                        ) as Vibrator)
                        // The repeat index 0 makes both patterns loop until cancelled. Preference
                        // 0 waits 500 ms and then vibrates for 3000 ms. Any other value alternates
                        // 1000 ms off and 1000 ms on.
                        if (vibrationPref == 0) {
                            vibrator!!.vibrate(longArrayOf(500, 3000), 0)
                        } else {
                            vibrator!!.vibrate(
                                longArrayOf(1000, 1000, 1000, 1000, 1000),
                                0
                            )
                        }
                        Log.v("Start play", "Play")
                        var uriPath:String =
                            AppManager.getInstance().getNotificationTone(service.applicationContext)
                        if (Utils.isEmpty(uriPath)) {
                            uriPath =
                                (ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + service.packageName + "/" + R.raw.tune)
                        }
                        mediaPlayer =
                            MediaPlayer.create(service.applicationContext, Uri.parse(uriPath))
                        mediaPlayer!!.setLooping(true)

                        try {
                            if (mediaPlayer!!.isPlaying == false) {
                                mediaPlayer!!.start()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        if (!AppManager.getInstance().getSetting(
                                service.baseContext,
                                Keys.Setting.REPEAT_NOTIFICATIONS
                            )
                        ) {
                            Handler().postDelayed({ cancelNotificationSound() }, 2000)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Process-wide state shared by every push and by outside callers of the two static helpers.
     */
    companion object {
        private val TAG = MyFirebaseMessagingService::class.java.name

        private var notificationHippoChannel: NotificationChannel? = null
        var notificationChannel: NotificationChannel? = null

        private var mediaPlayer: MediaPlayer? = null

        private var notificationHippoManager: NotificationManager? = null
        var notificationManager: NotificationManager? = null
        private var vibrator: Vibrator? = null

        @JvmStatic
        fun clearNotification(context: Context) {
            try {
                if (notificationManager != null) {
                    notificationManager!!.cancelAll()
                } else {
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                    notificationManager?.cancelAll()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun cancelNotificationSound() {
            try {
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.reset()
                    mediaPlayer!!.stop()
                    mediaPlayer!!.release()
                }
            } catch (ex: NoClassDefFoundError) {
            } catch (e: Exception) {
            }
            try {
                vibrator?.cancel()
            } catch (ex: NoClassDefFoundError) {
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Entry point for each push on the messaging worker thread. Routing and the UDP relay share
     * one try, so an exception while routing also skips the relay.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        AppManager.getInstance().setFirebasePush(true);
        try {
            resolvePushNotification(remoteMessage);
            informServerViaUDP(remoteMessage.data.get("message"));
        } catch (e: Exception) {
            e.printStackTrace();
        }
        if (remoteMessage.getData().isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }
        Log.e(TAG, "Received a GCM: " + remoteMessage.getData().get("message"));
    }
}
