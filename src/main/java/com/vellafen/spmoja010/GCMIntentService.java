package com.vellafen.spmoja010;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.zenledex.bisque.lib.BQNotificationDispatcher;
import jp.co.zenledex.bisque.lib.BQNotificationDispatcherNotify;

/**
 * Handles GCM intents passed on by GCMBroadcastReceiver. A received message is posted as a
 * status-bar notification and also sent to the dispatcher, and send errors go to the dispatcher
 * only.
 */
@SuppressLint("NewApi")
public class GCMIntentService extends IntentService {

	private static final String EXTRA_MESSAGE = "message";
	private static final String EXTRA_ERROR = "error";

	public GCMIntentService() {
		super("GCMIntentService");
	}

	private void handleError(final String _err) {
		// The callback runs on BQNotificationDispatcherNotify.handler's thread, not on this
		// service's worker thread. Without a dispatcher the error is dropped.
		final BQNotificationDispatcher dispatcher = BQNotificationDispatcherNotify.dispatcher;
		if( dispatcher != null ){
			BQNotificationDispatcherNotify.handler.post( new Runnable() {
				@Override
				public void run() {
					dispatcher.callbackForReceiveNotificationError(_err);
				}
			});
		}
	}

	private void handleMessage( Context context, final String _message ) {
		// Notificationを作成してSystemServiceに登録
		NotificationManager mNotificationManager =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_statusbar)
		.setTicker(_message)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true);

		// dispatcherを取得。
		final BQNotificationDispatcher dispatcher = BQNotificationDispatcherNotify.dispatcher;

		// dispactherがあるかどうかで、メインとするアクティビティクラスを変える。
		Class<?> notificationClass = null;
		// When a dispatcher exists, its own class becomes the notification's launch target.
		if( dispatcher != null ) {
			notificationClass = dispatcher.getClass();
		} else {
			// なければメインのアクティビティを立ち上げる。
			// アクティビティのクラス名をstring.xmlから取得する。
			String keyStartedUpActivityName = "notification_startup_activity";
			String mainClassName = getResources().getString(R.string.notification_startup_activity);
			if( mainClassName == null || mainClassName.equals("") ) {
				throw new IllegalStateException("Must define " + keyStartedUpActivityName + " in [string.xml].");
			}
			// The resource is appended to the package name with no separator, so it must start
			// with a dot, e.g. ".Main" gives "com.vellafen.spmoja010.Main".
			String className = getPackageName() + mainClassName;
			try {
				notificationClass = Class.forName( className );
			} catch(ClassNotFoundException e) {
				throw new IllegalStateException("Failed get startup activity class. class name=" + className);
			}
		}

		if( notificationClass != null ) {
			Intent launchIntent = new Intent(context, notificationClass);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The launch intent carries no extras, so the message text reaches the app only
			// through the dispatcher callback.
			PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, launchIntent, 0);
			mBuilder.setContentTitle(context.getString(R.string.app_name))
			.setContentText(_message)
			.setContentIntent(pendingIntent);

			// The id is always R.string.app_name, so each new push replaces the previous
			// notification instead of stacking.
			mNotificationManager.notify(R.string.app_name, mBuilder.build());
		}

		if( dispatcher != null ){
			BQNotificationDispatcherNotify.handler.post( new Runnable() {
				@Override
				public void run() {
					dispatcher.callbackForReceiveNotification(_message);
				}
			});
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Context context = getApplicationContext();
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		// An intent without extras is not handled, but the wake lock below is still released.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type; any message types not
			 * handled here are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				String err = intent.getStringExtra(EXTRA_ERROR);
				// A missing error extra becomes "", so the callback never receives null.
				handleError(err==null?"":err);

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// Deleted messages are ignored.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				// A missing message becomes "", which gives a notification with empty text.
				String msg = intent.getStringExtra(EXTRA_MESSAGE);
				// Post notification of received message.
				handleMessage(context, msg==null?"":msg);
				
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
}
