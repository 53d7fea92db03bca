/*
 * Hosts a bundled HTML app in a full-screen WebView and connects it to native features. onCreate
 * chooses a page by screen size and routes link clicks. It also registers a JavaScript object
 * named android whose methods store key/value strings in the activity's private preferences, send
 * mail, show ads and a purchase dialog, and switch back-key handling. Bridge calls that touch the
 * WebView or the UI are posted to mHandler so they run on the main thread. The banner ad is
 * rebuilt whenever onConfigurationChanged runs, and the interstitial is reloaded after each close.
 */
package com.belmevex.android.kennzeichenachFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Iterator;
import java.util.Map;

public class Main extends Activity {
	private static final String LOG_TAG = "KennzeichenACH Free";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private WebView mWebView;
	/**
	 * Created with the activity on the main thread, so runnables posted here from JavaScript
	 * bridge threads run on the main thread.
	 */
	private Handler mHandler = new Handler();
	private AdView adView = null;
	private InterstitialAd mInterstitialAd;
	/**
	 * When true, a first Back press goes to the page's onBackKey() instead of the activity; only
	 * the page changes it, through cancelBackKey.
	 */
	private boolean backKeyCanceled = false;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		mWebView = findViewById(R.id.webview);

		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		
		createAdView();

		final WebSettings settings = mWebView.getSettings();
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);

		try {
			// Lets pages loaded from file URLs reach other origins; on platforms without this
			// method the NoSuchMethodError is only logged and setup continues.
			settings.setAllowUniversalAccessFromFileURLs(true);
		} catch (NoSuchMethodError e) {
			Log.d(LOG_TAG, "" + e);
		}


		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.addJavascriptInterface(new LocationJavaScriptInterface(),
				"android");
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.clearCache(true);
		mWebView.setBackgroundColor(0xff404040);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final double widthDp = dm.widthPixels / dm.density;
		final double heightDp = dm.heightPixels / dm.density;
		
		// Compares the screen in density-independent units: 1080x1920 px at density 2.0 gives
		// 540x960 dp, so both exceed 539 and iPad.html loads, while the same pixels at density 3.0
		// give 360x640 dp and index.html.
		if (widthDp > 539 && heightDp > 539) {
			mWebView.loadUrl("file:///android_asset/iPad.html");
		} else {
			mWebView.loadUrl("file:///android_asset/index.html");
		}
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for every URL keeps the WebView from navigating on its own:
				// http1/https1 prefixes and asset URLs are loaded here, other file URLs are
				// dropped with a log, and any other scheme goes to the system as a VIEW intent,
				// with failures such as no matching app only logged.
				if (url.toLowerCase().startsWith("http1")
						|| url.toLowerCase().startsWith("https1")
						|| isAssetUrl(url)) {
					mWebView.loadUrl(url);
				} else if (url.toLowerCase().startsWith("file")) {
					Log.d(LOG_TAG, "Webview ignored: " + url);
				} else {
					try {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (final Exception e) {
						Log.d(LOG_TAG, "Webview Error:" + e.getMessage());
					}
				}
				return true;
			}
		});

		// Interstitial Ad
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

		// Loading the next interstitial as soon as one closes keeps one ready for the page's next
		// interstitial() call.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});
		requestNewInterstitial();

	}
	
	private static boolean isAssetUrl(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		return "file".equalsIgnoreCase(uri.getScheme()) && path != null
				&& path.startsWith("/android_asset/") && !path.contains("..");
	}

	private AdRequest createAdRequest() {
	    // The banner and the interstitial both build their requests here, so both treat the
	    // emulator and the listed ids as test devices.
	    return new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("8117C18BCE54B2D9E2D25BB6BF787332")
                .addTestDevice("8F869C55B31562E9A6C4690BB47B23F8")
                .addTestDevice("B52B2B616C294B64F35E447D94444A91")
                .addTestDevice("7C2CCE7A8C32EC1AB517DA649135BECB")
                .addTestDevice("0989777BCBA17B682D2BA89190E52415")
                .addTestDevice("31739B8A8BFA8A12EC5B16AB9937B90F")
                .addTestDevice("72DB5B8C2DA607C878C2CE22DAA91C38")
                .addTestDevice("6D0BF071924538B6B73C6D727819C675")
                .build();	
	}
	
    private void requestNewInterstitial() {
        mInterstitialAd.loadAd(createAdRequest());
    }
	
    private void showInterstitial() {
        // Show the ad if it's ready, otherwise just log.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
	    	Log.d(LOG_TAG, "Interstitial not loaded");
        }
    }

	
	/**
	 * Destroys and removes the previous banner first, so the layout holds at most one AdView.
	 */
	private void createAdView() {
		LinearLayout layout = findViewById(R.id.mainLayout);
		
		if (adView != null) {
			adView.destroy();
			layout.removeView(adView);
			adView = null;
		}
		
		adView = new AdView(this);
		adView.setAdUnitId(AD_UNIT_ID);
		adView.setAdSize(AdSize.SMART_BANNER);
		layout.addView(adView);
		adView.loadAd(createAdRequest());
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Replaces the banner so it is sized for the new configuration; createAdView destroys the
		// old one first.
		createAdView();
		
    	Log.d(LOG_TAG, "New Ad");
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held Back key is handled here; repeats and other keys get the
		// default behaviour. With backKeyCanceled set, the press is consumed and the page's
		// onBackKey() runs through a posted javascript: URL.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (backKeyCanceled) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl("javascript:onBackKey()");
					}
				});
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	final class LocationJavaScriptInterface {
		@JavascriptInterface
		public void sendMail(String betreff, String content, String empf) {
			try {
				final Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				// A null recipient leaves EXTRA_EMAIL unset, so the user picks the address in the
				// mail app.
				if (empf != null) {
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { empf });
				}
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						betreff);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

				startActivity(emailIntent);
			} catch (Exception e) {
				Log.d(LOG_TAG, "Send Mail Error: " + e);
			}
		}

		@JavascriptInterface
		public void loadAll(final String callback) {
			// Reads every preference on the bridge thread, then the posted runnable calls the page
			// on the main thread: one callback(key, value) per entry, then a final callback() with
			// no arguments to mark the end.
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			final Map storage = settings.getAll();

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Iterator i = storage.keySet().iterator();
					while (i.hasNext()) {
						String key = (String) i.next();
						String value = (String) storage.get(key);
						// Escapes backslashes, single quotes and line breaks so the value stays inside
						// the quoted JavaScript literal. For example, O'Brien is sent as O\'Brien.
						value = value.replace("\\", "\\\\").replace("'", "\\'")
								.replace("\n", "\\n").replace("\r", "\\r");
						Log.d(LOG_TAG, key + ": " + value);
						mWebView.loadUrl("javascript:" + callback + "('" + key
								+ "','" + value + "')");
					}
					mWebView.loadUrl("javascript:" + callback + "()");
					Log.d(LOG_TAG, "Load All Done");
				}
			});
		}

		@JavascriptInterface
		public void storeValue(String key, String value) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);

			// commit() writes synchronously and returns whether the write succeeded; the result is
			// only logged.
			Boolean result = editor.commit();
			Log.d(LOG_TAG, "" + result + " Stored: " + key + ": " + value);
		}

		@JavascriptInterface
		public void removeValue(String key) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(key);

			editor.commit();
			Log.d(LOG_TAG, "Removed: " + key);
		}

		@JavascriptInterface
		public void cancelBackKey(boolean cancel) {
			// Read by onKeyDown on the next Back press, so the page can switch between its own
			// handling and the default.
			backKeyCanceled = cancel;
		}

		@JavascriptInterface
		public void interstitial() {
	    	Log.d(LOG_TAG, "Interstitial");
			// showInterstitial uses the ad object, so it is posted to the main thread; if no ad
			// has loaded yet, it only logs.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showInterstitial();
				}
			});
		}
		@JavascriptInterface
		public void fullVersionDialog() {
			// Dialogs need the UI thread, so this is posted to mHandler like the WebView calls.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(Main.this)
							.setTitle("Kennzeichen - Gratis")
							.setMessage("Nur verfügbar in der Vollversion. Kaufen?")
							.setIcon(R.drawable.icon)
							.setNegativeButton("Abbrechen", null)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// OK opens the market: details page for the id in the URI, and
									// Abbrechen only dismisses the dialog.
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse("market://details?id=com.belmevex.android.kennzeichenach"));
									startActivity(i);
							
								}
							})
							.show();
				}
			});
		}
	}
	
	
	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Page alert() calls are logged instead of shown, and confirm() releases the waiting
			// script, so no dialog appears.
			Log.d(LOG_TAG, message);
			result.confirm();
			return true;
		}
	}

	@Override
	public void onResume() {
		// Resumes the banner paused in onPause before the activity itself resumes.
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Releases the current banner before the activity is destroyed; earlier banners were
		// already destroyed by createAdView.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
