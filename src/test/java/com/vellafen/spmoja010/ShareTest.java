/*
 * Checks the share intents SKShareHelper starts, as Robolectric records them on the application:
 * plain text, an image served through the app's FileProvider, and the cases where nothing is
 * started. In both shared cases the text is the message and the link joined by a newline.
 */
package com.vellafen.spmoja010;

import static com.vellafen.spmoja010.FreshApp.lastLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import jp.co.zenledex.util.share.SKShareHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
    }

    /**
     * Gives null when no activity was started, which the last test relies on.
     */
    private static Intent shared() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void textIsSharedFromMain() {
        Robolectric.buildActivity(Main.class).setup();
        SKShareHelper.openShareWindow("Stage 3 cleared!", "https://example.com/s/3");

        Intent share = shared();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Stage 3 cleared!\nhttps://example.com/s/3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageIsSharedThroughTheFileProvider() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        File shot = new File(main.getFilesDir(), "shot.png");
        new FileOutputStream(shot).close();
        SKShareHelper.openShareWindowWithImage("Stage 3 cleared!", "https://example.com/s/3", shot.getPath());

        Intent share = shared();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals("Stage 3 cleared!\nhttps://example.com/s/3", share.getStringExtra(Intent.EXTRA_TEXT));
        // The expected URI fixes the provider authority and the files root name that getFilesDir
        // maps to, so a change to either in the provider configuration changes this URI.
        assertEquals(Uri.parse("content://com.vellafen.spmoja010.fileprovider/files/shot.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without this read grant, the app that receives the share could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void nothingIsSharedWithoutContextOrForAFileOutsideTheProvider() {
        // No Main has been built yet, so the share context is still null from FreshApp.reset, and
        // the call must start nothing and throw nothing.
        SKShareHelper.openShareWindow("Stage 3 cleared!", "https://example.com/s/3");
        assertNull(shared());

        Robolectric.buildActivity(Main.class).setup();
        // FileProvider refuses a path outside its roots, so the helper logs the path and starts
        // nothing.
        SKShareHelper.openShareWindowWithImage("Stage 3 cleared!", "https://example.com/s/3", "/etc/hosts");
        assertNull(shared());
        assertEquals("An error occurred in openShareWindowWithImage: /etc/hosts", lastLog("SKShareHelper"));
    }
}
