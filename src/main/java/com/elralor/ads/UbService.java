/*
 * A start is checked in this order: first a notification tap, then a request already running, then
 * the opt-in and the stored next-call time. If all checks pass, the service marks itself running,
 * waits up to LOCATION_WAIT for a location fix and requests an ad on a background thread. The
 * answer comes back on the main thread to handleAnswer. handleAnswer routes the answer by ad type
 * and ends with finish, which clears running. Because running and location are static, they
 * outlast a single service instance.
 */
package com.elralor.ads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.elralor.ads.AdConfig.AdType;

/**
 * Asks the ad server for an ad and hands the answer to the part for its type: a push ad becomes a
 * notification, a full-screen ad opens AdActivity. The notification's tap comes back here as
 * ACTION_OPEN and opens the ad's URL.
 */
public class UbService extends Service {
	static final String ACTION_OPEN = "com.elralor.ads.OPEN";
	static final String EXTRA_URL = "url";
	static final int NOTIFICATION_ID = 4711;
	private static final String CHANNEL = "ads";
	/** How long the request waits for a first location fix. */
	static final long LOCATION_WAIT = 5000L;

	/**
	 * running lasts from an accepted start until finish(). While it is set, a second request is
	 * refused. When it is clear, a notification tap also stops the service.
	 */
	private static volatile boolean running;
	/**
	 * The latest fix is read when the pairs are built. It is never cleared, so a later request
	 * with no new fix sends the old one.
	 */
	private static volatile Location location;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable request = () -> requestAd();
	private final LocationFinder locationFinder = new LocationFinder();
	private AdListenerForwarder listener;
	/**
	 * Both the location callback and the LOCATION_WAIT timeout can reach requestAd, and this flag
	 * lets only the first of them send.
	 */
	private boolean requested;

	static boolean isRunning() {
		return running;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_OPEN.equals(intent.getAction())) {
			// The URL comes from the extra that notify put on the tap's intent.
			IntentLauncher.openUrl(this, intent.getStringExtra(EXTRA_URL));
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			if (!running) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		if (running) {
			return START_NOT_STICKY;
		}
		// A successful answer at time T stores T plus 30 minutes, so a start 10 minutes later
		// stops here. The stored default of 0 lets the first start through.
		if (!AdCacheBase.isEulaAccepted(this) || System.currentTimeMillis() < AdCacheBase.getNextAdCallTime(this)) {
			Logger.logInfo("No ad request now");
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		running = true;
		requested = false;
		AppWallLoader.prepare(this);
		listener = new AdListenerForwarder(handler);
		// The callback removes the pending timeout and requests at once. When startLocationUpdates
		// returns false, the request goes out without waiting.
		boolean waiting = locationFinder.startLocationUpdates(this, (found, accuracy) -> {
			location = found;
			handler.removeCallbacks(request);
			requestAd();
		});
		if (waiting) {
			handler.postDelayed(request, LOCATION_WAIT);
		} else {
			requestAd();
		}
		return START_NOT_STICKY;
	}

	private void requestAd() {
		if (requested) {
			return;
		}
		requested = true;
		// Updates stop here, whichever path reached the request.
		locationFinder.stopLocationUpdates();
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("appid", String.valueOf(AdConfig.getAppId())));
			params.add(new BasicNameValuePair("apikey", String.valueOf(AdConfig.getApiKey())));
			params.add(new BasicNameValuePair("placementid", String.valueOf(AdConfig.getPlacementId())));
			params.add(new BasicNameValuePair("userid", DeviceUtils.getUserId()));
			params.add(new BasicNameValuePair("useridtype", DeviceUtils.getUserIdType()));
			params.add(new BasicNameValuePair("deviceid", DeviceUtils.encodeDeviceId(DeviceUtils.getDeviceId())));
			params.add(new BasicNameValuePair("devicestatus", String.valueOf(DeviceUtils.getDeviceStatus())));
			params.add(new BasicNameValuePair("sdk", DeviceUtils.getSdkInfo()));
			Location found = location;
			if (found != null) {
				params.add(new BasicNameValuePair("lat", String.valueOf(found.getLatitude())));
				params.add(new BasicNameValuePair("lon", String.valueOf(found.getLongitude())));
			}
			Callback callback = new Callback() {
				@Override
				public void onValue(final Object value) {
					// The loader calls onValue on its own thread, and posting moves handleAnswer
					// onto the main thread.
					handler.post(() -> handleAnswer((String) value));
				}

				@Override
				public void onDone() {
				}
			};
			new Thread(new AppWallLoader(null, callback, params, Url.build(Url.UrlKey.ad, null), 0L, true), "ub")
					.start();
		} catch (Exception e) {
			listener.onAdError("Ad not requested: " + e.getMessage());
			// No answer will reach handleAnswer after this failure, so the run must end here.
			finish();
		}
	}

	/** Hands the server's answer to the part for its type. */
	void handleAnswer(String answer) {
		try {
			if (answer == null) {
				listener.onAdError("No answer from the ad server");
				return;
			}
			JSONObject json = new JSONObject(answer);
			AdType type = AdType.valueOf(json.getString("adtype"));
			// Appwall answers skip both the status check and the next-call time.
			if (type == AdType.appwall) {
				keepSmartwall(json);
				AppWallDialog.handleResponse(this, json, listener);
				return;
			}
			int status = json.optInt("status");
			// optInt gives 0 when "status" is missing, so such an answer also goes to
			// dispatchError.
			if (status != 200) {
				listener.dispatchError(status, json.optString("message"));
				return;
			}
			// Only a 200 answer sets the wait, so after an error answer the next start may ask
			// again at once.
			AdCacheBase.setNextAdCallTime(this);
			if (type == AdType.push) {
				notify(json);
			} else if (type == AdType.video) {
				keepSmartwall(json);
				VastAdLoader.load(this, json.getString("vast"), listener);
			} else {
				keepSmartwall(json);
				// AdActivity reads the ad through AdController, so the ad is stored before the
				// activity starts.
				AdController.setAdConfig(json);
				startActivity(AdActivity.adIntent(this, type));
			}
		} catch (Exception e) {
			Logger.logErrorWithCause("Ad answer not read", e);
			listener.noAdListener();
		} finally {
			// finally runs after the early returns too, so each path clears running and stops the
			// service.
			finish();
		}
	}

	/** A full-screen ad is a smartwall ad; with caching on its JSON is kept. */
	private void keepSmartwall(JSONObject json) {
		Main main = Main.main;
		// With no Main built, there is nothing to mark and no place to cache the JSON.
		if (main == null) {
			return;
		}
		main.setSmartWallAd(true);
		if (AdConfig.isCachingEnabled()) {
			main.saveJson(AdType.smartwall, json.toString());
			listener.onAdCached(AdType.smartwall);
		}
	}

	@SuppressWarnings("deprecation")
	private void notify(JSONObject json) throws Exception {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent open = new Intent(this, UbService.class).setAction(ACTION_OPEN).putExtra(EXTRA_URL, json.getString("url"));
		// With request code 0 and FLAG_UPDATE_CURRENT, a newer push replaces the URL extra of the
		// earlier pending intent.
		PendingIntent tap = PendingIntent.getService(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		// Channels exist only from Android O onward. Creating the same channel id again is
		// allowed, so each push can make this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Ads", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_more).setContentTitle(json.getString("title"))
				.setContentText(json.getString("text")).setContentIntent(tap).setAutoCancel(true);
		// The fixed id means a new push replaces the one on screen, and the tap path cancels it by
		// that same id.
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	private void finish() {
		running = false;
		stopSelf();
	}
}
