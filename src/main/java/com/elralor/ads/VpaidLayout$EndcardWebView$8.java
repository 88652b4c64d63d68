package com.elralor.ads;

import org.apache.http.message.BasicNameValuePair;

/**
 * Stops loading, records a tracking param with value "1" and schedules the end-card refresh using
 * the close refresh time.
 */
final class VpaidLayout$EndcardWebView$8 implements Runnable {
    private static final byte[] encodedBytes = {92, -32, -25, -70, -5, 14, 5, 6, -13, 18, 37, -37, 1, 0, 18};
    private static int seed = 102;

    // Rebuilds a string from the encoded byte table
    private static String decodeString(int start, int base, int size) {
        // With all arguments 0: 12 chars, deltas from index 4, first value 101.
        int length = 12 - size * 2;
        int firstPosition = start * 2 + 4;
        byte[] encoded = VpaidLayout$EndcardWebView$8.encodedBytes;
        int value = 101 - base * 4;
        byte[] decoded = new byte[length];
        int position;
        int index;
        if (encoded == null) {
            position = firstPosition;
            position++;
            value = -value + firstPosition + 4;
            index = 0;
        } else {
            position = firstPosition;
            index = 0;
        }
        // Each next value subtracts encoded[4] through encoded[14] in turn and adds 4; the table
        // is exactly 15 bytes long.
        while (true) {
            int next = index + 1;
            decoded[index] = (byte) value;
            if (next == length) {
                return new String(decoded, 0);
            }
            byte delta = encoded[position];
            position++;
            value = -delta + value + 4;
            index = next;
        }
    }

    final VpaidLayout.EndcardWebView webView;

    VpaidLayout$EndcardWebView$8(VpaidLayout.EndcardWebView webView) {
        this.webView = webView;
    }

    @Override
    public final void run() {
        try {
            webView.stopLoading();
            byte key;
            // encodedBytes[13] is 0, so all three arguments are 0.
            webView.owner.trackingParams.add(new BasicNameValuePair(VpaidLayout$EndcardWebView$8.decodeString(key = VpaidLayout$EndcardWebView$8.encodedBytes[13], key, key).intern(), "1"));
            webView.owner.scheduleEndcardRefresh(this.webView, webView.owner.adConfigLoader.getCloseRefreshTime());
        } catch (Exception caught) {
            // Exceptions are not rethrown here.
            StringBuilder stringBuilder = new StringBuilder("Close:");
            stringBuilder.append(caught.getMessage());
            Logger.placeholder();
        }
    }
}
