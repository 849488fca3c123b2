/*
 * Schedules, recognises and cancels local notifications through one context.
 * registLocalNotification sets an alarm that starts BQLocalNotificationService with the
 * notification fields as extras. That intent's type is a fixed prefix plus the key. The service
 * posts the notification, and when the launched activity passes its intent to
 * handleLocalNotification, the posted notification is removed. cancelLocalNotification rebuilds
 * the same typed intent to cancel a pending alarm.
 */
package jp.co.zenledex.bisque.lib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class BQNotification {
	/**
	 * Prefix of the intent MIME type; appending the key makes both alarms and launch intents
	 * distinct per key.
	 */
	private static final String NOTIFICATION_KEY_PREFIX = "application/vnd.jp.co.zenledex.bisque.lib.local-notification-key-";
	
    private Context context;
    
    public BQNotification(Context applicationContext) {
        context = applicationContext;
    }

    public void registLocalNotification(
    		long delayTime,
            String key,
            String message,
            String title,
            String iconColor,
            int id,
            String activityName )
    {
        Intent intent =
                new Intent(context, BQLocalNotificationService.class)
                .setType(NOTIFICATION_KEY_PREFIX + key)
                .putExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_KEY", key)
                .putExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_MESSAGE", message)
                .putExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_TITLE", title)
                .putExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_ICON_COLOR", iconColor)
                .putExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_ID", id)
                .putExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_ACTIVITY_NAME", activityName);
        // The request code is fixed at -1, so the type is what separates alarms. Registering the
        // same key again updates the extras via FLAG_UPDATE_CURRENT, and AlarmManager.set on a
        // matching PendingIntent replaces the earlier trigger time.
        PendingIntent pending =
                PendingIntent.getService(context,
                                         -1,
                                         intent,
                                         PendingIntent.FLAG_UPDATE_CURRENT );

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC reads the trigger as wall-clock milliseconds since the epoch, so delayTime is taken
        // as seconds on that clock: 90 gives 90000. RTC alarms do not wake a sleeping device.
        long triggerAtMillis = delayTime * 1000;
        am.set(AlarmManager.RTC, triggerAtMillis, pending);
    }

    public boolean handleLocalNotification(Intent intent) {
        String intentType = intent.getType();
        String key = intent.getStringExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_KEY");
        String message = intent.getStringExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_MESSAGE");
        int id = intent.getIntExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_ID", -1);

        // The title is not required here, because the launch intent built by
        // BQLocalNotificationService carries only the key, message and id. The type prefix keeps
        // out unrelated intents that happen to have matching extras.
        if(intentType != null &&
           key != null &&
           message != null &&
           id != -1 &&
           intentType.startsWith(NOTIFICATION_KEY_PREFIX)) {
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the notification using the same tag and id it was posted with.
            nm.cancel(key, id);
            callbackForReceiveLocalNotification(key, message);
            // Returning true tells the caller that the intent was a local-notification launch and
            // has been handled.
            return true;
        }
        
        return false;
    }
    
    public void cancelLocalNotification( String key, int id ) {
        // Only the component and type are needed to match the registered PendingIntent, since
        // extras take no part in the match.
        Intent intent =
                new Intent(context, BQLocalNotificationService.class)
                .setType(NOTIFICATION_KEY_PREFIX + key);
        PendingIntent pending =
                PendingIntent.getService(context,
                                         -1,
                                         intent,
                                         PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
    }

    private void callbackForReceiveLocalNotification(String key, String message) {
    }
}
