/*
 * The dialog takes the ad that AdController holds when it is built, so AdController.setAdConfig
 * must come first. With no ad held, it finishes the activity. The web view's client drives the
 * rest. The first finished page dismisses the caller's progress dialog, shows this dialog and
 * tells the host listener. A load error dismisses the progress dialog, reports the error and
 * finishes. Cancelling the dialog also finishes the activity.
 */
package com.elralor.ads;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The landing page ad: its page in a dialog, shown once loaded. A link on it goes to
 * AdActivity.openUrl, at once where the ad says "direct", else after the user's answer.
 */
final class BannerAdParser extends Dialog implements DialogInterface.OnCancelListener {
	private final AdActivity activity;
	private final ProgressDialog progress;
	private final JSONObject ad;

	BannerAdParser(AdActivity activity, ProgressDialog progress) {
		super(activity);
		this.activity = activity;
		this.progress = progress;
		// The ad is read once here, and later link clicks read its "direct" flag from this same
		// object.
		this.ad = AdController.getAdConfig();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setOnCancelListener(this);
		WebView page = new WebView(activity);
		page.getSettings().setJavaScriptEnabled(true);
		page.setWebViewClient(new Client());
		setContentView(page);
		if (ad == null) {
			activity.finish();
		} else {
			AdController.load(page, ad);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}

	private final class Client extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (progress != null) {
				progress.dismiss();
			}
			// onPageFinished fires for every page and redirect, so the isShowing check keeps the
			// show and onAdShowing to the first one. The isFinishing check skips showing over an
			// activity that is already closing, for example after onReceivedError.
			if (!isShowing() && !activity.isFinishing()) {
				show();
				if (AdConfig.getAdListener() != null) {
					AdConfig.getAdListener().onAdShowing();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (progress != null) {
				progress.dismiss();
			}
			if (AdConfig.getAdListener() != null) {
				AdConfig.getAdListener().onAdError("Landing page failed: " + errorCode + ", " + description);
			}
			activity.finish();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean store = url.startsWith("market:") || url.contains("play.google.com/store");
			activity.openUrl(url, store, ad.optBoolean("direct"));
			// Returning true stops the web view from loading the link itself, so
			// AdActivity.openUrl alone decides what happens.
			return true;
		}
	}
}
