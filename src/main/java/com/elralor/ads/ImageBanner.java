/*
 * Renders one ad inside a WebView and turns user taps into click handling, tracker requests and
 * follow-up requests. The constructor restricts WebView settings, installs a client, then loads
 * either a payload URL or HTML built from AdData fields, chosen by ad mode and ad type. For ads
 * with a positive ad mode, a touch down sets touchPending, and the client then hands the next
 * navigation other than the payload to openUrl. For other ads, dispatchTouchEvent acts on the
 * click type directly. openUrl and handleAdClick report clicks and fire trackers, while
 * requestBanner sends the AdData parameter stored for an event code (89 on errors, 14 after load,
 * 13 on some clicks) from a background thread.
 */
package com.elralor.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * WebView that renders a banner ad and handles its clicks.
 */
final class ImageBanner extends WebView {
	/**
	 * Turns a navigation into a click and clears touchPending first, so each touch down yields at
	 * most one click. Test mode opens the URL and does nothing else. Auto-refresh ads open it and
	 * call handleAdClick(true). Otherwise the URL is encoded and appended to the redirect prefix
	 * in parameter 13, if there is one, and then handleAdClick(false) runs.
	 */
	private synchronized void openUrl(String url) {
		touchPending = false;
		try {
			// A null or empty URL is only logged; no click is reported.
			if (url != null && !url.equals("")) {
				Logger.logInfo(decode(250, stringTable[46], stringTable[566]));
				if (testMode)
				{
					IntentLauncher.openUrl(getContext(), url);
				} else if (adData.isAutoRefresh())
				{
					IntentLauncher.openUrl(getContext(), url);
					handleAdClick(true);
				} else {
					// redirectUrl is built even when the prefix is null, but the check below means
					// it is used only for a non-empty prefix.
					String s_encodedUrl = URLEncoder.encode(url, decode(578, -stringTable[711], stringTable[180]));
					String s_redirectUrl = adData.getParam(13);
					String redirectUrl = s_redirectUrl + decode(410, stringTable[9], stringTable[32]) + s_encodedUrl;
					if (s_redirectUrl != null && !s_redirectUrl.equals(""))
						url = redirectUrl;
					IntentLauncher.openUrl(getContext(), url);
					// Parameter 13 is removed after being used as the prefix, so
					// handleAdClick(false) skips requestBanner(13) and a later click finds no
					// prefix.
					adData.removeParam(13);
					handleAdClick(false);
				}
			} else
			{
				Logger.logError(decode(834, stringTable[46], stringTable[269]));
			}
		} catch (Exception exception) {
			// Any failure while opening is treated like a load error and sends event 89.
			Logger.logWarningWithCause(decode(offset | 0x181, stringTable[173], stringTable[269]), exception);
			requestBanner(89);
		}
	}

	/**
	 * Looks up the AdData parameter stored under event and, if it is non-empty, starts a UrlLoader
	 * thread for it. Codes used here: 89 after errors, 14 after a page finishes, and 13 from
	 * handleAdClick(true). The method does nothing in test mode.
	 */
	private void requestBanner(final int event)
	{
		synchronized(this) { 
			if(!testMode)
				{
					try {
						CookieSync.sync(getContext()); 
						// Event 89 is sent only while the ad data is enabled. Every other code is
						// sent whatever that state is.
						if(adData.isEnabled() || event != 89)
						{
							Logger.logInfo(decode(571, 33, stringTable[269]));
							final String bannerData = adData.getParam(event);
							if(bannerData != null && !bannerData.equals(""))
								(new Callback(){

									// Runs when the loader supplies a value. Removing the
									// parameter at that point means the same event is not sent
									// again after it has been delivered.
									@Override
									public void onValue(Object value) {
										Logger.logInfo("Banner Data: " + value);
										adData.removeParam(event);
									}

									// Called at once after construction, so the loader starts
									// right away, with this callback passed in to receive results.
									@Override
									public void onDone() {
										UrlLoader urlLoader = new UrlLoader(DeviceUtils.getCachedAppLabel(), bannerData, this);
										(new Thread(urlLoader, "ib")).start();
									}

								}).onDone();
							else
								Logger.logInfo(decode(521, -stringTable[232], stringTable[566]));
						}
					} catch (Exception e) {
						Logger.logError(decode(736, -stringTable[232], stringTable[853]) + e.getMessage());
					}		
			}
	}
}

	/**
	 * Builds and loads the ad during construction. Any exception inside the try, including the
	 * NullPointerException thrown for an empty mode-4 payload, is logged and turned into event 89,
	 * so a caller still gets a view object.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public ImageBanner(Context context, final int maxWidth, final int maxHeight,
			final Handler loadedListener, final AdData adData,
			AdViewBase.AnimationListener listener, final boolean test, AdView adView) throws Exception {
		super(context);
		try {
			// The fields are set before any WebView callback can run, because the client and the
			// touch handling read adData and messageHandler.
			messageHandler = adView.messageHandler;
			this.testMode = test;
			animationListener = listener;
			this.adView = adView;
			this.adData = adData;

			this.setVerticalScrollBarEnabled(false);
			this.setHorizontalScrollBarEnabled(false);
			WebSettings webSettings = this.getSettings();
			// JavaScript is on so creatives can run, but pages may not open windows on their own,
			// and file and content access are switched off on API levels that support each
			// setting.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setUseWideViewPort(false);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
			webSettings.setAllowFileAccess(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				webSettings.setAllowContentAccess(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webSettings.setAllowFileAccessFromFileURLs(false);
				webSettings.setAllowUniversalAccessFromFileURLs(false);
			}

			// Plugin state is set inside its own try, so a failure there is ignored and does not
			// abort construction.
			try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				webSettings.setPluginState(WebSettings.PluginState.ON);
			} catch (Throwable ignored) { }

			this.setBackgroundColor(Color.TRANSPARENT);
			// This client routes navigations through openUrl once a touch is pending, and reports
			// load success or failure to loadedListener and messageHandler.
			this.setWebViewClient(new WebViewClient() {
				/** Set by onReceivedError; the WebView still calls onPageFinished after it. */
				private boolean failed;

				@Override
				public final boolean shouldOverrideUrlLoading(
						final WebView webView, final String url) {
					// The payload URL itself is never treated as a click, so a mode-4 ad can still
					// load its own page. Returning true means the WebView never navigates on its
					// own; the else branch loads the URL in this view explicitly.
					if (touchPending && !url.equals(adData.getPayload())) {
						openUrl(url);
					} else
						webView.loadUrl(url);
					return true;
				}
				
				@Override
				public final void onLoadResource(WebView view, final String url) {
					// Resource loads also count as clicks while a touch is pending, and
					// stopLoading then keeps the target from loading into the banner.
					if (touchPending && !url.equals(adData.getPayload())) {
						openUrl(url);
						stopLoading();
					} else
						super.onLoadResource(view, url);
				}

				@Override
				public final void onPageFinished(final WebView view, final String url) {
					// onPageFinished still arrives after onReceivedError, so the failed flag stops
					// an errored page from being reported as loaded.
					if (failed)
						return;
					if (loadedListener != null)
						loadedListener.sendEmptyMessage(0);
					// The try only covers event 14 and the trackers, so a failure in them is
					// logged and onAdLoadedListener below is still called.
					try {
						requestBanner(14);
						if (adData.getPrimaryTrackers() != null && adData.getPrimaryTrackers().length > 0) {
							String[] primaryTrackers = adData.getPrimaryTrackers();
							final UrlLoader urlLoader = new UrlLoader(
									DeviceUtils.getCachedAppLabel(),
									primaryTrackers);
							(new Thread(urlLoader, decode(984, stringTable[117], stringTable[24]))).start();
							// Primary trackers are cleared after their thread starts, so they fire
							// once per AdData even if further pages finish.
							adData.clearPrimaryTrackers(null);
						}
					} catch (Exception e) {
						Logger.logWarningWithCause(
								decode(295, -stringTable[232], stringTable[137]),
								e);
					}
					messageHandler.onAdLoadedListener();
				}

				@Override
				public final void onReceivedError(final WebView view,
						final int errorCode, final String description,
						final String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Setting failed before the listeners run keeps the matching onPageFinished
					// silent. Message 8 signals failure where message 0 signals success.
					failed = true;
					requestBanner(89);
					if (loadedListener != null) {
						loadedListener.sendEmptyMessage(8);
					}
					messageHandler.onAdError(description);
				}

			});

			// The method is looked up by name through reflection with an int and a Paint argument,
			// then called with 1 and null. If the method does not exist it is skipped silently;
			// other failures are only printed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					Method method = getClass().getMethod(
							decode(337, stringTable[70], stringTable[116]), new Class[] {
									Integer.TYPE, Paint.class });
					method.invoke(this, new Object[] { Integer.valueOf(1), null });
				} catch (NoSuchMethodException e) {
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The view takes its size from the AdView, while maxWidth and maxHeight are only
			// written into the generated markup.
			FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(adView.getAdWidth(), adView.getAdHeight());
			setLayoutParams(frame);

			// A positive adMode selects a creative built from the raw payload. Zero or negative
			// builds markup from the separate AdData fields, chosen by ad type.
			final int adMode = adData.getAdMode();
			final StringBuilder builder = new StringBuilder();
			if (adMode > 0)
				switch (adMode) {
				case 4:
					// An empty payload throws here, inside the outer try, so the constructor logs
					// it and sends event 89 instead of loading a blank page.
					if(adData.getPayload() == null || adData.getPayload().isEmpty())
						throw new NullPointerException(decode(offset | 0x98, -stringTable[711], stringTable[261]));
					else
						loadUrl(adData.getPayload());
					break;

				// Modes 1 and 3 build the same document: five fixed fragments, the payload, then a
				// closing fragment.
				case 1:
					builder.append(decode(-stringTable[245], stringTable[269], stringTable[32]));
					builder.append(decode(432, stringTable[269], stringTable[96]));
					builder.append(decode(904, stringTable[269], stringTable[290]));
					builder.append(decode(650, stringTable[269], stringTable[559] - 1));
					builder.append(decode(stringTable[26], stringTable[269], stringTable[566]));
					builder.append(adData.getPayload());
					builder.append(decode(497, stringTable[269], stringTable[566]));
					loadDataWithBaseURL(null, builder.toString(), decode(586, stringTable[20], stringTable[195]), decode(578, -stringTable[711], stringTable[180]), null);
					break;
				case 3:
					builder.append(decode(-stringTable[245], stringTable[269], stringTable[32]));
					builder.append(decode(432, stringTable[269], stringTable[96]));
					builder.append(decode(904, stringTable[269], stringTable[290]));
					builder.append(decode(650, stringTable[269], stringTable[559] - 1));
					builder.append(decode(stringTable[26], stringTable[269], stringTable[566]));
					builder.append(adData.getPayload());
					builder.append(decode(497, stringTable[269], stringTable[566]));
					loadDataWithBaseURL(null, builder.toString(), decode(586, stringTable[20], stringTable[195]), decode(578, -stringTable[711], stringTable[180]), null);
					break;
				// Mode 2 puts the payload after four fixed fragments and adds a different fragment
				// after it before closing.
				case 2:
					builder.append(decode(-stringTable[245], stringTable[269], stringTable[32]));
					builder.append(decode(432, stringTable[269], stringTable[96]));
					builder.append(decode(904, stringTable[269], stringTable[290]));
					builder.append(decode(650, stringTable[269], stringTable[559] - 1));
					builder.append(adData.getPayload());
					builder.append(decode(stringTable[821], 106, stringTable[566]));
					builder.append(decode(497, stringTable[269], stringTable[566]));
					loadDataWithBaseURL(null, builder.toString(), decode(586, stringTable[20], stringTable[195]), decode(578, -stringTable[711], stringTable[180]), null);
					break;
				// Any other positive mode loads the payload after a single fixed fragment and adds
				// no closing fragment.
				default:
					builder.append(decode(650, stringTable[269], stringTable[559] - 1));
					builder.append(adData.getPayload()); 
					loadDataWithBaseURL(null, builder.toString(), decode(586, stringTable[20], stringTable[195]), decode(578, -stringTable[711], stringTable[180]), null);
					break;
				}
			else if (adData.getAdType().equals(decode(574, stringTable[20], stringTable[20] | 0x4a))) {
				// For this ad type the markup includes the link URL twice, the maximum size,
				// headline, image URL twice, click URL and description.
				builder.append(decode(813, stringTable[269], stringTable[20]));
				builder.append(adData.getLinkUrl());
				builder.append(decode(offset | 0x209, -stringTable[38], stringTable[24] - 1));
				builder.append(decode(stringTable[195], stringTable[269], stringTable[137]));
				builder.append(adData.getLinkUrl());
				builder.append(decode(505, -stringTable[38], stringTable[195]));
				builder.append(maxWidth);
				builder.append(decode(140, -stringTable[38], offset));
				builder.append(maxHeight);
				builder.append(decode(offset | 0x102, -stringTable[38], stringTable[566]));
				builder.append(decode(210, stringTable[269], stringTable[290]));
				builder.append(adData.getHeadline());
				builder.append(decode(550, stringTable[142], stringTable[902]));
				builder.append(decode(offset | 0x219, stringTable[269], -stringTable[185]));
				builder.append(adData.getImageUrl());
				builder.append(decode(stringTable[180], stringTable[142], stringTable[180]));
				builder.append(adData.getClickUrl());
				builder.append(decode(918, stringTable[269], stringTable[407]));
				builder.append(decode(950, stringTable[269], stringTable[623]));
				builder.append(adData.getImageUrl());
				builder.append(decode(offset | 0x1a0, stringTable[142], stringTable[69]));
				builder.append(adData.getDescription());
				builder.append(decode(266, stringTable[269], -stringTable[185]));
				builder.append(decode(stringTable[20], stringTable[269], stringTable[566]));
				builder.append(decode(497, stringTable[269], stringTable[566]));
				loadDataWithBaseURL(null, builder.toString(), decode(586, stringTable[20], stringTable[195]), decode(578, -stringTable[711], stringTable[180]), null);
			} else {
				// For the remaining types the markup holds only the headline and the size, with
				// height written before width.
				builder.append(decode(offset | 0x28a, stringTable[269], stringTable[128]));
				builder.append(decode(stringTable[109], stringTable[269], offset));
				builder.append(adData.getHeadline());
				builder.append(decode(stringTable[248] + 1, stringTable[109], offset));
				builder.append(maxHeight);
				builder.append(decode(544, stringTable[109], stringTable[195]));
				builder.append(maxWidth);
				builder.append(decode(363, stringTable[109], stringTable[24]));
				builder.append(decode(497, stringTable[269], stringTable[566]));
				loadDataWithBaseURL(null, builder.toString(), decode(586, stringTable[20], stringTable[195]), decode(578, -stringTable[711], stringTable[180]), null);
			}
		} catch (Exception exception) {
			Logger.logWarningWithCause(decode(1037, -stringTable[232], stringTable[104]), exception);
			requestBanner(89);
		}
	}

	/**
	 * Passes every argument straight to WebView. All of the constructor's HTML loads go through
	 * here with a null base URL and a null history URL.
	 */
	@Override
	public final void loadDataWithBaseURL(final String baseURL,
			final String data, final String mimeType, final String encoding,
			final String historyUrl) {
		super.loadDataWithBaseURL(baseURL, data, mimeType, encoding, historyUrl);
	}

	/**
	 * Only ACTION_DOWN gets special handling. All other actions go to the WebView unchanged.
	 */
	@Override
	public final boolean dispatchTouchEvent(final MotionEvent ev) {
		boolean handled = true;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (adData.getAdMode() > 0) // the creative's next navigation is treated as a click
			{
				// The touch is still passed on to the WebView so the creative can react, and the
				// client then treats the resulting navigation as the click.
				touchPending = true;
				// For ads that are not built from a raw payload, a down event is handled here
				// without reaching the WebView, and the method returns true unless the click type
				// is unknown.
				handled = super.dispatchTouchEvent(ev);
			}
			else
				{
						try {
							// A null click type throws inside this try and ends in event 89 rather
							// than a crash.
							final String clickType = adData.getClickType();
							if (clickType.equalsIgnoreCase(decode(stringTable[128], stringTable[75], stringTable[24]))) {
								Logger.logInfo(decode(313, stringTable[75], stringTable[853]));
								// openUrl already runs handleAdClick itself, which is why this
								// branch skips the call below.
								openUrl(adData.getPolicy());
							} else {
								// The second click type opens the impression URL with a prefix,
								// and the third shares the click tracker together with the
								// impression URL. Both then report the click with isPolicy true.
								if (clickType.equalsIgnoreCase(decode(608, stringTable[75], stringTable[24] - 1))) {
									Logger.logInfo(decode(1001, stringTable[75], -stringTable[384]));
									IntentLauncher.openUriWithPrefix(getContext(),
											adData.getImpressionUrl());
								} else if (clickType.equalsIgnoreCase(decode(offset | 0x1b8, stringTable[75], stringTable[24] - 1))) {
									Logger.logInfo(decode(offset | 0xa9, stringTable[75], -stringTable[384]));
									IntentLauncher.shareText(getContext(), adData
											.getClickTracker(), adData.getImpressionUrl());
								} else {
									Logger.logWarning(decode(482, stringTable[228], stringTable[137]) + clickType);
									// An unknown click type is logged and handed to the WebView
									// without being counted as a click.
									return super.dispatchTouchEvent(ev);
								}
								handleAdClick(true);
							}
						} catch (Exception exception) {
							Logger.logWarningWithCause(decode(offset | 0x39, -stringTable[232], stringTable[228]),
									exception);
							// A failed click action sends event 89. The touch is still reported as
							// handled.
							requestBanner(89);
						}
			}
		} else {
			handled = super.dispatchTouchEvent(ev);
		}
		return handled;
	}

	
	/**
	 * Runs the caller's animation listener only after WebView has finished its own
	 * end-of-animation work.
	 */
	@Override
	protected final void onAnimationEnd() {
		super.onAnimationEnd();
		if (animationListener != null)
			animationListener.execute();
	}

	/**
	 * Reports a click. Only when isPolicy is true does it send event 13 first. It then fires the
	 * secondary trackers once, notifies the listener, and sets AdView's canFetchAd to true and
	 * lastAdfetchedTime to zero.
	 */
	private void handleAdClick(final boolean isPolicy) { 
		try {
			if (isPolicy)
				requestBanner(13);
			if (adData.getSecondaryTrackers() != null && adData.getSecondaryTrackers().length > 0) {
				String[] secondaryTrackers = adData.getSecondaryTrackers();
				final UrlLoader urlLoader = new UrlLoader(
						DeviceUtils.getCachedAppLabel(),
						secondaryTrackers);
				(new Thread(urlLoader, decode(483, stringTable[12], stringTable[69]))).start();
				// Clearing after the thread starts keeps repeated clicks from firing the secondary
				// trackers again.
				adData.clearSecondaryTrackers(null);
			}
			messageHandler.onAdClickedListener();
			adView.canFetchAd = true;
			adView.lastAdfetchedTime = 0;
		} catch (Exception e) {
			Logger.logWarningWithCause(
					decode(361, -stringTable[232], stringTable[298]),
					e);
		}
	}

	private AdView adView;
	/**
	 * touchPending is set by a touch down on an ad with a positive ad mode and cleared only in
	 * openUrl. testMode short-circuits both openUrl and requestBanner.
	 */
	private boolean touchPending, testMode;
	private AdData adData;
	private AdListenerForwarder messageHandler;
	private AdViewBase.AnimationListener animationListener;
	
	/**
	 * Tracks attachment through the two callbacks below, for API levels where
	 * View.isAttachedToWindow does not exist.
	 */
	private boolean attachedToWindow;
	@Override
	protected final void onAttachedToWindow() {
		attachedToWindow = true;
		super.onAttachedToWindow();
	}

	@Override
	protected final void onDetachedFromWindow() {
		attachedToWindow = false;
		super.onDetachedFromWindow();
	}

    /**
     * KitKat and later ask the framework; older releases rely on the flag kept by the attach and
     * detach callbacks.
     */
    final boolean isAttached() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return super.isAttachedToWindow();
        } else {
            return attachedToWindow;
        }
    }


	/**
	 * Combined with constants by bitwise OR in several decode calls, so changing it changes every
	 * string derived from it.
	 */
	private static int offset = 68;

	// Rebuilds a string from the delta-encoded stringTable.
	private static String decode(final int indexKey, final int valueKey, final int lengthKey)
	{
	    // The keys are inverted against fixed bases: index is 1041 minus indexKey, the first code
	    // is 116 minus valueKey, and length is 78 minus lengthKey. For example, a lengthKey of 77
	    // gives length 1, returning the single code 116 minus valueKey without reading the table.
	    final byte[] table = stringTable;
	    int value = 116 - valueKey;
	    // The length must be at least 1. A lengthKey of 78 or more makes the array empty or
	    // negative in size and throws.
	    final int length = 78 - lengthKey;
	    int index = 1041 - indexKey;
	    final byte[] stringChars = new byte[length];
	    final int last = length - 1;
	    int pos = 0;
	    if (table == null) {
	        value = index + last + 1;
	        index++;
	    }
	    // Each later character adds the next table entry plus one to the previous code. Every
	    // entry is therefore one less than the step between two characters, and a string of n
	    // characters reads n minus 1 consecutive entries.
	    while (true) {
	        stringChars[pos] = (byte) value;
	        if (pos++ == last) {
	            // String(byte[], 0) maps each byte to a char from 0 to 255. intern() makes
	            // repeated decodes of the same keys return one shared instance.
	            return new String(stringChars, 0).intern();
	        }
	        value += table[index++] + 1;
	    }
	}


	/**
	 * The step table read by decode. Because every string is read as a run of entries, editing or
	 * inserting any value changes each string whose run covers that position.
	 */
	private static final byte stringTable[] = {81, -51, 110, 21, 44, -1, -4, 2, -83, 78, -13, -1, 17, -4, -1, -14, -2, -69, 86, -16, 0, 2, -8, -70, 75, -12, 13, -12, 4, 4, -8, -72, 65, -2, 12, -1, -10, 12, -57, -27, 30, 12, -1, -10, 12,
    -83, 34, -1, -36, 32, 34, 14, -70, -1, -1, -1, -1, 3, 2, 34, -69, 72, 4, -79, 83, -16, 13, 0, -85, 76, 1, -12, 0, -56, -15, 50, 17, 8, -11, 4, 4, -8, -72, 72, -3, 6, 0, 2, -14, -2,
    -55, -14, 68, -17, -39, -3, 55, -3, -53, -3, 55, -17, -39, -3, 41, 8, -2, 5, -85, 82, -11, 16, -22, -41, -12, -19, 66, 11, -4, 2, 2, -54, -23, -14, 50, -37, -3, 37, 15, -53, -3,
    -14, 54, 8, -2, 5, -55, 48, -9, 14, -20, -66, 77, -14, 11, -9, -41, -23, 78, -14, -5, 17, -8, -2, 2, 1, -78, -8, 66, 11, -2, 5, -16, 8, 5, -56, -23, 79, -15, -6, 15, -13, -44,
    38, 0, 16, -14, -7, 1, -57, 73, -15, -6, 15, -13, -61, -13, 72, 4, -6, 10, -12, -9, 10, -64, 69, -17, -3, 10, -8, -41, -13, -4, 1, -10, 22, -53, 18, -2, 4, 8, -14, -3, 16,
    -85, 84, -4, -7, -77, 72, 9, -84, 77, 6, -10, -1, -51, -27, 43, 11, -8, -2, -47, -3, 43, -4, -5, 2, -39, -3, 54, 0, 4, -14, -8, -40, -21, -11, 90, -15, -13,
    16, -12, 1, 4, -53, -11, 10, 65, -66, -14, 67, 0, 4, -14, -8, -40, -3, -14, 56, -4, -5, 2, -39, -3, 37, 12, -12, 20, -90, 82, 0, 4, -14, -8, -41, -23, 58,
    -2, 1, 7, -5, 10, -4, 5, -8, -11, -56, 53, 11, -4, 2, 2, -57, -27, 44, -1, -4, 2, -83, 72, 3, 2, 1, -14, 13, -1, -11, 5, 3, -6, -53, -27, 43, 11, -8,
    -2, -47, -3, 43, -4, -5, 2, -39, -3, 54, 0, 4, -14, -8, -40, -21, -11, 90, -15, -13, 16, -12, 1, 4, -53, -11, 10, 52, -16, 2, -1, 4, 4, -8, -46,
    -11, 10, 65, -66, -14, 67, 0, 4, -14, -8, -40, -3, -14, 56, -4, -5, 2, -39, -3, 37, 12, -12, 20, -60, -13, 52, -4, -7, -19, -27, 54, 0, 4, -14, -8, -40,
    -21, 80, -15, -13, 16, -12, 1, 4, -53, -11, 63, 7, -62, -28, 79, -16, 2, -1, 4, 4, -8, -46, -11, 63, 7, -62, 65, -66, -14, 67, 0, 4, -14, -8,
    -40, -53, -2, 1, -1, 55, -17, -39, -3, 41, 8, -2, 5, -85, 66, 11, -4, 2, 2, -54, -23, -21, 22, -53, -16, 18, -5, -70, 56, 11, -8, -2, -2, -15, -26, 10, -16, 18,
    -5, 17, 8, -11, 4, 4, -8, -72, 65, -2, 12, -1, -10, 12, -83, 68, 16, -18, 8, 5, -59, -27, 22, -3, -14, 68, -17, -39, -3, 86, -15, -6, 15, -13, -44, -28,
    34, -69, 72, 4, -79, 83, -16, 13, 0, -85, 76, 1, -12, 0, -56, 48, -18, 8, 5, -85, 84, -4, -7, -77, 77, 6, -10, -1, -2, 1, 9, -28, 86, -15,
    -6, 15, -13, -47, -27, -14, 50, 12, -12, 20, -60, -3, -14, 56, 11, -8, -2, -47, 22, 8, 36, 7, -22, 10, -4, -6, -69, 64, 2, -69, 83, 4, -10, -12, -70, 69, 8,
    2, -83, 65, -2, 12, -1, -10, 12, -83, 64, 2, -55, 32, 4, -85, 64, 0, 9, -8, -70, 83, -6, -80, 81, -14, -2, 4, 8, -14, -3, 16, -59, -27, 48, -9, 14, -20,
    -66, 66, 4, -8, 16, 0, -15, 14, -56, -23, 45, -2, -15, -26, 10, -18, 22, -53, 58, 7, 8, -3, 4, -3, -12, -10, 21, -4, -7, -48, 18, -2, 4, 8, -14, -3, 16,
    -85, 84, -4, -7, -51, -27, 44, -1, -4, 2, -83, 81, -14, 10, -2, 2, 1, -12, 4, -8, -72, 72, 9, -84, 78, -10, -1, -57, 12, 14, 44, -1, -4, 2, -83,
    86, -16, 0, 2, -8, -70, 82, -15, 8, -11, 4, 4, -8, -72, 66, 8, -4, -7, 7, -15, 14, -41, 20, 23, -21, 12, -31, 36, -10, -12, -21, 22, -3, 55, -20, 0, 9, -8,
    -40, -3, 55, -3, -53, 30, 12, -1, -10, 12, -83, 84, -4, -7, -77, 32, 34, 14, -70, -1, -1, -1, -1, 44, -1, -4, 2, -83, 86, -16, 0, 2, -8, -70, 82,
    -15, 8, -11, 4, 4, -8, -72, 65, -2, 12, -1, -10, 12, -83, 72, 3, 2, -14, 54, 8, -2, 5, -55, -3, -14, 68, -17, -39, -3, -14, 68, -3, -53, 18, -2, 4, 8, -14,
    -3, 16, -12, 4, -8, -42, -1, -31, 30, 12, -1, -10, 12, -83, 34, 9, -46, 32, 34, 14, -70, -1, -1, -1, -1, 28, -7, -77, 72, 9, -84, 77, 6, -10, -1, 55,
    -17, -69, 81, -4, 7, -5, -4, -16, 12, -50, -23, 10, -12, -8, 64, 10, -4, -3, 6, -50, -23, 59, 1, 8, 5, -16, 12, -76, 22, -3, 44, 3, -7, -72, 64, 10,
    7, -56, -23, 65, -7, 11, -2, -72, -8, 82, 0, 4, -14, -8, -41, -23, 72, -16, 2, -1, 4, 4, -8, -46, -27, 17, -12, -8, 82, -2, -16, -39, -23, -28, 71, -4,
    3, -3, 0, 11, -59, -27, 48, -18, 8, 5, -59, -27, 44, -1, -4, 2, -83, 78, -13, -1, 17, -4, -1, -14, -2, -69, 86, -16, 0, 2, -8, -70, 71, -8, 12, -11,
    7, -4, 4, -8, -72, 66, 8, -4, -7, 7, -3, 71, -4, 3, -3, 0, 11, -56, -28, 44, 3, -7, -72, 82, -2, -16, -39, -28, 22, -3, 37, -37, 39, 4,
    12, -87, 82, 0, 4, -14, -8, -41, -23, 58, -2, 1, 7, -5, 10, -4, 5, -8, -11, -56, 53, 11, -4, 2, 2, -57, -27, 43, 11, -8, -2, -47, -3, 43,
    -4, -5, 2, -39, -53, 49, -14, 56, -4, -5, 2, -39, -3, 37, 12, -12, 20, -60, -2, 19, -14, 56, -4, -5, 2, -39, -3, 37, 12, -12, 20, -60, -53, -14, 68,
    -20, 0, 9, -8, -40, -3, -14, 52, 4, 12, -57};
}
