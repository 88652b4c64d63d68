package com.elralor.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The banner view that a host app puts into its layout. Once attached it fetches a banner from the
 * ad server and shows it; a new one replaces it at each refresh.
 */
public class AdView extends AdViewBase {
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * It reschedules itself every second and stops only when the view is detached.
	 */
	private final Runnable refresh = () -> refresh();
	private ImageBanner banner;
	private ImageBanner nextBanner;

	private final Handler loaded = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A message that arrives after the pending banner was taken or dropped is ignored.
			if (nextBanner == null) {
				return;
			}
			// 0 means the new banner loaded: it fades in over 500 ms, and the old ones go when its
			// animation ends. Anything else drops the new banner and keeps the one shown.
			if (msg.what == 0) {
				banner = nextBanner;
				AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
				fadeIn.setDuration(500);
				banner.setVisibility(View.VISIBLE);
				banner.startAnimation(fadeIn);
			} else {
				removeView(nextBanner);
			}
			nextBanner = null;
		}
	};

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		messageHandler = new AdListenerForwarder(handler);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Posted rather than called, so attaching finishes before the first fetch.
		handler.post(refresh);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Without this, the one-second loop would keep running, and fetching, after detach.
		handler.removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}

	/**
	 * Fetches a banner when one may be fetched: none was fetched yet (or a click cleared the time),
	 * or the last is a refresh old. Checks again in a second.
	 */
	private void refresh() {
		// canFetchAd is off while a request is out, so only one is in flight. With a 45 s refresh
		// and lastAdfetchedTime at 100,000 ms, the next fetch comes at 145,000 ms or later.
		if (canFetchAd && (lastAdfetchedTime == 0
				|| SystemClock.elapsedRealtime() - lastAdfetchedTime >= REFRESH_SECONDS * 1000L)) {
			fetchAd();
		}
		handler.postDelayed(refresh, 1000);
	}

	private void fetchAd() {
		// Both are set before the thread starts, so the next tick neither fetches again nor counts
		// the refresh from the answer.
		canFetchAd = false;
		lastAdfetchedTime = SystemClock.elapsedRealtime();
		try {
			AppWallLoader.prepare(getContext());
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("appid", String.valueOf(AdConfig.getAppId())));
			params.add(new BasicNameValuePair("apikey", String.valueOf(AdConfig.getApiKey())));
			params.add(new BasicNameValuePair("width", String.valueOf(getAdWidth())));
			params.add(new BasicNameValuePair("height", String.valueOf(getAdHeight())));
			params.add(new BasicNameValuePair("sdk", DeviceUtils.getSdkInfo()));
			Callback callback = new Callback() {
				@Override
				public void onValue(final Object value) {
					// The answer arrives on the "banner" thread, and views are touched only on the
					// main thread.
					handler.post(() -> show((String) value));
				}

				@Override
				public void onDone() {
				}
			};
			new Thread(new AppWallLoader(null, callback, params, Url.build(Url.UrlKey.banner, null), 0L, true),
					"banner").start();
		} catch (Exception e) {
			// The time stays set, so the retry waits a full refresh.
			canFetchAd = true;
			messageHandler.onAdError("Banner not requested: " + e.getMessage());
		}
	}

	private void removeOldBanners() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			// Keeps the shown and the pending banner. Every other child must be an ImageBanner, as
			// the cast requires.
			if (child != banner && child != nextBanner) {
				removeViewAt(i);
				((ImageBanner) child).destroy();
			}
		}
	}

	/** Shows the answer's banner; the old one goes when the new one's animation ends. */
	private void show(String answer) {
		// Even a failed answer frees the next fetch. The time set in fetchAd still spaces it out.
		canFetchAd = true;
		if (answer == null) {
			messageHandler.onAdError("No answer from the ad server");
			return;
		}
		try {
			nextBanner = new ImageBanner(getContext(), getAdWidth(), getAdHeight(), loaded,
					new AdData(new JSONObject(answer)), () -> removeOldBanners(), AdConfig.isTestMode(), this);
			// Hidden until the handler is told 0.
			nextBanner.setVisibility(View.INVISIBLE);
			addView(nextBanner);
		} catch (Exception e) {
			messageHandler.noAdListener();
		}
	}
}
