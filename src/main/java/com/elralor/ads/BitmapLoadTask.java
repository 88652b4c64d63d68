/*
 * doInBackground opens the URL with the default timeouts, decodes the stream and returns the
 * bitmap. Any exception is logged as a warning and becomes null. onPostExecute passes that result,
 * bitmap or null, to the callback.
 */
package com.elralor.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image off the main thread and hands the Bitmap, or null, to callback.onValue on the
 * main thread.
 */
@SuppressWarnings("deprecation")
final class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
	private final String url;
	private final Callback callback;

	BitmapLoadTask(String url, Callback callback) {
		this.url = url;
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Logger.logWarningWithCause("Image not loaded: " + url, e);
			return null;
		} finally {
			if (connection != null) {
				// The connection is released whether decoding worked or failed.
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		callback.onValue(bitmap);
	}
}
