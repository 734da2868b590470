/*
 * Shows cross-promotion icons in a transparent WebView that fills this RelativeLayout. loadAd
 * checks that the runtime is ready and a frame id is set, then loads the server's icon-list page
 * for that frame through an AdWebViewClient. That client reports back through a WebViewCallback,
 * which updates the ready and loading flags and exposes the listener. While attached to a window,
 * the view registers with ActivityLifecycleHub so the WebView is resumed and paused along with its
 * hosting activity. It unregisters on detach or when that activity is destroyed.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.ActivityLifecycleHub.ActivityLifecycleAdapter;
import com.ralnevan.android.ActivityLifecycleHub.ActivityLifecycleListener;
import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.DialogManager;
import com.ralnevan.android.RalnevanRuntime;
import com.ralnevan.android.ad.web.AdWebViewClient;
import com.ralnevan.android.ad.web.AdWebViewClient.WebViewCallback;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.RalnevanLog;
import com.ralnevan.android.utils.StringResources;

public class RalnevanAdIconListView extends RelativeLayout implements RalnevanAd {

	/**
	 * This icon row height in dp is used by getHeightPixels and shared by all instances.
	 */
	private static int iconHeightDp = 48;
	private AdWebViewClient webViewClient;
	private RalnevanAdListener adListener;
	private boolean ready;
	private boolean loading;
	WebView webView;
	private ActivityLifecycleListener lifecycleListener;
	private FrameId frameId;

	public static int getHeightPixels(final Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// This converts dp to pixels, rounding to nearest. At density 2.0, 96 + 0.5 = 96.5, which
		// truncates to 96. At 1.33, 63.84 + 0.5 = 64.34, which gives 64.
		return (int)(displayMetrics.density * iconHeightDp + 0.5f);
	}

	public RalnevanAdIconListView(Context context) {
		super(context);
		initWebView(context);
		// Without an explicit frame id the view starts as INVALID, and loadAd throws until
		// setFrameId is called.
		this.setFrameId(FrameId.INVALID);
	}

        public RalnevanAdIconListView(Context context, FrameId frameId) {
                super(context);
                initWebView(context);
                this.setFrameId(frameId);
        }

	public RalnevanAdIconListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView(context);
		this.setFrameId(FrameId.INVALID);
	}

	public RalnevanAdIconListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWebView(context);
		this.setFrameId(FrameId.INVALID);
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void loadAd() {
		try {
			RalnevanRuntime.getInstance().checkReady();
			// Only SDKException is caught, so this IllegalArgumentException reaches the caller.
			// The not-ready case goes to the listener instead.
			if (this.frameId == FrameId.INVALID) {
				throw new IllegalArgumentException("FrameId is not valid value.  Please call RalnevanAdIconListView.setFrameId() or RalnevanAdRequest.setFrameId() before RalnevanAdIconListView.loadAd().");
			}
			Uri.Builder b = Uri.parse(ConfigManager.getInstance().getServerUrl()).buildUpon();
			// The server receives the enum's ordinal, so reordering the FrameId constants changes
			// the value sent. For example, the third declared constant sends "frame_id=2".
			b.path("/_xpromo_show_iconlist").appendQueryParameter("frame_id", String.valueOf(this.frameId.ordinal()));
			this.webViewClient.loadAdUrl(b.build().toString());
		} catch (SDKException ex) {
			RalnevanLog.warn("RalnevanAdIconListView", "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
			if (this.adListener != null) {
				this.adListener.onFailedToReceiveAd(this, RalnevanAd.ErrorCode.INTERNAL_ERROR);
			}
			// Returning here skips the flag updates, so a failed readiness check leaves ready and
			// loading as they were.
			return;
		}
		// The flags are updated only after the load has started. The client can set ready again
		// through the callback's setReady.
		loading = true;
		ready = false;
	}

	@Override
	public void setAdListener(RalnevanAdListener adListener) {
		this.adListener = adListener;
	}

	@Override
	public void stopLoading() {
		webViewClient.stopLoading();
		loading = false;
	}

	/**
	 * @param frameId the frameId to set
	 */
	public void setFrameId(FrameId frameId) {
		this.frameId = frameId;
	}

	/**
	 * @return the frameId
	 */
	public FrameId getFrameId() {
		return frameId;
	}

	private void initWebView(final Context context) {        

		webView = new RalnevanWebView(context);
		// The fully transparent background lets only the page content show over the layout.
		webView.setBackgroundColor(0x00000000);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webViewClient = new AdWebViewClient(webView,
				new WebViewCallback() {

					@Override
					public void onLoadStarted() {
						loading = true;
					}

					@Override
					public void setReady(boolean ready) {
						RalnevanAdIconListView.this.ready = ready;
					}

					@Override
					public boolean isReady() {
						return RalnevanAdIconListView.this.isReady();
					}

					@Override
					public void onPageLoaded() {
					}

					@Override
					public RalnevanAdListener getAdListener() {
						return RalnevanAdIconListView.this.adListener;
					}

					@Override
					public RalnevanAd getAd() {
						return RalnevanAdIconListView.this;
					}

					@Override
					public boolean shouldOverrideUrl(String url) {
						Uri u = Uri.parse(url);
						if (u == null) {
							return false;
						}
						String path = u.getPath();
						// Returns true only when the URL's path is the same icon-list path that
						// loadAd requests.
						return ("/_xpromo_show_iconlist").equals(path);
					}

					@Override
					public void stopWebView(WebView view) {
						view.stopLoading();
					}

					@Override
					public void showNetworkErrorDialog(WebView view) {
						try {
							String title = StringResources.localize("ネットワークエラー");
							String message = StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
							String closeBtn = StringResources.localize("OK");
							DialogManager.getInstance().showAlert(title, message, closeBtn, null);
							// The alert has no click handler. If building or showing it throws,
							// the exception is only logged and the page is not stopped.
							view.stopLoading();
						} catch (Exception e) {
							RalnevanLog.warn("RalnevanAdIconListView", "Could not show network error dialog.");
						}
					}

				}
		);
		webView.setWebViewClient(webViewClient);

                webView.setVerticalScrollbarOverlay(true);
                webView.setVerticalScrollBarEnabled(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, 0, 0, 0);
		// The WebView is the only child, with zero margins, so it fills the whole layout.
		this.addView(webView, layoutParams);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		try {
			// The listener is reused across repeated attaches. detachLifecycleListener nulls it,
			// so the next attach creates a new one.
			if (lifecycleListener == null) {
				lifecycleListener = new ActivityLifecycleAdapter() {

					@Override
					public void onActivityResumed(Activity activity) {
						// Comparing by identity against getContext() means only events for the
						// activity holding this view reach the WebView.
						if (webView != null && activity == getContext()) {
							webView.onResume();
						}
					}

					@Override
					public void onActivityPaused(Activity activity) {
						if (webView != null && activity == getContext()) {
							webView.onPause();
						}
					}

					@Override
					public void onActivityDestroyed(Activity activity) {
						if (webView != null && activity == getContext()) {
							// The listener is removed when the host activity is destroyed, even if
							// the view is never detached.
							detachLifecycleListener();
						}
					}

				};
			}

			// Without a hub the listener is created but not registered, so the WebView is not
			// paused or resumed with the activity.
			if (ActivityLifecycleHub.hasInstance()) {
				ActivityLifecycleHub.getInstance().addListener(lifecycleListener);
			}

		} catch (IllegalStateException e) {
			RalnevanLog.info("RalnevanAdIconListView", "Ralnevan system is not initialized.", e);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detachLifecycleListener();
	}

	/**
	 * After the first call the field is null, so later calls do nothing. The field is cleared even
	 * when no hub exists.
	 */
	final void detachLifecycleListener() {
		try {
			if (lifecycleListener != null) {
				if (ActivityLifecycleHub.hasInstance()) {
					ActivityLifecycleHub.getInstance().removeListener(lifecycleListener);
				}
				lifecycleListener = null;
			}
		} catch (IllegalStateException e) {
			RalnevanLog.info("RalnevanAdIconListView", "Ralnevan system is not initialized.", e);
		}
	}
}
