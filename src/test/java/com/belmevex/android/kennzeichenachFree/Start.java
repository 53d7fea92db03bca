/*
 * Resolves the launcher intent of the app's own package, starts the activity it names under
 * Robolectric, and prints the page the WebView last loaded and the class of each child of
 * mainLayout. Log output is routed to standard output so the app's log lines appear beside these.
 */
package com.belmevex.android.kennzeichenachFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android's launcher does, and prints what is on screen:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// If no launcher activity is declared, launch is null and this throws; asSubclass throws
		// if the named class is not an Activity.
		Class<? extends Activity> activity =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// Passing the launch intent makes getIntent() inside the activity match a real launch.
		Activity main = Robolectric.buildActivity(activity, launch).setup().get();

		WebView webView = main.findViewById(R.id.webview);
		System.out.println("Started " + activity.getName() + ", page: "
				+ shadowOf(webView).getLastLoadedUrl());
		ViewGroup layout = main.findViewById(R.id.mainLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			System.out.println("mainLayout holds " + layout.getChildAt(i).getClass().getName());
		}
	}
}
