package com.elralor.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The end card's page: once it has loaded, the close button comes after the ad's close delay;
 * a page that fails shows the fallback.
 */
final class VpaidLayout$EndcardWebView$9 extends WebViewClient {
    final VpaidLayout.EndcardWebView webView;
    private boolean loaded;

    VpaidLayout$EndcardWebView$9(VpaidLayout.EndcardWebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (loaded) {
            return;
        }
        loaded = true;
        long delay = webView.owner.adConfigLoader != null ? webView.owner.adConfigLoader.getCloseDelay() : 0L;
        if (delay > 0) {
            webView.owner.handler.postDelayed(new VpaidLayout$EndcardWebView$9$1(this), delay);
        } else {
            webView.owner.handler.post(new VpaidLayout$EndcardWebView$9$2(this));
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.logWarning("End card failed: " + description);
        webView.showFallback();
    }
}
