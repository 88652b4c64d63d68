package com.elralor.ads;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the ad service, once the user has accepted the opt-in.
 */
final class AdStarter {
	private final Context context;

	AdStarter(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing until the opt-in is accepted. UbService checks again and also keeps the wait
	 * between requests.
	 */
	void start() {
		if (!AdCacheBase.isEulaAccepted(context)) {
			Logger.logInfo("Opt-in not accepted: no ads");
			return;
		}
		context.startService(new Intent(context, UbService.class));
	}
}
