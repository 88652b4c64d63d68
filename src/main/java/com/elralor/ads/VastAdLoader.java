/*
 * Runs on its own thread, named vast, started by load, so the network fetch and parsing stay off
 * the caller's thread. The VAST body is read, trimmed and parsed, a media URL is taken from the
 * linear creative, and the parsed document is stored in the static parser field before AdActivity
 * is started with that URL as intent data. Every failure, including a document with no media URL,
 * goes to the listener's onAdError and no activity is started.
 */
package com.elralor.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import com.elralor.ads.AdConfig.AdType;

/**
 * Fetches a video ad's VAST document, parses it and opens AdActivity on its media file. The parser
 * is kept for AdActivity, which takes it through getParser().
 */
final class VastAdLoader implements Runnable {
	/**
	 * Shared by every load, so a later successful load replaces whatever document an earlier one
	 * left here.
	 */
	private static XmlParser parser;

	private final Context context;
	private final String vastUrl;
	private final AdListenerForwarder listener;

	private VastAdLoader(Context context, String vastUrl, AdListenerForwarder listener) {
		this.context = context;
		this.vastUrl = vastUrl;
		this.listener = listener;
	}

	static void load(Context context, String vastUrl, AdListenerForwarder listener) {
		new Thread(new VastAdLoader(context, vastUrl, listener), "vast").start();
	}

	static XmlParser getParser() {
		return parser;
	}

	/** The linear creative of a parsed document, or null. */
	static XmlParser.Creative creativeOf(XmlParser vast) {
		// Returns the first Creative in the companion-ad map's iteration order, or null when none
		// of the values is one.
		for (Object ad : vast.getCompanionAds().values()) {
			if (ad instanceof XmlParser.Creative) {
				return (XmlParser.Creative) ad;
			}
		}
		return null;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(vastUrl).openConnection();
			XmlParser vast = new XmlParser(new StringReader(AppWallLoader.read(connection.getInputStream()).trim()));
			XmlParser.Creative creative = creativeOf(vast);
			String media = null;
			if (creative != null && creative.getMediaFiles() != null) {
				// Every media file with a non-blank URL overwrites media, so the last one in the
				// map's iteration order is the one played.
				for (HashMap<String, Object> file : creative.getMediaFiles().values()) {
					Object url = file.get(XmlParser.Creative.mediaUrlKey());
					if (url != null && !url.toString().trim().isEmpty()) {
						media = url.toString().trim();
					}
				}
			}
			if (media == null) {
				listener.onAdError("The video ad has no media file");
				return;
			}
			// Set only after a media URL was found and just before the activity starts, so the
			// activity reads this document and not an earlier one.
			parser = vast;
			Intent intent = AdActivity.adIntent(context, AdType.video);
			intent.setData(Uri.parse(media));
			context.startActivity(intent);
		} catch (XmlParser.VastException e) {
			listener.onAdError("VAST error " + e.getCode() + ": " + e.getMessage());
		} catch (Throwable t) {
			listener.onAdError("Video ad not loaded: " + t);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
