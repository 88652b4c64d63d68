/*
 * Live wallpaper service whose engine repaints a background from ten drawables on a timer.
 * onCreateEngine first applies the ad library's static settings, registers this service as its
 * license and ad listener (all callbacks are empty) and starts Main's push ads. Each frame reads
 * three default shared preferences: with shuffle on it draws the next of the ten images, and with
 * shuffle off it draws the chosen background, decoding again only when bgno differs. The delay
 * before the next frame is the _time entry selected by the change-time preference, and frames stop
 * while the wallpaper is hidden or after its surface is destroyed.
 */
package com.zenvivel.sherlynchoprafans;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elralor.ads.AdConfig;
import com.elralor.ads.AdListener;
import com.elralor.ads.EulaListener;
import com.elralor.ads.Main;

public class MyWallpaperService extends WallpaperService implements
		EulaListener,AdListener{

	Bitmap bitmap;
	/**
	 * Index of the background that bitmap holds, or -1 once a surface change has scaled it. A
	 * fixed-mode frame decodes its background only when the chosen one differs. Each engine's
	 * constructor sets it to 0, the background it decodes.
	 */
	static int bgno = 0;
	/**
	 * The next image in shuffle mode, from 0 to 9. Being a service field, it carries over between
	 * engines.
	 */
	int image_id = 0;
	
	private Main main;

	/**
	 * Runs for every engine the system requests, so the settings are reapplied and a new Main is
	 * created and started each time.
	 */
	@Override
	public Engine onCreateEngine() {

		// Credentials issued by the ad network
		AdConfig.setAppId(0);
		AdConfig.setApiKey("YOUR_API_KEY");

		AdConfig.setEulaListener(this);

		AdConfig.setAdListener(this);

		AdConfig.setCachingEnabled(true);
		AdConfig.setPlacementId(0);
		AdConfig.setEulaLanguage(AdConfig.EulaLanguage.ENGLISH);
		main = new Main(MyWallpaperService.this);
		main.startPushAd();
		
		

		return new MyWallpaperEngine();
	}

	private class MyWallpaperEngine extends Engine {

		private final Handler handler = new Handler();
		private final Runnable drawRunner = new Runnable() {
			@Override
			public void run() {
				draw();
			}
		};
		private Paint paint = new Paint();
		private int height;
		private int width;
		
		private boolean visible = true;
		/**
		 * Matches the ten entries of _drawable_bg; image_id wraps after maxNumber - 1.
		 */
		private int maxNumber = 10;

		 /**
		  * An index into _time, read from preferences on every frame that gets a canvas.
		  */
		 int time_pref = 0;

		/**
		 * The delay in seconds before the next frame. It stays 5 until a frame reads the
		 * preference.
		 */
		int time = 5;
		boolean on_off = true;
		/**
		 * The zero-based background index for fixed mode.
		 */
		int bg_id = 0;

		public MyWallpaperEngine() {
			bitmap = BitmapFactory.decodeResource(getResources(),
					_drawable_bg[0]);
			bgno = 0;

			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(10f);
			// Before a surface exists, lockCanvas gives no canvas, so this first frame paints
			// nothing and is retried after time seconds.
			handler.post(drawRunner);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				handler.post(drawRunner);
			} else {
				handler.removeCallbacks(drawRunner);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.visible = false;
			// Clearing visible also stops an in-flight draw from scheduling another frame.
			handler.removeCallbacks(drawRunner);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			this.width = width;
			this.height = height;
			// Scaling to the surface size lets drawBitmap at 0,0 cover the whole screen. Scaling
			// again loses detail, so the next fixed-mode frame decodes its background afresh.
			bitmap = Bitmap
					.createScaledBitmap(bitmap, width, height, false);
			bgno = -1;
			super.onSurfaceChanged(holder, format, width, height);
		}

		/*
		 * Draw one frame. This method gets called repeatedly by posting a
		 * delayed Runnable.
		 */
		private void draw() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();

				if (canvas != null) {

					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(MyWallpaperService.this);

					// time_pref must be 0 to 7 and bg_id 0 to 9 to index the arrays. For example,
					// a stored "3" gives bg_id 2, which selects lwp_3, and the default "1" gives
					// 0.
					time_pref = Integer.parseInt(pref.getString(
							"wallpaper_changetime", "0"));
					on_off = pref.getBoolean("wallpaper_suffle_on_off", true);
					bg_id = Integer.parseInt(pref.getString(
							"wallpaper_background", "1")) - 1;

					Log.i("Preff", "onoff : " + on_off + " bgid :" + bg_id);

					if (on_off) {
						// For example, time_pref 4 selects 60, so the next frame comes 60 seconds
						// later.
						time = _time[time_pref];
						try {
							if (null != bitmap) {
								bitmap.recycle();
								bitmap = null;
								System.gc();
							}
							// The image is decoded from resources and scaled to the surface size
							// on every shuffle frame.
							bitmap = Bitmap
									.createScaledBitmap(
											BitmapFactory.decodeResource(
													getResources(),
													_drawable_bg[image_id]),
											width, height, false);

						} catch (java.lang.OutOfMemoryError e) {
							if (null != bitmap) {
								bitmap.recycle();
								bitmap = null;
								System.gc();
							}

							// The retry uses RGB_565, which needs two bytes per pixel instead of
							// ARGB_8888's four, to fit in the memory left after the failed decode.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inSampleSize = 1;
							options.inPurgeable = true;
							bitmap = Bitmap
									.createScaledBitmap(
											BitmapFactory.decodeResource(
													getResources(),
													_drawable_bg[image_id],
													options), width, height,
											false);

						}
						// Recording the index means that switching shuffle off while this image is
						// still held needs no new decode.
						bgno = image_id;
						canvas.drawBitmap(bitmap, 0, 0, paint);

						// Steps 0 through 9 and then wraps back to 0, so the images repeat in
						// order.
						if (image_id < (maxNumber - 1)) {
							image_id++;
						} else {
							image_id = 0;
						}
					}

					else {
						time = _time[time_pref];
						// The background is decoded only when the held bitmap is not already the
						// chosen one, or after a surface change has set bgno to -1.
						if (bgno != bg_id) {
							try {
								if (null != bitmap) {
									bitmap.recycle();
									bitmap = null;
									System.gc();
								}

								bitmap = Bitmap
										.createScaledBitmap(
												BitmapFactory.decodeResource(
														getResources(),
														_drawable_bg[bg_id]),
												width, height, false);
							} catch (java.lang.OutOfMemoryError e) {
								if (null != bitmap) {
									bitmap.recycle();
									bitmap = null;
									System.gc();
								}

								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inPreferredConfig = Bitmap.Config.RGB_565;
								options.inSampleSize = 1;
								options.inPurgeable = true;
								bitmap = Bitmap
										.createScaledBitmap(
												BitmapFactory.decodeResource(
														getResources(),
														_drawable_bg[bg_id],
														options), width,
												height, false);

							}

							bgno = bg_id;
						}
						canvas.drawBitmap(bitmap, 0, 0, paint);

					}

				}
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			// Removing before reposting leaves at most one pending frame, even when
			// onVisibilityChanged has already posted one.
			handler.removeCallbacks(drawRunner);

			if (visible) {
				// time is in seconds; postDelayed takes milliseconds.
				handler.postDelayed(drawRunner, (time * 1000));

			}

		}

		int[] _drawable_bg = { R.drawable.lwp_1, R.drawable.lwp_2,
				R.drawable.lwp_3, R.drawable.lwp_4, R.drawable.lwp_5,
				R.drawable.lwp_6, R.drawable.lwp_7, R.drawable.lwp_8,
				R.drawable.lwp_9, R.drawable.lwp_10 };

		/**
		 * Delays in seconds, indexed by the change-time preference.
		 */
		int[] _time = { 5, 10, 15, 30, 60, 300, 600, 900 };

	}

	@Override
	public void showingEula() {

	}

	@Override
	public void optinResult(boolean optedIn) {

	}

	@Override
	public void onAdLoadingListener() {
	}

	@Override
	public void onAdLoadedListener() {
	}

	@Override
	public void onIntegrationError(String error) {
	}

	@Override
	public void onCloseListener() {
	}

	@Override
	public void noAdListener() { 
	}

	@Override
	public void onAdError(String error) {
	}

	@Override
	public void onAdCached(AdConfig.AdType adType) {
	}

	@Override
	public void onAdExpandedListner() {
	}

	@Override
	public void onAdShowing() { 
	}

	@Override
	public void onAdClosed() {
	}

	@Override
	public void onAdClickedListener() {
	}
}
