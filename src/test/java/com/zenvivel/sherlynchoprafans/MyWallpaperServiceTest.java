/*
 * Tests MyWallpaperService's engine drawing into ShadowSurfaceHolder, which keeps each posted
 * frame as a bitmap. startEngine gives the engine a 108x192 surface and idles the main looper.
 * Each test then reads the frames' centre pixel to tell which of the ten backgrounds was drawn.
 * The preferences set here choose shuffle, a fixed background and the change delay. The shared
 * frames list and the service's static bgno are reset before each test.
 */
package com.zenvivel.sherlynchoprafans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {
	/** The placeholder colours of lwp_1 … lwp_10. */
	static final int[] COLOURS = { 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF00897B, 0xFF1E88E5,
			0xFF3949AB, 0xFF8E24AA, 0xFFD81B60, 0xFF6D4C41 };

	private WallpaperService.Engine engine;

	@Before
	public void setUp() throws Exception {
		// Frames and bgno are static and outlive a test, so each test starts with an empty list
		// and bgno at 0.
		AdServerStandIn.shared().reset();
		ShadowSurfaceHolder.frames.clear();
		MyWallpaperService.bgno = 0;
	}

	private void startEngine() {
		MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		engine = service.onCreateEngine();
		// The frame is set on the holder because ShadowSurfaceHolder's lockCanvas returns null for
		// an empty frame, and nothing would be drawn.
		engine.getSurfaceHolder().getSurfaceFrame().set(0, 0, 108, 192);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 108, 192);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int lastColour() {
		// Centre pixel of the newest frame: 108 / 2 = 54 and 192 / 2 = 96.
		return ShadowSurfaceHolder.frames.get(ShadowSurfaceHolder.frames.size() - 1).getPixel(54, 96);
	}

	private void setPrefs(boolean shuffle, String background, String changeTime) {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean("wallpaper_suffle_on_off", shuffle).putString("wallpaper_background", background)
				.putString("wallpaper_changetime", changeTime).commit();
	}

	@Test
	public void shuffleDrawsEachBackgroundInTurnAndWrapsAfterTen() {
		startEngine();
		for (int i = 1; i <= 10; i++) {
			// With no settings stored, each 5 s step draws one more frame after the first.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		assertEquals(11, ShadowSurfaceHolder.frames.size());
		for (int i = 0; i < 11; i++) {
			// Frame i shows COLOURS[i % 10], so frame 10 is the first colour again.
			assertEquals("frame " + i, COLOURS[i % 10], ShadowSurfaceHolder.frames.get(i).getPixel(54, 96));
		}
	}

	@Test
	public void theChangeTimeSettingChoosesTheDelay() {
		// Change time "3" gives a 30 s delay: no new frame at 29 s, one at 30 s.
		setPrefs(true, "1", "3");
		startEngine();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(1, ShadowSurfaceHolder.frames.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, ShadowSurfaceHolder.frames.size());
	}

	@Test
	public void fixedModeKeepsTheChosenBackgroundUntilTheSettingChanges() {
		// Background "4" draws COLOURS[3], so the setting counts from 1.
		setPrefs(false, "4", "0");
		startEngine();
		assertEquals(COLOURS[3], lastColour());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(COLOURS[3], lastColour());
		setPrefs(false, "7", "0");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(COLOURS[6], lastColour());
		// Turning shuffle back on draws COLOURS[0] at the next step.
		setPrefs(true, "7", "0");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(COLOURS[0], lastColour());
		setPrefs(false, "7", "0");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(COLOURS[6], lastColour());
		// A new engine after the old one is hidden draws the fixed choice at once.
		engine.onVisibilityChanged(false);
		startEngine();
		assertEquals("a second engine", COLOURS[6], lastColour());
	}

	@Test
	public void hidingStopsTheFramesAndShowingDrawsAgain() {
		startEngine();
		// Hidden, the engine draws nothing for 60 s; shown again, it draws one frame without
		// waiting; after the surface is destroyed, nothing more.
		engine.onVisibilityChanged(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(1, ShadowSurfaceHolder.frames.size());
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowSurfaceHolder.frames.size());
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, ShadowSurfaceHolder.frames.size());
	}
}
