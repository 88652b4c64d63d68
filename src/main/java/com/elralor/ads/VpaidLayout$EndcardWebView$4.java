package com.elralor.ads;

import android.webkit.ValueCallback;

/**
 * Once a value is received, shares the subject and text, then passes a rebuilt string to
 * access$3200. Failures are logged and the fallback is shown.
 */
final class VpaidLayout$EndcardWebView$4 implements ValueCallback {
    private static final byte[] encodedBytes = {24, 112, 20, 5, -5, 14, 5, 6, -13, 18, 21, -22, -2};
    private static int seed = 218;

    // Rebuilds the string from the encoded byte table
    private static String decodeString() {
        int start = 101;
        int step = 3;
        byte[] encoded = VpaidLayout$EndcardWebView$4.encodedBytes;
        byte[] decoded = new byte[10];
        int index = 0;
        int position;
        int value;
        // encodedBytes is a non-null static final, so this branch never runs.
        if (encoded == null) {
            position = 3;
            value = -start + step + 4;
        } else {
            position = 3;
            value = 101;
            index = 0;
        }
        // Builds 10 chars starting from 101. Each next value subtracts encoded[4] through
        // encoded[12] in turn and adds 4; each char takes the byte's low eight bits.
        while (true) {
            position++;
            decoded[index] = (byte) value;
            int next = index + 1;
            if (index == 9) {
                return new String(decoded, 0);
            }
            value = -encoded[position] + value + 4;
            index = next;
        }
    }

    final VpaidLayout.EndcardWebView webView;
    final String subject;
    final String text;

    VpaidLayout$EndcardWebView$4(VpaidLayout.EndcardWebView webView, String subject, String text) {
        this.webView = webView;
        this.subject = subject;
        this.text = text;
    }

    @Override
    public final void onReceiveValue(Object value) {
        try {
            IntentLauncher.shareText(webView.getContext(), subject, text);
            VpaidLayout.EndcardWebView.access$3200(webView, VpaidLayout$EndcardWebView$4.decodeString().intern());
        } catch (Exception caught) {
            Logger.logWarningWithCause("Exception", caught);
            webView.showFallback();
        }
    }
}
