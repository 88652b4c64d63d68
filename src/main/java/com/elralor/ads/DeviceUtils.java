package com.elralor.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's values that go with the library's requests. init(Context), called from
 * AppWallLoader.prepare, gives the context that the getters read.
 */
final class DeviceUtils {
	static final String SDK_VERSION = "1.0";
	private static Context context;
	private static String appLabel;

	private DeviceUtils() {
	}

	static void init(Context c) {
		// The application context where there is one, so no activity is held in this static.
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	/** The strings of a JSON array, or null where the key is missing. */
	static String[] getJsonStringArray(String key, JSONObject json) throws Exception {
		JSONArray array = json.optJSONArray(key);
		if (array == null) {
			return null;
		}
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.getString(i);
		}
		return values;
	}

	/** The app's label, read once; it names the app in the library's requests. */
	static String getCachedAppLabel() {
		// Until init has run this is null, and requests then go without a User-Agent.
		if (appLabel == null && context != null) {
			appLabel = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}
		return appLabel;
	}

	/** A dialog title: the app's label before the given text. */
	static String formatTitle(String title) {
		String label = getCachedAppLabel();
		// E.g. label "Notes" and title "Offer" give "Notes - Offer". A missing or empty label
		// leaves the title alone.
		return label == null || label.isEmpty() ? title : label + " - " + title;
	}

	/** An id made for this installation and kept, so the server sees the same user each time. */
	static synchronized String getUserId() {
		// Needs init first, because the static context is read directly.
		SharedPreferences prefs = AdCacheBase.prefs(context);
		String id = prefs.getString("user_id", null);
		// Made once and kept in the library's preferences. The method is synchronized so two first
		// calls can't make two ids.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("user_id", id).apply();
		}
		return id;
	}

	static String getUserIdType() {
		return "installation";
	}

	/** The device's Android id, or the installation id where the device gives none. */
	static String getDeviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty id counts as a missing one.
		return id == null || id.isEmpty() ? getUserId() : id;
	}

	/** The SHA-1 of the device id, in hex, so the id itself is not sent. */
	static String encodeDeviceId(String deviceId) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(deviceId.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Two hex digits per byte, so 20 bytes give 40 characters, and byte -1 gives "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** 1 while the device has a network connection, else 0. */
	@SuppressWarnings("deprecation")
	static int getDeviceStatus() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? 1 : 0;
	}

	static String getSdkInfo() {
		// E.g. "sdk=1.0;android=13;api=33;model=X".
		return "sdk=" + SDK_VERSION + ";android=" + Build.VERSION.RELEASE + ";api=" + Build.VERSION.SDK_INT
				+ ";model=" + Build.MODEL;
	}
}
