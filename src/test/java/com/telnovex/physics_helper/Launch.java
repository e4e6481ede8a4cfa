/*
 * Starts the app as its host would and serves the test classes of this package with shared
 * helpers. main runs this class's own @Test through JUnit and prints what each screen holds. start
 * builds activities through Robolectric's controller. waitFor lets queued main-thread work run
 * while it polls a condition. banner and rules read where the main screen's banner WebView was
 * placed. The start test chains them: launch MainActivity, read its page and banner, then start
 * the AdActivity it asked for.
 */
package com.telnovex.physics_helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start. Android is the app's host; here Robolectric stands in for it, and this
 * class does the host's part: it launches the app through its launcher intent, then the
 * AdActivity that MainActivity asks for, and prints what each screen holds. It is no test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Names for the RelativeLayout verbs from ALIGN_PARENT_LEFT on. rules() indexes getRules() by
	 * ALIGN_PARENT_LEFT plus the position in this array, so this order must match those
	 * consecutive constants.
	 */
	private static final String[] RULES = { "ALIGN_PARENT_LEFT", "ALIGN_PARENT_TOP", "ALIGN_PARENT_RIGHT",
			"ALIGN_PARENT_BOTTOM", "CENTER_IN_PARENT", "CENTER_HORIZONTAL", "CENTER_VERTICAL" };

	public static void main(String[] args) {
		// Runs the @Test method below under Robolectric. Failures print their stack traces, and
		// the exit status is 0 only when every test passed.
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Lets the main looper run until the condition holds, as the host's threads go on. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 100 rounds of 50 ms, about five seconds. Each round idles the main looper,
		// so tasks posted from other threads run before the next check.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more, so a condition met in the last round still counts. False means the
		// wait ran out.
		return condition.getAsBoolean();
	}

	/** Starts an activity as Android does: one that finishes in onCreate is not resumed. */
	static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
		// An activity that finished in onCreate stops here, so its later lifecycle steps never
		// run. Either way the caller gets the instance and can test isFinishing().
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}

	/** The main screen's banner once it is added, or null when none comes. */
	static WebView banner(MainActivity main) throws InterruptedException {
		RelativeLayout layout = (RelativeLayout) main.findViewById(R.id.webview).getParent();
		// The banner goes into the page WebView's RelativeLayout after it, so it is expected as
		// child 1. The result is null once waitFor runs out.
		return waitFor(() -> layout.getChildCount() > 1) ? (WebView) layout.getChildAt(1) : null;
	}

	/** The names of the banner's placement rules. */
	static String rules(WebView banner) {
		int[] verbs = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
		StringBuilder rules = new StringBuilder();
		for (int i = 0; i < RULES.length; i++) {
			// For example, a banner with ALIGN_PARENT_BOTTOM and CENTER_HORIZONTAL set gives "
			// ALIGN_PARENT_BOTTOM CENTER_HORIZONTAL"; each name keeps a leading space.
			if (verbs[RelativeLayout.ALIGN_PARENT_LEFT + i] != 0) {
				rules.append(' ').append(RULES[i]);
			}
		}
		// An empty result becomes " none", with the same leading space, so callers can append it
		// directly after "rules:".
		return rules.length() == 0 ? " none" : rules.toString();
	}

	static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		// Uses the intent the package manager gives for launching this package, so the activity
		// starts the way a launcher would start it.
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	@Test
	public void start() throws Exception {
		MainActivity main = start(MainActivity.class, launcherIntent());
		WebView page = main.findViewById(R.id.webview);
		System.out.println("MainActivity: title \"" + main.getTitle() + "\", page " + shadowOf(page).getLastLoadedUrl());

		WebView banner = banner(main);
		System.out.println(banner == null ? "Banner: none" : "Banner: " + shadowOf(banner).getLastLoadedUrl() + ", "
				+ banner.getLayoutParams().width + "x" + banner.getLayoutParams().height + ", rules:" + rules(banner));

		// MainActivity asks for AdActivity while it starts. Robolectric only records that intent,
		// so AdActivity is started here by hand.
		Intent adIntent = shadowOf(main).getNextStartedActivity();
		System.out.println("Started: " + adIntent.getComponent().getClassName());
		AdActivity ad = start(AdActivity.class, adIntent);
		// AdActivity finishes in onCreate when there is no network, so start() skipped resume and
		// there is no WebView setup to wait for.
		if (ad.isFinishing()) {
			System.out.println("AdActivity: closed at once, no network");
			return;
		}
		WebView adView = ReflectionHelpers.getField(ad, "webview");
		// Uses the same readiness signal as AdActivityTest, a chrome client being set. Here the
		// result of the wait is not checked.
		waitFor(() -> shadowOf(adView).getWebChromeClient() != null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		System.out.println("AdActivity: progress \"" + shadowOf(dialog).getMessage() + "\", ad "
				+ shadowOf(adView).getLastLoadedUrl());
	}
}
