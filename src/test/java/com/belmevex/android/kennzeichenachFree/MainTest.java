/*
 * Robolectric tests that build the Main activity fresh for each test, take its WebView and the
 * object it registers as the "android" JavaScript interface, then drive that bridge, the WebView's
 * clients, key events and configuration changes. Each test checks what resulted: URLs loaded into
 * the WebView, intents started, dialogs shown and lines logged under the app's tag.
 * RecordingWebView collects every loadUrl call in one static list that start() empties after
 * setup, so only loads caused by the test itself are counted. Bridge calls that post work to the
 * main thread need idle() before their effects can be asserted.
 */
package com.belmevex.android.kennzeichenachFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.RecordingWebView.class)
public class MainTest {
	/** ShadowWebView keeps only the last URL; this one keeps each. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, so it gathers loads from every WebView and outlives a single test; start()
		 * clears it.
		 */
		static final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// Recorded before delegating, so the shadow's own last-URL tracking keeps working.
			urls.add(url);
			super.loadUrl(url);
		}
	}

	private ActivityController<Main> controller;
	private Main main;
	private WebView webView;
	private Main.LocationJavaScriptInterface bridge;

	@Before
	public void start() {
		// setup() runs create, start and resume, so the start page is loaded and the banner is
		// added before any test body runs.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		webView = main.findViewById(R.id.webview);
		// The cast fails here if Main registers some other type under "android".
		bridge = (Main.LocationJavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
		// Cleared after setup so the start page load never appears in the recorded URLs.
		RecordingWebView.urls.clear();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper; bridge calls that post loadUrl show up in urls
		// only after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean logged(String message) {
		// Matching is by prefix, so "Interstitial" also matches a line starting "Interstitial not
		// loaded".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KennzeichenACH Free")) {
			if (item.msg.startsWith(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	@Config(qualifiers = "w400dp-h640dp")
	public void startShowsThePhonePageAndOneBanner() {
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// The 400dp-wide qualifier gives the phone page; the 600dp test below gets the tablet
		// page.
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		WebSettings settings = webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertFalse(settings.supportZoom());
		assertFalse(settings.getSaveFormData());
		assertTrue(settings.getAllowUniversalAccessFromFileURLs());
		assertEquals(0xff404040, shadowOf(webView).getBackgroundColor());
		ViewGroup layout = main.findViewById(R.id.mainLayout);
		assertEquals(2, layout.getChildCount());
		assertSame(webView, layout.getChildAt(0));
		assertTrue(layout.getChildAt(1) instanceof AdView);
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp")
	public void startShowsTheTabletPage() {
		assertEquals("file:///android_asset/iPad.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void linksLoadAssetPagesDropOtherFilesAndHandTheRestOn() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/iPad.html"));
		// A parent-directory path under the asset folder and a file URL outside it are both
		// consumed, yet neither is loaded, as the next assertion shows.
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/../x"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///sdcard/x"));
		assertEquals(Arrays.asList("file:///android_asset/iPad.html"), RecordingWebView.urls);
		assertNull(shadowOf(main).getNextStartedActivity());

		// Non-file links go to an ACTION_VIEW intent instead, leaving the recorded loads at one.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/a"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/a"), view.getData());
		assertEquals(1, RecordingWebView.urls.size());

		// With activity checking on, starting an intent that no activity resolves throws, so the
		// mailto link must be caught, logged as "Webview Error:" and still reported as handled.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.de"));
		assertTrue(logged("Webview Error:"));
	}

	@Test
	public void savedValuesAreListedEscapedAndRemoved() {
		// With nothing stored, the callback is called once with no arguments, which marks the end
		// of the list.
		bridge.loadAll("cb");
		idle();
		assertEquals(Arrays.asList("javascript:cb()"), RecordingWebView.urls);

		bridge.storeValue("AC", "Aachen");
		bridge.storeValue("OB", "O'Brien");
		RecordingWebView.urls.clear();
		bridge.loadAll("cb");
		idle();
		// Two stored values plus the end call give 3 loads; stored entries come in no fixed order,
		// hence the set comparison, but the end call is always last.
		assertEquals(3, RecordingWebView.urls.size());
		assertEquals(new HashSet<>(Arrays.asList("javascript:cb('AC','Aachen')",
				"javascript:cb('OB','O\\'Brien')")), new HashSet<>(RecordingWebView.urls.subList(0, 2)));
		assertEquals("javascript:cb()", RecordingWebView.urls.get(2));

		bridge.removeValue("AC");
		RecordingWebView.urls.clear();
		bridge.loadAll("cb");
		idle();
		assertEquals(Arrays.asList("javascript:cb('OB','O\\'Brien')", "javascript:cb()"),
				RecordingWebView.urls);
	}

	@Test
	public void mailGoesOutWithTheRecipientOnlyWhenGiven() {
		bridge.sendMail("Betreff", "Text", "a@b.de");
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("Betreff", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] { "a@b.de" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// A null recipient leaves EXTRA_EMAIL out entirely instead of adding an empty array.
		bridge.sendMail("Betreff", "Text", null);
		assertFalse(shadowOf(main).getNextStartedActivity().hasExtra(Intent.EXTRA_EMAIL));
	}

	private void pressBack(int repeatCount) {
		// The repeat count goes on the down event; 0 is a fresh press, 1 a key held down.
		main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeatCount));
		main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		idle();
	}

	@Test
	public void backKeyGoesToThePageOnlyWhileCancelled() {
		bridge.cancelBackKey(true);
		pressBack(0);
		// While cancelled, one press calls onBackKey once and the activity stays open.
		assertEquals(Arrays.asList("javascript:onBackKey()"), RecordingWebView.urls);
		assertFalse(main.isFinishing());

		// A repeated down event adds no second onBackKey call.
		pressBack(1);
		assertEquals(1, RecordingWebView.urls.size());

		bridge.cancelBackKey(false);
		// Once no longer cancelled, the page is not called and the activity finishes as usual.
		pressBack(0);
		assertEquals(1, RecordingWebView.urls.size());
		assertTrue(main.isFinishing());
	}

	@Test
	public void interstitialShowsAndTheNextIsRequested() {
		bridge.interstitial();
		idle();
		// The second call avoids "Interstitial not loaded" only if closing the first one led to a
		// new request.
		bridge.interstitial();
		idle();
		assertTrue(logged("Interstitial"));
		assertFalse(logged("Interstitial not loaded"));
	}

	/** The WebView calls the bridge on a thread of its own, not on the main thread. */
	private static void onBridgeThread(Runnable call) throws InterruptedException {
		// Joining before idle() means everything the bridge posted from the other thread is queued
		// before the looper runs it.
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
		idle();
	}

	@Test
	public void fullVersionDialogOpensTheMarketOnlyOnOk() throws InterruptedException {
		onBridgeThread(bridge::fullVersionDialog);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kennzeichen - Gratis", shadowOf(dialog).getTitle().toString());
		assertEquals("Nur verfügbar in der Vollversion. Kaufen?", shadowOf(dialog).getMessage().toString());
		// Cancel closes the dialog without starting any activity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		onBridgeThread(bridge::fullVersionDialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// OK opens the store entry of the full version's package, not this free one.
		assertEquals(Uri.parse("market://details?id=com.belmevex.android.kennzeichenach"), market.getData());
	}

	@Test
	public void alertsAreLoggedAndConfirmed() {
		final boolean[] confirmed = { false };
		// The lambda receives the JsResult once it is confirmed or cancelled; confirm sets the
		// flag to true.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Hallo", result));
		assertTrue(confirmed[0]);
		assertTrue(logged("Hallo"));
	}

	@Test
	public void rotationReplacesTheBannerWithoutRecreating() {
		ViewGroup layout = main.findViewById(R.id.mainLayout);
		View banner = layout.getChildAt(1);
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// assertSame below shows the activity is kept across the change rather than recreated,
		// while index 1 holds a newly built AdView.
		controller.configurationChange(landscape);
		assertSame(main, controller.get());
		assertEquals(2, layout.getChildCount());
		assertTrue(layout.getChildAt(1) instanceof AdView);
		assertNotSame(banner, layout.getChildAt(1));
		// Drives the rest of the lifecycle so pause, resume and destroy run against the replaced
		// banner.
		controller.pause().resume().pause().stop().destroy();
	}
}
