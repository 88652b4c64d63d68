/*
 * Drives the landing-page and overlay ad types from served reply to closed dialog. Each test
 * serves an ad reply, starts the ads and launches the AdActivity that the start asks for. It then
 * takes the activity's dialog from a private field and plays its page's finished load. followLink
 * hands a URL to the page's WebViewClient as a tap would. The launch override keeps the activity
 * in owner, so each test can check that back, a link, the close button or leaving the app finishes
 * it.
 */
package com.elralor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LandingPageAndOverlayTest extends AdTestSupport {

	/**
	 * The reply is served under the "ad" key, and the started intent must be for this ad type
	 * before it is launched; launch goes through the override below, so owner is set too.
	 */
	private AdActivity open(AdConfig.AdType type, String json) throws Exception {
		serve("ad", json);
		startAds();
		Intent intent = awaitStartedActivity();
		assertOpensFor(type, intent);
		return launch(intent);
	}

	private static WebView page(Dialog dialog) {
		// The dialog's WebView is found under its decor view with AppWallTest's search.
		return AppWallTest.findWebView(dialog.getWindow().getDecorView());
	}

	private Dialog showLandingPage(boolean direct) throws Exception {
		// The page's one link is a market link; direct decides whether a tapped link opens at once
		// or only after a question, as the two link tests show.
		AdActivity activity = open(AdConfig.AdType.landing_page, "{\"adtype\":\"landing_page\",\"status\":200,"
				+ "\"markup\":\"<a href='market://details?id=x'>get</a>\",\"direct\":" + direct + "}");
		return shownOnceLoaded(activity, "landingPageView");
	}

	/** The activity's ad dialog: its page finishes loading, and it shows and tells onAdShowing. */
	private Dialog shownOnceLoaded(AdActivity activity, String field) {
		Dialog dialog = ReflectionHelpers.getField(activity, field);
		// The finished load is played on the client the ad code set on the page, with a null URL.
		shadowOf(page(dialog)).getWebViewClient().onPageFinished(page(dialog), null);
		assertTrue(dialog.isShowing());
		assertTrue(listener.has("showing"));
		return dialog;
	}

	private static boolean followLink(Dialog dialog, String url) {
		return shadowOf(page(dialog)).getWebViewClient().shouldOverrideUrlLoading(page(dialog), url);
	}

	@Test
	public void aLandingPageLinkAsksFirstThenOpens() throws Exception {
		Dialog dialog = showLandingPage(false);
		// true from shouldOverrideUrlLoading means the page keeps the link; no activity starts
		// until the question's positive button is pressed.
		assertTrue(followLink(dialog, "market://details?id=x"));
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=x", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(owner.isFinishing());
	}

	@Test
	public void aDirectLandingPageLinkOpensAtOnce() throws Exception {
		Dialog dialog = showLandingPage(true);
		followLink(dialog, "http://shop.example/item");
		assertEquals("http://shop.example/item", shadowOf(app).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
		assertTrue(owner.isFinishing());
	}

	@Test
	public void backClosesTheLandingPage() throws Exception {
		Dialog dialog = showLandingPage(false);
		// Back closes a landing page and finishes its activity, unlike the overlay below.
		owner.onBackPressed();
		assertFalse(dialog.isShowing());
		assertTrue(owner.isFinishing());
	}

	/** The activity that the last launch showed. */
	private AdActivity owner;

	@Override
	protected AdActivity launch(Intent intent) {
		// Keeps the last launched activity, so tests built on open reach it without passing it
		// around.
		return owner = super.launch(intent);
	}

	private Dialog showOverlay() throws Exception {
		AdActivity activity = open(AdConfig.AdType.overlay, "{\"adtype\":\"overlay\",\"status\":200,\"markup\":\"<p>ad</p>\"}");
		return shownOnceLoaded(activity, "overlayView");
	}

	@Test
	public void theOverlayIgnoresBackAndClosesWithItsButton() throws Exception {
		Dialog dialog = showOverlay();
		owner.onBackPressed();
		assertTrue(dialog.isShowing());
		assertFalse(owner.isFinishing());
		// The close button is taken as the second child of the frame that holds the page.
		ViewGroup frame = (ViewGroup) page(dialog).getParent();
		((ImageView) frame.getChildAt(1)).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(owner.isFinishing());
		// closed is checked only after destroyFinished, so the test expects it once the finished
		// activity is torn down.
		destroyFinished();
		assertTrue(listener.has("closed"));
	}

	@Test
	public void leavingTheAppClosesTheOverlay() throws Exception {
		Dialog dialog = showOverlay();
		// onUserLeaveHint, as when the user leaves the app, closes the overlay and finishes even
		// though back does not.
		owner.onUserLeaveHint();
		assertFalse(dialog.isShowing());
		assertTrue(owner.isFinishing());
	}
}
