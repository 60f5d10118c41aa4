package com.calranor.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

// Custom UnityPlayerActivity to hack into the default behavior when activated by a local notif.
public class NotificationCustomActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any player already held is quit and dropped before super.onCreate runs.
		if (mUnityPlayer != null)
		{
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}
		super.onCreate(savedInstanceState);
	}

	// Modify the notification JSON in preferences so the C# code notices than this notification has been opened.
	private void processIntent(Intent i) {
		boolean isNotificationLaunched = i.getBooleanExtra("notificationLaunched", false);

		if (isNotificationLaunched)
		{
			// -1 marks a missing id, and then nothing is written.
			int notificationId = i.getIntExtra("notificationId", -1);

			if (notificationId == -1)
			{
				return;
			}

			SharedPreferences prefs = getApplicationContext().getSharedPreferences("Ubimobile_Notifications", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			// Only an existing local_ record is updated. This preferences name must stay equal to
			// NotificationController.PREFS_NOTIF.
			String notificationData = prefs.getString("local_" + notificationId, null);

			if (notificationData != null) {
				try {
					JSONObject jsonObj = new JSONObject(notificationData);
					jsonObj.put("notificationLaunched", true);
					editor.putString("local_" + notificationId, jsonObj.toString());
					editor.apply();
				} catch (JSONException e) {
					// Handle the exception
					Log.v("[Notification Exception]", e.getMessage());
				}
			}
		}
	}

	// Forward the new intent to the Firebase messaging service, then process it.
    @Override
    protected void onNewIntent(Intent intent) {
		// The new intent goes to the Firebase forwarding service as a RECEIVE action, with its
		// extras and data.
		Intent serviceIntent = new Intent(this, MessageForwardingService.class);
		serviceIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
		serviceIntent.putExtras(intent);
		serviceIntent.setData(intent.getData());
		MessageForwardingService.enqueueWork(this, serviceIntent);

        processIntent (intent);
    }

    // Unity Overridden OnStart
    @Override
    protected void onStart()
    {
        // getIntent keeps returning the launch intent, since setIntent is never called. Processing
        // it again on each start only sets notificationLaunched to true again.
        super.onStart();

        // Also process the intent the activity was started with
        processIntent( getIntent() );
    }
}
