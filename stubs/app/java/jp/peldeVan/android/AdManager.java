// Stand-in for a conversion-tracking ad SDK's manager (jp.peldeVan.android.AdManager): made for the
// activity the app tracks conversions from; LtvManager sends through it.
package jp.peldeVan.android;

import android.app.Activity;

public class AdManager {
	public AdManager(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("activity is null");
		}
	}
}
