/*
 * End-to-end tests of the push-ad path through the library's static state, which AdTestSupport
 * resets before each test. Each test serves an answer on the test's ad server, then starts the ads
 * through an accepted opt-in and the wallpaper's Main call, and lets the started UbService request
 * /ad. It then checks what follows: a notification, an AdActivity intent, listener events, or
 * location fields in the request. The order matters. The answer is served before startAds, and the
 * main looper is idled before the test reads what the service's background work posted.
 */
package com.elralor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AdTestSupport {
	/**
	 * Status 200 is the answer these tests treat as a shown ad. The title and text become the
	 * notification's extras, and the url becomes the target of its tap.
	 */
	static final String PUSH = "{\"adtype\":\"push\",\"status\":200,\"title\":\"Ad title\",\"text\":\"Ad text\","
			+ "\"url\":\"http://shop.example/offer\"}";

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aPushAdBecomesANotificationWhoseTapOpensItsUrl() throws Exception {
		// Serving first means the service's first /ad request finds this answer.
		serve("ad", PUSH);
		AdConfig.setAppId(42);
		AdConfig.setApiKey("key-7");
		AdConfig.setPlacementId(9);
		startAds();
		String request = awaitRequest("/ad?");
		// The three setters' values appear in this order in the query, so the check covers both
		// the values and their order.
		assertTrue(request, request.contains("appid=42&apikey=key-7&placementid=9"));
		// The device id goes out encoded, so the expected form is computed with the same
		// DeviceUtils calls.
		assertTrue(request.contains("deviceid=" + DeviceUtils.encodeDeviceId(DeviceUtils.getDeviceId())));
		// The notification is posted from the service's work, so await polls up to 100 times, 50
		// ms apart, idling the looper each time.
		await(() -> shadowOf(notifications()).size() == 1);

		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Ad title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Ad text", notification.extras.getString(Notification.EXTRA_TEXT));
		// Once the notification is out, the service reports that it is no longer running.
		assertFalse(UbService.isRunning());

		// The tap's pending intent targets UbService again. Running it with start id 2 makes it
		// start an ACTION_VIEW activity for the ad's url.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildService(UbService.class, tap).create().startCommand(0, 2);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://shop.example/offer", opened.getDataString());
	}

	@Test
	public void aFullScreenAnswerIsKeptAsTheSmartwallAdUntilItCloses() throws Exception {
		String overlay = "{\"adtype\":\"overlay\",\"status\":200,\"markup\":\"<p>ad</p>\"}";
		serve("ad", overlay);
		startAds();
		Intent intent = awaitStartedActivity();
		assertOpensFor(AdConfig.AdType.overlay, intent);
		// The raw answer is kept under json_smartwall. The replace step undoes any JSON escaping
		// of slashes before the comparison.
		assertTrue(Main.main.isSmartwallAd());
		assertEquals(overlay, AdCacheBase.prefs(app).getString("json_smartwall", null).replace("\\/", "/"));
		assertTrue(listener.has("cached smartwall"));

		AdActivity activity = launch(intent);
		activity.finish();
		// The host's destroy step runs only because finish() marked the activity as finishing.
		// Destroying it clears the smartwall flag and the stored answer, and fires "closed".
		destroyFinished();
		assertFalse(Main.main.isSmartwallAd());
		assertNull(AdCacheBase.prefs(app).getString("json_smartwall", null));
		assertTrue(listener.has("closed"));
	}

	@Test
	public void errorCodesGoToTheirCallbacks() throws Exception {
		// The forwarder posts to a main-looper handler, so nothing is recorded until the idle()
		// call below.
		AdListenerForwarder forwarder = new AdListenerForwarder(new Handler(Looper.getMainLooper()), listener);
		forwarder.dispatchError(100, "m");
		forwarder.dispatchError(120, "m");
		forwarder.dispatchError(130, "m");
		forwarder.dispatchError(204, "m");
		forwarder.dispatchError(999, "m");
		forwarder.dispatchError(120, "");
		idle();
		// Six dispatches give five events, in this order. That fixes which callback each code
		// reaches, including the call with an empty message.
		assertEquals(java.util.Arrays.asList("integrationError", "error m", "error m", "noAd", "noAd"), listener.events);
	}

	@Test
	public void anErrorAnswerReachesTheListener() throws Exception {
		// Status 100 takes the same route as dispatchError(100): an integration error and no
		// notification.
		serve("ad", "{\"adtype\":\"push\",\"status\":100,\"message\":\"bad key\"}");
		startAds();
		await(() -> listener.has("integrationError"));
		assertTrue(listener.has("integrationError"));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void noAnswerReportsAnError() throws Exception {
		// With the shared server stopped, the request gets no answer. The service reports an error
		// starting "No answer" and still stops.
		AdServerStandIn.stopShared();
		startAds();
		await(() -> listener.hasPrefix("error No answer"));
		assertTrue(listener.hasPrefix("error No answer"));
		assertFalse(UbService.isRunning());
	}

	@Test
	public void noNewRequestBeforeTheNextAdCallTime() throws Exception {
		serve("ad", PUSH);
		startAds();
		awaitRequest("/ad?");
		await(() -> shadowOf(notifications()).size() == 1);
		// A served ad moves the next ad call time past now.
		assertTrue(AdCacheBase.getNextAdCallTime(app) > System.currentTimeMillis());

		// The service starts again but must not request. The 300 ms pause lets any stray request
		// arrive before the count, which must stay at 1.
		Main.main.startMain();
		runStartedService();
		Thread.sleep(300);
		assertEquals(1, server.requests().stream().filter(r -> r.contains("/ad?")).count());
	}

	@Test
	public void withoutAnAcceptedOptinNoAdsStart() throws Exception {
		// Without setEulaAccepted, startMain starts no service.
		new Main(app).startMain();
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The ad service starts with the permissions given and the GPS provider on. */
	private LocationManager startWithLocation(boolean network, String... permissions) throws Exception {
		// Only the given permissions are granted. GPS is always on and the network provider
		// follows the flag. The looper is not idled here, so the location wait has not run out
		// when this method returns.
		serve("ad", PUSH);
		shadowOf(app).grantPermissions(permissions);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		AdCacheBase.setEulaAccepted(app);
		new Main(app).startPushAd();
		Robolectric.buildService(UbService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return manager;
	}

	@Test
	public void theFirstLocationFixGoesWithTheRequest() throws Exception {
		LocationManager manager = startWithLocation(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.25);
		fix.setLongitude(16.5);
		// A GPS fix comes first, then a network fix with the same coordinates. The request carries
		// lat=48.25&lon=16.5.
		shadowOf(manager).simulateLocation(fix);
		Location network = new Location(fix);
		network.setProvider(LocationManager.NETWORK_PROVIDER);
		shadowOf(manager).simulateLocation(network);
		idle();
		String request = awaitRequest("/ad?");
		assertTrue(request, request.contains("lat=48.25&lon=16.5"));
	}

	@Test
	public void theFinePermissionAloneAsksGpsWhichStopsWhenNoFixComes() throws Exception {
		LocationManager manager = startWithLocation(false, Manifest.permission.ACCESS_FINE_LOCATION);
		// With only the fine permission and the network provider off, exactly one GPS listener is
		// registered.
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// When LOCATION_WAIT passes with no fix, the request goes out without lat, and every
		// location listener is removed.
		idleFor(UbService.LOCATION_WAIT);
		assertFalse(awaitRequest("/ad?").contains("lat="));
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}
}
