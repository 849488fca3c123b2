// Stand-in for PartyTrack's tracking SDK (it.partytrack.sdk.Track), which no registry here serves:
// only the members this app calls, each logging what it was handed under the tag "Track".
package it.partytrack.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Track {
	private static final String TAG = "Track";

	public static void start(Context context, int appId, String appKey, Intent intent) {
		Log.i(TAG, "start " + appId + " " + appKey + " " + intent);
	}

	public static void setDebugMode(boolean debugMode) {
		Log.i(TAG, "setDebugMode " + debugMode);
	}

	public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
		Log.i(TAG, "payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " " + itemNum);
	}

	public static void event(int eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
