/*
 * WebView preset for SDK screens, with all of its setup done once in the constructor.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;

/**
 * The web view of every SDK screen: JavaScript and DOM storage on, and the SDK named in the user
 * agent so that the platform's pages know it.
 */
public class RalnevanWebView extends WebView {
	public RalnevanWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Appends to the default agent instead of replacing it, so the result reads as the default
		// string followed by " RalnevanSDK/" and the version.
		settings.setUserAgentString(settings.getUserAgentString() + " RalnevanSDK/" + Ralnevan.getSdkVersion());
	}
}
