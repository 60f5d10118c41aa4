/*
 * Turns a received broadcast into a status-bar notification and a stored record of it. onReceive
 * picks one of two builders by SDK level. Both read the same extras and give an unnumbered
 * notification the next id from a counter in the "Ubimobile_Notifications" preferences. Both then
 * make a PendingIntent that opens the package's launcher activity and save every extra as JSON
 * under "local_<id>" or "remote_<id>". The record is written every time, but the notification is
 * posted only when hasAction is true and the static NotificationController.applicationState is
 * APP_PAUSED.
 */
package com.calranor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.R;

public class NotificationReceiver extends BroadcastReceiver {

    private final static String unityClass = "com.unity3d.player.UnityPlayerNativeActivity";

    /**
     * Path for API 25 and below, where notification channels do not exist; a null context ends the
     * call before anything is read or written.
     */
    private void onReceiveLegacy(Context context, Intent receivedNotificationIntent) {
        if (context == null) {
            return;
        }

        //Parse bundle data
        String title = receivedNotificationIntent.getStringExtra("title");
        String message = receivedNotificationIntent.getStringExtra("body");
        Boolean vibrate = receivedNotificationIntent.getBooleanExtra("vibrate", false);
        Boolean hasAction = receivedNotificationIntent.getBooleanExtra("hasAction", true);
        Boolean isLocal = receivedNotificationIntent.getBooleanExtra("isLocal", false);
        int notificationId = receivedNotificationIntent.getIntExtra("notificationId", -1);

        //SharedPreferences for the notifications
        SharedPreferences notificationsInfo = context.getSharedPreferences("Ubimobile_Notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor ni_editor = notificationsInfo.edit();

        //Notifications without an identifier get a new one
        if (notificationId == -1) {
            // The counter holds the last id handed out, so a stored 4 gives id 5 and 5 is written
            // back; with no counter yet the first id is 1. The write is committed only by the
            // apply after the JSON is stored.
            notificationId = notificationsInfo.getInt("Ubimobile_Notification_Id", 0) + 1;
            // Putting the id back on the received intent makes it part of the extras copied into
            // the stored JSON below, so the record carries the id even when the sender gave none.
            receivedNotificationIntent.putExtra("notificationId", notificationId);
            ni_editor.putInt("Ubimobile_Notification_Id", notificationId);
        }

        //Launch the app when the notification is opened
        String packageName = context.getPackageName();
        // The launcher activity's class is looked up at run time, so a tap opens whatever activity
        // the package declares as its entry point, and the extras tell it which notification id
        // started it.
        String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        Class<?> mainActivity = null;
        try {
            mainActivity = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(context, mainActivity);
        intent.putExtra("notificationLaunched", true);
        intent.putExtra("notificationId", notificationId);
        // PendingIntent matching ignores extras, so the notification id is the request code: each
        // notification gets its own PendingIntent. FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);

        //Small (in the top bar) icon
        builder.setSmallIcon(R.drawable.notification_icon);

        // Vibrate when the notification arrives
        if (vibrate) {
            // Pattern in milliseconds: wait 500, then vibrate 500.
            builder.setVibrate(new long[]{500, 500});
        }

        //Identify the notification as local or remote
        String prefix = "";
        if (isLocal) {
            prefix = "local_";
            // A local notification that has now fired is no longer pending, so its
            // "scheduled_<id>" entry is dropped in the same edit as the new record.
            ni_editor.remove("scheduled_" + notificationId);
        } else {
            prefix = "remote_";
        }

        Bundle bundle = receivedNotificationIntent.getExtras();
        JSONObject data = new JSONObject();

        // Every extra, including title, body and the flags, is copied; a key whose put throws
        // JSONException is logged and left out while the others are still stored.
        for (String key : bundle.keySet()) {
            try {
                data.put(key, bundle.get(key));
            } catch (JSONException e) {
                Log.v("[Exception]", e.getMessage());
            }
        }
        // A local notification with id 5 is saved under "local_5", a remote one under "remote_5";
        // a later notification with the same id overwrites the record.
        ni_editor.putString(prefix + Integer.toString(notificationId), data.toString());
        ni_editor.apply();

        //Only notify if the flag hasAction is true and the app is paused
        if (hasAction && NotificationController.applicationState == NotificationController.ApplicationState.APP_PAUSED) {
            nm.notify(notificationId, builder.build());
        }
    }

    /**
     * Path for API 26 and above, where every notification must name a channel; it differs from the
     * legacy path only in the channel, the custom sound and the PendingIntent flag.
     */
    private void onReceiveAndroidO(Context context, Intent receivedNotificationIntent) {

        if (context == null) {
            return;
        }

        //Get params
        String title = receivedNotificationIntent.getStringExtra("title");
        String message = receivedNotificationIntent.getStringExtra("body");
        String soundName = receivedNotificationIntent.getStringExtra("sound");
        Boolean vibrate = receivedNotificationIntent.getBooleanExtra("vibrate", false);
        Boolean hasAction = receivedNotificationIntent.getBooleanExtra("hasAction", true);
        Boolean isLocal = receivedNotificationIntent.getBooleanExtra("isLocal", false);
        String channelId = receivedNotificationIntent.getStringExtra("channelId");
        String channelName = receivedNotificationIntent.getStringExtra("channelName");
        int notificationId = receivedNotificationIntent.getIntExtra("notificationId", -1);

        //Create id and name if null
        if (channelId == null) {
            // Missing channel extras fall back to one shared channel whose id and name are both
            // "default".
            channelId = "default";
        }
        if (channelName == null) {
            channelName = "default";
        }

        //SharedPreferences for the notifications
        SharedPreferences notificationsInfo = context.getSharedPreferences("Ubimobile_Notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor ni_editor = notificationsInfo.edit();

        //Notifications without an identifier get a new one
        if (notificationId == -1) {
            notificationId = notificationsInfo.getInt("Ubimobile_Notification_Id", 0) + 1;
            receivedNotificationIntent.putExtra("notificationId", notificationId);
            ni_editor.putInt("Ubimobile_Notification_Id", notificationId);
        }

        //Launch the app when the notification is opened
        String packageName = context.getPackageName();
        String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        Class<?> mainActivity = null;
        try {
            mainActivity = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(context, mainActivity);
        intent.putExtra("notificationLaunched", true);
        intent.putExtra("notificationId", notificationId);
        // The request code is the notification id, so each id gets its own PendingIntent;
        // FLAG_IMMUTABLE keeps the extras fixed, and unlike the legacy path the intent is not
        // one-shot.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);

        //Get the notification manager and create the channel
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Create the notification channel (if necessary)
        NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);

        // Vibrate when the notification arrives
        if (vibrate != null && vibrate) {
            channel.enableVibration(true);
            // From API 26 on, vibration and sound belong to the channel, so they are set here
            // rather than on the builder.
            channel.setVibrationPattern(new long[]{500, 500});
        }

        if (soundName != null) {
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(soundUri, audioAttributes);
        }

        // Creating a channel whose id already exists does not change its sound or vibration, so
        // those settings come from the first notification that used this channelId.
        nm.createNotificationChannel(channel);

        //Builds the notification
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);

        builder.setSmallIcon(R.drawable.notification_icon);

        String prefix = "";
        if (isLocal) {
            //Identify the notification as local
            prefix = "local_";
            ni_editor.remove("scheduled_" + notificationId);
        } else {
            //Identify the notification as a remote one
            prefix = "remote_";
        }

        //Store the notification
        Bundle bundle = receivedNotificationIntent.getExtras();
        JSONObject data = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                data.put(key, bundle.get(key));
            } catch (JSONException e) {
                Log.v("[Exception]", e.getMessage());
            }
        }
        ni_editor.putString(prefix + Integer.toString(notificationId), data.toString());
        ni_editor.apply();

        //Only notify if the flag hasAction is true and the app is paused
        if (hasAction && NotificationController.applicationState == NotificationController.ApplicationState.APP_PAUSED) {
            nm.notify(notificationId, builder.build());
        }
    }

    @Override
    public void onReceive(Context context, Intent receivedNotificationIntent) {

        // N_MR1 is API 25; NotificationChannel and Notification.Builder(context, channelId) need
        // API 26, which the else branch handles.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            onReceiveLegacy(context, receivedNotificationIntent);
        } else {
            onReceiveAndroidO(context, receivedNotificationIntent);
        }
    }

    private void LogInfo(String message) {
        Log.i("Notifications", message);
    }
}
