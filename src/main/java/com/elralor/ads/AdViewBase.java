package com.elralor.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * What a banner view shares with its banners: the listener they report to, its size, and when the
 * next banner may be fetched.
 */
abstract class AdViewBase extends FrameLayout {
	/** Seconds between two banners. */
	static final int REFRESH_SECONDS = 45;

	/** Told when a banner's animation has ended. */
	interface AnimationListener {
		void execute();
	}

	AdListenerForwarder messageHandler;
	volatile boolean canFetchAd = true;
	/**
	 * The elapsedRealtime of the last fetch; 0 means fetch at once.
	 */
	volatile long lastAdfetchedTime;

	AdViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 320 x 50 dp, the banner's size, in pixels. */
	int getAdWidth() {
		// At density 2.0 this is 640 x 100 px. The cast truncates.
		return (int) (320 * getResources().getDisplayMetrics().density);
	}

	int getAdHeight() {
		return (int) (50 * getResources().getDisplayMetrics().density);
	}
}
