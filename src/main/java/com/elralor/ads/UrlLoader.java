package com.elralor.ads;

import java.net.HttpURLConnection;

/**
 * Requests URLs (trackers, pings) on the thread that runs it, naming the app by its label. With a
 * callback it requests one URL and hands the body to onValue; with an array it requests each URL
 * and keeps no answer.
 */
final class UrlLoader implements Runnable {
	private final String label;
	private final String[] urls;
	private final Callback callback;

	UrlLoader(String label, String url, Callback callback) {
		this.label = label;
		this.urls = new String[] { url };
		this.callback = callback;
	}

	UrlLoader(String label, String[] urls) {
		this.label = label;
		this.urls = urls;
		this.callback = null;
	}

	@Override
	public void run() {
		// Null or empty entries are skipped without a request; in callback mode, a skipped URL
		// never reaches onValue.
		for (String url : urls) {
			if (url == null || url.isEmpty()) {
				continue;
			}
			String body = null;
			HttpURLConnection connection = null;
			try {
				// Trimmed, so stray whitespace around a tracker URL does not break the request.
				connection = AppWallLoader.open(url.trim(), label);
				body = AppWallLoader.read(connection.getInputStream());
			} catch (Exception e) {
				Logger.logWarningWithCause("Request failed: " + url, e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			// onValue runs once for each URL requested, with a null body when the request failed.
			if (callback != null) {
				callback.onValue(body);
			}
		}
	}
}
