/*
 * The dialog takes the ad that AdController holds when it is built, so that ad must be set first.
 * With no ad held, the activity finishes at once. A transparent window holds a full-size web view,
 * with a close button pinned to its top right. The page's first finish shows the dialog and tells
 * the host listener. Any link the page follows opens in another app and closes both the dialog and
 * the activity.
 */
package com.elralor.ads;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * The overlay ad: its page over the app with a close button, shown once loaded. Back does not
 * close it; the close button or leaving the app does.
 */
final class SmartWallParser extends Dialog {
	private final AdActivity activity;

	SmartWallParser(AdActivity activity) {
		super(activity);
		this.activity = activity;
		JSONObject ad = AdController.getAdConfig();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		FrameLayout frame = new FrameLayout(activity);
		WebView page = new WebView(activity);
		page.getSettings().setJavaScriptEnabled(true);
		page.setWebViewClient(new Client());
		frame.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ImageView close = new ImageView(activity);
		close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		close.setOnClickListener(v -> {
			dismiss();
			activity.finish();
		});
		frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(frame);
		if (ad == null) {
			activity.finish();
		} else {
			AdController.load(page, ad);
		}
	}

	private final class Client extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// The isShowing check keeps redirects from showing the dialog and reporting
			// onAdShowing again. A finishing activity gets no dialog.
			if (!isShowing() && !activity.isFinishing()) {
				show();
				if (AdConfig.getAdListener() != null) {
					AdConfig.getAdListener().onAdShowing();
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			IntentLauncher.openUrl(activity, url);
			// The dialog is dismissed before the activity finishes, so it does not outlive the
			// activity's window.
			dismiss();
			activity.finish();
			return true;
		}
	}
}
