/*
 * Two callbacks, one for a delivered message and one for an error string, both run on the main
 * thread.
 */
package jp.co.zenledex.bisque.lib;

/**
 * Receives push results from GCMIntentService. Its object's class is also the activity that a
 * push notification opens.
 */
public interface BQNotificationDispatcher {
	public void callbackForReceiveNotification(final String message);
	public void callbackForReceiveNotificationError(final String error);
}
