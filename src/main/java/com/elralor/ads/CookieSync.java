package com.elralor.ads;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Writes the web views' cookies to storage, so an ad's next request carries them.
 */
final class CookieSync {

	private CookieSync() {
	}

	static void sync(Context context) {
		try {
			// The context is not used. A failure is logged at debug level only, and the caller
			// goes on.
			CookieManager.getInstance().flush();
		} catch (Exception e) {
			Logger.ignoreError("Cookie sync failed", e);
		}
	}
}
