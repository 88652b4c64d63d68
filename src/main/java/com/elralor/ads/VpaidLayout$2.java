package com.elralor.ads;

import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Removes the close button from the activity's content frame. Any exception is logged and ignored,
 * never thrown.
 */
final class VpaidLayout$2 implements Runnable {
    final VpaidLayout owner;

    VpaidLayout$2(VpaidLayout layout) {
        owner = layout;
    }

    @Override
    public final void run() {
        try {
            Logger.placeholder();
            FrameLayout layout = (FrameLayout) owner.activity.findViewById(android.R.id.content);
            if (layout != null) {
                // View id under which the close button is added
                ImageView button = (ImageView) layout.findViewById(439759797);
                // A missing button is not an error, so running this twice is harmless.
                if (button != null) {
                    layout.removeView(button);
                }
                Logger.placeholder();
            }
        } catch (Exception caught) {
            Logger.ignoreError("RemoveClose error", caught);
        }
    }
}
