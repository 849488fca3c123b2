/*
 * reset puts the statics that the app and the test doubles keep back to their values at first
 * load. The bridgeInstance and instance fields are nulled by reflection, the push dispatcher and
 * share context are dropped, the FileProvider root cache is emptied, and the store and the
 * recorded engine calls are cleared. lastLog returns the newest message logged under a tag, or
 * null when there is none.
 */
package com.vellafen.spmoja010;

import androidx.core.content.FileProvider;
import com.android.billingclient.api.StandInStore;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import jp.co.zenledex.bisque.engine.ShadowBQPaymentBridge;
import jp.co.zenledex.bisque.lib.BQNotificationDispatcherNotify;
import jp.co.zenledex.bisque.lib.BQPaymentBridge;
import jp.co.zenledex.bisque.lib.payment.BQBillingRepository;
import jp.co.zenledex.util.share.SKShareHelper;
import org.robolectric.shadows.ShadowLog;

/** Robolectric keeps static state between tests: each test starts from a process that has just begun. */
final class FreshApp {
    static void reset() throws ReflectiveOperationException {
        clear(BQPaymentBridge.class, "bridgeInstance");
        clear(BQBillingRepository.class, "instance");
        BQNotificationDispatcherNotify.dispatcher = null;
        SKShareHelper.setContext(null);
        Field roots = FileProvider.class.getDeclaredField("sCache"); // roots under an earlier test's data dir
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        StandInStore.INSTANCE.clear();
        ShadowBQPaymentBridge.calls.clear();
    }

    /**
     * Works only on static fields, because the null receiver passed to set makes a non-static
     * field throw.
     */
    private static void clear(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }
}
