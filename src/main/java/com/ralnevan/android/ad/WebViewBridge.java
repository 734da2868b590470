/*
 * Adapts the popup dialog to AdWebViewClient's callback interface: the client calls in to flip the
 * dialog's loading and ready flags, reach its ad listener, cancel it, and decide which URLs are
 * popup URLs. On network failure it either renders an inline error page or shows an alert whose OK
 * button, through NetworkErrorCallback, renders that same page.
 */
package com.ralnevan.android.ad;

import android.webkit.WebView;

import com.ralnevan.android.DialogManager;
import com.ralnevan.android.ad.web.AdWebViewClient;
import com.ralnevan.android.utils.RalnevanLog;
import com.ralnevan.android.utils.StringResources;

final class WebViewBridge implements AdWebViewClient.WebViewCallback {
    final RalnevanAdPopupDialog dialog;

    WebViewBridge(RalnevanAdPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onLoadStarted() {
        this.dialog.loading = true;
    }

    @Override
    public final void setReady(boolean flag) {
        this.dialog.ready = flag;
    }

    @Override
    public final boolean isReady() {
        return this.dialog.isReady();
    }

    @Override
    public final void cancelPopup() {
        this.dialog.cancel();
    }

    @Override
    public final RalnevanAdListener getAdListener() {
        return this.dialog.adListener;
    }

    @Override
    public final RalnevanAd getAd() {
        return this.dialog;
    }

    @Override
    public final boolean shouldOverrideUrl(String url) {
        return RalnevanAdPopupDialog.isPopupUrl(url);
    }

    @Override
    public final void loadErrorPage(WebView webView) {
        String title = StringResources.localize("ネットワークエラー");
        String message = StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
        // loadData without base64 treats the data as percent-encoded, so %23 is needed for the '#'
        // in the color; a tap anywhere on the body replaces the page location with the ngcore
        // dismiss_window URL.
        webView.loadData("<html lang=\"ja\"><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"><title>" + title + "</title></head><body onClick=\"(function(){location.replace(\'ngcore:///dismiss_window\');})();\" onload=\"(function(){document.body.style.backgroundColor=\'%23ffffff\';})();\"><div align=\"center\"><h3>" + title + "</h3><p>" + message + "</p></div></body></html>", "text/html; charset=utf-8", "UTF-8");
    }

    @Override
    public final void showNetworkErrorDialog(WebView webView) {
        try {
            String title = StringResources.localize("ネットワークエラー");
            String message = StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
            String ok = StringResources.localize("OK");
            DialogManager.getInstance().showAlert(title, message, ok, new NetworkErrorCallback(this, webView));
            // Runs only after showAlert returns; if anything throws, the catch logs and loading is
            // not stopped.
            this.dialog.stopLoading();
        }
        catch(Exception e) {
            RalnevanLog.error("AdPopUpDialog", "Could not show network error dialog.");
        }
    }
}
