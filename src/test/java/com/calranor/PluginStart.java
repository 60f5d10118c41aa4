/*
 * Smoke run of the plug-in under Robolectric. It brings the game activity up and registers
 * keyboard callbacks that print. It then schedules one notification and prints the scheduled list,
 * the system's notification setting and the free internal space. It asserts nothing, so it passes
 * unless a call throws.
 */
package com.calranor;

import android.app.Activity;

import com.calranor.abudhabi.storageutilities.StorageUtilities;
import com.calranor.keyboardvisibilityevents.KeyboardVisibilityCallbacks;
import com.calranor.keyboardvisibilityevents.KeyboardVisibilityEvents;
import com.calranor.mobile.NotificationController;
import com.calranor.mobile.NotificationCustomActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plug-in as Android launches the game, then makes the calls that the game's scripts
 * make at start. Run with: mvn -q test -Dtest=PluginStart
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume. UnityPlayer.currentActivity
        // is only filled in when a UnityPlayer is made, so it is read after this line.
        Robolectric.buildActivity(NotificationCustomActivity.class).setup();
        Activity activity = UnityPlayer.currentActivity;

        new KeyboardVisibilityEvents(activity, new KeyboardVisibilityCallbacks() {
            @Override
            public void OnKeyboardVisible(int heightChange, int widthChange) {
                System.out.println("Keyboard visible: " + heightChange + " x " + widthChange);
            }

            @Override
            public void OnKeyboardHidden() {
                System.out.println("Keyboard hidden");
            }
        });
        // 3600000 ms is a one-hour delay. The 0 after it is the repeat interval in seconds, so the
        // alarm fires once. The JSON string is stored verbatim as the record's custom field.
        NotificationController.ScheduleNotification("Your troops are ready", "Come back to the battle", 3600000, 0,
                "notification_icon", null, "Troops ready", true, true, "{\"event\":\"troops\"}", "events", "Events");

        System.out.println("Scheduled notifications: " + Arrays.toString(NotificationController.GetScheduledNotifications()));
        System.out.println("Notifications enabled: " + NotificationController.AreNotificationsEnabled());
        // false reads the internal data directory; true would read external storage.
        System.out.println("Available space: " + StorageUtilities.availableSpace(false) + " bytes");
    }
}
