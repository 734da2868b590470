/*
 * Turns RelativeLayout height changes into footer show or hide calls on a single listener.
 */
package com.ralnevan.android.ui;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A layout that tells its listener when its height shrinks (the soft keyboard is up) and when it
 * grows back.
 */
public class ResizeAwareLayout extends RelativeLayout {

	public interface Listener {
		void setFooterVisible(boolean visible);
	}

	private Listener listener;

	public ResizeAwareLayout(Context context) {
		super(context);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh is 0 on the first layout, so that pass is skipped, and width-only changes call
		// nothing. Example: a height change from 1200 to 700 hides the footer, and 700 back to
		// 1200 shows it.
		if (listener != null && oldh > 0 && h != oldh) {
			listener.setFooterVisible(h > oldh);
		}
	}
}
