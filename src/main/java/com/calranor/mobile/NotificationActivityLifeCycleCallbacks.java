/*
 * Mirrors activity pause and resume into the static NotificationController.applicationState.
 * NotificationsTest shows that this state decides whether a delivered notification is posted or
 * only recorded.
 */
package com.calranor.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps NotificationController.applicationState at APP_RUNNING while an activity is resumed and
 * APP_PAUSED once it pauses.
 */
public class NotificationActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks
{
	@Override
	public void onActivityResumed(Activity activity) {
		// No count of activities is kept, so the last event from any activity wins. During a
		// switch, Android sends the new activity's resume after the old one's pause, which leaves
		// APP_RUNNING.
		NotificationController.applicationState = NotificationController.ApplicationState.APP_RUNNING;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		NotificationController.applicationState = NotificationController.ApplicationState.APP_PAUSED;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
