/*
 * Tests the opt-in flow that starting MyWallpaperService's engine sets off, in which AdActivity
 * shows an EulaDialog. Accepting stores the choice in AdCacheBase, POSTs a report to /eula/ with
 * the user id, tells the listener and starts UbService. Declining or cancelling stores nothing,
 * reports with the encoded device id instead and starts no service, so a later start asks again.
 * Further starts while the opt-in is pending or showing open no second activity, and a failed
 * report still lets the choice through.
 */
package com.elralor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zenvivel.sherlynchoprafans.MyWallpaperService;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class OptinTest extends AdTestSupport {

	/** The wallpaper starts, the opt-in comes up in AdActivity; the listener is this test's. */
	private Dialog startWallpaperAndShowOptin() throws Exception {
		MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		service.onCreateEngine();
		// The listeners are set after the engine starts but before the activity is launched, which
		// is when the dialog and its callbacks come up.
		AdConfig.setEulaListener(listener);
		AdConfig.setAdListener(listener);
		AdActivity activity = launch(awaitStartedActivity());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof EulaDialog);
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
		return dialog;
	}

	private AdActivity ownerOf(Dialog dialog) {
		// The cast holds because the dialog is shown from the AdActivity that
		// startWallpaperAndShowOptin launched.
		return (AdActivity) ((EulaDialog) dialog).activity;
	}

	@Test
	public void acceptStoresTheChoiceReportsItAndStartsTheAds() throws Exception {
		Dialog dialog = startWallpaperAndShowOptin();
		assertTrue(listener.has("showingEula"));
		assertTrue(String.valueOf(shadowOf(dialog).getTitle()).startsWith("Demo Live - "));

		// -1 is the value of DialogInterface.BUTTON_POSITIVE, the accept button; -2 further down,
		// BUTTON_NEGATIVE, declines.
		find(dialog.getWindow().getDecorView(), -1).performClick();
		idle();

		assertFalse(dialog.isShowing());
		assertTrue(ownerOf(dialog).isFinishing());
		assertTrue(AdCacheBase.isEulaAccepted(app));
		String report = awaitRequest("/eula/");
		assertTrue(report.startsWith("POST "));
		assertTrue(report.contains(DeviceUtils.getUserId()));
		// The SDK info goes into the report URL-encoded, so it is matched in that form.
		assertTrue(report.contains(URLEncoder.encode(DeviceUtils.getSdkInfo(), "UTF-8")));
		assertTrue(listener.has("optinResult true"));
		assertEquals(UbService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// a later start shows no dialog and goes straight to the ads
		Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
		// The sleep gives work off the main thread time to post before idle runs it, so a null
		// below means nothing was started rather than not yet.
		Thread.sleep(300);
		idle();
		// No activity means no opt-in this time; the started service shows the ads went ahead.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void declineStoresNothingStartsNoAdsAndAsksAgain() throws Exception {
		Dialog dialog = startWallpaperAndShowOptin();
		find(dialog.getWindow().getDecorView(), -2).performClick();
		idle();

		assertTrue(ownerOf(dialog).isFinishing());
		assertFalse(AdCacheBase.isEulaAccepted(app));
		String report = awaitRequest("/eula/");
		// A decline report carries the encoded device id but not the user id.
		assertTrue(report.contains(DeviceUtils.encodeDeviceId(DeviceUtils.getDeviceId())));
		assertFalse(report.contains(DeviceUtils.getUserId()));
		assertTrue(listener.has("optinResult false"));
		assertNull(shadowOf(app).getNextStartedService());

		// Once the finished activity is gone, a new start asks again, since nothing was stored.
		destroyFinished();
		new Main(app).startPushAd();
		assertNotNull(awaitStartedActivity());
	}

	@Test
	public void backCountsAsDecline() throws Exception {
		Dialog dialog = startWallpaperAndShowOptin();
		// cancel gives the same result as the back key on the dialog.
		dialog.cancel();
		idle();
		assertTrue(listener.has("optinResult false"));
		assertFalse(AdCacheBase.isEulaAccepted(app));
	}

	@Test
	public void aSecondStartWhileTheOptinShowsStartsNothingMore() throws Exception {
		Main main = new Main(app);
		main.startPushAd();
		Intent first = awaitStartedActivity();
		// The second call comes before the first activity is launched; after the sleep and idle no
		// second intent is queued.
		main.startPushAd();
		Thread.sleep(500);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		launch(first);
		// Even with the flag cleared while the first dialog is up, another start opens nothing.
		Main.setEulaShowing(false);
		main.startPushAd();
		Thread.sleep(500);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aFailedReportStillFinishesTheActivity() throws Exception {
		Dialog dialog = startWallpaperAndShowOptin();
		// Stopping the shared server makes the report fail; the accept still stores the choice,
		// tells the listener and finishes.
		AdServerStandIn.stopShared();
		find(dialog.getWindow().getDecorView(), -1).performClick();
		Thread.sleep(500);
		idle();
		assertTrue(ownerOf(dialog).isFinishing());
		assertTrue(listener.has("optinResult true"));
		assertTrue(AdCacheBase.isEulaAccepted(app));
	}

	@Test
	public void theLanguageChoosesTheOptinText() throws Exception {
		String english = EulaDialog.getEulaUrl();
		AdConfig.setEulaLanguage(AdConfig.EulaLanguage.FRENCH);
		// Only the difference between the two URLs is checked, not either value.
		assertNotEquals(english, EulaDialog.getEulaUrl());
	}
}
