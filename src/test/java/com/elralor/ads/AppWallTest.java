/*
 * Tests of the app wall. An appwall answer makes the service start AdActivity, which holds an
 * AppWallDialog with a WebView. The tests call that WebView's client callbacks by hand, then check
 * the dialog, the listener events and the tracking urls that reach the server. Each answer key is
 * produced by calling AppWallDialog's own decoding method with entries of its own table, so the
 * tests build exactly the keys the class reads.
 */
package com.elralor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest extends AdTestSupport {
	/**
	 * Every url in the answer sits under this host, so count() can tell each tracked request apart
	 * by its path.
	 */
	static final String HOST = "http://wall.example/";

	/** A string the way AppWallDialog decodes it. */
	static String d(int key, int key2, int length) {
		// The three ints go to AppWallDialog.decodeString through reflection, and b() returns one
		// signed byte of stringBytes. Each argument expression repeats the class's own.
		return decoded(AppWallDialog.class, "decodeString", key, key2, length);
	}

	static int b(int index) {
		return entry(AppWallDialog.class, "stringBytes", index);
	}

	/** An app wall answer, its keys made by AppWallDialog's own expressions. */
	static JSONObject wall(int status, String message) throws Exception {
		// Status and message go under the keys the class reads. The other keys carry the wall
		// page, two click urls, one impression url and two more urls, all distinct under HOST.
		JSONObject json = new JSONObject();
		json.put("adtype", "appwall");
		json.put(d(240, b(11) - 1, b(69)), status);
		json.put(d(118 & 0xa8, b(232) + 1, b(29)), message);
		json.put(d(198, b(63) - 1, b(18)), HOST + "wall");
		json.put(d(63, -b(126), b(165)), new JSONArray().put(HOST + "click1").put(HOST + "click2"));
		json.put(d(215, b(28), b(125)), new JSONArray().put(HOST + "imp1"));
		json.put(d(b(83), -b(126), b(69)), HOST + "hide");
		json.put(d(b(13), b(28), b(36)), HOST + "show");
		return json;
	}

	/**
	 * handleResponse shows the wall only for this message. A 200 answer with any other message
	 * gives noAd, as otherAnswersGoToTheListener checks.
	 */
	static String expectedMessage() {
		return d(204, 51, b(29));
	}

	private static WebView webViewOf(Dialog dialog) {
		return findWebView(dialog.getWindow().getDecorView());
	}

	static WebView findWebView(View view) {
		return (WebView) find(view, v -> v instanceof WebView);
	}

	private long count(String text) {
		return server.requests().stream().filter(r -> r.contains(text)).count();
	}

	/**
	 * This helper checks that the next ad call time moved forward before it launches the activity,
	 * then returns the created activity.
	 */
	private AdActivity openWall() throws Exception {
		serve("ad", wall(200, expectedMessage()).toString());
		startAds();
		Intent intent = awaitStartedActivity();
		assertOpensFor(AdConfig.AdType.appwall, intent);
		assertTrue(AdCacheBase.getNextAdCallTime(app) > System.currentTimeMillis());
		return launch(intent);
	}

	@Test
	public void theWallShowsAndRequestsItsUrlsOnce() throws Exception {
		AdActivity activity = openWall();
		// appWallView is a private field, so it is read through reflection.
		Dialog dialog = ReflectionHelpers.getField(activity, "appWallView");
		WebView page = webViewOf(dialog);
		assertEquals(HOST + "wall", shadowOf(page).getLastLoadedUrl());
		WebViewClient client = shadowOf(page).getWebViewClient();

		// The first page finish shows the dialog, fires "showing" and requests /hide and /imp1.
		// The second finish must not repeat them, so each count stays at 1 after 300 ms.
		client.onPageFinished(page, HOST + "wall");
		assertTrue(dialog.isShowing());
		assertTrue(listener.has("showing"));
		awaitRequest("/hide");
		awaitRequest("/imp1");
		client.onPageFinished(page, HOST + "wall");
		Thread.sleep(300);
		assertEquals(1, count("/hide"));
		assertEquals(1, count("/imp1"));
		assertEquals(0, count("/click1"));

		// Any link followed from the wall is taken over (true is returned). It is opened, /show
		// and both click urls are requested, the dialog is dismissed and the activity finishes.
		assertTrue(client.shouldOverrideUrlLoading(page, "http://store.example/app"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("http://store.example/app", opened.getDataString());
		awaitRequest("/show");
		awaitRequest("/click1");
		awaitRequest("/click2");
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPageThatFailsReportsTheErrorAndFinishes() throws Exception {
		AdActivity activity = openWall();
		Dialog dialog = ReflectionHelpers.getField(activity, "appWallView");
		WebView page = webViewOf(dialog);
		// The error comes before the page finish, so that finish shows nothing. The error message
		// is built from the code and the description.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "no host", HOST + "wall");
		shadowOf(page).getWebViewClient().onPageFinished(page, HOST + "wall");
		assertTrue(listener.has("error Error occurred while loading AppWall: code -2, desc: no host"));
		assertFalse(dialog.isShowing());
		assertFalse(listener.has("showing"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesTheWallAndTheActivity() throws Exception {
		AdActivity activity = openWall();
		Dialog dialog = ReflectionHelpers.getField(activity, "appWallView");
		shadowOf(webViewOf(dialog)).getWebViewClient().onPageFinished(webViewOf(dialog), HOST + "wall");
		// Back both dismisses the dialog and finishes the activity.
		activity.onBackPressed();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherAnswersGoToTheListener() throws Exception {
		AdListenerForwarder forwarder = new AdListenerForwarder(new Handler(Looper.getMainLooper()), listener);
		// Status 130 passes its message to onAdError. A 200 with another message and an unreadable
		// status each give noAd, and no activity is started.
		AppWallDialog.handleResponse(app, wall(130, "over limit"), forwarder);
		AppWallDialog.handleResponse(app, wall(200, "other"), forwarder);
		JSONObject unreadable = wall(200, expectedMessage());
		unreadable.put(d(240, b(11) - 1, b(69)), "not a number");
		AppWallDialog.handleResponse(app, unreadable, forwarder);
		idle();
		assertEquals(java.util.Arrays.asList("error over limit", "noAd", "noAd"), listener.events);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
