/*
 * Judges from android.os.Build fields whether the app runs on an emulator, and any single match is
 * enough. PaymentTest sets a fingerprint beginning with generic to reach the path where payment is
 * unavailable.
 */
package jp.co.zenledex.bisque.lib;

import android.os.Build;

public class BQAppPlatformManager {
	// True when the build properties are those of an Android emulator image.
	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.HARDWARE.equals("goldfish")
				|| Build.HARDWARE.equals("ranchu")
				|| Build.PRODUCT.startsWith("sdk");
	}
}
