package com.elralor.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Carries out an ad's calendar request: it starts the calendar's insert screen and finishes when
 * that returns. A request that can't be read starts nothing.
 */
public class BrowserActivity extends Activity {
	static final String EXTRA_EVENT = "com.elralor.ads.CALENDAR_EVENT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Any exception from reading or starting the request finishes the activity at once.
			CalendarEvent.launchCalendarIntent(this, getIntent().getStringExtra(EXTRA_EVENT));
		} catch (Exception e) {
			Logger.logErrorWithCause("Calendar event not created", e);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning result finishes it, whatever the request code.
		finish();
	}
}
