/*
 * Tests the video ad by serving a VAST 3 document built here, starting the ad and driving the
 * AdActivity's VpaidLayout. The VideoView's duration and prepared callback are set by hand, then
 * playback is moved by seeking and idling the main looper. Each step is checked by the tracking
 * requests reaching the shared server and by the layout's icon, skip overlay, end card and close
 * button. Names that are not plain VAST tags are built with d and t from the parser classes.
 * Further tests cover error documents, an icon without a width and the parsing of offsets.
 */
package com.elralor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AdTestSupport {
	/**
	 * Prefix of every tracking URL; tests wait for each request by its path, such as /start or
	 * /q1.
	 */
	static final String T = "http://t.example/";

	/**
	 * Passes the class, the name decodeString and the three ints to the inherited decoded helper
	 * and returns what it gives.
	 */
	static String d(Class<?> type, int a, int b, int c) {
		return decoded(type, "decodeString", a, b, c);
	}

	/**
	 * Reads one entry of the class's stringTable through the inherited entry helper, used to form
	 * d's arguments.
	 */
	static int t(Class<?> type, int index) {
		return entry(type, "stringTable", index);
	}

	/** The ad's parameters: its track URL, under AdParamsParser's own key. */
	static String adParameters() throws Exception {
		Class<?> p = XmlParser.AdParamsParser.class;
		// The value, T plus track, is the address whose /track? request is awaited after the
		// close.
		return new JSONObject().put(d(p, 2, 2 | 0x61, t(p, 62)), T + "track").toString();
	}

	/** An end card: the wrapper and names that XmlParser and CompanionAdParser read, made by their own expressions. */
	static String endCard() {
		Class<?> x = XmlParser.class;
		Class<?> c = XmlParser.CompanionAdParser.class;
		String wrapper = d(x, 287, -t(x, 77), t(x, 5));
		String ads = d(c, t(c, 326) - 1, 78 | 0x120, t(c, 86));
		String ad = d(c, t(c, 326) - 1, 109, -t(c, 25));
		String html = d(c, t(c, 4) + 1, 280, t(c, 86));
		// A wrapper element with one attribute holds the companion-ad list with one 300x250 ad
		// whose HTML is a CDATA paragraph; vast puts it after the linear creative.
		return "<" + wrapper + " " + d(x, 270, t(x, 43), t(x, 27)) + "=\"" + d(x, 209 | 0x2a, -t(x, 149), t(x, 40)) + "\"><"
				+ ads + "><" + ad + " width=\"300\" height=\"250\"><" + html + "><![CDATA[<p>card</p>]]></" + html + "></"
				+ ad + "></" + ads + "></" + wrapper + ">";
	}

	/** A VAST 3 InLine ad with a skippable Linear creative, an icon and, where given, more creatives. */
	static String vast(String media, String more) throws Exception {
		// Times chosen for the tests: skip offered at 5 s, the icon shown from 2 s for 3 s, and a
		// 20 s duration matching the 20000 ms set on the video; each tracker's path under T is the
		// event's short name.
		return "<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>Video ad</AdTitle>"
				+ "<Impression id=\"i\"><![CDATA[" + T + "impression]]></Impression><Creatives><Creative id=\"c1\">"
				+ "<Linear skipoffset=\"00:00:05\"><Duration>00:00:20</Duration><TrackingEvents>"
				+ "<Tracking event=\"start\">" + T + "start</Tracking><Tracking event=\"firstQuartile\">" + T + "q1</Tracking>"
				+ "<Tracking event=\"midpoint\">" + T + "mid</Tracking><Tracking event=\"skip\">" + T + "skip</Tracking>"
				+ "</TrackingEvents><AdParameters><![CDATA[" + adParameters() + "]]></AdParameters><VideoClicks>"
				+ "<ClickThrough>http://click.example/video</ClickThrough><ClickTracking id=\"c\">" + T + "vclick</ClickTracking>"
				+ "</VideoClicks>" + media + "<Icons><Icon program=\"p\" width=\"50\" height=\"50\" xPosition=\"left\" "
				+ "yPosition=\"top\" offset=\"00:00:02\" duration=\"00:00:03\"><StaticResource creativeType=\"image/png\">"
				+ "http://icon.example/icon.png</StaticResource><IconClicks><IconClickThrough>http://click.example/icon"
				+ "</IconClickThrough><IconClickTracking>" + T + "iclick</IconClickTracking></IconClicks><IconViewTracking>"
				+ T + "iview</IconViewTracking></Icon></Icons></Linear></Creative>" + more + "</Creatives></InLine></Ad></VAST>";
	}

	/**
	 * Its URL is what the started intent must carry as data.
	 */
	static final String MEDIA = "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" "
			+ "height=\"360\">http://media.example/ad.mp4</MediaFile></MediaFiles>";

	private VpaidLayout play(String document) throws Exception {
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		Bitmap square = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.BLUE);
		// An 8x8 blue PNG is served as icon.png so the icon's image can load; play returns only
		// once the icon has a drawable.
		square.compress(Bitmap.CompressFormat.PNG, 100, icon);
		server.serve("", "icon.png", icon.toByteArray());
		server.serve("vast.xml", "1.xml", document.getBytes(StandardCharsets.UTF_8));
		// The ad reply points at vast.xml, where the document is served as 1.xml.
		serve("ad", "{\"adtype\":\"video\",\"status\":200,\"vast\":\"http://vast.example/vast.xml\"}");
		startAds();
		Intent intent = awaitStartedActivity();
		assertOpensFor(AdConfig.AdType.video, intent);
		assertEquals("http://media.example/ad.mp4", intent.getDataString());
		AdActivity activity = launch(intent);
		// The layout is the first child of the activity's content view.
		VpaidLayout layout = (VpaidLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowVideoView video = shadowOf(layout.videoView);
		// Quartiles follow this 20000 ms duration, so 5000 ms is the first quartile and 10000 ms
		// the midpoint.
		video.setDuration(20000);
		video.getOnPreparedListener().onPrepared(null);
		idle();
		await(() -> layout.iconView.getDrawable() != null);
		return layout;
	}

	private void playTo(VpaidLayout layout, int millis) {
		layout.videoView.seekTo(millis);
		// Idling 250 ms gives the main looper time to act on the new position.
		idleFor(250);
	}

	@Test
	public void theVideoPlaysWithItsTrackersIconSkipAndEndCard() throws Exception {
		VpaidLayout layout = play(vast(MEDIA, endCard()));
		assertTrue(listener.has("showing"));
		awaitRequest("/impression");
		awaitRequest("/start");

		// At 2 s the icon's offset is reached; 1 s later it shows and its view tracker fires, and
		// 3 s after that, past its 3 s duration, it is gone.
		playTo(layout, 2000);
		idleFor(1000);
		assertEquals(View.VISIBLE, layout.iconView.getVisibility());
		awaitRequest("/iview");
		idleFor(3000);
		assertEquals(View.GONE, layout.iconView.getVisibility());

		assertEquals(View.GONE, layout.topOverlay.getVisibility());
		// At 5000 ms both the first quartile and the skip offset are reached, so q1 fires and the
		// top overlay shows.
		playTo(layout, 5000);
		awaitRequest("/q1");
		assertEquals(View.VISIBLE, layout.topOverlay.getVisibility());
		playTo(layout, 10000);
		awaitRequest("/mid");

		// Clicking the overlay skips: skipped is set, the skip tracker fires and an end card
		// becomes the layout's last child.
		layout.topOverlay.performClick();
		assertTrue(layout.skipped);
		awaitRequest("/skip");
		VpaidLayout.EndcardWebView card = (VpaidLayout.EndcardWebView) layout.getChildAt(layout.getChildCount() - 1);
		shadowOf(card).getWebViewClient().onPageFinished(card, null);
		View content = layout.activity.findViewById(android.R.id.content);
		// The close button is absent just after the card loads and present 1 s later.
		assertNull(content.findViewById(VpaidLayout.CLOSE_ID));
		idleFor(1000);
		View close = content.findViewById(VpaidLayout.CLOSE_ID);

		((VpaidLayout.EndcardWebView.Bridge) shadowOf(card).getJavascriptInterface("endcard")).share("Look", "An offer");
		// The share call on the card's endcard bridge opens a chooser once the looper runs.
		idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

		close.performClick();
		// The looper runs 45 s past the close before the /track? report is awaited.
		idleFor(45000);
		String track = awaitRequest("/track?");
		assertTrue(track, track.contains("iconView=1"));
		// Splitting on "=1" with limit -1 keeps trailing parts, so three matches give four parts
		// and 4 - 1 = 3 set flags.
		assertEquals("the icon view, the share and the close", 3, track.split("=1", -1).length - 1);
		assertTrue(layout.activity.isFinishing());
	}

	@Test
	public void clicksOnTheIconAndTheVideoOpenTheirPages() throws Exception {
		VpaidLayout layout = play(vast(MEDIA, ""));
		playTo(layout, 2000);
		// Each click opens its ClickThrough page and fires its ClickTracking URL.
		layout.iconView.performClick();
		assertEquals("http://click.example/icon", shadowOf(app).getNextStartedActivity().getDataString());
		awaitRequest("/iclick");
		layout.videoView.performClick();
		assertEquals("http://click.example/video", shadowOf(app).getNextStartedActivity().getDataString());
		awaitRequest("/vclick");

		layout.videoView.stopPlayback();
		// The completion callback is played by hand after stopPlayback; it marks the ad completed
		// and, once idled, finishes the activity.
		shadowOf(layout.videoView).getOnCompletionListener().onCompletion(null);
		assertTrue(layout.completed);
		idle();
		assertTrue(layout.activity.isFinishing());
	}

	@Test
	public void anErrorDocumentOrOneWithoutMediaReportsAnError() throws Exception {
		Class<?> x = XmlParser.class;
		// The error element and its attribute are named through d and t on XmlParser; the
		// attribute carries the 303 that the error message repeats.
		String error = d(x, 356, -t(x, 289), t(x, 52));
		server.serve("vast.xml", "1.xml", ("<VAST version=\"3.0\"><" + error + " " + d(x, 273, t(x, 52), t(x, 35))
				+ "=\"303\">no ad</" + error + "></VAST>").getBytes(StandardCharsets.UTF_8));
		// The same URL is loaded twice and the 303 error is awaited before the no-media one, so
		// the test relies on getting 1.xml and then 2.xml.
		server.serve("vast.xml", "2.xml", vast("", "").getBytes(StandardCharsets.UTF_8));
		// Callbacks reach the test's listener through the main looper.
		AdListenerForwarder forwarder = new AdListenerForwarder(new android.os.Handler(android.os.Looper.getMainLooper()), listener);
		AppWallLoader.prepare(app);
		VastAdLoader.load(app, "http://vast.example/vast.xml", forwarder);
		await(() -> listener.hasPrefix("error VAST error 303"));
		VastAdLoader.load(app, "http://vast.example/vast.xml", forwarder);
		await(() -> listener.hasPrefix("error The video ad has no media file"));
		assertTrue(listener.hasPrefix("error VAST error 303"));
		assertTrue(listener.hasPrefix("error The video ad has no media file"));
		// Neither error starts an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anIconWithoutItsWidthIsLeftOutAndTheRestOfTheCreativeIsRead() throws Throwable {
		String document = vast("", "");
		// Adding 8 keeps the closing tag, as "</Icons>" is 8 characters long.
		String icons = document.substring(document.indexOf("<Icons>"), document.indexOf("</Icons>") + 8);
		// The Icons block loses its width and moves, with the media files, ahead of Duration, so
		// the parser meets the broken icon before fields it must still read.
		document = document.replace(icons, "").replace("<Duration>", icons.replace(" width=\"50\"", "") + MEDIA + "<Duration>");
		// creativeOf reads the creative straight from the parser, with no server or activity.
		XmlParser.Creative creative = VastAdLoader.creativeOf(new XmlParser(new java.io.StringReader(document)));
		assertNull(creative.getIconParser());
		assertEquals("00:00:20", creative.getDuration());
		assertEquals(1, creative.getMediaFiles().size());
		assertEquals("http://click.example/video", creative.getVideoClickThrough());
	}

	@Test
	public void offsetsAreVastTimesInMilliseconds() {
		assertEquals(5000, VpaidLayout.parseOffset("00:00:05"));
		// 1 h, 2 min, 3.5 s give 3600000 + 120000 + 3000 + 500 = 3723500 ms.
		assertEquals(3723500, VpaidLayout.parseOffset("01:02:03.500"));
		try {
			// A percentage makes parseOffset throw NumberFormatException.
			VpaidLayout.parseOffset("5%");
			throw new AssertionError("a percentage is not a time");
		} catch (NumberFormatException expected) {
		}
	}
}
