// Stand-in for Capacitor's BridgeWebViewClient: the bridge's own client, with the WebView's defaults.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    protected final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }
}
