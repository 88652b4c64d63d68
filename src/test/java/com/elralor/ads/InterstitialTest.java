/*
 * Tests of interstitial ads and the calendar request. An interstitial answer makes the service
 * start AdActivity, whose MraidView shows the markup and registers a JavaScript interface named
 * "mraid". The tests call that Bridge directly to close the ad or to create a calendar event,
 * which BrowserActivity turns into a calendar insert started for a result. The event's keys, date
 * pattern and zone, and the insert's extra keys, are all made with CalendarEvent's own decode
 * method and table.
 */
package com.elralor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends AdTestSupport {
	/**
	 * On a click, clickurl is opened and each url in clicktrackers is requested.
	 */
	static final String AD = "{\"adtype\":\"interstitial\",\"status\":200,\"markup\":\"<html>ad</html>\","
			+ "\"clickurl\":\"http://click.example/go\",\"clicktrackers\":[\"http://track.example/c1\"]}";

	static String d(int start, int size, int first) {
		return decoded(CalendarEvent.class, "decodeString", start, size, first);
	}

	static int e(int index) {
		return entry(CalendarEvent.class, "encodedStrings", index);
	}

	private MraidView openInterstitial() throws Exception {
		serve("ad", AD);
		startAds();
		Intent intent = awaitStartedActivity();
		assertOpensFor(AdConfig.AdType.interstitial, intent);
		// adView is AdActivity's private MraidView, read through reflection.
		return ReflectionHelpers.getField(launch(intent), "adView");
	}

	private static Object bridge(MraidView view) {
		return shadowOf(view).getJavascriptInterface("mraid");
	}

	@Test
	public void theAdShowsOpensItsClickAndCloses() throws Exception {
		MraidView view = openInterstitial();
		AdActivity activity = (AdActivity) view.getContext();
		// The page finish fires "showing", and by then the view is attached to the window.
		shadowOf(view).getWebViewClient().onPageFinished(view, null);
		idle();
		assertTrue(listener.has("showing"));
		assertTrue(view.isAttachedToWindow());

		view.performClick();
		idle();
		assertEquals("http://click.example/go", shadowOf(app).getNextStartedActivity().getDataString());
		awaitRequest("/c1");
		assertTrue(listener.has("clicked"));

		((MraidView.Bridge) bridge(view)).close();
		idle();
		assertTrue(activity.isFinishing());
		destroyFinished();
		assertTrue(listener.has("closed"));
		assertNull(AdController.getAdConfig());
	}

	@Test
	public void anEarlierAdClosingLeavesTheNewerAdsView() throws Exception {
		MraidView earlier = openInterstitial();
		// A second AdActivity is created from the same intent before the first finishes.
		// Destroying the earlier one must destroy only its own MraidView.
		AdActivity newer = Robolectric.buildActivity(AdActivity.class, ((Activity) earlier.getContext()).getIntent()).setup().get();
		((Activity) earlier.getContext()).finish();
		destroyFinished();
		assertTrue(shadowOf(earlier).wasDestroyCalled());
		assertFalse(shadowOf((MraidView) ReflectionHelpers.getField(newer, "adView")).wasDestroyCalled());
	}

	@Test
	public void aLoadFailureReportsTheErrorAndFinishes() throws Exception {
		MraidView view = openInterstitial();
		// An error before the page finish reports a fixed message, never fires "showing", and
		// finishes the activity.
		shadowOf(view).getWebViewClient().onReceivedError(view, -6, "refused", "http://ad.example/");
		shadowOf(view).getWebViewClient().onPageFinished(view, null);
		idle();
		assertTrue(listener.has("error Error occurred while loading ad."));
		assertFalse(listener.has("showing"));
		assertTrue(((Activity) view.getContext()).isFinishing());
	}

	@Test
	public void theCalendarRequestStartsTheInsertScreenWithItsRule() throws Exception {
		MraidView view = openInterstitial();
		SimpleDateFormat format = new SimpleDateFormat(d(116, e(42), e(6)));
		format.setTimeZone(TimeZone.getTimeZone(d(183, e(4), e(73) + 1)));
		// The two instants are 3,600,000 ms apart. They must come back as exact millisecond
		// extras, so formatting and parsing have to round-trip.
		String start = format.format(new Date(1798200045000L));
		String end = format.format(new Date(1798203645000L));
		// The "{}" Recurrence is used only to read its key names.
		CalendarEvent.Recurrence keys = new CalendarEvent.Recurrence("{}");
		// byMinute [1,15] must appear in the rule as "1,15". "[S@" would be the default toString
		// of a short array printed whole.
		JSONObject recurrence = new JSONObject().put(keys.freq, "weekly")
				.put(keys.bySecond, new JSONArray().put(1).put(3)).put(keys.byMinute, new JSONArray().put(1).put(15));
		JSONObject event = new JSONObject()
				.put(d(e(179), e(56), -e(41)), "Launch party")
				.put(d(197 | 0x2A, e(9), e(47)), "Vienna")
				.put(d(197 | 0x30, e(15), e(15)), "Bring a friend")
				.put(d(120, e(43), e(15)), start)
				.put(d(48, e(4), -e(245)), end)
				.put(d(169, e(27), e(15)), "Europe/Vienna")
				.put(d(197 & 0x3a3, e(36), e(9)), recurrence);

		((MraidView.Bridge) bridge(view)).createCalendarEvent(event.toString());
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), request.getComponent().getClassName());
		TimeZone device = TimeZone.getDefault();
		// The default zone is switched while BrowserActivity parses the event, so matching
		// milliseconds show the parse does not depend on the device zone. The finally block
		// restores the zone even if setup throws.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
		BrowserActivity browser;
		try {
			browser = Robolectric.buildActivity(BrowserActivity.class, request).setup().get();
		} finally {
			TimeZone.setDefault(device);
		}

		ShadowActivity.IntentForResult insert = shadowOf(browser).getNextStartedActivityForResult();
		// The insert is started for a result with request code 7. Its extra keys are decoded the
		// same way the event's keys are.
		assertEquals(7, insert.requestCode);
		Intent calendar = insert.intent;
		assertEquals("Launch party", calendar.getStringExtra(d(e(21) + 1, e(166), e(55))));
		assertEquals("Vienna", calendar.getStringExtra(d(181, -e(7), -e(245))));
		assertEquals("Bring a friend", calendar.getStringExtra(d(e(179) - 1, e(43), e(27))));
		assertEquals("Europe/Vienna", calendar.getStringExtra(d(e(6), e(166), -e(245))));
		assertEquals(1798200045000L, calendar.getLongExtra(d(164, e(155), e(240)), 0));
		assertEquals(1798203645000L, calendar.getLongExtra(d(210, e(15), -e(245)), 0));
		String rule = calendar.getStringExtra(d(232, e(43), e(9)));
		assertTrue(rule, rule.contains("1,15"));
		assertFalse(rule, rule.contains("[S@"));

		// An OK result from the insert finishes BrowserActivity.
		shadowOf(browser).receiveResult(calendar, Activity.RESULT_OK, null);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void anUnreadableOrStartlessRequestStartsNothing() throws Exception {
		// Both text that is not JSON and an event with no start start nothing for a result, and
		// each activity still finishes.
		for (String event : new String[] { "not json", new JSONObject().put(d(e(179), e(56), -e(41)), "No start").toString() }) {
			Intent request = new Intent(app, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_EVENT, event);
			BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, request).setup().get();
			assertNull(shadowOf(browser).getNextStartedActivityForResult());
			assertTrue(browser.isFinishing());
		}
	}
}
