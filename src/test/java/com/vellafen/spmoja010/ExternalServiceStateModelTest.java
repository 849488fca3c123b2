/*
 * Checks ExternalServiceStateModel's on/off flags against the app's SharedPreferences file
 * external_state. A write must land there under the flag's own name, enable and disable must read
 * back as true and false, and a flag never written must read true.
 */
package com.vellafen.spmoja010;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalServiceStateModelTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void flagsAreStoredInTheAppsPreferences() {
        ExternalServiceStateModel.setState("push", false, app);
        // Reads with a default of true, so a pass proves the false was actually stored and not
        // just defaulted.
        assertFalse(app.getSharedPreferences("external_state", Context.MODE_PRIVATE).getBoolean("push", true));
        ExternalServiceStateModel.enableState("push", app);
        assertTrue(ExternalServiceStateModel.getState("push", app));
        ExternalServiceStateModel.disableState("push", app);
        assertFalse(ExternalServiceStateModel.getState("push", app));
    }

    @Test
    public void aFlagNeverSetReadsTrue() {
        assertTrue(ExternalServiceStateModel.getState("tracking", app));
    }
}
