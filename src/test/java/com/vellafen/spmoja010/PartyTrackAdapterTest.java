/*
 * Turns on debug mode, then checks that a purchase and a tutorial-completion event each reach the
 * tracker, read back as the last line logged under the Track tag. The expected lines fix the order
 * in which the tracker receives the purchase: item, price, currency, then quantity.
 */
package com.vellafen.spmoja010;

import static com.vellafen.spmoja010.FreshApp.lastLog;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartyTrackAdapterTest {
    @Test
    public void debugModePurchasesAndTutorialsReachTheTracker() {
        Context app = RuntimeEnvironment.getApplication();
        PartyTrackAdapter.setDebugMode(true);
        assertEquals("setDebugMode true", lastLog("Track"));
        PartyTrackAdapter.trackPurchased("gem_100", 120.0, 2, "JPY", app);
        assertEquals("payment gem_100 120.0 JPY 2", lastLog("Track"));
        PartyTrackAdapter.trackTutorialCompleted(5, app);
        assertEquals("event 5", lastLog("Track"));
    }
}
