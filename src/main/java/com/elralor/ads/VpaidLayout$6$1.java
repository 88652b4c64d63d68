package com.elralor.ads;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Runs on the owner's handler to show the loaded icon bitmap and apply its timing.
 */
final class VpaidLayout$6$1 implements Runnable {
    final VpaidLayout$6 callback;
    final Bitmap bitmap;

    VpaidLayout$6$1(VpaidLayout$6 o, Bitmap bitmap) {
        callback = o;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        try {
            // Without a click URL no listener is set, so the icon is not clickable.
            if (!(callback.clickUrl == null || callback.clickUrl.isEmpty())) {
                callback.owner.iconView.setOnClickListener(new VpaidLayout$6$1$1(this));
            }
            callback.owner.iconView.setImageBitmap(bitmap);
            callback.owner.iconLoaded = true;
            StringBuilder stringBuilder = new StringBuilder("offset: ");
            stringBuilder.append(callback.offset);
            stringBuilder.append(", duration: ");
            stringBuilder.append(callback.duration);
            Logger.placeholder();
            // Only values containing ":" are parsed. The offset is divided by 1000 to match the
            // whole-second playback check; the duration is kept as parseOffset returns it.
            if (callback.offset != null && callback.offset.contains(":")) {
                callback.owner.iconOffset = VpaidLayout.parseOffset(callback.offset) / 1000L;
                if (callback.duration != null && callback.duration.contains(":")) {
                    callback.owner.iconDuration = VpaidLayout.parseOffset(callback.duration);
                }
            } else if (callback.duration == null || !callback.duration.contains(":")) {
                callback.owner.iconView.setVisibility(View.VISIBLE);
            } else {
                try {
                    callback.owner.iconView.setVisibility(View.VISIBLE);
                    callback.owner.iconDuration = VpaidLayout.parseOffset(callback.duration);
                } catch (Exception caught) {
                    // A bad duration leaves the icon visible with no duration set.
                    Logger.ignoreError("Exception in icon time delay: duration", caught);
                }
            }
        } catch (Exception caught2) {
            Logger.ignoreError("Exception in icon time delay", caught2);
        }
    }
}
