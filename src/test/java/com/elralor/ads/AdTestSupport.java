package com.elralor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AdServerStandIn;

/** What the ad library's tests share: the stand-in, a listener that records, the host's steps. */
public abstract class AdTestSupport {
	protected AdServerStandIn server;
	protected Application app;
	protected final Recorder listener = new Recorder();

	@Before
	public void resetLibrary() throws Exception {
		// The server object is shared by every test, so reset clears what earlier tests served and
		// recorded.
		server = AdServerStandIn.shared();
		server.reset();
		app = RuntimeEnvironment.getApplication();
		// The library keeps this state in statics that outlive a test in the same JVM, so each
		// piece is reset here before the test runs.
		Main.main = null;
		Main.setEulaShowing(false);
		AdActivity.setActive(false);
		AdController.clearAdConfig(null);
		// These are private statics, so they can only be set through reflection.
		org.robolectric.util.ReflectionHelpers.setStaticField(UbService.class, "running", false);
		org.robolectric.util.ReflectionHelpers.setStaticField(UbService.class, "location", null);
		AdConfig.setAdListener(listener);
		AdConfig.setEulaListener(listener);
		AdConfig.setCachingEnabled(true);
		AdConfig.setEulaLanguage(AdConfig.EulaLanguage.ENGLISH);
		AppWallLoader.prepare(app);
	}

	@After
	public void settle() throws Exception {
		// Gives requests still running on other threads time to end before the next test resets
		// the shared server.
		Thread.sleep(200);
	}

	protected void serve(String path, String json) throws Exception {
		server.serve(path, "1.json", json.getBytes(StandardCharsets.UTF_8));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the main looper to hold, or to have run, what another thread posted. */
	protected static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// This polls for at most 100 rounds of 50 ms, about five seconds. It returns without
		// failing when done never holds, so callers assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	protected Intent awaitStartedActivity() throws InterruptedException {
		Intent[] found = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one found is kept in the
		// array. A lambda can't assign a local.
		await(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertNotNull("an activity was started", found[0]);
		return found[0];
	}

	private org.robolectric.android.controller.ActivityController<AdActivity> controller;

	/** The host's part: the started AdActivity is created and shown. */
	protected AdActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
		return controller.get();
	}

	/** The host's part: a finished activity is destroyed. */
	protected void destroyFinished() {
		// Only a finishing activity is torn down; one still running is left as it is.
		if (controller != null && controller.get().isFinishing()) {
			controller.pause().stop().destroy();
		}
	}

	protected String awaitRequest(String text) throws InterruptedException {
		// Waits up to 5000 ms; null means no request containing the text came.
		String request = server.await(text, 5000);
		assertNotNull("the stand-in saw " + text, request);
		return request;
	}

	/** The host's part: the started ad service runs its command. */
	protected UbService runStartedService() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("the ad service was started", intent);
		UbService service = Robolectric.buildService(UbService.class, intent).create().startCommand(0, 1).get();
		// Runs the clock past the service's location wait, so the service goes on without a fix.
		idleFor(UbService.LOCATION_WAIT);
		return service;
	}

	/** An accepted opt-in, then the wallpaper's call: the ads start. */
	protected UbService startAds() throws Exception {
		AdCacheBase.setEulaAccepted(app);
		new Main(app).startPushAd();
		return runStartedService();
	}

	/** The intent is AdActivity's for the type: the same action and extras. */
	protected void assertOpensFor(AdConfig.AdType type, Intent intent) {
		Intent expected = AdActivity.adIntent(app, type);
		assertEquals(expected.getComponent(), intent.getComponent());
		assertEquals(expected.getAction(), intent.getAction());
		// getExtras is null for an intent without extras. Only the expected intent's keys are
		// compared, so extra keys on the actual intent still pass.
		if (expected.getExtras() != null) {
			for (String key : expected.getExtras().keySet()) {
				assertEquals(expected.getStringExtra(key), intent.getStringExtra(key));
			}
		}
	}

	/** A string as the class's own decoding method makes it: how tests make the keys that the code hides. */
	protected static String decoded(Class<?> type, String method, int a, int b, int c) {
		return org.robolectric.util.ReflectionHelpers.callStaticMethod(type, method,
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, a),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, b),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, c));
	}

	/** An entry of the class's encoded table, which its decoding expressions read. */
	protected static int entry(Class<?> type, String table, int index) {
		byte[] bytes = org.robolectric.util.ReflectionHelpers.getStaticField(type, table);
		// Java bytes are signed, so a stored 0xC8 comes back as -56.
		return bytes[index];
	}

	/** The first view under the root that matches, depth first. */
	public static View find(View view, java.util.function.Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view with the id; findViewById can't find -1 or -2, the ids of the opt-in's buttons. */
	public static View find(View view, int id) {
		// Containers are skipped so that a layout sharing the id can't match before the button
		// inside it.
		return find(view, v -> v.getId() == id && !(v instanceof ViewGroup));
	}

	/** Records the library's callbacks in order. */
	public static final class Recorder implements AdListener, EulaListener {
		public final List<String> events = new ArrayList<String>();

		/**
		 * Callbacks can arrive on other threads while the test reads, so adding and reading lock
		 * on the recorder.
		 */
		private synchronized void add(String event) {
			events.add(event);
		}

		public synchronized boolean has(String event) {
			return events.contains(event);
		}

		public void optinResult(boolean eulaState) { add("optinResult " + eulaState); }
		public void showingEula() { add("showingEula"); }
		public void noAdListener() { add("noAd"); }
		public void onAdClosed() { add("closed"); }
		public void onAdLoadedListener() { add("loaded"); }
		public void onAdLoadingListener() { add("loading"); }
		/**
		 * Only the callback is recorded; the error text is dropped.
		 */
		public void onIntegrationError(String error) { add("integrationError"); }
		public void onCloseListener() { add("close"); }
		public void onAdExpandedListner() { add("expanded"); }
		public void onAdError(String error) { add("error " + error); }
		public void onAdCached(AdConfig.AdType adType) { add("cached " + adType); }
		public void onAdShowing() { add("showing"); }
		public void onAdClickedListener() { add("clicked"); }

		public synchronized boolean hasPrefix(String prefix) {
			for (String event : events) {
				if (event.startsWith(prefix)) {
					return true;
				}
			}
			return false;
		}
	}
}
