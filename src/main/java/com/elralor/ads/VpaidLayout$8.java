package com.elralor.ads;

import android.view.View;

/**
 * Hides the icon; does nothing when no icon view exists.
 */
final class VpaidLayout$8 implements Runnable {
    final VpaidLayout owner;

    VpaidLayout$8(VpaidLayout layout) {
        owner = layout;
    }

    @Override
    public final void run() {
        if (owner.iconView != null) {
            owner.iconView.setVisibility(View.GONE);
        }
    }
}
