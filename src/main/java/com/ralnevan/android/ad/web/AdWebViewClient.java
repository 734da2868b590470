/*
 * Wraps a WebView and a WebViewCallback. loadAdUrl clears the failed flag and readiness before
 * loading. onPageFinished marks the ad ready only for the ad page itself and only if no error came
 * during that load, and onReceivedError sets the flag so a later finish does not report success.
 * Every other URL the page navigates to is sent out of the app instead of loading in the view.
 */
package com.ralnevan.android.ad.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.utils.RalnevanLog;

/**
 * Loads an ad page into its web view and reports through the ad's callback: ready when the page
 * finishes, a failure and the network error on a load error. A link the ad opens goes out through
 * RalnevanProxyActivity; ngcore:///dismiss_window cancels the popup.
 */
public class AdWebViewClient extends WebViewClient {

	/**
	 * What the ad (popup dialog or icon list) lets this client read and change.
	 */
	public interface WebViewCallback {
		void onLoadStarted();

		void setReady(boolean ready);

		boolean isReady();

		RalnevanAdListener getAdListener();

		RalnevanAd getAd();

		/** @return whether url is the ad page itself, which loads inside the web view. */
		boolean shouldOverrideUrl(String url);

		void showNetworkErrorDialog(WebView view);

		/** Only a popup has something to cancel. */
		default void cancelPopup() {
		}

		/** Only a popup shows an error page. */
		default void loadErrorPage(WebView view) {
		}

		default void onPageLoaded() {
		}

		default void stopWebView(WebView view) {
			view.stopLoading();
		}
	}

	private static final String DISMISS_WINDOW = "ngcore:///dismiss_window";

	private final WebView webView;
	private final WebViewCallback callback;
	/**
	 * Set by onReceivedError and cleared only by loadAdUrl, so it covers one load.
	 */
	private boolean failed;

	public AdWebViewClient(WebView webView, WebViewCallback callback) {
		this.webView = webView;
		this.callback = callback;
	}

	public void loadAdUrl(String url) {
		RalnevanLog.debug("AdWebViewClient", "loadAdUrl: " + url);
		failed = false;
		callback.setReady(false);
		callback.onLoadStarted();
		webView.loadUrl(url);
	}

	public void stopLoading() {
		callback.stopWebView(webView);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Checked before shouldOverrideUrl, so the dismiss URL never loads or leaves the app; only
		// popups do anything in cancelPopup.
		if (url.startsWith(DISMISS_WINDOW)) {
			callback.cancelPopup();
			return true;
		}
		if (callback.shouldOverrideUrl(url)) {
			// Returning false lets the WebView load the ad page itself.
			return false;
		}
		RalnevanAdListener listener = callback.getAdListener();
		if (listener != null) {
			listener.onLeaveApplication(callback.getAd());
		}
		RalnevanProxyActivity.out(url, view.getContext());
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Pages that are not the ad page, such as a page reached by redirect, finish without
		// marking the ad ready.
		if (failed || !callback.shouldOverrideUrl(url)) {
			return;
		}
		callback.setReady(true);
		RalnevanAdListener listener = callback.getAdListener();
		if (listener != null) {
			listener.onReceiveAd(callback.getAd());
		}
		callback.onPageLoaded();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		RalnevanLog.error("AdWebViewClient", "onReceivedError " + errorCode + ": " + description + " in " + failingUrl);
		// The WebView can still call onPageFinished after an error, and this flag keeps that call
		// from reporting the ad as received.
		failed = true;
		callback.setReady(false);
		RalnevanAdListener listener = callback.getAdListener();
		if (listener != null) {
			listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.NETWORK_ERROR);
		}
		callback.showNetworkErrorDialog(view);
	}
}
