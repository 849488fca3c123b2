/*
 * Static wrappers over the PartyTrack Track SDK. They start tracking with the app id and key from
 * manifest meta-data, switch debug mode, and report purchases and completed tutorials.
 */
package com.vellafen.spmoja010;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import it.partytrack.sdk.Track;

public class PartyTrackAdapter {
	public static void startTracker (Context context, Intent intent) {
	    PackageManager pm;
		try {
			pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        // PARTYTRACK_APP_ID is read as a string and parsed as an int. A non-numeric value
	        // throws NumberFormatException, which the catch below does not handle.
	        Track.start(context, Integer.parseInt(ai.metaData.getString("PARTYTRACK_APP_ID")), ai.metaData.getString("PARTYTRACK_APP_KEY"), intent);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	public static void setDebugMode(boolean isDebug) {
		Track.setDebugMode(isDebug);
	}
	
	public static void trackPurchased(String name, double price, int nItemNum, String currency, Context context) {
		// The price is narrowed to float, and the item count is passed last, in the order
		// Track.payment takes.
		Track.payment(name, (float)price, currency, nItemNum);
	}
	
	//チュートリアル完了　完了したチュートリアルIDを送信する
	public static void trackTutorialCompleted(int tutorialID, Context context) {
		Track.event(tutorialID);
	}	
}
