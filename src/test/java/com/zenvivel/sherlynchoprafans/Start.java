/*
 * Runs the whole wallpaper-and-ads start as one test and prints a tagged line for each step. Its
 * only check is that an activity starts. The steps keep an order: the push reply is served and the
 * frames cleared before the engine starts, and the started activity is built before its dialog is
 * looked up. The accept tap comes before the service loop, which builds each service the app asks
 * for and waits for its ad request.
 */
package com.zenvivel.sherlynchoprafans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.elralor.ads.AdTestSupport;

import standin.AdServerStandIn;

/**
 * The start: Robolectric plays Android and binds the live wallpaper. It creates the service and
 * its engine, gives the engine a 1080x1920 surface, lets it draw, writes each frame to
 * target/frames and prints what the ad library does. The user's one part is the tap on the
 * opt-in's accept button. The ad server is the stand-in from stubs/, serving a push ad.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		AdServerStandIn server = AdServerStandIn.shared();
		// The shared server is reset so only this run's requests are printed at the end.
		server.reset();
		server.serve("ad", "1.json", ("{\"adtype\":\"push\",\"status\":200,\"title\":\"Stand-in ad\","
				+ "\"text\":\"Served by stubs/\",\"url\":\"http://apps.example/apps\"}").getBytes(StandardCharsets.UTF_8));
		Application app = RuntimeEnvironment.getApplication();
		ShadowSurfaceHolder.frames.clear();

		MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		System.out.println("[host] engine created: " + engine.getClass().getName());
		// Setting the holder's frame lets ShadowSurfaceHolder hand out a canvas; 1080x1920 puts
		// the centre pixel at (540, 960).
		engine.getSurfaceHolder().getSurfaceFrame().set(0, 0, 1080, 1920);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1080, 1920);
		// Duration.ZERO runs only what is already due, without moving the clock.
		idle(Duration.ZERO);

		Intent started = awaitStartedActivity(app);
		System.out.println("[ads] activity started: " + started);
		// The class comes from the intent's component, so whatever activity the ad code starts is
		// built.
		Activity activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
				.asSubclass(Activity.class), started).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("[ads] dialog shown: " + dialog.getClass().getSimpleName() + " (showing " + dialog.isShowing() + ")");
		// -1 is the value of DialogInterface.BUTTON_POSITIVE, the accept button.
		Button accept = (Button) AdTestSupport.find(dialog.getWindow().getDecorView(), -1);
		System.out.println("[user] taps " + accept.getText());
		accept.performClick();
		idle(Duration.ZERO);
		System.out.println("[ads] activity finishing: " + activity.isFinishing());

		for (int i = 0; i < 4; i++) {
			// Four 5 s steps; each started service is created, given one start command, then the
			// loop waits up to 5000 ms for its GET /ad and 500 ms more before the next idle.
			idle(Duration.ofSeconds(5));
			Intent service2 = shadowOf(app).getNextStartedService();
			if (service2 != null) {
				System.out.println("[ads] service started: " + service2.getComponent().getShortClassName());
				Robolectric.buildService(Class.forName(service2.getComponent().getClassName())
						.asSubclass(android.app.Service.class), service2).create().startCommand(0, 1);
				server.await("GET /ad", 5000);
				Thread.sleep(500);
			}
		}
		idle(Duration.ZERO);
		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Each notification is printed from its title and text extras.
			System.out.println("[ads] notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
		for (String request : server.requests()) {
			System.out.println("[stand-in] saw " + request);
		}

		File dir = new File("target/frames");
		dir.mkdirs();
		int n = 0;
		for (Bitmap frame : ShadowSurfaceHolder.frames) {
			// Frames are numbered from 1 with two digits: frame_01.png, frame_02.png and on.
			File file = new File(dir, String.format("frame_%02d.png", ++n));
			try (FileOutputStream out = new FileOutputStream(file)) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// The mask drops the alpha byte, so 0xFF123456 prints as #123456.
			System.out.println("[host] frame " + n + " -> " + file + String.format(" centre #%06X",
					frame.getPixel(540, 960) & 0xFFFFFF));
		}
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private static Intent awaitStartedActivity(Application app) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart with the looper idled between, so about 10 s before
		// the AssertionError.
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(100);
			idle(Duration.ZERO);
		}
		throw new AssertionError("no activity started");
	}
}
