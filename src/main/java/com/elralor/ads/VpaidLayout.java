package com.elralor.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

/**
 * Plays a VAST video ad full screen: its trackers, skip, icon and end card. It tells the
 * activity's handler -3 when the ad has closed and -4 when it failed.
 */
final class VpaidLayout extends FrameLayout {
	/** The id under which the end card's close button is added to the activity's content. */
	static final int CLOSE_ID = 439759797;

	final Activity activity;
	final Handler handler;
	final XmlParser.Creative xmlParser;
	final XmlParser.AdParamsParser adConfigLoader;
	final List<BasicNameValuePair> trackingParams = new ArrayList<BasicNameValuePair>();
	final VideoView videoView;
	final ImageView iconView;
	final TextView topOverlay;
	final TextView bottomOverlay;
	boolean skipped;
	boolean completed;
	boolean iconLoaded;
	long iconOffset;
	long iconDuration;

	private final XmlParser vast;
	private final Uri uri;
	private final ProgressDialog progress;
	private final AdListener listener;
	private final Set<String> sentEvents = new HashSet<String>();
	private final Runnable progressCheck = () -> checkProgress();
	private boolean iconPolling;
	private boolean closed;

	VpaidLayout(Activity activity, XmlParser parser, Handler handler, Uri uri, AdListener listener,
			ProgressDialog progress) {
		super(activity);
		this.activity = activity;
		this.handler = handler;
		this.vast = parser;
		this.uri = uri;
		this.progress = progress;
		this.listener = listener != null ? listener : new AdListenerForwarder(handler);
		xmlParser = VastAdLoader.creativeOf(parser);
		adConfigLoader = xmlParser.getAdParams();
		setBackgroundColor(Color.BLACK);

		videoView = new VideoView(activity);
		addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		iconView = new ImageView(activity);
		iconView.setVisibility(View.GONE);
		addView(iconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

		topOverlay = overlay("Skip", Gravity.TOP | Gravity.RIGHT);
		topOverlay.setVisibility(View.GONE);
		topOverlay.setOnClickListener(v -> skip());
		bottomOverlay = overlay(parser.getDescription(), Gravity.BOTTOM);
		bottomOverlay.setVisibility(parser.getDescription() == null ? View.GONE : View.VISIBLE);
	}

	private TextView overlay(String text, int gravity) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xAA000000);
		view.setPadding(24, 12, 24, 12);
		addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		return view;
	}

	void start() {
		videoView.setOnPreparedListener(mp -> {
			if (progress != null) {
				progress.dismiss();
			}
			videoView.start();
			if (vast.getTrackingList() != null) {
				List<String> impressions = new ArrayList<String>();
				for (HashMap<String, String> impression : vast.getTrackingList()) {
					impressions.add(impression.get(XmlParser.trackingUrlKey()));
				}
				sendTrackers(this, impressions.toArray(new String[0]));
			}
			track("start");
			listener.onAdShowing();
			handler.post(progressCheck);
		});
		videoView.setOnCompletionListener(mp -> {
			completed = true;
			track("complete");
			afterVideo();
		});
		videoView.setOnErrorListener((mp, what, extra) -> {
			Logger.logError("Video failed: " + what + ", " + extra);
			if (progress != null) {
				progress.dismiss();
			}
			handler.sendEmptyMessage(-4);
			return true;
		});
		videoView.setOnClickListener(v -> clickVideo());
		XmlParser.IconParser icon = xmlParser.getIconParser();
		if (icon != null && icon.getStaticUrl() != null) {
			new VpaidLayout$6(this, icon.getIconClickThrough(), icon, icon.getOffset(), icon.getDuration(),
					icon.getStaticUrl()).onDone();
		}
		videoView.setVideoURI(uri);
	}

	/** Runs while the video plays: quartile trackers, the skip offer and the icon's timing. */
	private void checkProgress() {
		if (skipped || completed || closed) {
			return;
		}
		int position = videoView.getCurrentPosition();
		int duration = videoView.getDuration();
		if (duration > 0) {
			if (position * 4L >= duration) {
				track("firstQuartile");
			}
			if (position * 2L >= duration) {
				track("midpoint");
			}
			if (position * 4L >= duration * 3L) {
				track("thirdQuartile");
			}
		}
		if (xmlParser.isAdLinearSkipable() && topOverlay.getVisibility() != View.VISIBLE) {
			try {
				if (position >= parseOffset(xmlParser.getSkipOffSet())) {
					topOverlay.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Logger.ignoreError("Skip offset", e);
			}
		}
		if (!iconPolling && iconView.getDrawable() != null) {
			iconPolling = true;
			handler.post(new VpaidLayout$9(this));
		}
		handler.postDelayed(progressCheck, 250);
	}

	private void track(String event) {
		HashMap<String, Set<String>> events = xmlParser.getTrackingEventMap();
		if (sentEvents.add(event) && events != null && events.get(event) != null) {
			sendTrackers(this, events.get(event).toArray(new String[0]));
		}
	}

	void skip() {
		skipped = true;
		track("skip");
		videoView.stopPlayback();
		afterVideo();
	}

	private void clickVideo() {
		String url = xmlParser.getVideoClickThrough();
		if (url == null || url.isEmpty()) {
			return;
		}
		IntentLauncher.openUrl(activity, url.trim());
		List<HashMap<String, String>> clicks = xmlParser.getVideoClickTracking();
		if (clicks != null) {
			List<String> urls = new ArrayList<String>();
			for (HashMap<String, String> click : clicks) {
				urls.add(click.get(XmlParser.Creative.clickTrackingKey()));
			}
			sendTrackers(this, urls.toArray(new String[0]));
		}
		listener.onAdClickedListener();
	}

	/** Shows the ad's end card after the video, or closes the ad where it has none. */
	private void afterVideo() {
		handler.removeCallbacks(progressCheck);
		handler.post(new VpaidLayout$7(this));
		XmlParser.CompanionAdParser card = null;
		for (Object companion : vast.getCompanionAds().values()) {
			if (companion instanceof XmlParser.CompanionAdParser) {
				card = (XmlParser.CompanionAdParser) companion;
			}
		}
		if (card == null) {
			close();
			return;
		}
		videoView.setVisibility(View.GONE);
		addView(new EndcardWebView(this, card), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Ends the ad: the collected tracking parameters go to the ad's track URL. */
	void close() {
		if (closed) {
			return;
		}
		closed = true;
		handler.removeCallbacks(progressCheck);
		handler.post(new VpaidLayout$2(this));
		String trackUrl = adConfigLoader != null ? adConfigLoader.getTrackUrl() : null;
		if (trackUrl != null && !trackUrl.isEmpty()) {
			try {
				String query = AppWallLoader.encode(trackingParams);
				sendTrackers(this, new String[] { trackUrl + (trackUrl.contains("?") ? "&" : "?") + query });
			} catch (Exception e) {
				Logger.ignoreError("Track URL", e);
			}
		}
		handler.sendEmptyMessage(-3);
	}

	/** Closes the ad the given seconds after a click. */
	void scheduleRefresh(int seconds) {
		if (seconds > 0) {
			handler.postDelayed(() -> close(), seconds * 1000L);
		}
	}

	/** Takes the end card away and closes the ad the given seconds after its close. */
	void scheduleEndcardRefresh(final EndcardWebView card, int seconds) {
		handler.postDelayed(() -> {
			removeView(card);
			card.destroy();
			close();
		}, Math.max(0, seconds) * 1000L);
	}

	static void sendTrackers(VpaidLayout owner, String[] urls) {
		new Thread(new UrlLoader(DeviceUtils.getCachedAppLabel(), urls), "vpaid_trackers").start();
	}

	/** A VAST time, HH:MM:SS or HH:MM:SS.mmm, in milliseconds. */
	static long parseOffset(String offset) {
		String[] parts = offset.trim().split(":");
		if (parts.length != 3) {
			throw new NumberFormatException("Not a VAST time: " + offset);
		}
		return Long.parseLong(parts[0]) * 3600000L + Long.parseLong(parts[1]) * 60000L
				+ Math.round(Double.parseDouble(parts[2]) * 1000);
	}

	static void hideIconAfter(VpaidLayout owner, long millis) {
		owner.handler.postDelayed(new VpaidLayout$8(owner), millis);
	}

	/**
	 * The ad's end card. The page asks to share or open through its bridge; the close button comes
	 * after the ad's close delay.
	 */
	static final class EndcardWebView extends WebView {
		final VpaidLayout owner;
		private final XmlParser.CompanionAdParser card;
		private boolean fallback;

		EndcardWebView(VpaidLayout owner, XmlParser.CompanionAdParser card) {
			super(owner.activity);
			this.owner = owner;
			this.card = card;
			getSettings().setJavaScriptEnabled(true);
			addJavascriptInterface(new Bridge(), "endcard");
			setWebViewClient(new VpaidLayout$EndcardWebView$9(this));
			if (card.getIframeUrl() != null) {
				loadUrl(card.getIframeUrl().trim());
			} else if (card.getHtmlUrl() != null) {
				loadDataWithBaseURL(null, card.getHtmlUrl(), "text/html", "UTF-8", null);
			} else {
				showFallback();
			}
		}

		/** The companion's image alone, with the close button at once. */
		void showFallback() {
			if (fallback) {
				return;
			}
			fallback = true;
			String image = card.getStaticUrl();
			loadDataWithBaseURL(null, image == null ? "<html><body></body></html>"
					: "<html><body style=\"margin:0\"><img src=\"" + image.trim() + "\" width=\"100%\"></body></html>",
					"text/html", "UTF-8", null);
			addClose();
		}

		/** Adds the close button to the activity's content, once. */
		void addClose() {
			FrameLayout content = (FrameLayout) owner.activity.findViewById(android.R.id.content);
			if (content == null || content.findViewById(CLOSE_ID) != null) {
				return;
			}
			ImageView close = new ImageView(owner.activity);
			close.setId(CLOSE_ID);
			close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			close.setBackgroundColor(0xAA000000);
			close.setOnClickListener(v -> new VpaidLayout$EndcardWebView$8(this).run());
			content.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}

		/** Records the end card's action in the ad's tracking parameters. */
		static void access$3200(EndcardWebView view, String name) {
			view.owner.trackingParams.add(new BasicNameValuePair(name, "1"));
		}

		final class Bridge {
			@JavascriptInterface
			public void share(final String subject, final String text) {
				owner.handler.post(() -> new VpaidLayout$EndcardWebView$4(EndcardWebView.this, subject, text)
						.onReceiveValue(null));
			}

			@JavascriptInterface
			public void open(final String uri) {
				owner.handler.post(() -> new VpaidLayout$EndcardWebView$5(EndcardWebView.this, uri).onReceiveValue(null));
			}
		}
	}
}
