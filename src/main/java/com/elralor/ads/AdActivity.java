/*
 * Hosts one full-screen ad per launch, choosing its kind in onCreate from the launching intent's
 * action and a string extra, each compared with a string rebuilt at run time by decode. The
 * interstitial, app wall and landing page branches show a progress dialog and build their view.
 * The interstitial container stays off screen until the shared handler receives message 0, while
 * messages -3 and -4 close the activity, and -4 also reports an error to the listener. An intent
 * that matches no branch, or any exception thrown before a branch returns, falls through to a
 * license dialog when Main allows one; otherwise the activity finishes. The static active flag is
 * set in onCreate and cleared in onDestroy, which also notifies the listener and asks Main to
 * delete the JSON for the shown type.
 */
package com.elralor.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elralor.ads.AdConfig.AdType;

@SuppressWarnings("deprecation")
public class AdActivity extends Activity {

	Dialog dialog;
	private Intent intent;
	private ProgressDialog progress;
	private FrameLayout container;
	private VpaidLayout layout;
	/**
	 * Holds the extra that selected the branch. The video branch overwrites it with its own
	 * decoded value, because video intents carry no extra, so that onBackPressed can still
	 * recognise the kind.
	 */
	private String extra;

	private EulaDialog eulaDialog;
	private AppWallDialog appWallView;
	private BannerAdParser landingPageView;
	private SmartWallParser overlayView;

	/**
	 * Stays null until a branch picks a kind, so a launch that ends in the license dialog skips
	 * the listener call and the JSON deletion in onDestroy.
	 */
	private AdType adType;

	/**
	 * Shared by every instance: true from the start of onCreate until onDestroy runs, readable
	 * through isActive.
	 */
	private static boolean active = false;

	/**
	 * This instance's interstitial view, which its onDestroy stops and destroys.
	 */
	private WebView adView;

	/**
	 * Read only by decode, which starts at an index derived from its first argument and walks
	 * forward one entry per output byte; many decode arguments are themselves entries of this
	 * table.
	 */
	private static final byte[] encodedStrings = { 66, 5, -32, -29, -21, -11,
			2, -9, 21, -2, -11, 6, 68, -74, -11, 82, -80, 0, 77, -37, -34, -15,
			-2, 1, 2, -11, -36, 34, -35, -18, 10, -14, 12, -12, -6, 88, -80, 0,
			41, -34, -15, -2, 1, 2, -11, -20, 4, -2, -11, 78, -66, -4, 6, -11,
			-36, 67, -77, -4, 7, 70, -68, -6, 2, 1, -9, 74, -71, 4, -9, -4, 2,
			-21, -23, -5, 14, -4, -46, -1, 2, -4, 81, -74, -6, 77, -34, -36,
			34, -35, -18, 10, -14, 12, -12, -6, 88, -67, 0, -3, -9, 74, -81,
			-3, 12, -15, -1, -36, 34, -35, -18, 10, -14, 1, -6, 62, 25, -86, 2,
			5, 49, 25, -27, 11, -18, -3, 28, -11, -12, -1, 75, -55, -20, 4, -2,
			-11, 78, -34, -36, 67, -69, -2, -15, -2, 1, 2, -11, 19, 0, -14, 9,
			-15, 2, 5, 4, 53, -60, -6, -7, 14, -10, -7, 69, -52, -3, -18, 10,
			-7, 0, 63, -41, 12, 3, -19, 20, -21, 20, -19, -2, 20, -3, -4, 0,
			-1, 2, -20, 18, -13, -15, 0, -11, -36, 13, -4, -6, -6, 6, 70, -15,
			-1, -1, -1, -21, -2, -11, 82, -81, 14, -7, 1, 68, -88, 21, -14, -7,
			0, 82, -85, 4, 78, -80, -2, 10, -10, 77, -66, 64, -79, 8, -19, 86,
			-88, 13, -6, 9, -12, -9, 72, 13, -34, -44, -1, -4, -9, 55, 2, 10,
			-21, -11, -36, 13, -4, -6, -6, 6, 56, -1, -1, -1, -52, 20, -3, -12,
			-5, 10, -7, 0, 77, -74, -11, 82, -80, 0, 77, -37, -34, -15, -2, 1,
			2, -11, -16, -1, -8, 21, -12, -1, 10, -4, -4, -17, -6, 8, 10, -21,
			-2, -11, 82, -81, 14, -7, 1, 68, -88, 21, -14, -7, 0, 82, -85, 4,
			78, -80, -2, 10, -10, 77, -66, 64, -79, 8, -19, 86, -81, 3, 10,
			-25, 88, -84, -2, 4, -4, 12, 68, -88, 13, -6, 9, -12, -9, 72, 13,
			-34, -44, -1, -4, -9, 55, -34, 6, -11, 14, -4, -5, 47, -86, 2, 5,
			49, 25, -27, 11, -18, -3, -4, 21, -12, -1, -1, 21, -12, -19, -2,
			50, -36, 67, -70, -14, -1, 2, -4 };

	/**
	 * Feeds decode arguments directly or through bit operations such as baseKey | 0x60.
	 */
	private static int baseKey = 145;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// A window feature has to be requested before any setContentView, so it is requested
			// here before any branch builds its content.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setActive(true);

			intent = getIntent();

			String action = intent.getAction();
			// A missing extra leaves this null, and the first equalsIgnoreCase call on it throws;
			// the outer catch turns that into the license-dialog path.
			extra = intent.getStringExtra(decode(282, encodedStrings[8],
					encodedStrings[118]));

			if (action.equals(decode(342, encodedStrings[148],
					encodedStrings[371]))
					&& extra.equalsIgnoreCase(decode(encodedStrings[352],
							encodedStrings[38], -encodedStrings[161]))) {
				// interstitial
				adType = AdType.interstitial;

				requestWindowFeature(Window.FEATURE_NO_TITLE);

				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				// This progress dialog stays up until handler message 0 or -4 dismisses it, or
				// until onPause runs.
				progress = ProgressDialog.show(AdActivity.this, null,
						decode(184, encodedStrings[38] + 1,
								(encodedStrings[38] + 1) + 1));

				// The container is built here but is not made the content view. Handler case 0
				// does that, so the ad appears only after that message arrives.
				container = new FrameLayout(this);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);

				container.setLayoutParams(params);

				// The view receives the handler whose messages decide when the container is shown
				// or when the activity closes.
				MraidView view = new MraidView(this,
						AdController.getAdConfig(), handler);

				view.setLayoutParams(params);
				container.addView(view);
				// Kept so that onDestroy can stop, empty and destroy this WebView.
				adView = view;

				return;
			} else if (action.equals(decode(274, encodedStrings[8],
					-encodedStrings[76]))
					&& extra.equalsIgnoreCase(decode(encodedStrings[55],
							encodedStrings[153], encodedStrings[153]))) {
				// app wall
				adType = AdType.appwall;

				AppWallLoader.preload(this);

				try {
					
					// The hardware acceleration flag is only set on API 11 and above, and any
					// failure is swallowed so the app wall still opens.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
								WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					}
				} catch (Throwable t) {

				}

				progress = ProgressDialog.show(AdActivity.this, null,

				decode(242, encodedStrings[38] + 1, -encodedStrings[238]));

				appWallView = new AppWallDialog(this, progress);

				return;
			} else if (action.equals(decode(encodedStrings[12],
					encodedStrings[30], encodedStrings[371] + 1))
					&& extra.equalsIgnoreCase(decode(baseKey | 0x60, (baseKey
							| 0x60) & 60, encodedStrings[153]))) {

				// landing page
				adType = AdType.landing_page;

				AppWallLoader.preload(this);

				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
								WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					}
				} catch (Throwable t) {

				}

				progress = ProgressDialog.show(AdActivity.this, null,
						decode(184, encodedStrings[38] + 1,
								(encodedStrings[38] + 1) + 1));

				landingPageView = new BannerAdParser(this, progress);

				return;
			} else if (action.equals(decode(169, encodedStrings[17],
					encodedStrings[17] | 0x30))) {

				// The video branch matches on the action alone; adIntent likewise sends no extra
				// for video.
				progress = ProgressDialog.show(AdActivity.this, null,
						decode(184, encodedStrings[38] + 1,
								(encodedStrings[38] + 1) + 1));

				adType = AdType.video;
				// Replaces the absent extra with the value that onBackPressed checks for video.
				extra = decode(167, -encodedStrings[2], -encodedStrings[161]);

				try {
					setActive(true);
					getWindow().setFormat(PixelFormat.TRANSLUCENT);
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					// The intent's data URI is handed to the video layout along with the parser
					// that VastAdLoader supplies.
					Uri uri = intent.getData();

					// USER_LANDSCAPE was added in API 18; older versions use fixed landscape.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
					} else {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}

					requestWindowFeature(Window.FEATURE_NO_TITLE);
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);

					XmlParser parser = VastAdLoader.getParser();

					VpaidLayout layout = new VpaidLayout(this, parser, handler,
							uri, null, progress);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT);

					params.setMargins(0, 0, 0, 0);
					layout.setLayoutParams(params);

					this.setContentView(layout);
					layout.start();

					return;
				} catch (Exception e) {
					Logger.logErrorWithCause(
							decode(encodedStrings[38] - 1,
									-encodedStrings[2],
									encodedStrings[352]), e);
					finish();
				}
				return;
			} else if (extra.equals(decode(238, 39, encodedStrings[371] + 1))
					|| extra.equals(decode(encodedStrings[0] - 1,
							encodedStrings[371], -encodedStrings[161]))
					|| extra.equals(decode(175, encodedStrings[371],
							-encodedStrings[161]))
					|| extra.equals(decode(182, encodedStrings[371],
							-encodedStrings[161]))) {

				// overlay
				adType = AdType.overlay;

				// Created at most once per instance.
				if (overlayView == null) {
					overlayView = new SmartWallParser(this);

				}

				return;
			}
		} catch (Exception e) {
		}

		// This is reached only when no branch returned, for example when the extra matched nothing
		// or an exception occurred earlier.
		if (Main.canShowEula(this)) {
			setActive(true);

			Intent intent = getIntent();
			// The dialog text comes from a second extra, with a key also rebuilt by decode.
			String text = intent.getStringExtra(decode(baseKey | 0x20,
					encodedStrings[184], encodedStrings[184] | 0x21));

			eulaDialog = new EulaDialog(this, text);
			eulaDialog.show();
		} else {
			finish();
		}

	}

	/**
	 * First dismisses any landing-page view. With doImmediately it opens url at once in a new task
	 * and finishes; otherwise it asks first, with a message that depends on playStore.
	 */
	final void openUrl(final String url, boolean playStore, boolean doImmediately) {

		if (landingPageView != null) {
			landingPageView.dismiss();
		}

		if (doImmediately) {
			Intent intent = new Intent(decode(baseKey - 3, encodedStrings[8],
					-encodedStrings[3]), Uri.parse(url));
			// NEW_TASK lets the target open outside this short-lived activity, and
			// EXCLUDE_FROM_RECENTS keeps the new task out of the recents list.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (playStore) {
				builder.setMessage(decode(287, encodedStrings[27],
						encodedStrings[17]));
			} else {
				builder.setMessage(decode(195, encodedStrings[27],
						encodedStrings[121]));
			}

			// The dialog cannot be cancelled, so the user must press a button, and both buttons
			// end in finish().
			builder.setCancelable(false);
			builder.setPositiveButton(
					decode(180, -encodedStrings[3], -encodedStrings[161]),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// A failure to start the viewer is only logged; the activity still
							// finishes below.
							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW, Uri.parse(url));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivity(intent);
							} catch( ActivityNotFoundException e ){
								Logger
								.logErrorWithCause(
										"Error whlie displaying landipage ad......: ",
										e);
								
							}catch (Exception e) {
								Logger
										.logErrorWithCause(
												"Error whlie displaying landingpage url......: ",
												e);
							}

							finish();
						}
					});

			builder.setNegativeButton(decode(341, encodedStrings[38] - 1,
					encodedStrings[153]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

			builder.show();
		}
	}

	/**
	 * Created with the activity on its thread, so the messages are handled on the UI thread. Only
	 * codes 0, -3 and -4 have cases; any other code is ignored.
	 */
	Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:

				try {
					if (progress != null) {
						progress.dismiss();
					}
					// The interstitial container built in onCreate becomes visible here; if this
					// fails, the activity closes instead.
					setContentView(container);

					if (AdConfig.getAdListener() != null) {
						AdConfig.getAdListener().onAdShowing();
					}

				} catch (Exception e) {
					finish();
				}

				break;
			case -3:
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
					if (progress != null) {
						progress.dismiss();
					}
					finish();
				} catch (Exception e) {
					finish();
				}
				break;

			// finish() only schedules teardown, so the listener below is still told about the
			// error after it.
			case -4:
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
					if (progress != null) {
						progress.dismiss();
					}
					finish();

					if (AdConfig.getAdListener() != null) {
						AdConfig.getAdListener().onAdError(
								"Error occurred while loading ad.");
					}

				} catch (Exception e) {
				}
				break;
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
		try {
			// When the user leaves an overlay ad, for example by pressing Home, the overlay is
			// dismissed and the activity closes rather than staying behind.
			if (extra != null
					&& (extra.equals(decode(238, 39, encodedStrings[371] + 1))
							|| extra.equals(decode(
									encodedStrings[0] - 1,
									encodedStrings[371], -encodedStrings[161])) 
							|| extra.equals(decode(175, encodedStrings[371],
									-encodedStrings[161])) || extra
							.equals(decode(182, encodedStrings[371],
									-encodedStrings[161])))) {

				if (overlayView != null) {
					overlayView.dismiss();
				}
				finish();
			}
		} catch (Exception e) {
			finish();
		}
		super.onUserLeaveHint();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {

			// Dismissing here stops the progress dialog from outliving a paused activity.
			if (progress != null) {
				progress.dismiss();
			}

			try {
				if (layout != null) {
					ViewGroup parent = (ViewGroup) layout.getParent();
					parent.removeView(layout);
					layout.removeAllViews();

					Logger.logInfo(decode(115, -encodedStrings[28],
							-encodedStrings[120]));
				}
			} catch (Exception e) {
				Logger.ignoreError(
						decode(353, -encodedStrings[28],
								-encodedStrings[28] - 2), e);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Back finishes the activity only for the app wall and landing page extras. Every other case,
	 * null included, reaches no finish, and super.onBackPressed is never called, so Back is
	 * ignored for those ads.
	 */
	@Override
	public void onBackPressed() {

		try {

			if (extra != null
					&& (extra.equals(decode(238, 39, encodedStrings[371] + 1)) || extra
							.equals(decode(encodedStrings[0] - 1,
									encodedStrings[371], -encodedStrings[161]))
							|| extra.equals(decode(175, encodedStrings[371],
									-encodedStrings[161])) || extra
							.equals(decode(182, encodedStrings[371],
									-encodedStrings[161])))) {

			} else if (extra != null
					&& extra.equals(decode(encodedStrings[55],
							encodedStrings[153], encodedStrings[153]))) {
				if (progress != null) {
					progress.dismiss();
				}
				if (appWallView != null) {
					appWallView.dismiss();
				}
				finish();
				return;
			} else if (extra != null
					&& extra.equals(decode(baseKey | 0x60, (baseKey | 0x60) & 60,
							encodedStrings[153]))) {

				if (progress != null) {
					progress.dismiss();
				}
				if (landingPageView != null) {
					landingPageView.dismiss();
				}
				finish();
				return;
			} else if (extra != null
					&& extra.equals(decode(encodedStrings[352],
							encodedStrings[38], -encodedStrings[161]))) {

			} else if (extra != null
					&& extra.equals(decode(167, -encodedStrings[2],
							-encodedStrings[161]))) {

			}

		} catch (Exception e) {

			Logger.logWarningWithCause(
					decode(-encodedStrings[66], encodedStrings[118],
							encodedStrings[114]), e);
		}
	}

	/**
	 * The final catch takes any Throwable, so failures in this cleanup are logged and control
	 * still reaches super.onDestroy.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		try {
			setActive(false);

			if ((AdConfig.getAdListener() != null) && (adType != null)) {
				AdConfig.getAdListener().onAdClosed();
			}

			Main main = Main.main;
			// Nothing is deleted while UbService reports running. When Main flags a smartwall ad,
			// that flag is cleared and the smartwall JSON is deleted instead of the one for
			// adType.
			if ((main != null) && (adType != null) && !UbService.isRunning()) {
				if (main.isSmartwallAd()) {
					main.deleteJson(AdType.smartwall);
					main.setSmartWallAd(false);
				} else {
					main.deleteJson(adType);
				}
			}

			AdController.clearAdConfig(null);
			if (adView != null) {
				adView.stopLoading();
				adView.removeAllViews();
				adView.destroy();
			}
		} catch (Exception e) {
			Logger.ignoreError(
					decode(252, encodedStrings[118], -encodedStrings[2]), e);
		} catch (Throwable t) {
			Logger.ignoreError(decode(encodedStrings[77], encodedStrings[27],
					-encodedStrings[2]), t);
		}

		super.onDestroy();
	}

	/**
	 * The intent that opens this activity for a full-screen ad, made of the same action and extra
	 * that onCreate matches.
	 */
	static Intent adIntent(Context context, AdType type) {
		Intent adIntent = new Intent(context, AdActivity.class);
		adIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		adIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// The same key that onCreate reads the extra from.
		String extraKey = decode(282, encodedStrings[8], encodedStrings[118]);
		switch (type) {
		case interstitial:
			adIntent.setAction(decode(342, encodedStrings[148], encodedStrings[371]));
			adIntent.putExtra(extraKey, decode(encodedStrings[352], encodedStrings[38], -encodedStrings[161]));
			break;
		case appwall:
			adIntent.setAction(decode(274, encodedStrings[8], -encodedStrings[76]));
			adIntent.putExtra(extraKey, decode(encodedStrings[55], encodedStrings[153], encodedStrings[153]));
			break;
		case landing_page:
			adIntent.setAction(decode(encodedStrings[12], encodedStrings[30], encodedStrings[371] + 1));
			adIntent.putExtra(extraKey, decode(baseKey | 0x60, (baseKey | 0x60) & 60, encodedStrings[153]));
			break;
		// No extra is added, because onCreate's video branch matches on the action alone and sets
		// extra itself.
		case video:
			adIntent.setAction(decode(169, encodedStrings[17], encodedStrings[17] | 0x30));
			break;
		// Every other type, overlay among them, gets the standard view action plus the first of
		// the four overlay extras. onCreate's overlay branch checks only that extra.
		default:
			adIntent.setAction(Intent.ACTION_VIEW);
			adIntent.putExtra(extraKey, decode(238, 39, encodedStrings[371] + 1));
			break;
		}
		return adIntent;
	}

	static boolean isActive() {
		return active;
	}

	static void setActive(boolean active) {
		AdActivity.active = active;
	}

	/*
	 * Decodes one string from the encoded byte table; each output byte is
	 * derived from the previous one and the next table entry.
	 */
	private static String decode(int keyShift, int strLen, int passOffset) {
		byte data[] = encodedStrings;
		int value = 118 - strLen;
		int dataIndex = keyShift + 4;
		int length = 55 - passOffset;
		byte result[] = new byte[length];
		int resultIndex;

		if (data == null) {
			value = -value + dataIndex - 1;
			resultIndex = 0;
		} else {
			resultIndex = 0;
		}

		while (true) {
			dataIndex++;
			int next = resultIndex + 1;
			result[resultIndex] = (byte) value;

			if (next == length) {
				// Each byte becomes a char from 0 to 255 through the high-byte-0 String
				// constructor. Interning lets repeated decodes of the same arguments share one
				// instance.
				return new String(result, 0).intern();
			}

			// Byte i+1 is byte i minus table[keyShift + 5 + i] minus 1, so an output of 55 -
			// passOffset bytes starts at 118 - strLen and reads that many minus one table entries.
			// passOffset must be below 55 so that at least one byte exists.
			value = -data[dataIndex] + value - 1;
			resultIndex = next;
		}
	}

}
