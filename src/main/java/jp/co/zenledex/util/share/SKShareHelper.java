/*
 * Sends text plus a link, and optionally a PNG image, to the platform share sheet through
 * ACTION_SEND intents started from a statically stored activity; setContext must run first, or
 * both share methods silently do nothing.
 */
package jp.co.zenledex.util.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class SKShareHelper
{
    private static final String TAG = "SKShareHelper";
    /**
     * Null until setContext is called; a later call replaces it.
     */
    private static Activity m_context = null;

    public static void setContext(final Activity context)
    {
        m_context = context;
    }

	public static void openShareWindow(final String text, final String url) 
	{
    	if (m_context != null)
    	{
	        try
	        {
	            Intent intent = new Intent();
	            intent.setAction(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            // Text and url are joined by a newline, so "Hi" and "a.jp" become "Hi\na.jp".
	            intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
	            m_context.startActivity(intent);
	        }
	        catch (Exception e)
	        {
	            // Failures such as no app handling the intent are only logged, so callers get no
	            // signal.
	            Log.e(TAG, "An error occurred in openShareWindow", e);
	        }
    	}
    }

    public static void openShareWindowWithImage(final String text, final String url, final String imagePath) {
        if (m_context != null)
        {
            try
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                File file = new File(imagePath);
                // The authority must match the FileProvider declared in the manifest
                Uri uri = FileProvider.getUriForFile(m_context, "com.vellafen.spmoja010.fileprovider", file);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                m_context.startActivity(intent);
            }
            catch (Exception e)
            {
                Log.e(TAG, "An error occurred in openShareWindowWithImage: "+imagePath, e);
            }
        }
    }
}
