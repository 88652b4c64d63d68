package com.elralor.ads;

import org.json.JSONObject;

/**
 * Keeps the full-screen ad that AdActivity is about to show, from the ad server's answer until
 * the activity is destroyed.
 */
final class AdController {
	private static JSONObject adConfig;

	private AdController() {
	}

	static void setAdConfig(JSONObject config) {
		adConfig = config;
	}

	static JSONObject getAdConfig() {
		return adConfig;
	}

	/** Replaces the kept ad: null clears it. */
	static void clearAdConfig(JSONObject config) {
		adConfig = config;
	}
}
