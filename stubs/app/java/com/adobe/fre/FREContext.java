// Stand-in for the Adobe AIR runtime's FRE API (com.adobe.fre): the context an extension hands to
// the runtime. Only the members the PeldeVan extension uses; the runtime's part (setActivity) is
// done by whatever hosts the extension (a test or an example).
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * Keeps its activity only as setActivity stored it, null before; in AIR the runtime itself
 * supplies the activity.
 */
public abstract class FREContext {
	private Activity activity;

	/**
	 * The functions this context offers to ActionScript, by the name ActionScript calls them with.
	 */
	public abstract Map<String, FREFunction> getFunctions();

	/**
	 * Called by the host when the context is no longer used.
	 */
	public abstract void dispose();

	/**
	 * The activity the host runs the extension in, or null until the host set one.
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * The host's (AIR's) part: tells the context which activity it runs in.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
