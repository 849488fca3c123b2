/*
 * Wires the app's static hooks as the activity is created, and only logs the push results it is
 * handed. onCreate makes itself the push dispatcher and share context first, then passes its
 * launch intent both to PartyTrackAdapter and to BQNotification, which clears the local
 * notification the intent came from. Tests read the lines logged under the Main tag to tell which
 * callback ran and with what text.
 */
package com.vellafen.spmoja010;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.zenledex.bisque.lib.BQNotification;
import jp.co.zenledex.bisque.lib.BQNotificationDispatcher;
import jp.co.zenledex.bisque.lib.BQNotificationDispatcherNotify;
import jp.co.zenledex.bisque.lib.BQPaymentBridge;
import jp.co.zenledex.util.share.SKShareHelper;

/**
 * The launcher activity: receives push callbacks, is the share window's context, starts tracking
 * and payment, and consumes the local notification that launched it.
 */
public class Main extends AppCompatActivity implements BQNotificationDispatcher {
	private static final String TAG = "Main";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BQNotificationDispatcherNotify.dispatcher = this;
		SKShareHelper.setContext(this);
		PartyTrackAdapter.startTracker(this, getIntent());
		BQPaymentBridge.getBridge().setup(getApplication(), this);
		new BQNotification(getApplicationContext()).handleLocalNotification(getIntent());
	}

	@Override
	public void callbackForReceiveNotification(final String message) {
		Log.i(TAG, "callbackForReceiveNotification: " + message);
	}

	@Override
	public void callbackForReceiveNotificationError(final String error) {
		Log.i(TAG, "callbackForReceiveNotificationError: " + error);
	}
}
