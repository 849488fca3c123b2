/*
 * The handler is bound to the main looper when the class first loads, so whatever a caller posts
 * to it runs on the main thread.
 */
package jp.co.zenledex.bisque.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Where GCMIntentService finds the dispatcher, and the main-thread handler it posts the callbacks
 * on. The dispatcher stays null until the app's activity sets itself.
 */
public class BQNotificationDispatcherNotify {
	public static BQNotificationDispatcher dispatcher = null;
	public static Handler handler = new Handler(Looper.getMainLooper());
}
