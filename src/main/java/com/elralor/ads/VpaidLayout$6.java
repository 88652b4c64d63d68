package com.elralor.ads;

import android.graphics.Bitmap;

/**
 * Callback for the icon image download; holds the icon's click URL, tracking parser and timing
 * strings.
 */
final class VpaidLayout$6 implements Callback {
    final VpaidLayout owner;
    final String clickUrl;
    final XmlParser.IconParser iconParser;
    final String offset;
    final String duration;
    final String imageUrl;

    VpaidLayout$6(VpaidLayout layout, String clickUrl, XmlParser.IconParser iconParser, String offset, String duration, String imageUrl) {
        owner = layout;
        this.clickUrl = clickUrl;
        this.iconParser = iconParser;
        this.offset = offset;
        this.duration = duration;
        this.imageUrl = imageUrl;
    }

    @Override
    public final void onValue(Object result) {
        Bitmap bitmap = (Bitmap) result;
        try {
            // A null bitmap marks the icon as not loaded. UI work is posted to the handler.
            if (bitmap != null) {
                owner.handler.post(new VpaidLayout$6$1(this, bitmap));
            } else {
                owner.iconLoaded = false;
            }
        } catch (Exception caught) {
            Logger.ignoreError("FormatIcon issue", caught);
        }
    }

    @Override
    public final void onDone() {
        // Marks the icon loaded before starting the bitmap download with this callback.
        owner.iconLoaded = true;
        new BitmapLoadTask(imageUrl, this).execute(new Void[0]);
    }
}
