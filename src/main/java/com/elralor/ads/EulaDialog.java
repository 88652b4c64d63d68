/*
 * Shows a consent dialog for the ad features, records the user's accept or decline choice and
 * reports it to a server. The static showEula checks that no dialog is already up, fetches the
 * agreement page on a background thread, and starts AdActivity with the page text as an intent
 * extra; the shared flag in Main is set under a lock before that start. The constructor builds a
 * web view for the page above a bar with a decline link and an accept button. Either button, or
 * cancelling with back, runs handleOptin, which closes the dialog and activity, stores the choice
 * in the static optinChoice and calls onDone to post it on a worker thread. The worker's result
 * comes back through onValue, which finishes the activity.
 */
package com.elralor.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * A dialog that is also its own show, dismiss and cancel listener, and the Callback that receives
 * the background request's result through onValue and onDone, so one object carries the flow from
 * display to the server reply.
 */
@SuppressWarnings("deprecation")
final class EulaDialog extends AlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, Callback {
    /**
     * The hosting activity; the close paths finish it, and it supplies the context for views,
     * intents and preferences.
     */
    final Activity activity;
    /**
     * Set in the constructor and set to null in onDismiss once the view is destroyed, so any later
     * use must check for null.
     */
    private WebView webView;
    /**
     * Read from AdConfig once when the dialog is built, so a listener registered later is not seen
     * by this dialog; it may be null, and each use checks.
     */
    private EulaListener eulaListener;
    /**
     * Encoded text table read by decodeString; a call's arguments pick a start position and a
     * length, and several calls take those arguments from entries of this same table.
     */
    private static final byte[] encodedStrings = {124, 75, 69, -33, 45, 0, -3, 3, -82, 73, 5, -78, 37, 16, -9, -11, -33, 68, 5, 10,
            -6, -4, 10, 0, -69, 45, 0, -3, 3, -82, 73, 5, -78, 69, 16, -9, -11, -65, 66, 5, 9, -7, 5, -3, 10, -11, 1,
            -3, -7, -2, 10, -11, 39, -9, 0, -28, 31, -6, 5, 6, -15, 13, -45, 51, -21, 2, 11, 4, -11, 6, -1, -78, 79,
            -12, 0, 18, -3, 0, -13, -1, -68, 87, -15, 1, 3, -7, -69, 83, -14, 9, -10, 5, 5, -7, -71, 79, 1, 4, -71, 60,
            5, -78, 73, 5, -8, 9, 12, -13, 9, -11, 5, 36, 29, 19, -19, -39, -26, 1, 4, -43, 37, 4, 3, -13, -4, 13, 17,
            -17, 9, 6, -3, -15, 13, -5, 10, -11, -2, 13, -5, -12, 13, -15, 19, -4, -69, 57, 12, -7, -1, -1, -14, -25,
            11, 1, 4, -21, 10, 5, 4, -8, 4, 17, -17, 1, 7, -6, 3, 18, 37, 10, -3, -4, -11, 24, -89, 48, 34, -9, 13, -21,
            2, 22, -89, 6, -6, 52, 17, 13, -5, 6, 51, 19, -7, -10, 8, -7, -51, -4, 58, 12, -7, -1, 5, 1, 5, -9, 14, -14,
            -13, 2, 38, -12, 9, -39, 36, -5, -18, -17, 15, 17, -48, 70, -8, -23, -38, 56, -4, -29, 31, -39, 0, 24, -18,
            18, 18, -9, 11, -28, 30, -13, -49, 58, 9, -27, 31, -55, 19, 5, -2, -14, 42, -17, 20, -58, 0, 22, -7, 7, -5,
            5, -6, 16, -9, -11, -33, 3, -21, 33, 4, 30, -12, 12, -12, 12, -12, 44, 12, -7, -1, -46, -2, 38, 13, -11, 21,
            -89, 83, 1, 5, -13, -7, -40, -22, 59, -1, 2, 8, -4, 11, -3, 6, -7, -10, -42, -23, 32, -15, 15, -15, 15, -15,
            7, 43, 9, -1, 6, -71, 57, -5, 12, -4, 3, 13, -63, 7, 49, -9, -8, 11, -49, 43, 9, -1, 6, -71, 70, -10, 17,
            -21, -43, -9, 0, 63, 4, -57, 49, -3, 5, -9, -56, 59, -3, 4, -2, 1, 12, -58, -9, 7, 56, 8, -81, 23, -2, 52,
            -80, 65, 11, -3, -2, 7, -49, -22, 67, 11, -2, 1, -11, -3, 19, -82, 23, 22, 20, 1, 10, -83, 65, 15, 0, -80,
            73, 10, -83, 65, 3, -55, 70, 2, -5, 0, -1, 3, 2, -15, -1, -68, 65, 13, -10, -68, 79, 6, -3, -82, 65, 3, 18,
            -17, 13, 2, -11, 10, -10, 5, -7, -71, 78, -9, 15, 3, -8, 3, -7, -63, -12, 33, 40, 9, -2, 5, -2, -11, -60,
            -12, 41, 37, -11, -53, -2, -12, 87, -14, 3, 0, -76, 80, -4, -11, 2, 2, -69, 73, 5, 6, -15, 13, -13, 14, 1,
            -84, 66, -1, 18, -14, -1, -68, 65, 3, 15, -83, 87, -14, 11, -12, 1, 5, -78, 84, -12, 1, 10, -83, 65, 15, 0,
            -80, 65, 13, -10, -68, 89, -10, 6, -3, -82, 68, 1, 17, -13, -6, 2, -63, -3, 16, 6, 2, 56, -83, 78, 1, 5,
            -11, -3, 3, -6, -2, 19, -11, 6, -1, -78, 84, -2, -17, 24, -89, 65, 13, -10, -68, 72, 7, -2, -8, -69, 83,
            -16, 15, -13, 0, 9, -64, -14, 28, -13, 65, -50, -2, 52, -80, 65, 11, -3, -2, 7, -49, -22, 67, 11, -2, 1,
            -11, -3, 19, -82, 23, 3, 40, 9, -2, 5, -2, -11, -72, 65, 20, -1, -5, -2, -12, 19, -11, -6, -2, 11, 0, 13,
            -89, 67, 12, -3, 0, -7, -2, 17, -1, -83, 67, 2, 13, 2, -19, 8, 5, -78, 68, -3, 19, -19, -65, 70, 12, -3, -2,
            -77, 89, -10, 6, -3, -82, 68, 1, 17, -13, -6, 2, -57, -12, 73, 5, -11, 9, 9, -17, 5, 5, -7, -71, 65, -65,
            68, 1, 17, -13, -6, 2, -69, 41, -5, -24, -12, 41, 7, -48, 65, 3, 0, 14, -13, 14, 0, -71, -12, 65, 13, -10,
            -68, 65, -65, 76, -3, 10, 1, -84, 79, -9, -70, 65, 15, 0, 3, -83, 73, 5, 5, 1, -19, 11, 0, -7, -1, -68, 79,
            -1, -78, 89, -10, 6, -3, -82, 68, 1, 17, -13, -6, 2, -55, -14, 33, 40, 9, -2, 5, -2, -11, -72, 77, -12, 24,
            -89, 65, 11, 7, -4, -79, 82, -13, -2, 2, 4, 13, -17, -69, 73, 5, -8, 9, 3, -5, -12, 19, -11, 6, -1, -78, 86,
            -13, -8, -65, 84, -12, -3, -69, 80, -11, 13, -5, -4, 10, 0, -10, 6, -1, 5, -83, 89, -10, 6, -85, 71, 11,
            -17, 13, 6, -15, -1, -68, 84, -5, -79, 84, -12, 1, 10, -83, 65, 15, 0, -80, 73, 5, -78, 84, -12, -3, -69,
            80, 2, -9, 6, 3, -82, 83, -16, 15, -13, 0, 9, -66, -12, 73, 5, -11, 9, 9, -17, 5, 5, -7, -71, 89, -10, 6,
            -3, -82, 80, 2, -13, -2, 6, 10, -14, -69, 71, -2, 10, -3, 3, -12, -2, 19, -11, 6, -1, -66, -12, 66, 16, -3,
            8, -4, -14, 13, -82, 72, 1, 10, 1, -5, 3, 7, -77, -12, 65, 13, -10, -68, 69, 8, -12, 8, 3, -76, 65, 3, 0,
            14, -13, 14, 0, -69, -14, 51, 28, -2, -8, -69, 79, -9, -70, 84, -12, -3, -69, 73, 5, -8, 9, 3, -5, -12, 19,
            -11, 6, -1, -78, 33, 40, 9, -2, 5, -2, -11, -72, 67, 12, -3, 0, -7, -2, 17, -1, -83, 67, 12, -2, -8, 14,
            -83, 70, 12, -3, -2, -77, 89, -10, 6, -3, -82, 68, 1, 17, -13, -6, 2, -69, 79, 6, -1, -1, -10, -5, 1, -69,
            79, -9, -70, 84, -12, 1, 10, -83, 65, 15, 0, -66, -14, 33, 40, 9, -2, 5, -2, -11, -72, 87, -14, 3, 0, -76,
            67, 12, -3, 0, -7, -2, 17, -84, 73, 5, -8, 9, 3, -5, -12, 19, -11, 6, -1, -78, 79, -1, -78, 65, -65, 82,
            -13, 2, 14, -9, -11, 17, -82, 66, -1, 18, -10, 10, -83, 65, 13, -10, -68, 77, -12, 24, -89, 28, 37, -65, 72,
            10, -13, 1, -41, -22, 65, 12, 0, -4, -54, -11, 0, 72, 0, 0, -73, 51, 8, 9, -2, 5, -2, -11, -58, 53, 12, -2,
            -62, 69, -15, -2, 5, 6, 1, -3, 3, -8, 18, -26, 17, 2, -9, 13, -21, 2, 22, -74, -12, 80, -11, -7, 17, -9, 5,
            -7, -64, 23, 53, -11, -7, 17, -13, -41, -13, 50, -35, -30, 68, -3, 19, -19, -65, 67, 12, -3, 0, -7, -2, 17,
            -15, -1, -68, 87, -14, 11, -12, -72, 84, -12, 1, 9, -14, -68, 80, -15, 17, 2, -11, -4, 14, -71, -12, 73, 5,
            -11, 9, 9, -17, 5, 5, -7, -71, 70, 9, 3, -82, 65, 13, -13, 11, 13, -5, -11, -6, 16, -83, 79, 3, -82, 83,
            -14, 2, 6, -8, 9, 6, -19, 19, -11, 6, -1, -64, 14, -13, 65, -50, -2, 52, -80, 65, 11, -3, -2, 7, -49, -22,
            67, 11, -2, 1, -11, -3, 19, -82, 23, 4, 55, -89, 67, 9, -3, -6, 8, -2, 5, -7, -71, 6, 75, 4, -6, 5, -57, 20,
            -4, -37, 75, 4, -6, 5, -57, -27, 89, -10, 6, -85, 80, 2, -3, 7, -13, -5, 1, -69, 69, 19, -8, -4, -3, -6, 6,
            11, -84, 67, 12, -1, 5, -14, 9, 6, -84, 84, -5, -79, 65, 11, 0, 3, 8, -87, 33, 40, 9, -2, 5, -2, -11, -46,
            -26, 8, 57, -56, -9, 67, 12, -3, 0, -7, -2, 17, -72, -12, 85, -2, -14, -57, -12, 65, 13, -10, -68, 83, -11,
            -7, 17, -13, -69, 84, -12, -3, -69, 68, -3, 19, -19, -65, 65, 18, -83, 68, 1, 14, -16, 15, -9, -7, 3, -1,
            -68, 73, 5, -78, 73, 11, -1, -83, 28, 37, -65, 72, 10, -13, 1, -41, -22, 65, 12, 0, -4, -54, -11, 0, 72, 0,
            0, -73, 51, 8, 9, -2, 5, -2, -11, -58, 53, 12, -2, -62, 69, -15, -2, 5, 6, 1, -3, 3, -8, 18, -26, 17, 2, -9,
            13, -21, 2, 22, -74, -8, 23, 22, 17, -2, 5, 6, 1, -3, 3, -8, 18, -89, 48, 34, -9, 13, -21, 2, 22, -89, 51,
            33, -19, 19, -15, 8, -8, 9, 6, -56, -13, 50, -35, -3, -27, 65, 13, -10, -68, 8, 58, -57, -9, 84, -5, -79,
            65, 18, 0, -4, -12, 6, -8, 19, -15, -69, 84, -12, -3, -69, 39, 40, 0, -8, 5, -7, -69, 33, 35, 18, -17, 13,
            2, -11, 10, -10, 5, -7, -71, 41, -5, -36, 70, 12, -3, -2, -77, 89, -10, 6, -3, -82, 68, 1, 17, -13, -6, 2,
            -69, 87, -14, 11, -12, -72, 79, 5, -12, -3, 13, -82, 73, 5, -8, 9, 3, -5, -12, 19, -11, 6, -1, -78, 73, 11,
            -84, 67, 12, -3, 0, -7, -2, 17, -1, -83, 65, 1, 13, 6, -1, -84, 89, -10, 6, -3, -82, 68, 1, 17, -13, -6, 2,
            -57, -12, 73, 5, -11, 9, 9, -17, 5, 5, -7, -71, 80, -11, 13, 1, -10, 10, 1, -15, 9, 6, -84, 68, 1, 17, -13,
            -6, 2, -69, 73, -5, 1, 9, 6, -11, -3, 3, -4, 13, 1, -83, 65, 13, -10, -53, 64, 3, -82, 80, -11, 13, 1, -4,
            -1, -13, 11, 0, 13, -89, 73, -5, 1, 9, 6, -11, -3, 3, -8, 1, 10, -7, -69, 73, 5, -8, 9, 3, -5, -12, 19, -11,
            6, -1, -64, -14, 28, -13, 65, -50, -2, 52, -80, 65, 11, -3, -2, 7, -49, -22, 67, 11, -2, 1, -11, -3, 19,
            -82, 23, 7, 49, -17, 9, -78, 73, -3, -70, 89, -10, 6, -85, 67, 9, -3, -6, 8, -75, 6, 75, 4, -6, 5, -57, 8,
            30, 13, -11, 2, 7, -70, 75, 4, -6, 5, -57, -15, -12, 33, 40, 9, -2, 5, -2, -11, -72, 87, -14, 3, 0, -76, 83,
            1, -11, 3, 0, -76, 66, 3, -69, 65, 1, 10, -7, -69, 84, -5, -79, 67, 12, -3, 0, -7, -2, 17, -84, 68, -3, 19,
            -19, -65, 65, 13, -10, -68, 83, -14, 13, 4, -17, -69, 89, -10, 6, -85, 73, 5, 6, -15, 13, -13, 14, 1, -84,
            66, -1, 18, -14, -1, -68, 65, 3, 15, -83, 85, -7, -2, -7, 14, 0, -83, 89, -10, 6, -85, 79, 1, 4, -71, 66, 6,
            -1, -70, -14, 0, 41, 29, -70, 89, -10, 6, -85, 67, 9, -3, -6, 8, -75, 6, 75, 4, -6, 5, -57, 20, -4, -37, 75,
            4, -6, 5, -57, -27, 65, 13, -10, -68, 76, -11, 19, -15, 13, -82, 87, -22, 13, 6, -84, 84, -5, -79, 79, 1, 4,
            -84, 79, 6, -1, -84, 79, -9, -70, 82, -13, -2, 2, 4, 13, -13, 5, -7, -71, 78, 1, 5, -11, -3, 3, -6, -2, 19,
            -11, 6, -1, -78, 84, -2, -17, 24, -89, 65, 13, -10, -68, 72, 7, -2, -8, -69, 83, -16, 15, -13, 0, 9, -78,
            65, 3, 15, -71, -12, 73, 5, 6, -15, 13, -13, 14, 1, -84, 66, -1, 18, -14, -1, -68, 65, 3, 15, -71, -12, 79,
            3, -82, 67, -2, 13, -11, 2, 7, -76, 67, 12, -1, 5, -14, 9, 6, -84, 73, 5, -78, 84, -12, -3, -69, 80, -15,
            17, -17, 6, 11, -17, 15, -8, -72, 65, 1, 13, 7, -17, -57, -12, 86, -13, 10, -10, 11, -84, 28, 37, -65, 72,
            10, -13, 1, -41, -22, 65, 12, 0, -4, -54, -11, 0, 72, 0, 0, -73, 51, 8, 9, -2, 5, -2, -11, -58, 53, 12, -2,
            -62, 69, -15, -2, 5, 6, 1, -3, 3, -8, 18, -26, 17, 2, -9, 13, -21, 2, 22, -74, -12, 64, 5, 7, -6, -6, 2, 14,
            -76, 23, 27, 22, 6, -3, -82, 41, 37, -8, 9, 3, -5, -12, 19, -11, 6, -1, -78, 35, 37, 7, -6, -6, 2, 14, -55,
            -13, 50, -35, -16, 14, -13, 65, -50, -2, -13, 51, 13, -11, 21, -59, -2, -13, 57, 12, -7, -1, -46, -1, -14,
            -57, 11, 12, 0, -4, -54, -11, 0, 50, 15, 0, -1, 3, 2, -19, 11, -62, 51, 8, 9, -2, 5, -2, -11, -58, 53, 12,
            -2, -62, 22, 16, -9, -11, -9, 64, -73, 15, 0, -39, 27, 30, 13, -11, 2, 7, 16, -9, -11, -2, 4, 12, -1, -25,
            10, -34, 51, -27, 5, -23, 22, 45, -64, 47, -5, -28, 36, 10, -28, -2, 21, 13, -22, -27, 14, 36, -25, -30,
            -14, 53, -8, -48, -2, 70, -20, -47, 15, -18, 49, -10, -35, 66, 68, -3, 19, -19, -65, 83, -14, 9, 6, -58,
            -26, 1, 4, -37, 38, -1, 3, -2, 0, -10, -8, 13, 22, 10, -10, 10, -10, 10, 48, -9, -11, -65, 76, -11, 13, -7,
            -45, -26, 35, 18, -17, 13, 2, -11, 10, -14, 13, -82, 41, -5, -36, 78, 1, 5, -84, 70, 9, 6, -7, -10, -54, 1,
            17, -13, -6, 2, -16, 25, -5, 8, 4, -16, 9, -9, 14, 0, 28, 51, -21, 2, 11, 4, -11, 6, -1, -78, 79, -12, 0,
            18, -3, 0, -13, -1, -68, 87, -15, 1, 3, -7, -69, 83, -14, 9, -10, 5, 5, -7, -71, 79, 1, 4, -71, 60, 5, -78,
            73, 5, -8, 9, -1, 3, 2, 1, -14, 14, -16, 14, -14, -9, 15, -15, 13, -9, 14, -14, 11, -19, 11, -3, -8, 13};
    /**
     * Mutable static used as a bit mask for a decodeString start position: 0x3D8 & 0xAE gives
     * 0x88, which is 136.
     */
    private static int seed = 0xAE;
    /**
     * Static fields initialize in textual order, so the table above is filled before this call
     * runs. The arguments match the decline branch in handleOptin, so until a choice is made this
     * holds the declined value.
     */
    private static String optinChoice = decodeString(0x876, encodedStrings[0x48], encodedStrings[0x43]);

    /**
     * Runs with the reply of the request started in onDone. The result is cast to String, so any
     * other type throws ClassCastException here.
     */
    @Override
    public final void onValue(Object result) {
        final String s = (String) result;
        // Logs the stored choice, a fixed separator and the server's reply.
        Logger.logInfo(optinChoice + decodeString(0x86B, encodedStrings[0x05], encodedStrings[0x13]) + s);

        // Called from the request thread, so finishing the activity is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Picks a language-specific path from AdConfig's EULA language and wraps it in a fixed prefix
     * and suffix to form the full address; showEula uses the result to open a connection.
     */
    protected static String getEulaUrl() throws Exception {
        String url;
        // Each supported language decodes its own path; any value not listed falls to default,
        // which makes the same call as ENGLISH.
        switch (AdConfig.getEulaLanguage()) {
            case ENGLISH:
                url = decodeString(encodedStrings[0x5B2], encodedStrings[0x0C], encodedStrings[0x0A]);
                break;
            case FRENCH:
                url = decodeString(0x65, encodedStrings[0xD2], encodedStrings[0x43]);
                break;
            case SPANISH:
                url = decodeString(encodedStrings[0] + 1, encodedStrings[0x3F], encodedStrings[0x0A]);
                break;
            case CHINESE:
                url = decodeString(0xC5, encodedStrings[0x5B2], encodedStrings[0x0A]);
                break;
            case TURKISH:
                url = decodeString(encodedStrings[0x1BD], encodedStrings[0xB9], encodedStrings[0x0A]);
                break;
            case GERMAN:
                url = decodeString(0x83, encodedStrings[0x34], encodedStrings[0x43]);
                break;
            case RUSSIAN:
                url = decodeString(0x87B, encodedStrings[0x452], encodedStrings[0x0A]);
                break;
            case PORTUGUESE:
                url = decodeString(0x8E3, encodedStrings[0xAF], encodedStrings[0xC2]);
                break;
            case ITALIAN:
                url = decodeString(0x8F3, encodedStrings[0x1BD], encodedStrings[0x0A]);
                break;
            case KOREAN:
                url = decodeString(0x74, encodedStrings[0x138], encodedStrings[0x43]);
                break;
            case JAPANESE:
                url = decodeString(0x8EC, encodedStrings[0xFA], encodedStrings[0x3B]);
                break;
            case ARABIC:
                url = decodeString(0x9C, encodedStrings[0x10B], encodedStrings[0x43]);
                break;
            default:
                url = decodeString(encodedStrings[0x5B2], encodedStrings[0x0C], encodedStrings[0x0A]);
                break;
        }
        // Only the language-specific middle part is logged, not the full address returned below.
        Logger.logInfo(decodeString(0x887, encodedStrings[0x0C], encodedStrings[0x28]) + url);
        // Prefix, language path and suffix are joined to give the full page address.
        return decodeString(0x812, encodedStrings[0x21D], encodedStrings[0x10B]) + url + decodeString(0xB9, encodedStrings[0xDA], encodedStrings[0x42]);
    }

    /**
     * Builds the dialog and its views but does not show it. Any exception during setup finishes
     * the activity, so a failed build leaves nothing on screen.
     */
    public EulaDialog(final AdActivity activity, String eulaString) {
        super(activity);

        this.activity = activity;
        // Captured here, so the listener in effect when the dialog is built receives showingEula
        // and optinResult.
        this.eulaListener = AdConfig.getEulaListener();
        Logger.logInfo(decodeString(0xA3, encodedStrings[0x6F], encodedStrings[0x11C]));

        try {
            // Registering the dialog as its own listener sends show, dismiss and cancel events to
            // onShow, onDismiss and onCancel below.
            setOnShowListener(this);
            setOnDismissListener(this);
            setOnCancelListener(this);
            // A touch outside the dialog never closes it; only the buttons or back (after
            // setCancelable(true) at the end) end it.
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            // Window features must be requested before content is added to the window, so this
            // comes ahead of setView.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            setTitle(DeviceUtils.formatTitle(decodeString(0xCB, encodedStrings[0x42A], -encodedStrings[0x117])));

            // Sets FLAG_ALT_FOCUSABLE_IM, which inverts how this window interacts with the input
            // method compared with the default.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            @SuppressWarnings("ResourceType") LinearLayout body = new LinearLayout(this.activity);
            // Vertical root holding the web view area and then the button bar.
            body.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            body.setOrientation(LinearLayout.VERTICAL);

            LinearLayout buttonBar = new LinearLayout(this.activity);
            buttonBar.setGravity(Gravity.CENTER);

            try {
                // Three colors for a top-to-bottom gradient on the bar; Color.parseColor throws
                // IllegalArgumentException on a bad color string, which the catch below logs while
                // the layout carries on.
                int colors[] = {Color.parseColor(decodeString(0x108, encodedStrings[0x07], encodedStrings[0x0A])),
                        Color.parseColor(decodeString(0x881, encodedStrings[0x07], encodedStrings[0x0A])),
                        Color.parseColor(decodeString(0xFA, encodedStrings[0x07], encodedStrings[0x0A]))};

                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // setBackground exists only from API 16; older releases use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    buttonBar.setBackground(drawable);
                } else {
                    buttonBar.setBackgroundDrawable(drawable);
                }
            } catch (Exception e) {
                Logger.ignoreError(decodeString(encodedStrings[0xFC], encodedStrings[0x0C], encodedStrings[0xCE]), e);
            }

            // 60 dp in pixels; at density 2.0 this is 120 px, and the cast drops any fraction.
            int barHeight = (int) (60 * this.activity.getResources().getDisplayMetrics().density);
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, barHeight, 2);
            // The negative top margin pulls the bar up by its own height so it overlaps the bottom
            // of the web view area instead of being pushed below it.
            params.topMargin = -barHeight;
            params.gravity = Gravity.BOTTOM;

            buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            buttonBar.setLayoutParams(params);

            // The decline choice is a plain underlined TextView, styled like a button's text,
            // rather than a Button.
            TextView noButton = new TextView(this.activity);
            noButton.setGravity(Gravity.CENTER);
            // The decline text and the accept button each have weight 2, so they split the bar's
            // width evenly.
            LayoutParams noParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2);
            noParams.gravity = Gravity.CENTER;
            noButton.setLayoutParams(noParams);
            noButton.setTextColor(Color.BLACK);
            noButton.setTextAppearance(this.activity, android.R.style.TextAppearance_Widget_Button);
            SpannableString ssString = new SpannableString(decodeString(0x838, encodedStrings[0x5B2], encodedStrings[0x43]));
            // Underlines the whole string, from index 0 to its length.
            ssString.setSpan(new UnderlineSpan(), 0, ssString.length(), 0);
            noButton.setText(ssString);

            // The dialog constants serve as view ids to tell the two controls apart; the click
            // listeners below do the actual handling.
            noButton.setId(DialogInterface.BUTTON_NEGATIVE);
            buttonBar.addView(noButton);

            Button yesButton = new Button(this.activity);
            yesButton.setId(DialogInterface.BUTTON_POSITIVE);
            yesButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2));
            yesButton.setText(decodeString(0x8B7, encodedStrings[0x853], encodedStrings[0x05]));
            buttonBar.addView(yesButton);

            // Replaces the background set in the gradient block above, so the bar ends up light
            // gray either way.
            buttonBar.setBackgroundColor(Color.LTGRAY);

            LinearLayout vLayout = new LinearLayout(this.activity);
            LayoutParams vParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // Same 60 dp value as the bar height, so the web view stops where the overlapping bar
            // begins.
            vParams.bottomMargin = (int) (60 * this.activity.getResources().getDisplayMetrics().density);
            vLayout.setLayoutParams(vParams);

            webView = new WebView(this.activity);

            // A null or empty page from the caller falls back to text built into this class; both
            // branches use the same MIME type and encoding.
            if (eulaString != null && !eulaString.equals("")) {
                // With a null base URL the page gets no real origin, and a null history URL leaves
                // nothing to go back to.
                webView.loadDataWithBaseURL(null, eulaString, decodeString(0x3D8 & seed, encodedStrings[0x1E8], encodedStrings[0xA4]),
                        decodeString(0x80E, encodedStrings[0x50E], encodedStrings[0x07]), null);
            } else {
                webView.loadDataWithBaseURL(null,
                        decodeString(0x10E, encodedStrings[0x22A], encodedStrings[0x22A] | 0x6E3),
                        decodeString(0x3D8 & seed, encodedStrings[0x1E8], encodedStrings[0xA4]),
                        decodeString(0x80E, encodedStrings[0x50E], encodedStrings[0x07]), null);
            }

            // File access, content provider access and file-URL cross access are turned off, each
            // only where the API level has the setting (11 and 16).
            webView.getSettings().setAllowFileAccess(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setAllowContentAccess(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }

            webView.getSettings().setDefaultTextEncodingName(decodeString(0x90, encodedStrings[0x42A], encodedStrings[0x07]));
            webView.setWebChromeClient(new WebChromeClient());
            // Every navigation inside the page goes through ExternalLinkClient, which sends it to
            // another app instead of loading it here.
            webView.setWebViewClient(new ExternalLinkClient());
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            vLayout.addView(webView);

            body.addView(vLayout);
            body.addView(buttonBar);

            setView(body);
            // Made cancelable only once the view is built, so back presses now reach onCancel and
            // count as a decline.
            setCancelable(true);

            // Both controls funnel into handleOptin, differing only in the flag passed.
            noButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    handleOptin(false);
                }
            });

            yesButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    handleOptin(true);
                }
            });
        } catch (Exception innerEx) {
            this.activity.finish();
        }
    }

    /**
     * Closes the dialog and activity, records the choice and starts reporting it. Steps run in
     * order inside one try, so an exception skips the remaining ones, but the listener call after
     * the try runs either way.
     */
    private void handleOptin(boolean isAccept) {

        try {
            // Dismissing first triggers onDismiss, which destroys the web view before the activity
            // goes away.
            dismiss();
            // The activity's active flag is set from moveTaskToBack's result, which is true only
            // if the task was moved to the back.
            AdActivity.setActive(activity.moveTaskToBack(false));
            // Clearing this flag lets a later showEula call show the dialog again.
            Main.setEulaShowing(false);

            activity.finish();
            if (isAccept) {
                // The accept value; onDone compares optinChoice with a call using the same
                // arguments to pick which parameters to send.
                optinChoice = decodeString(0x70, encodedStrings[0x48], encodedStrings[0x07]);
                // Only acceptance saves a preference through Main.
                Main.setOptinDialogPref(activity);
            } else {
                optinChoice = decodeString(0x876, encodedStrings[0x48], encodedStrings[0x43]);
            }
            // Prepares AppWallLoader with the activity before onDone creates one for the request.
            AppWallLoader.prepare(activity);
            onDone();

        } catch (Exception e) {
            Logger.logWarning(decodeString(0x100, encodedStrings[0x0C], encodedStrings[0x07]) + e.getMessage());
        }

        // Outside the try, so the listener gets the result even if a step above threw.
        if (eulaListener != null) {
            eulaListener.optinResult(isAccept);
        }
    }

    /**
     * Releases the web view on any dismiss path; the null check lets this run again without
     * touching a destroyed view, and any error is logged and ignored.
     */
    public final void onDismiss(DialogInterface dialog) {
        try {
            if (webView != null) {
                // Stops loading and removes child views before destroy so no page work continues
                // on a destroyed view.
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
            }
            webView = null;
        } catch (Throwable t) {
            Logger.ignoreError(decodeString(0x00 + encodedStrings[0x46], encodedStrings[0x0C], encodedStrings[0x00 + 0xFC]), t);
        }
    }

    /**
     * Cancelling, for example with back, counts as a decline.
     */
    public final void onCancel(DialogInterface dialog) {
        handleOptin(false);
    }

    /**
     * Tells the listener the dialog is now visible, if one was set.
     */
    public final void onShow(DialogInterface dialog) {
        if (eulaListener != null) {
            eulaListener.showingEula();
        }
    }

    /**
     * Builds the request parameters from the stored choice and device data, sends them on a new
     * thread, then starts ad work. A missing device id on the decline path aborts before any
     * request is sent.
     */
    @Override
    public final void onDone() {
        try {

            // Raw list of name/value pairs handed to AppWallLoader as the request body.
            ArrayList params = new ArrayList();
            params.add(new BasicNameValuePair(decodeString(0x79, encodedStrings[0x02], encodedStrings[0x07]), optinChoice));

            // An accepted choice sends the user id and its type; anything else sends the encoded
            // device id, a fixed id type and device status.
            if (optinChoice != null && optinChoice.equals(decodeString(0x70, encodedStrings[0x48], encodedStrings[0x07]))) {
                // Appending "" turns the user id into a String for the pair.
                params.add(new BasicNameValuePair(decodeString(0x99, encodedStrings[0x09], encodedStrings[0x41]), DeviceUtils.getUserId() + ""));
                params.add(new BasicNameValuePair(decodeString(0x8A8, encodedStrings[0x11], encodedStrings[0xCE]), DeviceUtils.getUserIdType()));

            } else {
                String deviceId = DeviceUtils.getDeviceId();
                // A null or empty device id throws on purpose, so the first catch below logs its
                // own message and no request or start happens.
                if (deviceId == null || deviceId.equals("")) {
                    throw new NullPointerException(decodeString(0x891, encodedStrings[0x10B], encodedStrings[0xB5]));
                }

                params.add(new BasicNameValuePair(decodeString(0x99, encodedStrings[0x09], encodedStrings[0x41]), DeviceUtils.encodeDeviceId(deviceId)));
                params.add(new BasicNameValuePair(decodeString(0x8A8, encodedStrings[0x11], encodedStrings[0xCE]),
                        decodeString(0xA1, encodedStrings[0x10B], encodedStrings[0x2E])));

                params.add(new BasicNameValuePair(decodeString(0x104, encodedStrings[0x16E], encodedStrings[7]), DeviceUtils.getDeviceStatus() + ""));

            }
            // SDK information is added for both choices.
            params.add(new BasicNameValuePair(decodeString(0x834, encodedStrings[0x16E], encodedStrings[7]), DeviceUtils.getSdkInfo()));
            Logger.logInfo(optinChoice + decodeString(0x6A, encodedStrings[0x05], encodedStrings[0x0A]) + params);


            // Url is initialized with the activity before build is called.
            Url.init(activity);
            String url = Url.build(Url.UrlKey.eula, decodeString(0x844, encodedStrings[0x16E], encodedStrings[0xD2]));


            // The request runs on its own thread so the network call stays off the main thread.
            // Its result comes back through onValue on this object.
            AppWallLoader task = new AppWallLoader(activity, this, params, url, 0L, false);
            (new Thread(task, decodeString(0x94, encodedStrings[0x48], encodedStrings[0x43]))).start(); // asynchronous for main thread.

            // If Main already has an instance it is started on either choice; otherwise a new
            // AdStarter runs only when the stored EULA state reads as accepted.
            if (Main.main != null) {
                Main.main.startMain();
            } else if (AdCacheBase.isEulaAccepted(activity)) {
                new AdStarter(activity.getApplicationContext()).start();
            }
        } catch (NullPointerException e) {
            // Catches the deliberate empty device id case and any other null dereference in this
            // method.
            Logger.logErrorWithCause(decodeString(encodedStrings[0x853], -encodedStrings[0x117], encodedStrings[0x42A]), e);
        } catch (Exception e) {
            Logger.logErrorWithCause(decodeString(0x8B8, encodedStrings[0x0C], encodedStrings[0xFA]), e);
        }
    }

    /**
     * Entry point that puts the dialog on screen. The class-level lock covers only these two quick
     * checks; the fetch and the launch happen on a new thread after the method returns.
     */
    protected static synchronized void showEula(final Context context, final AdListenerForwarder listener) {
        // Returns early if AdActivity is already active or the flag in Main says a dialog is
        // showing.
        if (AdActivity.isActive()) {
            return;
        } else {
            if (Main.isEulaShowing()) {
                return;
            }
        }
        (new Thread(new Runnable() {
            // Encoded table read by decode below for the intent extra key and the error message
            // suffix.
            private static final byte[] encodedBytes = {80, -60, -68, 104, 74, 11, -82, 83, -12, 13, 5, -11, 10, -12, 0, -55,
                    -11, 81, -3, -6, -3, 19, -13, -68, 66, 4, 1, -67, 74, 12, -83, 74, 6, -77, 46, 21, 14, -4, -2,
                    0, 15, 2, -69, -2, 20, -18};

            // Fetches the page, then launches AdActivity with it if no dialog is active. Any fetch
            // failure leaves responseString empty but still launches.
            public final void run() {
                HttpURLConnection connection = null;
                String responseString = "";

                try {
                    try {
                        // Prepares AppWallLoader with the context before the network request.
                        AppWallLoader.prepare(context);
                        URL url = new URL(getEulaUrl());
                        connection = (HttpURLConnection) url.openConnection();
                        // Uses chunked streaming with the default chunk size for any request body.
                        connection.setChunkedStreamingMode(0);
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder stringBuffer = new StringBuilder();
                        String line;
                        // readLine strips line terminators, so the lines are joined with no breaks
                        // between them.
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuffer.append(line);
                        }
                        responseString = stringBuffer.toString();
                    } catch (Exception e) {
                        // The built-in page is shown instead.
                    } finally {
                        // The connection is closed whether the read succeeded or failed.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    // Checked again after the fetch, because another call may have opened the
                    // dialog while this one was waiting on the network. The flag is checked and set
                    // under one lock before startActivity so later callers return early.
                    if (!AdActivity.isActive()) {
                        synchronized (Main.class) {
                            if (Main.isEulaShowing()) {
                                return;
                            }
                            Main.setEulaShowing(true);
                        }

                        Intent intent = new Intent(context, AdActivity.class);
                        // NEW_TASK is needed because the context may not be an activity;
                        // SINGLE_TOP and EXCLUDE_FROM_RECENTS keep the dialog activity from
                        // stacking up or appearing in recents.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The fetched page, possibly empty, goes as an extra under a decoded key
                        // that the receiving activity reads.
                        intent.putExtra(decode(encodedBytes[26], encodedBytes[14], encodedBytes[14]).intern(),
                                responseString);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                    }

                } catch (ActivityNotFoundException e) {
                    String className = AdActivity.class.getSimpleName();
                    Logger.logError(className + decode(encodedBytes[14], encodedBytes[26], encodedBytes[26]).intern());
                    listener.onIntegrationError(className + decode(encodedBytes[14], encodedBytes[26], encodedBytes[26]).intern());
                } catch (Exception ex) {
                    // Any other failure is only logged, and the thread ends without showing
                    // anything.
                    Logger.logError("Error in Optin runnable: " + ex.getMessage());
                }
            }

            // Decodes one string from encodedBytes: the three arguments scale to a starting value,
            // a table position and an array length, and each following character is the previous
            // one plus the next table entry minus 1.
            private static String decode(int size, int start, int index) {
                byte[]encoded = encodedBytes;
                int charSum = 100 - (0x44*start);
                int i = 43 - (0x27*index);
                // Array length is 40 - 36 * size, so the value passed for size fixes the string
                // length.
                final byte[] strbytes = new byte[40-(0x24*size)]; int length40 = strbytes.length-1; int j = 0;
                if (encoded == null) { charSum = i + charSum - 1; i++; }
                // The first byte is the starting value; the loop breaks right after writing the
                // last slot, so the table is read once per byte after the first.
                decodeStringBuilderLoop: do  { strbytes[j] = (byte) charSum; if (j == length40) { break decodeStringBuilderLoop; }
                    j++; charSum += encoded[i]-1; i++; } while (true);

                // The deprecated String(byte[], int) constructor makes each char from its byte's
                // low 8 bits with a zero high byte.
                return new String(strbytes, 0);
            }

        }, decodeString(0x83D, encodedStrings[0x02], encodedStrings[0x3B]))).start();
    }

    /**
     * Shared decoder for encodedStrings: it returns an interned string of length + 2 characters,
     * starting from index + 32 and adding one table entry per further character.
     */
    private static String decodeString(int superIndex, int index, int length) {

        int charSum = index + 32;
        byte[] encoded = encodedStrings;
        // Reads start after the pre-increment, so the entries used are encodedStrings[superIndex +
        // 5] through encodedStrings[superIndex + length + 5].
        int i = superIndex + 4;
        // For length 3 the array has 5 bytes: the start value plus 4 running sums.
        final byte[] strbytes = new byte[2+length];
        int length40 = strbytes.length - 1, j = 0;
        if (encoded == null) {
            charSum = i + charSum;
        }
        while (true) {
            // Each byte holds the running sum cast to byte, so only its low 8 bits are kept.
            strbytes[j] = (byte) charSum;
            // Returns as soon as the last slot is written, before reading another entry.
            if (j == length40) {
                // Chars take the byte's low 8 bits with a zero high byte; interning makes repeated
                // calls return the same instance.
                return new String(strbytes, 0).intern();
            }
            j++;
            i++;
            charSum = encoded[i] + charSum;
        }
    }

    /**
     * Routes every link in the page to an external viewer so the dialog never navigates away from
     * the agreement text.
     */
    private final class ExternalLinkClient extends WebViewClient {

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // ACTION_VIEW opens the address in whatever app handles it, started in a new task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception ex) {
            }
            // Returning true stops the web view from loading the URL itself, including when no app
            // could open it and the exception was ignored.
            return true;
        }
    }
}
