package com.elralor.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Shows an interstitial's markup or page. It tells the activity's handler 0 once loaded, -3 when
 * the ad closes and -4 when it failed. The ad's page reaches it through the "mraid" bridge.
 */
final class MraidView extends WebView {
	private final Activity activity;
	private final JSONObject ad;
	private final Handler handler;
	private boolean loaded;

	MraidView(Activity activity, JSONObject ad, Handler handler) {
		super(activity);
		this.activity = activity;
		this.ad = ad;
		this.handler = handler;
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new Bridge(), "mraid");
		setWebViewClient(new Client());
		// Clicks on the view itself count as ad clicks too.
		setOnClickListener(new AdClick(this));
		if (ad == null) {
			// Sent from the constructor, so the handler gets -4 before the view is in a layout.
			handler.sendEmptyMessage(-4);
		} else {
			AdController.load(this, ad);
		}
	}

	/** The ad was clicked: its click URL opens and its click trackers are requested. */
	void handleClick() {
		try {
			String url = ad.optString("clickurl");
			// Without a click URL, only the trackers and the listener are told.
			if (url.length() > 0) {
				IntentLauncher.openUrl(activity, url);
			}
			String[] trackers = DeviceUtils.getJsonStringArray("clicktrackers", ad);
			if (trackers != null) {
				// The trackers are requested on their own thread, off the main one.
				new Thread(new UrlLoader(DeviceUtils.getCachedAppLabel(), trackers), "mraid_click").start();
			}
			new AdListenerForwarder(new Handler(Looper.getMainLooper())).onAdClickedListener();
		} catch (Exception e) {
			Logger.logWarningWithCause("Click failed", e);
		}
	}

	private final class Client extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the first finished page reports 0; redirects and later pages don't.
			if (!loaded) {
				loaded = true;
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.logError("Interstitial failed: " + errorCode + ", " + description);
			// onPageFinished, which follows, then reports nothing.
			loaded = true;
			handler.sendEmptyMessage(-4);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link the page follows counts as a click. The view never navigates itself.
			handleClick();
			return true;
		}
	}

	/** What the ad's page may ask for. */
	final class Bridge {
		/**
		 * Bridge calls come on the web view's own bridge thread. The handler carries them to its
		 * thread.
		 */
		@JavascriptInterface
		public void close() {
			handler.sendEmptyMessage(-3);
		}

		@JavascriptInterface
		public void createCalendarEvent(String event) {
			// An activity context, so no new-task flag is needed.
			Intent intent = new Intent(activity, BrowserActivity.class);
			intent.putExtra(BrowserActivity.EXTRA_EVENT, event);
			activity.startActivity(intent);
		}
	}

	/** A click on the ad's view. */
	static final class AdClick implements View.OnClickListener {
		final MraidView outer;

		AdClick(MraidView mraidview) {
			outer = mraidview;
		}

		@Override
		public final void onClick(View v) {
			outer.handleClick();
		}
	}
}
