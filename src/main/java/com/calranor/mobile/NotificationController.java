/*
 * Schedules, lists, cancels and clears app notifications for the current player activity, keeping
 * a record of each one in a single private preferences file. Scheduling builds a broadcast intent
 * for NotificationReceiver, gives it the next number from a stored counter, saves its extras as
 * JSON under a "scheduled_" key and sets an alarm. Records are grouped by the key prefixes
 * "scheduled_", "local_" and "remote_". The list, cancel and clear methods pick records by those
 * prefixes and always skip the counter key. Several entry points first call init, which registers
 * lifecycle callbacks once per process and marks the app as running.
 */
package com.calranor.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationController
{
	/**
	 * Name of the preferences file that holds the id counter and every notification record.
	 */
	public static final String PREFS_NOTIF = "Ubimobile_Notifications";
	/**
	 * Key of the counter that hands out notification ids. Every prefix scan below skips it
	 * explicitly.
	 */
	public static final String PREFS_NOTIF_ID = "Ubimobile_Notification_Id";
	public static final String PREFS_NOTIF_REFRESH_TOKEN ="Ubimobile_Notification_RefreshToken";
	public static final String LOG_TAG = "[NOTIFICATION]";

	public static final String REGISTERED_APP_VERSION = "Ubimobile_Notification_App_Version";
	public static final String PREFS_NOTIF_REGID = "Ubimobile_Notification_RegId";
	/**
	 * Static guard, so lifecycle callbacks are registered at most once per process.
	 */
	private static boolean s_isInit = false;

	public enum ApplicationState {
		APP_RUNNING,
		APP_PAUSED
	}

	/**
	 * Public and static, so any class can change it. It starts as paused, and the first init sets
	 * it to running.
	 */
	public static ApplicationState applicationState = ApplicationState.APP_PAUSED;

	private static void init (Activity activity) {
		// Only the first call registers callbacks and sets running. Later calls leave
		// applicationState as it is, even if it has changed since.
		if (s_isInit == false) {
			activity.getApplication().registerActivityLifecycleCallbacks(new NotificationActivityLifeCycleCallbacks());
			applicationState = ApplicationState.APP_RUNNING;
			s_isInit = true;
		}
	}

	/**
	 * Schedule a local notification, with specified waiting time and renewal time (time between each renewal), 0 for no renewal.
	 *
	 * @param inTitle      Title of the notification.
	 * @param inText       Description of the notification.
	 * @param inWaitTime   Time in milliseconds to wait before showing the notification.
	 * @param inRenewTime  Renew interval in second for the notification.
	 * @param inIconName   Name of the app icon (without extension. ex.: my_icon).
	 * @param inSoundName  Name of the sound file (without extension. ex.: my_sound).
	 * @param inTicker     Ticker text of the notification.
	 * @param inVibrate    True if the vibration is used.
	 * @param inHasActions True if the notification is preprocessed by the Handler.
	 * @param inCustomJson Custom JSON data to bind to the notification.
	 */
	public static void ScheduleNotification(String inTitle, String inText, int inWaitTime, int inRenewTime, String inIconName, String inSoundName, String inTicker, boolean inVibrate, boolean inHasActions, String inCustomJson, String inChannelId, String inChannelName) {
		// Requires UnityPlayer.currentActivity to be set; init dereferences it at once.
		Activity activity = UnityPlayer.currentActivity;
		init (activity);

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The extras added below travel with the alarm to NotificationReceiver and are also copied
		// into the stored JSON record.
		Intent intent = new Intent(activity, NotificationReceiver.class);

		intent.putExtra("title", inTitle);
		intent.putExtra("body", inText);
		intent.putExtra ("icon", inIconName);
		intent.putExtra ("sound", inSoundName);
		intent.putExtra ("ticker", inTicker);
		intent.putExtra("vibrate", inVibrate);
		intent.putExtra("hasAction", inHasActions);
		intent.putExtra("isLocal", true);

		// Set channel Id and channel name
		String channelName = (null == inChannelName) ? "default" : inChannelName;
		// A null channel id or channel name falls back to "default".
		String channelId = (null == inChannelId) ? "default" : inChannelId;
		intent.putExtra("channelId", channelId);
		intent.putExtra("channelName", channelName);

		if (inCustomJson != null)
		{
			intent.putExtra ("custom", inCustomJson);
		}

		Context context = activity.getApplicationContext();
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The next id is the stored counter plus one, so it starts at 1 when no counter exists; a
		// counter of 4 gives id 5. The id is used as an intent extra, as the record key suffix and
		// as the PendingIntent request code.
		int id = preferences.getInt(PREFS_NOTIF_ID, 0) + 1;
		intent.putExtra ("notificationId", id);
		editor.putInt(PREFS_NOTIF_ID, id);

		// Copies every extra, including notificationId, into a JSON object. A value that
		// JSONObject rejects is left out, and the rest are still kept.
		Bundle bundle = intent.getExtras();
		JSONObject jsonObject = new JSONObject();

		for (String key : bundle.keySet()) {
			try {
				jsonObject.put(key, bundle.get(key));
			} catch (JSONException e) {
				// We catch it to do nothing
			}
		}

		editor.putString("scheduled_" + id, jsonObject.toString());
		// The counter and the record are written in one asynchronous apply, so both land together.
		editor.apply();

		// A renew time of 0 sets a one-shot alarm; any other value sets a repeating one. Both
		// first fire at wall-clock time now plus inWaitTime milliseconds, so a wait of 60000 fires
		// one minute later.
		if (inRenewTime == 0) {
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + inWaitTime, PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_IMMUTABLE));
		} else {
			// Seconds times 1000 in long arithmetic, so 3600 becomes 3,600,000 ms and long intervals
			// do not wrap.
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + inWaitTime, inRenewTime * 1000L, PendingIntent.getBroadcast(activity, id, intent,PendingIntent.FLAG_IMMUTABLE));
		}
	}

	/**
	 * Returns all notifications associated with the specified `subType`.
	 *
	 * @param subType The sub-type of the notifications to retrieve.
	 * @return An array of JSON strings representing the notifications.
	 */
	private static String[] GetNotifications(String subType) {
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		Map<String, ?> allEntries = prefs.getAll();

		List<String> allEntriesList = new ArrayList<>();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String key = entry.getKey();
			// Keeps entries whose key starts with the given prefix and returns their stored values
			// as strings, in no particular order. With no matching entries the array is empty.
			if (key.equals(PREFS_NOTIF_ID) == false && key.startsWith(subType)) {
				allEntriesList.add(entry.getValue().toString());
			}
		}

		String[] allNotifs = new String[allEntriesList.size()];
		allEntriesList.toArray(allNotifs);

		return allNotifs;
	}

	/**
	 * Retrieves an array of all local notifications.
	 *
	 * @return An array of all local notifications as {@link String} objects.
	 */
	public static String[] GetLocalNotifications() {
		// The three public getters differ only in the prefix they pass.
		return GetNotifications("local_");
	}

	public static String[] GetScheduledNotifications() {
		return GetNotifications("scheduled_");
	}

	public static String[] GetRemoteNotifications() {
		return GetNotifications("remote_");
	}

	public static void CancelLocalNotification(int inId)
	{
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes the stored record first; the removal is applied only at the end, after the alarm
		// has been cancelled.
		editor.remove("scheduled_" + inId);

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent lookup matches on request code and target component, not on extras. So
		// this bare intent with the same id finds the one created by ScheduleNotification.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, inId, new Intent(activity, NotificationReceiver.class),PendingIntent.FLAG_IMMUTABLE);

		if (pendingIntent != null) {
			// Cancelling both the alarm and the PendingIntent also stops later firings of a
			// repeating alarm.
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}

		editor.apply();
	}

	/**
	 * Cancel all local notifications scheduled
	 */
	public static void CancelLocalNotifications()
	{
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		Map<String, ?> allEntries = prefs.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String key = entry.getKey();
			// Matches keys that start with "scheduled". substring(10) drops the 10-character
			// "scheduled_" prefix, so "scheduled_7" yields id 7, which is then cancelled through
			// CancelLocalNotification. A suffix that is not a number makes parseInt throw.
			if (key.equals(PREFS_NOTIF_ID) == false && key.startsWith("scheduled")) {
				String idString = key.substring(10);
				int id = Integer.parseInt(idString);
				CancelLocalNotification (id);
			}
		}
	}

	public static void ClearLocalNotifications()
	{
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Map<String, ?> allEntries = prefs.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String key = entry.getKey();
			// Removes every record whose key starts with "local". Only the preferences change;
			// shown notifications and alarms are left alone.
			if (key.equals(PREFS_NOTIF_ID) == false && key.startsWith("local")) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	public static void ClearLocalNotification(int inId)
	{
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		Map<String, ?> allEntries = prefs.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String key = entry.getKey();
			// Removes the "local" record whose JSON notificationId equals inId. Records that fail
			// to parse, or that lack the field, are logged and kept.
			if (key.equals(PREFS_NOTIF_ID) == false && key.startsWith("local")) {
				String jsonString = String.valueOf(entry.getValue());
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					if (jsonObject.getInt("notificationId") == inId)
					editor.remove(key);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Unable to de-serialize json" + entry.getValue().toString());
				}
			}
		}
		editor.apply();
	}

	/**
	 * Removes the shown notification with this id from the tray, then drops the matching local and
	 * remote records.
	 */
	public static void ClearDeliveredNotification(int inId)
	{
		Activity activity = UnityPlayer.currentActivity;
		init (activity);
		NotificationManager notifManager= (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancel(inId);

		ClearLocalNotification(inId);
		ClearRemoteNotification(inId);
	}

	public static void ClearDeliveredNotifications()
	{
		Activity activity = UnityPlayer.currentActivity;
		init (activity);
		NotificationManager notifManager= (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has shown. Scheduled alarms and
		// "scheduled_" records stay.
		notifManager.cancelAll();

		ClearLocalNotifications();
		ClearRemoteNotifications();
	}

	public static void ClearRemoteNotifications()
	{
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Map<String, ?> allEntries = prefs.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String key = entry.getKey();
			// The same prefix sweep as ClearLocalNotifications, applied to "remote" keys.
			if (key.equals(PREFS_NOTIF_ID) == false && key.startsWith("remote")) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	public static void ClearRemoteNotification(int inId)
	{
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Map<String, ?> allEntries = prefs.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String key = entry.getKey();
			// The same id match as ClearLocalNotification, applied to "remote" records. A parse
			// failure is logged and the record is kept.
			if (key.equals(PREFS_NOTIF_ID) == false && key.startsWith("remote")) {
				String jsonString = String.valueOf(entry.getValue());
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					if (jsonObject.getInt("notificationId") == inId)
						editor.remove(key);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Unable to de-serialize json" + entry.getValue().toString());
				}
			}
		}
		editor.apply();
	}

	public static boolean AreNotificationsEnabled()
	{
		Activity activity = UnityPlayer.currentActivity;
		init (activity);
		// Reports whether the user allows this app's notifications at the app level; individual
		// channels are not checked.
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity.getApplicationContext());

		return notificationManager.areNotificationsEnabled();
	}
}
