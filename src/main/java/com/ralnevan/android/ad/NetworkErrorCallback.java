/*
 * Handles the OK button of the network error alert by having the bridge render the inline error
 * page in the same web view.
 */
package com.ralnevan.android.ad;

import android.webkit.WebView;

import com.ralnevan.android.DialogManager;

final class NetworkErrorCallback implements DialogManager.DialogCallback {
    final WebViewBridge bridge;
    final WebView webView;

    NetworkErrorCallback(WebViewBridge bridge, WebView webView) {
        this.bridge = bridge;
        this.webView = webView;
    }

    @Override
    public final void onConfirm() {
        this.bridge.loadErrorPage(this.webView);
    }
}
