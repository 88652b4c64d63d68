package com.elralor.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands URLs and text to other apps.
 */
final class IntentLauncher {

	private IntentLauncher() {
	}

	static void openUrl(Context context, String url) {
		// A null URL, or one that no app opens, throws here or in startActivity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because callers pass a service or application context, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static void shareText(Context context, String subject, String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, subject);
		// The flag goes on the chooser, which is what gets started.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/** Opens a URI; one without a scheme is taken as a web address. */
	static void openUriWithPrefix(Context context, String uri) {
		openUrl(context, Uri.parse(uri).getScheme() == null ? "http://" + uri : uri);
	}
}
