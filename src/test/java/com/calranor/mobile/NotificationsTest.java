/*
 * Runs NotificationController and NotificationReceiver together under Robolectric. It checks the
 * JSON records they keep in SharedPreferences and the alarms and posted notifications held by
 * Robolectric's shadows. Records are keyed by state and id: scheduled_N, then local_N once
 * delivered, or remote_N for pushes. One counter starting at 1 gives ids to local and remote
 * records alike. Alarms are fired by handing each alarm's saved intent straight to a new receiver.
 * Whether a delivery reaches the tray depends on whether the game is paused.
 */
package com.calranor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.MessageForwardingService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import ubisoft.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private ActivityController<NotificationCustomActivity> game;
    private Context context;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager tray;

    @Before
    public void startTheGame() throws Exception {
        // The controller registers its lifecycle callbacks once per process; each test has a new
        // Application, so the test starts it anew.
        Field isInit = NotificationController.class.getDeclaredField("s_isInit");
        // The field is private and static, so it needs setAccessible and a null target.
        isInit.setAccessible(true);
        isInit.set(null, false);
        // setup() leaves the game resumed, so deliveries are not posted until a test pauses it.
        game = Robolectric.buildActivity(NotificationCustomActivity.class).setup();
        context = game.get().getApplicationContext();
        // This is the same preferences file the controller writes, read back to inspect records.
        prefs = context.getSharedPreferences(NotificationController.PREFS_NOTIF, Context.MODE_PRIVATE);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        tray = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void schedule(String title, int renewSeconds, boolean hasAction) {
        // 60000 ms delay. renewSeconds becomes the alarm's repeat interval, so 3600 gives 3600000
        // ms. hasAction decides whether a paused delivery is posted. The custom JSON is kept as
        // text, and the last two strings are the channel id and name.
        NotificationController.ScheduleNotification(title, title + " body", 60000, renewSeconds, "icon", null, "ticker",
                false, hasAction, "{\"reward\":5}", "events", "Events");
    }

    /** Delivers the next alarm's own intent to the receiver, as Android does when it goes off. */
    private void deliverNextAlarm() {
        // getNextScheduledAlarm removes the alarm it returns, so repeated calls walk the alarms in
        // trigger order. With equal delays that is scheduling order.
        Intent alarmIntent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // Calling onReceive directly runs the delivery synchronously, with no broadcast queue.
        new NotificationReceiver().onReceive(context, alarmIntent);
    }

    private JSONObject record(String key) throws Exception {
        // A missing key gives null, and parsing it throws, so the test fails instead of getting
        // null.
        return new JSONObject(prefs.getString(key, null));
    }

    private static List<String> titles(String[] records) throws Exception {
        String[] titles = new String[records.length];
        for (int i = 0; i < records.length; i++) {
            titles[i] = new JSONObject(records[i]).getString("title");
        }
        // Sorting makes the check independent of the order in which the controller returns
        // records.
        Arrays.sort(titles);
        return Arrays.asList(titles);
    }

    @Test
    public void scheduleStoresTheRecordAndSetsAOneShotOrRepeatingAlarm() throws Exception {
        // Taken before scheduling, so triggerAtTime >= before + 60000 holds however long
        // scheduling takes.
        long before = System.currentTimeMillis();
        schedule("Once", 0, true);
        schedule("Daily", 3600, true);

        JSONObject once = record("scheduled_1");
        assertEquals("Once", once.getString("title"));
        // Ids follow call order, 1 then 2. getString on custom shows it is kept as raw text, not a
        // nested object.
        assertEquals(1, once.getInt("notificationId"));
        assertTrue(once.getBoolean("isLocal"));
        assertEquals("{\"reward\":5}", once.getString("custom"));
        assertEquals(2, record("scheduled_2").getInt("notificationId"));

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // RTC uses wall-clock time and does not wake the device.
            assertEquals(AlarmManager.RTC, alarm.type);
            assertTrue(alarm.triggerAtTime >= before + 60000);
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(NotificationReceiver.class.getName(), intent.getComponent().getClassName());
            // Id 1 was scheduled with renew 0, so its interval is 0 and it fires once. Id 2 had
            // renew 3600 s, so it repeats every 3600000 ms.
            assertEquals(intent.getIntExtra("notificationId", 0) == 1 ? 0 : 3600000, alarm.interval);
        }
    }

    @Test
    public void deliveryIsPostedOnlyWhileTheGameIsPausedAndMovesTheRecordToLocal() throws Exception {
        schedule("Running", 0, true);
        deliverNextAlarm();
        // Delivery moves the record from scheduled_1 to local_1 even though nothing reaches the
        // tray.
        assertNull(prefs.getString("scheduled_1", null));
        assertEquals("Running", record("local_1").getString("title"));
        assertEquals(0, tray.size());

        game.pause();
        schedule("Paused", 0, true);
        schedule("Silent", 0, false);
        // Paused takes id 2 and Silent id 3. Both move to local, but only Paused, which has an
        // action, is posted.
        deliverNextAlarm();
        deliverNextAlarm();
        assertEquals("Silent", record("local_3").getString("title"));
        assertEquals(1, tray.size());
        // The posted notification's id is its record id.
        Notification posted = tray.getNotification(2);
        assertEquals("events", posted.getChannelId());
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
        assertEquals("Paused", posted.extras.getString(Notification.EXTRA_TITLE));

        game.resume();
        schedule("Back", 0, true);
        // With the game resumed again, Back (id 4) is recorded but not posted, so the tray stays
        // at one.
        deliverNextAlarm();
        assertEquals(1, tray.size());
    }

    @Test
    public void listsAndClearsEachKindOnItsOwn() throws Exception {
        schedule("First", 0, true);
        schedule("Second", 0, true);
        schedule("Later", 0, true);
        deliverNextAlarm();
        deliverNextAlarm();
        // A broadcast without isLocal or an id is remote and takes the next id.
        Intent push = new Intent(context, NotificationReceiver.class).putExtra("title", "Push").putExtra("body", "News");
        new NotificationReceiver().onReceive(context, push);

        assertEquals(List.of("First", "Second"), titles(NotificationController.GetLocalNotifications()));
        assertEquals(List.of("Later"), titles(NotificationController.GetScheduledNotifications()));
        assertEquals(List.of("Push"), titles(NotificationController.GetRemoteNotifications()));
        // Three scheduled records used ids 1 to 3, so the push gets 4 from the same counter.
        assertEquals(4, record("remote_4").getInt("notificationId"));

        NotificationController.ClearLocalNotification(2);
        // Each clear removes a record of its own kind only. Later, the scheduled record, is
        // untouched.
        NotificationController.ClearRemoteNotification(4);
        assertEquals(List.of("First"), titles(NotificationController.GetLocalNotifications()));
        assertEquals(0, NotificationController.GetRemoteNotifications().length);
    }

    @Test
    public void clearDeliveredTakesNotificationsFromTheTrayAndKeepsScheduledOnes() throws Exception {
        schedule("First", 0, true);
        schedule("Second", 0, true);
        schedule("Third", 0, true);
        schedule("Later", 0, true);
        game.pause();
        deliverNextAlarm();
        deliverNextAlarm();
        deliverNextAlarm();
        Intent push = new Intent(context, NotificationReceiver.class).putExtra("title", "Push");
        // A push is posted while paused even without a hasAction extra, making four in the tray:
        // ids 1 to 3 and 5.
        new NotificationReceiver().onReceive(context, push);
        assertEquals(4, tray.size());

        NotificationController.ClearDeliveredNotification(1);
        // Id 1 is a local delivery and id 5 the push. Each call removes both the tray entry and
        // the matching record.
        NotificationController.ClearDeliveredNotification(5);
        assertNull(tray.getNotification(1));
        assertNull(tray.getNotification(5));
        assertEquals(List.of("Second", "Third"), titles(NotificationController.GetLocalNotifications()));
        assertEquals(0, NotificationController.GetRemoteNotifications().length);

        // Clears all delivered notifications and local records, but leaves the scheduled record
        // Later (id 4) and its alarm.
        NotificationController.ClearDeliveredNotifications();
        assertEquals(0, tray.size());
        assertEquals(0, NotificationController.GetLocalNotifications().length);
        assertEquals(List.of("Later"), titles(NotificationController.GetScheduledNotifications()));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancelRemovesScheduledRecordsAndTheirAlarms() throws Exception {
        schedule("First", 0, true);
        schedule("Second", 3600, true);
        schedule("Third", 0, true);

        // Cancelling id 2, the repeating one, removes both its record and its alarm. The loop
        // below checks that no remaining alarm carries id 2.
        NotificationController.CancelLocalNotification(2);
        assertEquals(List.of("First", "Third"), titles(NotificationController.GetScheduledNotifications()));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(shadowOf(alarm.operation).getSavedIntent().getIntExtra("notificationId", 0) != 2);
        }

        // Cancelling all removes every scheduled record and every alarm.
        NotificationController.CancelLocalNotifications();
        assertEquals(0, NotificationController.GetScheduledNotifications().length);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void notificationsEnabledFollowsTheSystemSetting() {
        // AreNotificationsEnabled reads the system setting each call, so flipping the shadow flips
        // the result.
        tray.setNotificationsEnabled(false);
        assertFalse(NotificationController.AreNotificationsEnabled());
        tray.setNotificationsEnabled(true);
        assertTrue(NotificationController.AreNotificationsEnabled());
    }

    @Test
    public void openingFromTheNotificationMarksItsRecordLaunched() throws Exception {
        schedule("Tapped", 0, true);
        schedule("Other", 0, true);
        game.pause();
        deliverNextAlarm();
        // The tap intent of notification 1 opens the game activity.
        Intent tap = shadowOf(tray.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(NotificationCustomActivity.class.getName(), tap.getComponent().getClassName());

        // A new activity launched with the tap intent marks local_1 as launched.
        Robolectric.buildActivity(NotificationCustomActivity.class, tap).setup().pause();
        assertTrue(record("local_1").getBoolean("notificationLaunched"));

        deliverNextAlarm();
        Intent second = shadowOf(tray.getNotification(2).contentIntent).getSavedIntent();
        // A tap reaching the running game through newIntent also marks the record. It also
        // forwards an intent carrying the same notificationId to MessageForwardingService with the
        // RECEIVE action.
        game.newIntent(second);
        assertTrue(record("local_2").getBoolean("notificationLaunched"));
        Intent forwarded = shadowOf(game.get()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(2, forwarded.getIntExtra("notificationId", 0));

        // A string snapshot of every preference shows that an intent without notificationId
        // changes nothing.
        String before = prefs.getAll().toString();
        Intent withoutId = new Intent(tap);
        withoutId.removeExtra("notificationId");
        game.newIntent(withoutId);
        assertEquals(before, prefs.getAll().toString());
    }
}
