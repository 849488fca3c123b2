/*
 * Drives push and local notifications end to end under Robolectric. A push goes through a real
 * broadcast to GCMBroadcastReceiver, and the service intent it started is then run by hand. A
 * local notification is registered through BQNotification, its scheduled alarm is fired, and the
 * BQLocalNotificationService intent that results is run the same way. Assertions read the shadow
 * NotificationManager, the shadow AlarmManager and the last line logged under the Main tag.
 */
package com.vellafen.spmoja010;

import static android.os.Looper.getMainLooper;
import static com.vellafen.spmoja010.FreshApp.lastLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import java.util.List;
import jp.co.zenledex.bisque.lib.BQLocalNotificationService;
import jp.co.zenledex.bisque.lib.BQNotification;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Application app;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;
    private BQNotification local;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        local = new BQNotification(app);
    }

    // The system delivers the GCM broadcast; the receiver's wakeful service start is then run.
    private void push(Intent extras) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras));
        // Robolectric queues the broadcast delivery on the main looper, so idling runs onReceive
        // before the started service is looked up.
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the IntentService is created here and its
        // handleIntent is called with the exact intent the receiver passed.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    private static String opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void pushMessageIsPostedAndReachesMainOnTheMainThread() {
        Robolectric.buildActivity(Main.class).setup();
        push(new Intent().putExtra("message", "A gift arrived"));

        Notification n = notifications.getNotification(R.string.app_name);
        assertEquals("spmoja010", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A gift arrived", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Main.class.getName(), opens(n));
        assertEquals("callbackForReceiveNotification: A gift arrived", lastLog("Main"));
    }

    @Test
    public void pushWithoutDispatcherOpensTheStartupActivityAndDropsSendErrors() {
        // No activity was built, so the dispatcher is still null from FreshApp.reset. The message
        // must still be posted, and the send_error push after it must be dropped without throwing.
        push(new Intent().putExtra("message", "Welcome"));
        push(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));

        assertEquals("com.vellafen.spmoja010.Main", opens(notifications.getNotification(R.string.app_name)));
    }

    @Test
    public void sendErrorReachesMainAndDeletedMessagesPostNothing() {
        Robolectric.buildActivity(Main.class).setup();
        push(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // A deleted_messages push carries a count but must produce neither a callback nor a
        // notification. The last Main log line stays the send_error one, and the manager holds
        // nothing.
        push(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));

        assertEquals("callbackForReceiveNotificationError: SERVICE_NOT_AVAILABLE", lastLog("Main"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void localNotificationFiresAtItsTimeWithOneAlarmPerKey() {
        local.registLocalNotification(1900000000L, "stamina", "Stamina is full", "Ready", "#FF8800", 3, Main.class.getName());
        // Same key, one hour later: the earlier alarm must be replaced, not joined, so a single
        // alarm remains at the later time.
        local.registLocalNotification(1900003600L, "stamina", "Stamina is full", "Ready", "#FF8800", 3, Main.class.getName());

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC, scheduled.get(0).getType());
        // Registration takes seconds and the alarm takes milliseconds, so 1900003600 becomes
        // 1900003600000.
        assertEquals(1900003600000L, scheduled.get(0).getTriggerAtMs());
        fire(scheduled.get(0));

        Notification n = notifications.getNotification("stamina", 3);
        // The argument order matters here: the third registration argument is the text and the
        // fourth is the title.
        assertEquals("Ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", n.extras.getString(Notification.EXTRA_TEXT));
        // The colour string #FF8800 is parsed with full alpha, which gives 0xFFFF8800.
        assertEquals(0xFFFF8800, n.color);
    }

    /**
     * Firing only sends the alarm's PendingIntent, so the service it starts is then run by hand,
     * as in push.
     */
    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(BQLocalNotificationService.class, started).create().handleIntent();
    }

    @Test
    public void cancelRemovesOnlyThatKeysAlarm() {
        local.registLocalNotification(1900000000L, "stamina", "Stamina is full", "Ready", "", 3, Main.class.getName());
        local.registLocalNotification(1900000000L, "event", "The event starts", "Event", "", 4, Main.class.getName());
        local.cancelLocalNotification("stamina", 3);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm's intent carries the key under this extra, which is how the remaining alarm is
        // shown to be the event one.
        assertEquals("event", shadowOf(scheduled.get(0).operation).getSavedIntent()
                .getStringExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_KEY"));
    }

    @Test
    public void openingTheLocalNotificationLaunchesMainWhichClearsIt() {
        local.registLocalNotification(1900000000L, "stamina", "Stamina is full", "Ready", "", 3, Main.class.getName());
        fire(alarms.peekNextScheduledAlarm());
        Intent open = shadowOf(notifications.getNotification("stamina", 3).contentIntent).getSavedIntent();

        // Launching Main with the notification's own intent lets handleLocalNotification in
        // onCreate find and cancel the stamina notification.
        Robolectric.buildActivity(Main.class, open).setup();

        assertNull(notifications.getNotification("stamina", 3));
        assertFalse(local.handleLocalNotification(new Intent(app, Main.class)));
    }

    @Test
    public void localNotificationMissingAFieldPostsNothing() {
        // The title is null, so when the alarm fires the service must post nothing at all rather
        // than a notification with a missing field.
        local.registLocalNotification(1900000000L, "stamina", "Stamina is full", null, "", 3, Main.class.getName());
        fire(alarms.peekNextScheduledAlarm());

        assertEquals(0, notifications.size());
    }
}
