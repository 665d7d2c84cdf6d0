package net.welsalia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/**
 * Hosts the Capacitor bridge and keeps the WebView on the pages {@link NavPolicy} allows.
 */
public class MainActivity extends BridgeActivity {

    static final String SCREEN_PREFS = "welsalia-screen";
    /** Preference key; screenshots are allowed unless it is set to false. */
    static final String ALLOW_SCREENSHOTS = "allowScreenshots";

    /**
     * Sets FLAG_SECURE on the window unless screenshots are allowed, which is the default.
     */
    static void applyScreenshots(Activity a) {
        if (a.getSharedPreferences(SCREEN_PREFS, MODE_PRIVATE)
                .getBoolean(ALLOW_SCREENSHOTS, true)) {
            a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** Intent extra asking for the screen to be turned on for a call. */
    static final String FOR_CALL = "net.welsalia.app.FOR_CALL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only a fresh launch, not a restored one, may wake the screen.
        if (savedInstanceState == null) showForCall(getIntent());
        applyScreenshots(this);

        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(NotifierPlugin.class);
        registerPlugin(CallPlugin.class);
        registerPlugin(LocalAiPlugin.class);
        Edition.register(this);
        super.onCreate(savedInstanceState);

        WebView web = getBridge().getWebView();
        WebSettings settings = web.getSettings();
        // The page gets no access to file or content URLs.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Keeps Android autofill out of the whole WebView tree.
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        getBridge().setWebViewClient(new GuardedClient(getBridge()));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A call launch may arrive while the activity already exists.
        showForCall(intent);
    }

    /**
     * Wake the screen when an explicit launch said a call is happening.
     */
    private void showForCall(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && intent != null
                && intent.getBooleanExtra(FOR_CALL, false)) {
            setTurnScreenOn(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The screen is turned on only for the launch that asked for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setTurnScreenOn(false);
    }

    /**
     * Capacitor's own client, so the bridge keeps working, with every navigation checked
     * against {@link NavPolicy}.
     */
    private static class GuardedClient extends BridgeWebViewClient {
        GuardedClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            return handOff(req.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handOff(Uri.parse(url));
        }

        /** Keeps an allowed URL in the WebView and hands any other to another app. */
        private boolean handOff(Uri url) {
            if (NavPolicy.allows(url.toString())) return false;
            bridge.launchIntent(url);
            return true;
        }

        /**
         * Answers a main-frame request for a disallowed URL with an empty 403, whatever the
         * navigation checks missed.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            if (req.isForMainFrame() && !NavPolicy.allows(req.getUrl().toString())) {
                return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                        new HashMap<>(),
                        new ByteArrayInputStream(new byte[0]));
            }
            return super.shouldInterceptRequest(view, req);
        }

        /**
         * A page starting at a disallowed URL is stopped and replaced by the local start page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!NavPolicy.allows(url)) {
                view.stopLoading();
                view.loadUrl(NavPolicy.START);
                return;
            }
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Checked again once the page has finished, at the URL the WebView is actually at.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!NavPolicy.allows(url)) {
                view.stopLoading();
                view.loadUrl(NavPolicy.START);
                return;
            }
            super.onPageFinished(view, url);
        }
    }
}
