/*
 * Builds the full-screen view for one parsed VAST document and drives it through play, end card
 * and close. start wires the VideoView listeners before setting the URI. Once the video is
 * prepared, impressions go out and checkProgress reposts itself every 250 ms on the handler until
 * skip, completion or close sets a flag. Skip and completion both lead to afterVideo, which shows
 * an EndcardWebView or closes at once. Icon and end card actions add pairs to trackingParams,
 * which close sends once to the track URL before telling the handler -3. The nested runnables and
 * callbacks all run their UI work through that one handler.
 */
package com.elralor.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
	final XmlParser.Creative creative;
	final XmlParser.AdParamsParser adParams;
	/**
	 * Name/value pairs, each with value 1, added by icon and end-card actions; close appends them
	 * as a query to the track URL.
	 */
	final List<BasicNameValuePair> trackingParams = new ArrayList<BasicNameValuePair>();
	final VideoView videoView;
	final ImageView iconView;
	final TextView topOverlay;
	final TextView bottomOverlay;
	/**
	 * skipped and completed end the progress loop; IconClick also reads them to stop playback
	 * after a click.
	 */
	boolean skipped;
	boolean completed;
	/**
	 * Set true when the icon load starts and again when it is shown; set false when the load
	 * returns no bitmap.
	 */
	boolean iconLoaded;
	/**
	 * iconOffset is held in whole seconds and compared with position / 1000, while iconDuration is
	 * milliseconds passed straight to postDelayed.
	 */
	long iconOffset;
	long iconDuration;

	private final XmlParser vast;
	private final Uri uri;
	private final ProgressDialog progress;
	private final AdListener listener;
	/**
	 * Event names already tracked, so each event's trackers are sent at most once per layout.
	 */
	private final Set<String> sentEvents = new HashSet<String>();
	/**
	 * A single instance, so removeCallbacks(progressCheck) in afterVideo and close cancels the
	 * pending repeat.
	 */
	private final Runnable progressCheck = () -> checkProgress();
	/**
	 * Keeps checkProgress from starting more than one IconOffsetCheck chain.
	 */
	private boolean iconPolling;
	/**
	 * Lets close run only once; checkProgress also stops on it.
	 */
	private boolean closed;

	VpaidLayout(Activity activity, XmlParser parser, Handler handler, Uri uri, AdListener listener,
			ProgressDialog progress) {
		super(activity);
		this.activity = activity;
		this.handler = handler;
		this.vast = parser;
		this.uri = uri;
		this.progress = progress;
		// Without a listener, events go to an AdListenerForwarder built on the same handler.
		this.listener = listener != null ? listener : new AdListenerForwarder(handler);
		// The document must hold a Creative among its companion ads, since the result is used on
		// the next line without a null check.
		creative = VastAdLoader.creativeOf(parser);
		adParams = creative.getAdParams();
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
		// The description overlay is hidden when the document has no description.
		bottomOverlay.setVisibility(parser.getDescription() == null ? View.GONE : View.VISIBLE);
	}

	private TextView overlay(String text, int gravity) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		// 0xAA000000 is black at an alpha of 170 of 255, about two-thirds opaque.
		view.setBackgroundColor(0xAA000000);
		view.setPadding(24, 12, 24, 12);
		addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		return view;
	}

	void start() {
		// Listeners are set before setVideoURI so preparation, completion and errors all reach
		// them.
		videoView.setOnPreparedListener(mp -> {
			if (progress != null) {
				progress.dismiss();
			}
			videoView.start();
			if (vast.getTrackingList() != null) {
				List<String> impressions = new ArrayList<String>();
				for (HashMap<String, String> impression : vast.getTrackingList()) {
					// An entry with no tracking URL adds null, which UrlLoader skips.
					impressions.add(impression.get(XmlParser.trackingUrlKey()));
				}
				sendTrackers(this, impressions.toArray(new String[0]));
			}
			track("start");
			listener.onAdShowing();
			// Starts the progress loop only once playback has begun.
			handler.post(progressCheck);
		});
		videoView.setOnCompletionListener(mp -> {
			completed = true;
			track("complete");
			afterVideo();
		});
		// Returning true marks the error as handled, so the VideoView shows no error dialog of its
		// own and the completion listener is not called.
		videoView.setOnErrorListener((mp, what, extra) -> {
			Logger.logError("Video failed: " + what + ", " + extra);
			if (progress != null) {
				progress.dismiss();
			}
			handler.sendEmptyMessage(-4);
			return true;
		});
		videoView.setOnClickListener(v -> clickVideo());
		XmlParser.IconParser icon = creative.getIconParser();
		// Only an icon with a static image URL is loaded; calling onDone directly starts the
		// bitmap load alongside video preparation.
		if (icon != null && icon.getStaticUrl() != null) {
			new IconLoader(this, icon.getIconClickThrough(), icon, icon.getOffset(), icon.getDuration(),
					icon.getStaticUrl()).onDone();
		}
		videoView.setVideoURI(uri);
	}

	/** Runs while the video plays: quartile trackers, the skip offer and the icon's timing. */
	private void checkProgress() {
		// Stops the loop: nothing is reposted once the ad was skipped, completed or closed.
		if (skipped || completed || closed) {
			return;
		}
		int position = videoView.getCurrentPosition();
		int duration = videoView.getDuration();
		// With an unknown or zero duration no quartile fires. Example: duration 20000 ms at
		// position 10000 ms gives 40000 >= 20000 (firstQuartile), 20000 >= 20000 (midpoint), but
		// 40000 < 60000, so thirdQuartile waits. The long products avoid int overflow, and track
		// sends each event only once.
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
		// The Skip overlay appears once the position reaches the parsed skip offset; a malformed
		// offset is logged and parsed again on every tick.
		if (creative.isAdLinearSkipable() && topOverlay.getVisibility() != View.VISIBLE) {
			try {
				if (position >= parseOffset(creative.getSkipOffSet())) {
					topOverlay.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Logger.ignoreError("Skip offset", e);
			}
		}
		// Once the icon bitmap is set, one IconOffsetCheck starts and polls on its own one-second
		// cycle.
		if (!iconPolling && iconView.getDrawable() != null) {
			iconPolling = true;
			handler.post(new IconOffsetCheck(this));
		}
		// Repeats every 250 ms until one of the flags checked above stops it.
		handler.postDelayed(progressCheck, 250);
	}

	private void track(String event) {
		HashMap<String, Set<String>> events = creative.getTrackingEventMap();
		// add returns false for a repeat, so an event is marked as sent even when it has no
		// trackers, and later calls for it do nothing.
		if (sentEvents.add(event) && events != null && events.get(event) != null) {
			sendTrackers(this, events.get(event).toArray(new String[0]));
		}
	}

	/**
	 * Reached from the Skip overlay: records skip, stops playback, then shows the end card or
	 * closes.
	 */
	void skip() {
		skipped = true;
		track("skip");
		videoView.stopPlayback();
		afterVideo();
	}

	private void clickVideo() {
		String url = creative.getVideoClickThrough();
		// Without a click-through URL the tap is ignored completely: no click trackers and no
		// listener call.
		if (url == null || url.isEmpty()) {
			return;
		}
		IntentLauncher.openUrl(activity, url.trim());
		List<HashMap<String, String>> clicks = creative.getVideoClickTracking();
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
		// Stops the progress loop so no quartile, skip or icon check runs behind the end card.
		handler.removeCallbacks(progressCheck);
		handler.post(new HideOverlays(this));
		XmlParser.CompanionAdParser card = null;
		// With several CompanionAdParser entries, the last one in the map's iteration order is
		// used.
		for (Object companion : vast.getCompanionAds().values()) {
			if (companion instanceof XmlParser.CompanionAdParser) {
				card = (XmlParser.CompanionAdParser) companion;
			}
		}
		if (card == null) {
			close();
			return;
		}
		// The video is hidden and the end card laid over the whole layout.
		videoView.setVisibility(View.GONE);
		addView(new EndcardWebView(this, card), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Ends the ad: the collected tracking parameters go to the ad's track URL. */
	void close() {
		// Repeat calls return at once, so the track URL and -3 are sent only once even when a
		// scheduled close and the end card both end the ad.
		if (closed) {
			return;
		}
		closed = true;
		handler.removeCallbacks(progressCheck);
		// Removes the end card's close button from the activity's content on the handler's thread.
		handler.post(new RemoveClose(this));
		String trackUrl = adParams != null ? adParams.getTrackUrl() : null;
		if (trackUrl != null && !trackUrl.isEmpty()) {
			try {
				String query = AppWallLoader.encode(trackingParams);
				// Joins with & when the track URL already has a query and with ? otherwise; a URL
				// ending in ?a=1 with one icon click becomes ?a=1&iconClick=1.
				sendTrackers(this, new String[] { trackUrl + (trackUrl.contains("?") ? "&" : "?") + query });
			} catch (Exception e) {
				Logger.ignoreError("Track URL", e);
			}
		}
		handler.sendEmptyMessage(-3);
	}

	/** Closes the ad the given seconds after a click. */
	void scheduleRefresh(int seconds) {
		// Zero or negative seconds schedule nothing, so the ad stays open.
		if (seconds > 0) {
			handler.postDelayed(() -> close(), seconds * 1000L);
		}
	}

	/** Takes the end card away and closes the ad the given seconds after its close. */
	void scheduleEndcardRefresh(final EndcardWebView card, int seconds) {
		// Negative seconds become 0, so the card is removed on the next handler turn.
		handler.postDelayed(() -> {
			removeView(card);
			card.destroy();
			close();
		}, Math.max(0, seconds) * 1000L);
	}

	/**
	 * Each call starts a new thread that requests the URLs in order, naming the app by its cached
	 * label; the responses are dropped.
	 */
	static void sendTrackers(VpaidLayout owner, String[] urls) {
		new Thread(new UrlLoader(DeviceUtils.getCachedAppLabel(), urls), "vpaid_trackers").start();
	}

	/** A VAST time, HH:MM:SS or HH:MM:SS.mmm, in milliseconds. */
	static long parseOffset(String offset) {
		// Example: 00:01:05.5 gives 0 * 3600000 + 1 * 60000 + 5500 = 65500 ms. Any value without
		// exactly two colons, such as a percentage, throws NumberFormatException, as do
		// non-numeric parts.
		String[] parts = offset.trim().split(":");
		if (parts.length != 3) {
			throw new NumberFormatException("Not a VAST time: " + offset);
		}
		return Long.parseLong(parts[0]) * 3600000L + Long.parseLong(parts[1]) * 60000L
				+ Math.round(Double.parseDouble(parts[2]) * 1000);
	}

	static void hideIconAfter(VpaidLayout owner, long millis) {
		// Hides the icon after millis on the layout's handler.
		owner.handler.postDelayed(new HideIcon(owner), millis);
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
			// The Bridge is exposed to page script as endcard, so the page can call endcard.share
			// and endcard.open.
			getSettings().setJavaScriptEnabled(true);
			addJavascriptInterface(new Bridge(), "endcard");
			setWebViewClient(new EndcardClient(this));
			// Uses the iframe URL first, then the inline HTML from getHtmlUrl, then the image
			// fallback.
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
			// Runs only once; later load errors or bridge failures do nothing more.
			if (fallback) {
				return;
			}
			fallback = true;
			String image = card.getStaticUrl();
			// Without a static image the page is empty, but the close button is still added.
			loadDataWithBaseURL(null, image == null ? "<html><body></body></html>"
					: "<html><body style=\"margin:0\"><img src=\"" + image.trim() + "\" width=\"100%\"></body></html>",
					"text/html", "UTF-8", null);
			addClose();
		}

		/** Adds the close button to the activity's content, once. */
		void addClose() {
			FrameLayout content = owner.activity.findViewById(android.R.id.content);
			// The CLOSE_ID lookup keeps a second button from being added when both the page's
			// close delay and the fallback ask for one.
			if (content == null || content.findViewById(CLOSE_ID) != null) {
				return;
			}
			ImageView close = new ImageView(owner.activity);
			close.setId(CLOSE_ID);
			close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			close.setBackgroundColor(0xAA000000);
			// A tap records the close, then removes the card and closes the ad after the ad's
			// close refresh time.
			close.setOnClickListener(v -> new CloseEndcard(this).run());
			content.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}

		/** Records the end card's action in the ad's tracking parameters. */
		static void addTrackingParam(EndcardWebView view, String name) {
			// Each call adds a new pair, so repeated actions add duplicate pairs.
			view.owner.trackingParams.add(new BasicNameValuePair(name, "1"));
		}

		final class Bridge {
			@JavascriptInterface
			public void share(final String subject, final String text) {
				// JavascriptInterface methods are called on a WebView background thread, so the
				// work is posted to the handler's thread.
				owner.handler.post(() -> new Share(EndcardWebView.this, subject, text)
						.onReceiveValue(null));
			}

			@JavascriptInterface
			public void open(final String uri) {
				owner.handler.post(() -> new Open(EndcardWebView.this, uri).onReceiveValue(null));
			}
		}

		/**
		 * Once a value is received, shares the subject and text, then records a rebuilt string
		 * as a tracking param. Failures are logged and the fallback is shown.
		 */
		static final class Share implements ValueCallback {
			private static final byte[] encodedBytes = {24, 112, 20, 5, -5, 14, 5, 6, -13, 18, 21, -22, -2};

			// Rebuilds the string from the encoded byte table
			private static String decodeString() {
				int start = 101;
				int step = 3;
				byte[] encoded = Share.encodedBytes;
				byte[] decoded = new byte[10];
				int index = 0;
				int position;
				int value;
				if (encoded == null) {
					position = 3;
					value = -start + step + 4;
				} else {
					position = 3;
					value = 101;
					index = 0;
				}
				while (true) {
					position++;
					decoded[index] = (byte) value;
					int next = index + 1;
					if (index == 9) {
						return new String(decoded, 0);
					}
					value = -encoded[position] + value + 4;
					index = next;
				}
			}

			final VpaidLayout.EndcardWebView webView;
			final String subject;
			final String text;

			Share(VpaidLayout.EndcardWebView webView, String subject, String text) {
				this.webView = webView;
				this.subject = subject;
				this.text = text;
			}

			@Override
			public final void onReceiveValue(Object value) {
				try {
					IntentLauncher.shareText(webView.getContext(), subject, text);
					// The tracking pair is added only when shareText returns without throwing; on
					// failure the fallback is shown instead.
					addTrackingParam(webView, Share.decodeString().intern());
				} catch (Exception caught) {
					Logger.logWarningWithCause("Exception", caught);
					webView.showFallback();
				}
			}
		}

		/**
		 * Opens the URI, then records a rebuilt string as a tracking param. Failures are logged and the
		 * fallback is shown.
		 */
		static final class Open implements ValueCallback {
			private static final byte[] encodedBytes = {37, 73, 34, -88, 10, -9, 0, -1, 18, -13, -32, 31, 12, 1};

			// Rebuilds the string from the encoded byte table
			private static String decodeString() {
				byte key = Open.encodedBytes[6];
				byte[] encoded = Open.encodedBytes;
				int length = 11 - key * 3;
				int value = key * 3 + 101;
				int position = 3 - key * 4;
				byte[] decoded = new byte[length];
				int last = length - 1;
				int index;
				if (encoded == null) {
					index = 0;
					value = last + position - 1;
				} else {
					index = 0;
				}
				while (true) {
					decoded[index] = (byte) value;
					position++;
					if (index == last) {
						return new String(decoded, 0);
					}
					byte delta = encoded[position];
					index++;
					value = delta + value - 1;
				}
			}

			final VpaidLayout.EndcardWebView webView;
			final String uri;

			Open(VpaidLayout.EndcardWebView webView, String uri) {
				this.webView = webView;
				this.uri = uri;
			}

			@Override
			public final void onReceiveValue(Object value) {
				try {
					IntentLauncher.openUriWithPrefix(webView.getContext(), uri);
					// As with Share, the pair is recorded only after the URI was opened without an
					// exception.
					addTrackingParam(webView, Open.decodeString().intern());
				} catch (Exception caught) {
					Logger.logWarningWithCause("Exception", caught);
					webView.showFallback();
				}
			}
		}

		static final class CloseEndcard implements Runnable {
			private static final byte[] encodedBytes = {92, -32, -25, -70, -5, 14, 5, 6, -13, 18, 37, -37, 1, 0, 18};

			// Rebuilds a string from the encoded byte table
			private static String decodeString(int start, int base, int size) {
				int length = 12 - size * 2;
				int firstPosition = start * 2 + 4;
				byte[] encoded = CloseEndcard.encodedBytes;
				int value = 101 - base * 4;
				byte[] decoded = new byte[length];
				int position;
				int index;
				if (encoded == null) {
					position = firstPosition;
					position++;
					value = -value + firstPosition + 4;
					index = 0;
				} else {
					position = firstPosition;
					index = 0;
				}
				while (true) {
					int next = index + 1;
					decoded[index] = (byte) value;
					if (next == length) {
						return new String(decoded, 0);
					}
					byte delta = encoded[position];
					position++;
					value = -delta + value + 4;
					index = next;
				}
			}

			final VpaidLayout.EndcardWebView webView;

			CloseEndcard(VpaidLayout.EndcardWebView webView) {
				this.webView = webView;
			}

			@Override
			public final void run() {
				try {
					// Stops any page load, records the close in trackingParams, then schedules
					// card removal and close after the close refresh time; any exception is caught
					// and dropped without logging.
					webView.stopLoading();
					byte key;
					addTrackingParam(webView, CloseEndcard.decodeString(key = CloseEndcard.encodedBytes[13], key, key).intern());
					webView.owner.scheduleEndcardRefresh(this.webView, webView.owner.adParams.getCloseRefreshTime());
				} catch (Exception caught) {
				}
			}
		}

		/**
		 * The end card's page: once it has loaded, the close button comes after the ad's close delay;
		 * a page that fails shows the fallback.
		 */
		static final class EndcardClient extends WebViewClient {
			final VpaidLayout.EndcardWebView webView;
			private boolean loaded;

			EndcardClient(VpaidLayout.EndcardWebView webView) {
				this.webView = webView;
			}

			@Override
			public final void onPageFinished(WebView view, String url) {
				// onPageFinished can fire more than once, for example when the fallback page
				// loads; only the first call schedules the close button.
				if (loaded) {
					return;
				}
				loaded = true;
				// Without ad params the delay is 0, so the close button is posted at once.
				long delay = webView.owner.adParams != null ? webView.owner.adParams.getCloseDelay() : 0L;
				if (delay > 0) {
					webView.owner.handler.postDelayed(new AddClose(this), delay);
				} else {
					webView.owner.handler.post(new AddClose(this));
				}
			}

			@Override
			public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Logger.logWarning("End card failed: " + description);
				// A failed load swaps in the image page, which adds the close button at once
				// instead of after the delay.
				webView.showFallback();
			}
		}

		static final class AddClose implements Runnable {
			final EndcardClient owner;

			AddClose(EndcardClient o) {
				owner = o;
			}

			@Override
			public final void run() {
				// Runs on the handler's thread after the close delay; addClose itself ignores a
				// second request.
				owner.webView.addClose();
			}
		}
	}

	static final class RemoveClose implements Runnable {
		final VpaidLayout owner;

		RemoveClose(VpaidLayout layout) {
			owner = layout;
		}

		@Override
		public final void run() {
			try {
				// Looks the button up by CLOSE_ID in the activity's content; any error is logged
				// and ignored.
				FrameLayout layout = owner.activity.findViewById(android.R.id.content);
				if (layout != null) {
					ImageView button = layout.findViewById(CLOSE_ID);
					if (button != null) {
						layout.removeView(button);
					}
				}
			} catch (Exception caught) {
				Logger.ignoreError("RemoveClose error", caught);
			}
		}
	}

	/**
	 * Receives the icon bitmap from BitmapLoadTask through onValue; a bitmap is shown through
	 * ShowIcon on the handler, and a null result only clears iconLoaded.
	 */
	static final class IconLoader implements Callback {
		final VpaidLayout owner;
		final String clickUrl;
		final XmlParser.IconParser iconParser;
		final String offset;
		final String duration;
		final String imageUrl;

		IconLoader(VpaidLayout layout, String clickUrl, XmlParser.IconParser iconParser, String offset, String duration, String imageUrl) {
			owner = layout;
			this.clickUrl = clickUrl;
			this.iconParser = iconParser;
			this.offset = offset;
			this.duration = duration;
			this.imageUrl = imageUrl;
		}

		@Override
		public final void onValue(Object result) {
			Bitmap bitmap = (Bitmap) result;
			try {
				if (bitmap != null) {
					owner.handler.post(new ShowIcon(this, bitmap));
				} else {
					owner.iconLoaded = false;
				}
			} catch (Exception caught) {
				Logger.ignoreError("FormatIcon issue", caught);
			}
		}

		@Override
		public final void onDone() {
			// iconLoaded is set before the load starts and cleared if the load returns no bitmap.
			owner.iconLoaded = true;
			new BitmapLoadTask(imageUrl, this).execute();
		}
	}

	static final class ShowIcon implements Runnable {
		final IconLoader callback;
		final Bitmap bitmap;

		ShowIcon(IconLoader o, Bitmap bitmap) {
			callback = o;
			this.bitmap = bitmap;
		}

		@Override
		public final void run() {
			try {
				if (!(callback.clickUrl == null || callback.clickUrl.isEmpty())) {
					callback.owner.iconView.setOnClickListener(new IconClick(this));
				}
				callback.owner.iconView.setImageBitmap(bitmap);
				callback.owner.iconLoaded = true;
				// With an offset, the icon stays hidden until IconOffsetCheck shows it. Example:
				// offset 00:00:05 gives iconOffset 5 s, and duration 00:00:10 gives iconDuration
				// 10000 ms.
				if (callback.offset != null && callback.offset.contains(":")) {
					callback.owner.iconOffset = VpaidLayout.parseOffset(callback.offset) / 1000L;
					if (callback.duration != null && callback.duration.contains(":")) {
						callback.owner.iconDuration = VpaidLayout.parseOffset(callback.duration);
					}
				} else if (callback.duration == null || !callback.duration.contains(":")) {
					callback.owner.iconView.setVisibility(View.VISIBLE);
				} else {
					try {
						// With only a duration, the icon shows now; IconOffsetCheck then finds
						// offset 0 already reached and hides it after iconDuration.
						callback.owner.iconView.setVisibility(View.VISIBLE);
						callback.owner.iconDuration = VpaidLayout.parseOffset(callback.duration);
					} catch (Exception caught) {
						Logger.ignoreError("Exception in icon time delay: duration", caught);
					}
				}
			} catch (Exception caught2) {
				Logger.ignoreError("Exception in icon time delay", caught2);
			}
		}
	}

	static final class IconClick implements View.OnClickListener {
		final ShowIcon parent;

		IconClick(ShowIcon o) {
			parent = o;
		}

		@Override
		public final void onClick(View v) {
			try {
				// Opens the click-through; the iconClick pair and click trackers are added only
				// when click-tracking URLs exist.
				IntentLauncher.openUrl(parent.callback.owner.activity, parent.callback.clickUrl);
				Set<String> clickUrls = parent.callback.iconParser.getIconClickTracking();
				if (!(clickUrls == null || clickUrls.isEmpty())) {
					String[] urls = new String[clickUrls.size()];
					clickUrls.toArray(urls);
					Logger.logInfo("Sending icon click tracking: ");
					parent.callback.owner.trackingParams.add(new BasicNameValuePair("iconClick", "1"));
					VpaidLayout.sendTrackers(parent.callback.owner, urls);
				}
			} catch (Exception clickException) {
				Logger.logError("Icon clicked failed:" + clickException.getMessage());
			}
			if (parent.callback.owner.videoView != null) {
				// After a skip or completion, playback is stopped again before the close is
				// scheduled.
				if (parent.callback.owner.skipped || parent.callback.owner.completed) {
					parent.callback.owner.videoView.stopPlayback();
				}
			}
			// Closes the ad after the click refresh time in seconds; zero or less keeps it open.
			parent.callback.owner.scheduleRefresh(parent.callback.owner.adParams.getClickRefreshTime());
		}
	}

	static final class HideOverlays implements Runnable {
		final VpaidLayout owner;

		HideOverlays(VpaidLayout layout) {
			owner = layout;
		}

		@Override
		public final void run() {
			// Posted from afterVideo so the Skip and description overlays are gone behind the end
			// card.
			try {
				owner.topOverlay.setVisibility(View.GONE);
				owner.bottomOverlay.setVisibility(View.GONE);
			} catch (Exception ignored) {
			}
		}
	}

	static final class HideIcon implements Runnable {
		final VpaidLayout owner;

		HideIcon(VpaidLayout layout) {
			owner = layout;
		}

		@Override
		public final void run() {
			if (owner.iconView != null) {
				owner.iconView.setVisibility(View.GONE);
			}
		}
	}

	static final class IconOffsetCheck implements Runnable {
		final VpaidLayout owner;

		IconOffsetCheck(VpaidLayout layout) {
			owner = layout;
		}

		@Override
		public final void run() {
			try {
				// Compares seconds with seconds: an offset of 5 shows the icon once the position
				// reaches 5000 ms. It then records iconView, sends the icon view trackers and
				// starts the hide timer.
				if (owner.iconOffset <= owner.videoView.getCurrentPosition() / 1000) {
					owner.iconView.setVisibility(View.VISIBLE);
					owner.trackingParams.add(new BasicNameValuePair("iconView", "1"));
					Set<String> iconViewTracking = owner.creative.getIconParser().getIconViewTracking();
					if (!(iconViewTracking == null || iconViewTracking.isEmpty())) {
						String[] urls = new String[iconViewTracking.size()];
						iconViewTracking.toArray(urls);
						Logger.logInfo("Sending icon view tracking: ");
						VpaidLayout.sendTrackers(owner, urls);
					}
					if (owner.iconDuration > 0) {
						VpaidLayout.hideIconAfter(owner, owner.iconDuration);
					}
					// Ends polling; removeCallbacks also drops any pending copy of this runnable.
					owner.handler.removeCallbacks(this);
					return;
				}
				// Check again in a second until the icon offset is reached
				owner.handler.postDelayed(this, 1000);
			} catch (Exception caught) {
				Logger.ignoreError("applyIconOffset", caught);
			}
		}
	}
}
