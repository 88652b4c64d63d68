/*
 * Tests of banner ads. An AdView placed in a host activity requests /banner, adds an ImageBanner
 * child for each answer, and swaps it for a new one at each refresh. The tests fire the banner's
 * WebViewClient callbacks and touches by hand, then check the child sizes, tracker requests,
 * listener events and the activities started. The labels that choose a click action are built with
 * ImageBanner's own decode method and string table, so the tests match the strings the class
 * compares against.
 */
package com.elralor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends AdTestSupport {
	static final String T = "http://t.example/";

	/**
	 * Works like the helpers in AppWallTest: decode runs through reflection, and t() reads one
	 * signed byte of stringTable.
	 */
	static String d(int index, int value, int length) {
		return decoded(ImageBanner.class, "decode", index, value, length);
	}

	static int t(int index) {
		return entry(ImageBanner.class, "stringTable", index);
	}

	/**
	 * The limit and label choose the click path. The params entries "13", "14" and "89" hold the
	 * urls the tests later see as the redirect, /loaded and /failed.
	 */
	static JSONObject banner(int limit, String label) throws Exception {
		return new JSONObject().put("limit", limit).put("payload", "<a href='http://shop.example/x'>buy</a>")
				.put("headline", "Headline").put("label", label).put("policy", "http://policy.example/p")
				.put("impressionurl", "apps.example/app").put("clicktracker", "Subject")
				.put("primarytrackers", new JSONArray().put(T + "p1")).put("secondarytrackers", new JSONArray().put(T + "s1"))
				.put("params", new JSONObject().put("13", "http://redirect.example/r").put("14", T + "loaded").put("89", T + "failed"));
	}

	/** The host app's part: an activity whose layout holds the AdView. */
	private AdView showBanner(JSONObject banner) throws Exception {
		// The request goes out only once the view is in a set-up activity and the looper idles.
		// The method then waits for exactly one child.
		serve("banner", banner.toString());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdView adView = new AdView(activity);
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(adView);
		activity.setContentView(layout);
		idle();
		awaitRequest("/banner");
		await(() -> adView.getChildCount() == 1);
		return adView;
	}

	private static ImageBanner loaded(AdView adView, int index) {
		ImageBanner banner = (ImageBanner) adView.getChildAt(index);
		// A page finish with a null url counts as a load, unless an error was reported first.
		shadowOf(banner).getWebViewClient().onPageFinished(banner, null);
		idle();
		return banner;
	}

	private static void touch(ImageBanner banner) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10,10) is enough to count as a touch on the banner.
		banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle();
	}

	@Test
	public void theBannerLoadsReportsAndIsReplacedAtTheRefresh() throws Exception {
		AdView adView = showBanner(banner(1, ""));
		ImageBanner first = loaded(adView, 0);
		// The child takes the AdView's ad width and height.
		assertEquals(adView.getAdWidth(), first.getLayoutParams().width);
		assertEquals(adView.getAdHeight(), first.getLayoutParams().height);
		assertTrue(listener.has("loaded"));
		awaitRequest("/p1");
		awaitRequest("/loaded");

		// Advancing by REFRESH_SECONDS * 1000 ms triggers a second /banner request and a second
		// child. When the new banner's animation ends, the old child is removed, leaving the new
		// one at index 0.
		idleFor(AdViewBase.REFRESH_SECONDS * 1000L);
		await(() -> adView.getChildCount() == 2);
		ImageBanner second = loaded(adView, 1);
		second.onAnimationEnd();
		assertEquals(1, adView.getChildCount());
		assertEquals(second, adView.getChildAt(0));
		assertEquals(2, server.requests().stream().filter(r -> r.contains("/banner")).count());
	}

	@Test
	public void aClickOnABannerWithALimitOpensItsRedirect() throws Exception {
		AdView adView = showBanner(banner(1, ""));
		ImageBanner banner = loaded(adView, 0);
		// With limit 1, the touch followed by the link load opens the redirect with the target
		// appended url-encoded. It also requests /s1, fires "clicked" and resets canFetchAd and
		// lastAdfetchedTime.
		touch(banner);
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://shop.example/x"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertTrue(opened.getDataString(), opened.getDataString().startsWith("http://redirect.example/r"));
		assertTrue(opened.getDataString().endsWith("http%3A%2F%2Fshop.example%2Fx"));
		awaitRequest("/s1");
		idle();
		assertTrue(listener.has("clicked"));
		assertTrue(adView.canFetchAd);
		assertEquals(0, adView.lastAdfetchedTime);
	}

	@Test
	public void theLabelChoosesWhatAClickDoes() throws Exception {
		String policy = d(t(128), t(75), t(24));
		String open = d(608, t(75), t(24) - 1);
		String share = d(68 | 0x1b8, t(75), t(24) - 1);

		touch(loaded(showBanner(banner(0, policy)), 0));
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("http%3A%2F%2Fpolicy.example%2Fp"));

		// The reset clears earlier requests, so the next showBanner waits for its own /banner
		// request.
		server.reset();
		touch(loaded(showBanner(banner(0, open)), 0));
		assertEquals("http://apps.example/app", shadowOf(app).getNextStartedActivity().getDataString());

		server.reset();
		touch(loaded(showBanner(banner(0, share)), 0));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("apps.example/app", sent.getStringExtra(Intent.EXTRA_TEXT));

		server.reset();
		// A label the banner does not know starts no activity.
		touch(loaded(showBanner(banner(0, "unknown")), 0));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aLoadErrorReportsAndRequestsTheErrorEvent() throws Exception {
		AdView adView = showBanner(banner(1, ""));
		ImageBanner banner = (ImageBanner) adView.getChildAt(0);
		// An error before the page finish reports its description and requests /failed. The banner
		// is removed, and after 300 ms neither "loaded" nor /loaded or /p1 has appeared.
		shadowOf(banner).getWebViewClient().onReceivedError(banner, -2, "no host", "http://shop.example/");
		shadowOf(banner).getWebViewClient().onPageFinished(banner, null);
		idle();
		assertTrue(listener.has("error no host"));
		awaitRequest("/failed");
		assertEquals(0, adView.getChildCount());
		Thread.sleep(300);
		assertFalse(listener.has("loaded"));
		assertEquals(0, server.requests().stream().filter(r -> r.contains("/loaded") || r.contains("/p1")).count());
	}
}
