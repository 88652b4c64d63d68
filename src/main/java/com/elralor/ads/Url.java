package com.elralor.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.net.URLEncoder;

/**
 * The ad server's addresses. The server's base address is a setting: the application meta-data
 * com.elralor.ads.SERVER.
 */
final class Url {
	/**
	 * Read from the application's meta-data by init; build fails until a value has been found.
	 */
	static final String SERVER_KEY = "com.elralor.ads.SERVER";

	enum UrlKey {
		eula, ad, banner
	}

	private static String base;

	private Url() {
	}

	static void init(Context context) {
		// A base that is set is kept for good. A missing setting or a failed lookup leaves it
		// null, so a later call tries again.
		if (base != null) {
			return;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			String server = info.metaData != null ? info.metaData.getString(SERVER_KEY) : null;
			if (server != null) {
				base = server.endsWith("/") ? server : server + "/";
			}
		} catch (Exception e) {
			Logger.logErrorWithCause("No ad server address", e);
		}
	}

	/** The address of one request: the server, the key and the given name. */
	static String build(UrlKey key, String name) throws Exception {
		if (base == null) {
			throw new IllegalStateException("Url.init was not called or " + SERVER_KEY + " is missing");
		}
		String url = base + key.name();
		// A null or empty name gives the base plus the key alone. Otherwise the name is
		// URL-encoded as one path segment, so "a/b c" becomes "a%2Fb+c".
		if (name != null && !name.isEmpty()) {
			url += "/" + URLEncoder.encode(name, "UTF-8");
		}
		return url;
	}
}
