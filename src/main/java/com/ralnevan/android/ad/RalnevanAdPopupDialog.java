/*
 * Shows a cross-promotion ad as a web view inside a full-window translucent dialog. loadAd builds
 * a popup URL from the configured server URL and the frame id and hands it to an AdWebViewClient,
 * which reports progress back through a WebViewBridge that sets the ready and loading flags.
 * onCreate sizes the web view by screen orientation and density and centers it over a dimmed
 * backdrop. It also installs show and dismiss listeners that notify the ad listener and register a
 * PopupLifecycleCallback with the activity lifecycle hub.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.RalnevanRuntime;
import com.ralnevan.android.ad.web.AdWebViewClient;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.RalnevanLog;

public class RalnevanAdPopupDialog extends Dialog implements RalnevanAd {
    // Popup size in dp: short side first, long side second. Sizes are scaled by display density in
    // onCreate. Non-positive entries are passed to the layout unscaled.
    private static float[] defaultPopupSize = { 250.0F, 250.0F };
    /**
     * Created in the constructor, attached to the layout in onCreate, and read by
     * PopupLifecycleCallback.
     */
    WebView webView;
    /**
     * Cleared when loadAd hands off a URL and set by WebViewBridge.setReady from the web view
     * client; isReady reports it.
     */
    boolean ready;
    boolean cancelable = true;
    private RelativeLayout container;
    private RalnevanAd.FrameId frameId;
    private String extraParam;
    private AdWebViewClient webViewClient;
    RalnevanAdListener adListener;
    /**
     * Set by loadAd and WebViewBridge.onLoadStarted, cleared by stopLoading.
     */
    boolean loading;
    /**
     * Non-null only between show and dismiss or owner destruction; a new callback is created on
     * the next show.
     */
    ActivityLifecycleHub.ActivityLifecycleListener lifecycleListener;

    public RalnevanAdPopupDialog(Activity activity) {
        super(activity, resolveTheme(activity));
        // The owner must be set before initWebView, which builds the web view from
        // getOwnerActivity().
        setOwnerActivity(activity);
        initWebView();
        // With INVALID, loadAd throws until setFrameId supplies a real frame.
        this.setFrameId(RalnevanAd.FrameId.INVALID);
    }

    public RalnevanAdPopupDialog(Activity activity, RalnevanAd.FrameId frameId) {
        super(activity, resolveTheme(activity));
        this.setOwnerActivity(activity);
        this.initWebView();
        this.setFrameId(frameId);
    }

    public void setFrameId(RalnevanAd.FrameId frameId) {
        this.frameId = frameId;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public RalnevanAd.FrameId getFrameId() {
        return this.frameId;
    }

    public String getExtraParam() {
        return this.extraParam;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public void loadAd() {
        try {
            // checkReady signals an uninitialized runtime with SDKException, which is reported to
            // the listener as INTERNAL_ERROR instead of propagating.
            RalnevanRuntime.getInstance().checkReady();
            // This IllegalArgumentException is not an SDKException, so it reaches the caller and
            // the ad listener is not told.
            if(this.frameId == RalnevanAd.FrameId.INVALID) {
                throw new IllegalArgumentException("FrameId is not valid value.  Please call RalnevanAdPopupDialog(Context,FrameId) or RalnevanAdPopupDialog.setFrameId() before RalnevanAdPopupDialog.loadAd().");
            }

            Uri.Builder builder = Uri.parse(ConfigManager.getInstance().getServerUrl()).buildUpon();
            // path replaces any path on the server URL, and the frame id is sent as the enum
            // ordinal, so reordering FrameId changes the value sent. With ordinal 2 and extra
            // param abc the URL ends in /_xpromo_show_popup?frame_id=2&tracking_id=abc.
            builder.path("/_xpromo_show_popup").appendQueryParameter("frame_id", String.valueOf(this.frameId.ordinal()));
            if(this.extraParam != null) {
                builder.appendQueryParameter("tracking_id", this.extraParam);
            }

            this.webViewClient.loadAdUrl(builder.build().toString());
        }
        catch(SDKException e) {
            RalnevanLog.error("AdPopUpDialog", "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if(this.adListener != null) {
                this.adListener.onFailedToReceiveAd(this, RalnevanAd.ErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        // Reached only after the URL was handed to the client; ready stays false until the client
        // reports through WebViewBridge.
        this.loading = true;
        this.ready = false;
    }

    @Override
    public void setAdListener(RalnevanAdListener listener) {
        this.adListener = listener;
    }

    @Override
    public void stopLoading() {
        this.webViewClient.stopLoading();
        // Only the loading flag is cleared; ready keeps its last value.
        this.loading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = metrics.density;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Portrait uses the first entry as width, landscape uses it as height. At density 2.0 in
        // portrait, 250 dp becomes 2.0 * 250 + 0.5 = 500.5, truncated to 500 px by the cast below,
        // so the added 0.5 rounds to nearest.
        float finalWidth = width < height ? defaultPopupSize[0] : defaultPopupSize[1];
        float finalHeight = width < height ? defaultPopupSize[1] : defaultPopupSize[0];
        if(finalWidth > 0.0f) {
            finalWidth = density * finalWidth + 0.5f;
        }

        if(finalHeight > 0.0f) {
            finalHeight = density * finalHeight + 0.5f;
        }

        this.container = new RelativeLayout(this.getContext());
        // Keeps the web view centered in the backdrop.
        this.container.setGravity(Gravity.CENTER);
        // Black at alpha 0x99 (about 60%) behind the popup.
        this.container.setBackgroundColor(0x99000000);
        // Consuming backdrop taps, together with setCanceledOnTouchOutside(false) below, keeps a
        // tap outside the web view from closing the popup.
        this.container.setOnClickListener(new ContainerClickListener(this));
        // The backdrop covers the whole dialog window.
        this.addContentView(this.container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // A non-positive entry reaches here unscaled, so -1 or -2 would act as MATCH_PARENT or
        // WRAP_CONTENT.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) finalWidth, (int) finalHeight);
        lp.setMargins(0, 0, 0, 0);
        this.webView.setLayoutParams(lp);
        this.container.addView(this.webView);
        RalnevanLog.debug("AdPopUpDialog", "Icon & Text, targeted Pop-up(" + (int) finalWidth + " x " + (int) finalHeight + ")");
        // Reapplies the stored flag, which the caller may have set before onCreate ran.
        this.setCancelable(this.cancelable);
        this.setCanceledOnTouchOutside(false);
        // Each show reports onPresentScreen and registers a lifecycle callback with the hub,
        // creating one if the last dismiss cleared it; an IllegalStateException from getInstance
        // is only logged.
        this.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if(RalnevanAdPopupDialog.this.adListener != null) {
                    RalnevanAdPopupDialog.this.adListener.onPresentScreen(RalnevanAdPopupDialog.this);
                }

                try {
                    if(RalnevanAdPopupDialog.this.lifecycleListener == null) {
                        RalnevanAdPopupDialog.this.lifecycleListener = new PopupLifecycleCallback(RalnevanAdPopupDialog.this);
                    }

                    if(ActivityLifecycleHub.hasInstance()) {
                        ActivityLifecycleHub.getInstance().addListener(RalnevanAdPopupDialog.this.lifecycleListener);
                    }
                }
                catch(IllegalStateException e) {
                    RalnevanLog.info("AdPopUpDialog", "Ralnevan system is not initialized.", e);
                }
            }
        });
        // Dismiss reports onDismissScreen and unregisters the callback, nulling the field so the
        // next show starts fresh.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if(RalnevanAdPopupDialog.this.adListener != null) {
                    RalnevanAdPopupDialog.this.adListener.onDismissScreen(RalnevanAdPopupDialog.this);
                }

                try {
                    if(RalnevanAdPopupDialog.this.lifecycleListener != null) {
                        if(ActivityLifecycleHub.hasInstance()) {
                            ActivityLifecycleHub.getInstance().removeListener(RalnevanAdPopupDialog.this.lifecycleListener);
                        }
                        RalnevanAdPopupDialog.this.lifecycleListener = null;
                    }
                }
                catch(IllegalStateException e) {
                    RalnevanLog.info("AdPopUpDialog", "Ralnevan system is not initialized.", e);
                }
            }
        });
    }

    @Override
    public void setCancelable(boolean flag) {
        // Stored so onCreate can reapply the current value.
        this.cancelable = flag;
        super.setCancelable(flag);
    }

    /**
     * Picks a translucent no-title theme that matches the parent's fullscreen state. The
     * fullscreen variant is the fallback when the context is not an activity or has no window yet;
     * otherwise the FLAG_FULLSCREEN bit of the parent window decides.
     */
    private static int resolveTheme(Context context) {
        Activity parent;
        int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        try {
            parent = ((Activity)context);
        }
        catch(ClassCastException e) {
            RalnevanLog.warn("AdPopUpDialog", "Received context is not a activity.", e);
            return theme;
        }

        if(parent.getWindow() == null) {
            RalnevanLog.warn("AdPopUpDialog", "Parent activity is not visible.");
            return theme;
        }

        if((parent.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            RalnevanLog.debug("AdPopUpDialog", "The parent of Dialog is fullscreen.");
            return theme;
        }

        RalnevanLog.debug("AdPopUpDialog", "The parent of Dialog is not fullscreen.");
        return android.R.style.Theme_Translucent_NoTitleBar;
    }

    /**
     * Only the path is compared, so any host or query string matches;
     * WebViewBridge.shouldOverrideUrl relies on this.
     */
    static boolean isPopupUrl(String urlString) {
        Uri url = Uri.parse(urlString);
        return url != null && "/_xpromo_show_popup".equals(url.getPath());
    }

    private void initWebView() {
        this.webView = new RalnevanWebView(this.getOwnerActivity());
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from API 11.
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The bridge lets the client change the ready and loading flags, reach the ad listener and
        // cancel the dialog.
        this.webViewClient = new AdWebViewClient(this.webView, new WebViewBridge(this));
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.clearFocus();
        this.webView.setFocusable(false);
        this.webView.setSelected(false);
        this.webView.getSettings().setLightTouchEnabled(false);
        this.webView.setOnTouchListener(null);
        this.webView.getSettings().setSupportZoom(false);
    }
}
