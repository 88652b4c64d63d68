/*
 * Each method writes to the Android log under one tag, at info, warning, error or debug level.
 * String.valueOf turns a null message into the text "null" instead of failing.
 */
package com.elralor.ads;

import android.util.Log;

/**
 * The library's log.
 */
final class Logger {
	private static final String TAG = "ElralorAds";

	private Logger() {
	}

	static void logInfo(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	static void logWarning(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	static void logError(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	static void logErrorWithCause(String msg, Throwable cause) {
		Log.e(TAG, String.valueOf(msg), cause);
	}

	static void logWarningWithCause(String msg, Throwable cause) {
		Log.w(TAG, String.valueOf(msg), cause);
	}

	/** An error that the caller recovers from: kept at debug level. */
	static void ignoreError(String msg, Throwable cause) {
		Log.d(TAG, String.valueOf(msg), cause);
	}
}
