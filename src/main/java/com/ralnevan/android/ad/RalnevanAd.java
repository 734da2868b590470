/*
 * Declares what an ad exposes to the game, plus the enums for its placement and for the kind of
 * failure; outcomes reach the game through RalnevanAdListener.
 */
package com.ralnevan.android.ad;

/**
 * An ad of the platform's cross promotion, loaded from the server into a web view.
 */
public interface RalnevanAd {

	/** Where the ad is shown; sent to the server as its ordinal. */
	enum FrameId {
		INVALID, FRAME_1, FRAME_2, FRAME_3, FRAME_4, FRAME_5
	}

	enum ErrorCode {
		INTERNAL_ERROR, NETWORK_ERROR
	}

	boolean isReady();

	void loadAd();

	void setAdListener(RalnevanAdListener listener);

	void stopLoading();
}
