package com.elralor.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elralor.ads.AdConfig.AdType;

/**
 * The host's entry: asks for the opt-in first, then starts the ads. The last instance built is
 * kept in main, so the opt-in dialog can start the ads once the user accepts.
 */
public class Main {
	static Main main;
	private static boolean eulaShowing;

	private final Context context;
	private boolean smartwallAd;

	public Main(Context context) {
		// The application context, so the static main holds no activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Each new instance replaces the one that UbService reaches through main.
		main = this;
	}

	/** Shows the opt-in while it is not accepted, otherwise starts the ads. */
	public void startPushAd() {
		if (AdCacheBase.isEulaAccepted(context)) {
			startMain();
		} else if (canShowEula(context)) {
			EulaDialog.showEula(context, new AdListenerForwarder(new Handler(Looper.getMainLooper())));
		}
	}

	public void startMain() {
		new AdStarter(context).start();
	}

	public static boolean canShowEula(Context context) {
		return !AdCacheBase.isEulaAccepted(context);
	}

	static synchronized boolean isEulaShowing() {
		return eulaShowing;
	}

	static synchronized void setEulaShowing(boolean showing) {
		eulaShowing = showing;
	}

	/**
	 * Only stores the acceptance; the ads start separately.
	 */
	static void setOptinDialogPref(Activity activity) {
		AdCacheBase.setEulaAccepted(activity);
	}

	boolean isSmartwallAd() {
		return smartwallAd;
	}

	void setSmartWallAd(boolean smartwall) {
		smartwallAd = smartwall;
	}

	void saveJson(AdType type, String json) {
		// One key per type, e.g. "json_smartwall". A new save overwrites the old one.
		AdCacheBase.prefs(context).edit().putString("json_" + type.name(), json).apply();
	}

	void deleteJson(AdType type) {
		AdCacheBase.prefs(context).edit().remove("json_" + type.name()).apply();
	}
}
