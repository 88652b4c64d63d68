package com.elralor.ads;

import android.view.View;

import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

/**
 * Polls playback until the icon offset is reached, then shows the icon and sends view tracking.
 */
final class VpaidLayout$9 implements Runnable {
    final VpaidLayout owner;

    VpaidLayout$9(VpaidLayout layout) {
        owner = layout;
    }

    @Override
    public final void run() {
        try {
            // Whole seconds are compared: a position of 2500 ms gives 2, so an offset of 2 passes.
            if (owner.iconOffset <= owner.videoView.getCurrentPosition() / 1000) {
                owner.iconView.setVisibility(View.VISIBLE);
                owner.trackingParams.add(new BasicNameValuePair("iconView", "1"));
                Set<String> iconViewTracking = owner.xmlParser.getIconParser().getIconViewTracking();
                if (!(iconViewTracking == null || iconViewTracking.isEmpty())) {
                    String[] urls = new String[iconViewTracking.size()];
                    iconViewTracking.toArray(urls);
                    Logger.logInfo("Sending icon view tracking: ");
                    VpaidLayout.sendTrackers(owner, urls);
                }
                // Only a positive duration schedules hiding.
                if (owner.iconDuration > 0) {
                    VpaidLayout.hideIconAfter(owner, owner.iconDuration);
                }
                // Removing pending callbacks ends polling so view tracking is not sent twice.
                owner.handler.removeCallbacks(this);
                return;
            }
            // Check again in a second until the icon offset is reached
            owner.handler.postDelayed(this, 1000);
        } catch (Exception caught) {
            // An exception ends polling, since nothing is reposted.
            Logger.ignoreError("applyIconOffset", caught);
        }
    }
}
