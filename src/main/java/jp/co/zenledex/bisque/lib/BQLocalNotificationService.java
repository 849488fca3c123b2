/*
 * Builds and posts a local notification from an alarm-started intent whose extras
 * BQNotification.registLocalNotification sets. It reads the key, message, title, optional icon
 * colour, id and activity class name. It posts nothing unless all but the colour are present and
 * the id is not -1. Tapping the notification opens that activity with a typed intent, which
 * BQNotification.handleLocalNotification recognises by its prefix.
 */
package jp.co.zenledex.bisque.lib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

public class BQLocalNotificationService extends IntentService {
	private static final String TAG = "BQNotificationService";

	public BQLocalNotificationService() {
		super(TAG);
	}
	
	public BQLocalNotificationService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Resolves the app's ic_statusbar drawable by name; getIdentifier returns 0 when no such
		// resource exists.
		int drawableId = context.getResources().getIdentifier("ic_statusbar", "drawable", context.getPackageName());

	    String _key = intent.getStringExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_KEY");
	    String _message = intent.getStringExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_MESSAGE");
	    String _title = intent.getStringExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_TITLE");
	    String _iconColor = intent.getStringExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_ICON_COLOR");
	    int _id = intent.getIntExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_ID", -1);
	    String _activityName = intent.getStringExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_ACTIVITY_NAME");

	    if( _key != null && _message != null && _title != null && _id != -1 && _activityName != null) {
			Class<?> notificationClass = null;
			try {
				// The name must be fully qualified, e.g. com.example.MainActivity. An unknown
				// class prints the stack trace and posts nothing.
				notificationClass = Class.forName(_activityName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
			// 通知を受けた時に開くアクティビティをセット
			Intent localNotificationIntent =
					new Intent(this, notificationClass)
					.setType("application/vnd.jp.co.zenledex.bisque.lib.local-notification-key-" + _key)
					.putExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_KEY", _key)
					.putExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_MESSAGE", _message)
					.putExtra("jp.co.zenledex.bisque.lib.LOCAL_NOTIFICATION_ID", _id);
			// PendingIntents are matched on component and type but not on extras. The per-key type
			// therefore gives each key its own entry, and FLAG_UPDATE_CURRENT replaces the extras
			// of an earlier one with the same key.
			PendingIntent pendingIntent =
					PendingIntent.getActivity(
									this,
									-1,
									localNotificationIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
								);
	
			// コンテンツの設定
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(this)
							.setDefaults(Notification.DEFAULT_ALL)
							.setContentIntent(pendingIntent)
							.setContentTitle(_title)
							.setContentText(_message)
							.setTicker(_message)
							.setSmallIcon(drawableId)
							.setAutoCancel(true);
			if( _iconColor != null && ! _iconColor.isEmpty() ) {
				// parseColor accepts forms such as #RRGGBB; an unrecognised string throws
				// IllegalArgumentException.
				builder.setColor(Color.parseColor(_iconColor));
			}
			Notification n = builder.build();
			// Replaces the DEFAULT_ALL set on the builder, so vibration is no longer among the
			// defaults.
			n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			// The notification is posted with the key as tag plus the id. A later one with the
			// same pair replaces it, and handleLocalNotification cancels it by that pair.
			NotificationManager nm =
						(NotificationManager)
						this.getSystemService(Context.NOTIFICATION_SERVICE);
	
			// 通知を出す
			nm.notify(_key, _id, n);
		}
	}
	
}
