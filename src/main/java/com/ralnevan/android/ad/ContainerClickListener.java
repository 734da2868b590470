package com.ralnevan.android.ad;

import android.view.View;

/**
 * Click handler for the dimmed full-screen container around the ad web view.
 */
final class ContainerClickListener implements View.OnClickListener {
    final RalnevanAdPopupDialog dialog;

    ContainerClickListener(RalnevanAdPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // A tap on the backdrop is taken here and does nothing.
    }
}
