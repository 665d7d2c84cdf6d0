/*
 * Robolectric tests of MainActivity's start-up. After setup the bridge holds all six plugins, the
 * WebView has file and content access turned off and has loaded the app's own origin, and the
 * WebViewClient keeps navigation there: foreign main-frame links go to another app, foreign
 * requests get a 403, and a page that starts off the origin sends the WebView back home. A second
 * test checks that the screen flags follow the stored screenshot setting and the call extra.
 */
package net.welsalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * A minimal request in which only the URL and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchRegistersThePluginsAndGuardsTheWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        // The last two names are the plugins Edition registers.
        for (String name : new String[] {"AppUpdater", "Notifier", "Call", "LocalAI", "PhoneFiles", "Assist"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        WebView web = bridge.getWebView();
        assertFalse(web.getSettings().getAllowFileAccess());
        assertFalse(web.getSettings().getAllowContentAccess());
        assertEquals("https://localhost/", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A path with a query on the app's own origin stays in the WebView (false means not
        // overridden).
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://localhost/chat?x=1", true)));
        // A foreign address is taken over and started as an activity with that URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/", true)));
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        // A host that merely begins with the app's host name is still foreign.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost.example.com/"));
        // A foreign request gets a 403 response, while the app's own gets null and loads normally.
        assertEquals(403, client.shouldInterceptRequest(web, request("https://example.com/", true)).getStatusCode());
        assertNull(client.shouldInterceptRequest(web, request("https://localhost/app.js", true)));

        web.loadUrl("https://localhost/settings");
        // A page starting on a foreign address makes the WebView load its home page, while one on
        // its own origin is left to load.
        client.onPageStarted(web, "https://example.com/", null);
        assertEquals("https://localhost/", shadowOf(web).getLastLoadedUrl());
        web.loadUrl("https://localhost/settings");
        client.onPageStarted(web, "https://localhost/settings", null);
        assertEquals("https://localhost/settings", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void screenFollowsTheScreenshotSettingAndTheCallExtra() {
        // commit writes synchronously, so the setting is stored before the activity is built and
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SCREEN_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(MainActivity.ALLOW_SCREENSHOTS, false).commit();
        Intent forCall = new Intent().putExtra(MainActivity.FOR_CALL, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, forCall).setup().get();
        // Screenshots are off, so the window is marked secure.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }
}
