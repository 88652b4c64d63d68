package com.elralor.ads;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends name-value pairs to the ad server and hands the answer's body to callback.onValue: null
 * when no answer came. It runs on the thread that it is given.
 */
final class AppWallLoader implements Runnable {
	private final Activity activity;
	private final Callback callback;
	/**
	 * A raw list: each element must be a NameValuePair, because encode casts it.
	 */
	private final List params;
	private final String url;
	private final long delay;
	private final boolean get;

	/**
	 * @param delay milliseconds to wait before the request
	 * @param get true sends the pairs as a GET query, false as a POSTed form
	 */
	AppWallLoader(Activity activity, Callback callback, List params, String url, long delay, boolean get) {
		this.activity = activity;
		this.callback = callback;
		this.params = params;
		this.url = url;
		this.delay = delay;
		this.get = get;
	}

	@Override
	public void run() {
		String answer = null;
		HttpURLConnection connection = null;
		try {
			// Given an activity, it prepares the library itself. Callers without one prepare
			// first.
			if (activity != null) {
				prepare(activity);
			}
			if (delay > 0) {
				Thread.sleep(delay);
			}
			String form = encode(params);
			// A GET with no pairs sends the bare URL, without a trailing "?".
			connection = open(get && !form.isEmpty() ? url + "?" + form : url, DeviceUtils.getCachedAppLabel());
			if (!get) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				// The body is the encoded form, e.g. pairs (w, 320) and (s, "a b") give
				// "w=320&s=a+b".
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			answer = read(connection.getInputStream());
		} catch (Exception e) {
			Logger.logErrorWithCause("Request failed: " + url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Also called after any failure, then with null, and always after the connection is
		// closed.
		callback.onValue(answer);
	}

	/** A connection to the URL with the library's timeouts, naming the app by its label where known. */
	static HttpURLConnection open(String url, String label) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect and 10 s between reads. A timeout ends in a null answer.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		if (label != null) {
			connection.setRequestProperty("User-Agent", label);
		}
		return connection;
	}

	static String encode(List params) throws Exception {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Object o : params) {
				NameValuePair pair = (NameValuePair) o;
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
			}
		}
		return form.toString();
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads to the end of the stream, so the whole body is held in memory.
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	/** Before network work: the library's address and device values get their context. */
	static void prepare(Context context) {
		DeviceUtils.init(context);
		Url.init(context);
	}

	/** Before an ad's web view: cookies are taken, so an ad page keeps its session. */
	static void preload(Context context) {
		prepare(context);
		CookieManager.getInstance().setAcceptCookie(true);
	}

	/** Before an ad's URL is requested: the web view's cookies are written out. */
	static void load(Activity activity) {
		prepare(activity);
		// Flushed so the URL's request carries what the web view set.
		CookieSync.sync(activity);
	}
}
