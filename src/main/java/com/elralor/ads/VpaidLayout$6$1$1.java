package com.elralor.ads;

import android.view.View;

import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

/**
 * Icon click handler: opens the click URL, fires icon click trackers, then schedules a refresh.
 */
final class VpaidLayout$6$1$1 implements View.OnClickListener {
    final VpaidLayout$6$1 parent;

    VpaidLayout$6$1$1(VpaidLayout$6$1 o) {
        parent = o;
    }

    @Override
    public final void onClick(View v) {
        try {
            IntentLauncher.openUrl(parent.callback.owner.activity, parent.callback.clickUrl);
            Set<String> clickUrls = parent.callback.iconParser.getIconClickTracking();
            // The iconClick param is added only when there are tracking URLs to send.
            if (!(clickUrls == null || clickUrls.isEmpty())) {
                String[] urls = new String[clickUrls.size()];
                clickUrls.toArray(urls);
                Logger.logInfo("Sending icon click tracking: ");
                parent.callback.owner.trackingParams.add(new BasicNameValuePair("iconClick", "1"));
                VpaidLayout.sendTrackers(parent.callback.owner, urls);
            }
        } catch (Exception clickException) {
            String str = "Icon clicked failed:";
            String valueOf = String.valueOf(clickException.getMessage());
            Logger.logError(valueOf.length() != 0 ? str.concat(valueOf) : str);
        }
        // Playback stops only once the video was skipped or completed. The refresh below is
        // scheduled even if opening the URL threw.
        if (parent.callback.owner.videoView != null) {
            if (parent.callback.owner.skipped || parent.callback.owner.completed) {
                parent.callback.owner.videoView.stopPlayback();
            }
        }
        parent.callback.owner.scheduleRefresh(parent.callback.owner.adConfigLoader.getClickRefreshTime());
    }
}
