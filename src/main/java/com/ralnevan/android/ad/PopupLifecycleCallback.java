/*
 * Forwards activity lifecycle events from the hub to the popup's web view while the dialog is
 * shown. It reads the dialog's package-private webView and lifecycleListener fields. It is
 * registered by the dialog's show listener and removed either on dismiss or when the owner
 * activity is destroyed, whichever comes first, since both paths null the field.
 */
package com.ralnevan.android.ad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.utils.RalnevanLog;

/**
 * Pauses, resumes and unregisters for the dialog's web view, reacting only to the dialog's
 * owner activity.
 */
final class PopupLifecycleCallback extends ActivityLifecycleHub.ActivityLifecycleAdapter {
    final RalnevanAdPopupDialog dialog;

    PopupLifecycleCallback(RalnevanAdPopupDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public final void onActivityResumed(Activity activity) {
        // Events for other activities are ignored; WebView.onResume and onPause are public only
        // from API 11.
        if(this.dialog.webView != null && activity == this.dialog.getOwnerActivity() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.dialog.webView.onResume();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public final void onActivityPaused(Activity activity) {
        if(this.dialog.webView != null && activity == this.dialog.getOwnerActivity() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.dialog.webView.onPause();
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        if(this.dialog.webView != null && activity == this.dialog.getOwnerActivity()) {
            try {
                if(this.dialog.lifecycleListener != null) {
                    if(ActivityLifecycleHub.hasInstance()) {
                        ActivityLifecycleHub.getInstance().removeListener(this.dialog.lifecycleListener);
                    }
                    // Nulled here so the dismiss listener finds no registration left and does not
                    // remove it again.
                    this.dialog.lifecycleListener = null;
                }
            }
            catch(IllegalStateException e) {
                RalnevanLog.info("AdPopUpDialog", "Ralnevan system is not initialized.", e);
            }
        }
    }
}
