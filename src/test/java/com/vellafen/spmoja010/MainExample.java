/*
 * Prints the lifecycle state, the dispatcher Main set and whether payment is available. It then
 * calls the bridge's private requestBillingConfig by reflection and drains the main looper, so the
 * billing reply reaches the shadow, which prints it. Nothing is asserted here, and the output is
 * meant to be read.
 */
package com.vellafen.spmoja010;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import jp.co.zenledex.bisque.lib.BQNotificationDispatcherNotify;
import jp.co.zenledex.bisque.lib.BQPaymentBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches Main under Robolectric and prints what came up (mvn -B test -Dtest=MainExample). */
@RunWith(RobolectricTestRunner.class)
public class MainExample {
    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("Main: " + main.getLifecycle().getCurrentState());
        System.out.println("notification dispatcher: " + BQNotificationDispatcherNotify.dispatcher);
        BQPaymentBridge bridge = BQPaymentBridge.getBridge();
        System.out.println("payment available: " + bridge.isAvailablePayment());

        // The engine asks for the billing country as JNI would; its answer is printed as "engine <- ...".
        Method requestBillingConfig = BQPaymentBridge.class.getDeclaredMethod("requestBillingConfig");
        requestBillingConfig.setAccessible(true);
        requestBillingConfig.invoke(bridge);
        // Runs the callbacks queued on the main looper, and the billing answer arrives through
        // them, so without this nothing would be printed.
        shadowOf(getMainLooper()).idle();
    }
}
