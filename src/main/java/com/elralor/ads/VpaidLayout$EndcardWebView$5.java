package com.elralor.ads;

import android.webkit.ValueCallback;

/**
 * Opens the URI, then passes a rebuilt string to access$3200. Failures are logged and the fallback
 * is shown.
 */
final class VpaidLayout$EndcardWebView$5 implements ValueCallback {
    private static final byte[] encodedBytes = {37, 73, 34, -88, 10, -9, 0, -1, 18, -13, -32, 31, 12, 1};
    private static int seed = 78;

    // Rebuilds the string from the encoded byte table
    private static String decodeString() {
        // encodedBytes[6] is 0, so length is 11, the first value 101 and the first delta read at
        // index 4.
        byte key = VpaidLayout$EndcardWebView$5.encodedBytes[6];
        byte[] encoded = VpaidLayout$EndcardWebView$5.encodedBytes;
        int length = 11 - key * 3;
        int value = key * 3 + 101;
        int position = 3 - key * 4;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int index;
        // encodedBytes is a non-null static final, so this branch never runs.
        if (encoded == null) {
            index = 0;
            value = last + position - 1;
        } else {
            index = 0;
        }
        // Each next value adds encoded[4] through encoded[13] in turn and subtracts 1.
        while (true) {
            decoded[index] = (byte) value;
            position++;
            if (index == last) {
                return new String(decoded, 0);
            }
            byte delta = encoded[position];
            index++;
            value = delta + value - 1;
        }
    }

    final VpaidLayout.EndcardWebView webView;
    final String uri;

    VpaidLayout$EndcardWebView$5(VpaidLayout.EndcardWebView webView, String uri) {
        this.webView = webView;
        this.uri = uri;
    }

    @Override
    public final void onReceiveValue(Object value) {
        try {
            IntentLauncher.openUriWithPrefix(webView.getContext(), uri);
            VpaidLayout.EndcardWebView.access$3200(webView, VpaidLayout$EndcardWebView$5.decodeString().intern());
        } catch (Exception caught) {
            Logger.logWarningWithCause("Exception", caught);
            webView.showFallback();
        }
    }
}
