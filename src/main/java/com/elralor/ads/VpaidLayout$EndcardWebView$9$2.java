package com.elralor.ads;

/**
 * Adds the close button to the end-card web view.
 */
final class VpaidLayout$EndcardWebView$9$2 implements Runnable {
    final VpaidLayout$EndcardWebView$9 owner;

    VpaidLayout$EndcardWebView$9$2(VpaidLayout$EndcardWebView$9 o) {
        owner = o;
    }

    @Override
    public final void run() {
        owner.webView.addClose();
    }
}
