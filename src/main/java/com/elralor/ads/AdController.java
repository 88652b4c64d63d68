package com.elralor.ads;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Keeps the full-screen ad that AdActivity is about to show, from the ad server's answer until
 * the activity is destroyed.
 */
final class AdController {
	/**
	 * One ad at a time: a new answer replaces one not yet shown.
	 */
	private static JSONObject adConfig;

	private AdController() {
	}

	static void setAdConfig(JSONObject config) {
		adConfig = config;
	}

	static JSONObject getAdConfig() {
		return adConfig;
	}

	/** Loads the ad's markup into the view, or else its page. */
	static void load(WebView view, JSONObject ad) {
		// Markup wins whenever it is non-empty. A missing key reads as empty, so the URL is used.
		if (ad.optString("markup").length() > 0) {
			view.loadDataWithBaseURL(null, ad.optString("markup"), "text/html", "UTF-8", null);
		} else {
			view.loadUrl(ad.optString("url"));
		}
	}

	/** Replaces the kept ad: null clears it. */
	static void clearAdConfig(JSONObject config) {
		adConfig = config;
	}
}
