/*
 * Launches Main once and checks each hook that onCreate wires. The static dispatcher must be the
 * activity itself, the last Track log line must show the tracker starting with the activity's
 * intent, and payment must report available. A text share issued afterwards must start an
 * ACTION_SEND activity from Main. FreshApp.reset runs first, so a dispatcher or context left
 * behind by another test can't make these checks pass.
 */
package com.vellafen.spmoja010;

import static com.vellafen.spmoja010.FreshApp.lastLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import jp.co.zenledex.bisque.lib.BQNotificationDispatcherNotify;
import jp.co.zenledex.bisque.lib.BQPaymentBridge;
import jp.co.zenledex.util.share.SKShareHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
    }

    @Test
    public void startWiresDispatcherShareTrackingAndPayment() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertSame(main, BQNotificationDispatcherNotify.dispatcher);
        assertEquals("start 0 PARTYTRACK_APP_KEY_PLACEHOLDER " + main.getIntent(), lastLog("Track"));
        assertTrue(BQPaymentBridge.getBridge().isAvailablePayment());
        SKShareHelper.openShareWindow("hi", "https://example.com");
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
    }
}
