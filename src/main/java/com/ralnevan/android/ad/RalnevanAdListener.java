/*
 * AdWebViewClient calls onReceiveAd, onFailedToReceiveAd and onLeaveApplication, each only when
 * the ad has a listener set.
 */
package com.ralnevan.android.ad;

/**
 * Told what happens to an ad: loaded, failed, shown, dismissed, or left for another app.
 */
public interface RalnevanAdListener {
	void onReceiveAd(RalnevanAd ad);

	void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode);

	void onPresentScreen(RalnevanAd ad);

	void onDismissScreen(RalnevanAd ad);

	void onLeaveApplication(RalnevanAd ad);
}
