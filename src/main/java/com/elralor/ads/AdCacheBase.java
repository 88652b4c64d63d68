package com.elralor.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the library keeps between starts: the accepted opt-in and the time before which no new ad
 * is asked for.
 */
final class AdCacheBase {
	static final String PREFS = "elralor_ads";
	private static final String EULA_ACCEPTED = "eula_accepted";
	private static final String NEXT_AD_CALL = "next_ad_call";
	/** The wait between two ad requests. */
	static final long AD_CALL_INTERVAL = 30 * 60 * 1000L;

	private AdCacheBase() {
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static void setEulaAccepted(Context context) {
		prefs(context).edit().putBoolean(EULA_ACCEPTED, true).apply();
	}

	/**
	 * This is false until setEulaAccepted has run, and nothing here sets it back.
	 */
	static boolean isEulaAccepted(Context context) {
		return prefs(context).getBoolean(EULA_ACCEPTED, false);
	}

	/**
	 * Stores now plus 30 minutes (1,800,000 ms), not the interval itself. UbService compares it
	 * with the wall clock.
	 */
	static void setNextAdCallTime(Context context) {
		prefs(context).edit().putLong(NEXT_AD_CALL, System.currentTimeMillis() + AD_CALL_INTERVAL).apply();
	}

	/**
	 * This is 0 while nothing is stored, so the first request is never held back.
	 */
	static long getNextAdCallTime(Context context) {
		return prefs(context).getLong(NEXT_AD_CALL, 0L);
	}
}
