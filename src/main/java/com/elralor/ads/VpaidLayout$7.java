package com.elralor.ads;

import android.view.View;

/**
 * Hides both overlays. Any exception, such as a null overlay, is swallowed.
 */
final class VpaidLayout$7 implements Runnable {
    final VpaidLayout owner;

    VpaidLayout$7(VpaidLayout layout) {
        owner = layout;
    }

    @Override
    public final void run() {
        try {
            owner.topOverlay.setVisibility(View.GONE);
            owner.bottomOverlay.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }
}
