/*
 * Shows a web-based ad wall in a dialog over an AdActivity and reports its lifecycle. The static
 * handleResponse reads an ad-call JSON reply, stores the wall, click, impression, hide and show
 * URLs in static fields, and starts AdActivity in a new task. The constructor later reads those
 * fields, so handleResponse must run first or the constructor throws. The dialog stays hidden
 * until its WebView finishes loading, then shows itself and fires the hide and impression URLs
 * once. A page navigation opens the URL elsewhere, fires the show and click URLs once, and
 * finishes the activity, as do the close, cancel, dismiss and error paths.
 */
package com.elralor.ads;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

final class AppWallDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	
	/**
	 * Written by handleResponse and read by the constructor; being static, they are shared by
	 * every dialog instance and stay set until the next response overwrites them or a tracker call
	 * nulls them.
	 */
	private static String wallUrl;
	private static String[] clickUrls;
	private static String[] impressionUrls;
	
	private static String hideUrl;
	private static String showUrl;
	
	/**
	 * Exposed to page JavaScript under a name taken from the string table; closewin lets the page
	 * close the dialog and finish the host activity, while triggerEvent accepts a call and does
	 * nothing.
	 */
	Object jsBridge = new Object() {
		@SuppressWarnings("unused")
		@JavascriptInterface
		public final void closewin() {
			// dismiss is wrapped so that a failure there still lets the activity be finished.
			try {
				AppWallDialog.this.dismiss();
			} catch (@SuppressWarnings("unused") Exception ignored) {}
			AppWallDialog.this.activity.finish();
		}
		@SuppressWarnings("unused")
		@JavascriptInterface
		public final void triggerEvent(@SuppressWarnings("unused") String params) {
		}
	};
	
	/**
	 * Host activity; every close path finishes it, so the dialog and the activity end together.
	 */
	private final AdActivity activity;
	/**
	 * Spinner supplied by the caller for the loading phase; it may be null, and it is dismissed
	 * when the page finishes or fails.
	 */
	private final ProgressDialog loadingDialog;
	
	private static final byte[] stringBytes = new byte[] { 33, -75, 101, 59, 31, -4, -48, -24, 75, 12, -81, 84, -11, 14, 6, -10, 11, -11, 1, -54, -10, 82, -2, -5, -2, 20, -12, -67, 67, 5, 2, -66, 75, 13, -82, 75, 7, -76, 47, 22, 15, -3, -1, 1, 16, 3, -68, 38, 5, -78, 87, -1, -4, -74, 80, 9, -7, 2, 37, -66, 75, 7, -76, 86, -13, 16, 3, -82, 79, 4, -9, 3, -53, -12, 53, 20, 11, -8, 7, 7, -5, -69, 75, 0, 9, 3, 5, -11, 1, -40, 47, 2, -1, 5, -80, 75, 7, -76, 35, 49, 2, -23, 12, 13, 2, -74, 84, -11, 16, -1, 1, 1, 7, -12, -41, -24, 24, 3, -17, 21, 3, 0, 43, -1, -4, 10, -73, 68, 5, -2, 4, 14, 1, -76, 87, -1, -4, -74, 80, 9, -7, 2, 11, -1, -4, 10, -10, 5, 5, -2, 4, 14, 1, 36, -16, 2, 4, 16, 2, -1, -4, 36, 19, -9, -4, 8, 13, 7, -87, 84, -11, 3, -68, 69, 0, 15, -76, 80, 3, 7, -82, 68, 5, -67, 80, 9, -7, 2, -60, 49, 2, -23, 12, 13, 2, -74, 87, -1, -4, -74, 69, 0, 15, -76, 80, 3, 7, -82, 68, 5, -67, 80, 9, -7, 2, -60, 47, 2, -1, 5, -80, 75, 7, -76, 35, 49, 2, -23, 12, 13, 2, -74, 76, 11, -2, 1, -50, -24, 17, 2, 9, -20, 13, 2, -11, 12, 6, 5, 11, -1, -4, 10, -73, 68, 5, -2, 4, 14, 1, -76, 87, -1, -4, -74, 80, 9, -7, 2, 17, 2, 9, -20, 13, 2, -9, 5, 49, 2, 9, -20, 13, 2, -74, 82, -13, 19, -15, 14, 8, -81, 80, 9, -7, 2, 6, 5, -15, 5, 5, -2, 4, 14, 1, 38, 5, -12, 5, -2, 4, 14, 1, -76, 87, -1, -4, -74, 80, 9, -7, 2, 5, 18, 7, -7, -9, -6, 16, 2, -16, 8, 0, 49, 2, 9, -20, 13, 2, -74, 71, 15, 2, -1, 5, 11, -1, -4, 10, -10, 24, -1, -4, 49, 2, 9, -20, 13, 2, 6, 5, 7, -1, -4 };
	/**
	 * Base value from which some decodeString keys and the click thread's name key are derived.
	 */
	private static int keyOffset = 118;
	
	protected AppWallDialog(AdActivity context, ProgressDialog loadingDialog) throws NullPointerException {
		super(context);
		activity = context;
		this.loadingDialog = loadingDialog;
		
		if (context == null) {
			throw new NullPointerException(decodeString(196, stringBytes[0], 27));
		}
		// An empty or missing wallUrl means no wall has been stored, so the else branch throws
		// instead of building an empty dialog.
		if (wallUrl != null && !wallUrl.isEmpty()) {
			// requestWindowFeature has to come before setContentView below, which is why the
			// window is configured first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setCancelable(true);
			// Back press cancels, which onCancel turns into finishing the activity; touches
			// outside the dialog are ignored.
			setCanceledOnTouchOutside(false);
			setOnCancelListener(this);
			setOnDismissListener(this);

			android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			// Margin of 7 dp in pixels; for example, a density of 2.0 gives 14 px.
			int margin = (int) (7 * dm.density);
			final RelativeLayout layout = new RelativeLayout(context);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(margin, margin, margin, margin);
			param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			layout.setLayoutParams(param);

			final WebView wallView = new WebView(context);
			// JavaScript is required for the page to reach the bridge; file and content access are
			// switched off, each setter guarded by the API level that added it.
			wallView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			wallView.getSettings().setJavaScriptEnabled(true);
			wallView.addJavascriptInterface(jsBridge, decodeString(stringBytes[14], stringBytes[0], stringBytes[29]));
			wallView.getSettings().setAllowFileAccess(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				wallView.getSettings().setAllowContentAccess(false);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				wallView.getSettings().setAllowFileAccessFromFileURLs(false);
				wallView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
			wallView.setWebChromeClient(new WebChromeClient());
			wallView.setWebViewClient(new WebViewClient() {
				// Runs when a load ends, including after an error; the dialog is shown here rather
				// than in the constructor, so no blank frame appears while loading.
				@Override
				public final void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					try {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						// A page that failed has already finished the activity, and is not shown.
						if (!AppWallDialog.this.isShowing() && !AppWallDialog.this.activity.isFinishing()) {
							AppWallDialog.this.show();
							// Each tracker is nulled after its first call; because the fields are
							// static, this also keeps later page loads or dialogs from firing them
							// until the next response.
							if (hideUrl != null && !hideUrl.isEmpty()) {
								AppWallDialog.this.loadUrls(false, hideUrl);
								hideUrl = null; // don't call again
							}
							if (impressionUrls != null && impressionUrls.length > 0) {
								AppWallDialog.this.loadUrls(true, impressionUrls);
								impressionUrls = null; // don't call again
							}
							if (AdConfig.getAdListener() != null) {
								AdConfig.getAdListener().onAdShowing();
							}
						}
					} catch (Exception e) {
						try {
							AppWallDialog.this.dismiss();
						} catch (@SuppressWarnings("unused") Exception ignored) {}
						AppWallDialog.this.activity.finish();
					}
				}

				// A load error dismisses the dialog, logs and reports the code and description to
				// the listener, then finishes the activity; the catch only re-logs, so finish is
				// still reached.
				@Override
				public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					try {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						AppWallDialog.this.dismiss();
						String error = "Error occurred while loading AppWall: code " + errorCode + ", desc: " + description;
						Logger.logError(error);
						if (AdConfig.getAdListener() != null) {
							AdConfig.getAdListener().onAdError(error);
						}
					} catch (@SuppressWarnings("unused") Throwable ignored) {
						Logger.logError("Error occurred while loading AppWall: code " + errorCode + ", desc: " + description);
					}
					AppWallDialog.this.activity.finish();
				}

                // Every navigation from the page counts as a click: the URL goes to
                // IntentLauncher, the show and click trackers fire once, and the dialog and
                // activity close. Returning true stops the WebView from loading the URL itself; if
                // anything throws, returning false lets the WebView load it in place.
                @Override
                public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        IntentLauncher.openUrl(activity.getApplicationContext(), url);
                        if (showUrl != null && !showUrl.isEmpty()) {
                            AppWallDialog.this.loadUrls(false, showUrl);
                            showUrl = null; // don't call again
                        }
                        if (clickUrls != null && clickUrls.length > 0) {
                            AppWallDialog.this.loadUrls(true, clickUrls);
                            clickUrls = null; // don't call again
                        }
                        try {
                            AppWallDialog.this.dismiss();
                        } catch (@SuppressWarnings("unused") Exception ignored) {}
                        AppWallDialog.this.activity.finish();
                        return true;                    
                    } catch (Exception e) {
                        Logger.logWarningWithCause("error: " + url, e);
                    }
                    return false;
                        
                }
            });
			
			wallView.setVerticalScrollBarEnabled(false);
		    wallView.setHorizontalScrollBarEnabled(false);
		    wallView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			wallView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
			wallView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(wallView);

			this.setContentView(layout);
			
			// The load starts last, after the clients and bridge are attached, so onPageFinished
			// and onReceivedError see the first result.
			wallView.loadUrl(wallUrl);
		} else {
			throw new NullPointerException(decodeString(168, stringBytes[0], 26));
		}
	}

	/**
	 * Cancel and dismiss both end by finishing the host activity.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		try {
			dismiss();
		} catch (@SuppressWarnings("unused") Exception ignored) {}
		activity.finish();
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		try {
			dismiss();
		} catch (@SuppressWarnings("unused") Exception ignored) {}
		activity.finish();
	}
	
	/**
	 * Handles the AdCall response and starts the AppWall container if it is available.
	 * @param data the response data
	 * @param listener the listener to be notified
	 */
	protected static void handleResponse(final Context context, final JSONObject data, final AdListenerForwarder listener) {
		try {
			// status and message default to 0 and the empty string when absent, so a reply without
			// them goes to dispatchError instead of throwing.
			int status = ((data.isNull(decodeString(240, stringBytes[11] - 1, stringBytes[69]))) ? 0 : (data.getInt(decodeString(240, stringBytes[11] - 1, stringBytes[69]))));
			String message = ((data.isNull(decodeString(keyOffset & 0xa8, stringBytes[232] + 1, stringBytes[29]))) ? "" : data.getString(decodeString(keyOffset & 0xa8, stringBytes[232] + 1, stringBytes[29])));
			// Only status 200 with the expected message stores URLs; any other pair is passed to
			// the listener as an error.
			if (status == 200 && message.equals(decodeString(204, 51, stringBytes[29]))) {
				wallUrl = data.getString(decodeString(198, stringBytes[63] - 1, stringBytes[18]));
				clickUrls = DeviceUtils.getJsonStringArray(decodeString(63, -stringBytes[126], stringBytes[165]), data);
				impressionUrls = DeviceUtils.getJsonStringArray(decodeString(215, stringBytes[28], stringBytes[125]), data);
				// hide and show default to the empty string when null, and the later non-empty
				// checks treat that the same as absent.
				hideUrl = (data.isNull(decodeString(stringBytes[83], -stringBytes[126], stringBytes[69]))) ? "" : data.getString(decodeString(stringBytes[83], -stringBytes[126], stringBytes[69]));
				showUrl = (data.isNull(decodeString(stringBytes[13], stringBytes[28], stringBytes[36]))) ? "" : data.getString(decodeString(stringBytes[13], stringBytes[28], stringBytes[36]));
				// The next ad-call time is recorded only when there is a wall to show. NEW_TASK is
				// needed because the context passed in need not be an activity.
				if (wallUrl != null && !wallUrl.isEmpty()) {
					AdCacheBase.setNextAdCallTime(context);
					Intent adIntent = new Intent(context, AdActivity.class);
					adIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					adIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					adIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					adIntent.setAction(decodeString(89, 65, stringBytes[36]));
					adIntent.putExtra(decodeString(stringBytes[58], 65, stringBytes[69]), decodeString(241, stringBytes[0], stringBytes[83]));
					try {
						context.startActivity(adIntent);
					} catch (@SuppressWarnings("unused") ActivityNotFoundException e) {
						Logger.logError(AdActivity.class.getSimpleName() + decodeString(349, stringBytes[83], stringBytes[47]));
					}
				}
			} else {
				listener.dispatchError(status, message);
			}
		} catch (JSONException e) {
			Logger.logErrorWithCause(decodeString(141, stringBytes[58], stringBytes[119]), e);
			listener.noAdListener();
		} catch (Exception e) {
			Logger.logErrorWithCause(decodeString(267, stringBytes[58], stringBytes[116] + 1), e);
		}
	}
	
	/**
	 * Fires tracking URLs on background threads. In test mode nothing is sent, and null or empty
	 * input is only logged. Non-click calls use only urls[0] and hand the callback to UrlLoader;
	 * click calls pass the whole array. synchronized serializes calls on this dialog.
	 */
	private synchronized void loadUrls(final boolean isClickUrl, final String... urls) {
		try {
			if (AdConfig.isTestMode()) {
				Logger.logInfo(decodeString(299, stringBytes[0], stringBytes[4]));
			} else if (urls != null && urls.length != 0) {
				if (!isClickUrl) {
					Callback<String> callback = new Callback<String>() {						
						@Override
						public final void onValue(String value) {
							Logger.logInfo("Appwall Result: " + value);
						}
	
						@Override
						public final void onDone() {
							Thread urlThread = new Thread(new UrlLoader(DeviceUtils.getCachedAppLabel(), urls[0], this), "appwall_imp");
							urlThread.start();
						}
					};
					// AppWallLoader.load runs before onDone is called by hand, and onDone then
					// starts the tracker thread at once.
					AppWallLoader.load(activity);
					callback.onDone();
				} else {
					int threadKey = keyOffset + 1;
					Thread urlThread = new Thread(new UrlLoader(DeviceUtils.getCachedAppLabel(), urls), 
							decodeString(threadKey, threadKey & 0x1c1, stringBytes[55]));
					urlThread.start();
				}
			} else {
				Logger.logInfo(decodeString(-stringBytes[10], stringBytes[0], stringBytes[238]));
			}
		} catch (Exception e) {
			Logger.logWarningWithCause(decodeString(26, stringBytes[0], stringBytes[16]), e);
		}
	}

	/** Decodes an entry of the string table; each character is derived from the previous one. */
	private static String decodeString(final int key, final int key2, final int length) {

		// Reading starts at table index 356 minus key, and the first character is key2 + 32. Each
		// later character is the previous one plus the next table byte minus 2; for instance, a
		// previous value of 65 and a byte of 3 give 66.
		int i = 356 - key; // start position in the table
		int key3 = key2 + 32;
		// The output holds length + 2 characters, so the length argument is two less than the
		// decoded string's length.
		byte[] result = new byte[length + 2];
		byte[] m = stringBytes;
		if (m == null) {
			key3 = i + key3 - 2;
		}
		int index = 0;
		while (true) {
			result[index++] = (byte) key3;
			i++;
			// The check comes before the next table read, so the loop stops without reading past
			// the entry.
			if (index == result.length) {
				// The charset-less constructor with a high byte of 0 maps each byte straight to
				// one character; intern shares the result across repeated lookups.
				return new String(result, 0).intern();
			}
			key3 = m[i] + key3 - 2;
		}
	}
}
