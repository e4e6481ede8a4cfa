/*
 * Drives AdActivity, the splash ad screen, and checks it: it shows a progress dialog while the ad
 * page loads, shows the page once loading ends, and finishes on a load error, when the page closes
 * its window, or on back after leaving the first page. Robolectric's WebView renders nothing, so
 * the tests fetch the WebView's clients through its shadow and call their callbacks themselves.
 * Each test first calls startSplash, because every helper reads the activity's webview field.
 */
package com.telnovex.physics_helper;

import static com.telnovex.physics_helper.Launch.start;
import static com.telnovex.physics_helper.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
	private static final String AD = "http://banners.example/global/banners/1148/start/get";

	/** Starts the splash and waits until its WebView is set up. */
	private static AdActivity startSplash() throws Exception {
		AdActivity ad = start(AdActivity.class, new Intent(RuntimeEnvironment.getApplication(), AdActivity.class));
		// A chrome client marks the end of the activity's WebView setup. waitFor idles the main
		// looper for up to about five seconds, and the assertion fails the test if setup never
		// ends.
		assertTrue(waitFor(() -> shadowOf(webView(ad)).getWebChromeClient() != null));
		return ad;
	}

	private static WebView webView(AdActivity ad) {
		// Reads the activity's private field named webview by reflection, so these tests depend on
		// that field name.
		return ReflectionHelpers.getField(ad, "webview");
	}

	/** Plays the renderer: the ad page has finished loading. */
	private static void finishPage(AdActivity ad) {
		shadowOf(webView(ad)).getWebViewClient().onPageFinished(webView(ad), AD);
	}

	/** Notes the thread that tells a WebView to load. */
	@Implements(WebView.class)
	public static class LoadThreadShadow extends ShadowWebView {
		static Thread loader;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			loader = Thread.currentThread();
			super.loadUrl(url);
		}
	}

	@Test
	@Config(shadows = LoadThreadShadow.class)
	public void splashShowsProgressThenTheAd() throws Exception {
		AdActivity ad = startSplash();
		// Robolectric runs the test on its main thread, so this shows that the ad URL was loaded
		// on the main thread and not on another one.
		assertSame(Thread.currentThread(), LoadThreadShadow.loader);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading...", shadowOf(dialog).getMessage().toString());
		assertEquals(AD, shadowOf(webView(ad)).getLastLoadedUrl());

		finishPage(ad);
		assertFalse(dialog.isShowing());
		// Once the page has finished, the WebView must be the first child of the activity's
		// content view.
		assertSame(webView(ad), ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0));
		assertFalse(ad.isFinishing());
	}

	@Test
	public void splashClosesOnLoadErrorAndWindowClose() throws Exception {
		AdActivity failed = startSplash();
		shadowOf(webView(failed)).getWebViewClient().onReceivedError(webView(failed), -2, "host lookup", AD);
		assertTrue(failed.isFinishing());

		AdActivity closed = startSplash();
		finishPage(closed);
		shadowOf(webView(closed)).getWebChromeClient().onCloseWindow(webView(closed));
		assertTrue(closed.isFinishing());
		assertNull(webView(closed).getParent());
		assertTrue(shadowOf(webView(closed)).wasDestroyCalled());
	}

	@Test
	public void backClosesSplashOnlyAfterLeavingTheFirstAdPage() throws Exception {
		AdActivity ad = startSplash();
		finishPage(ad);

		ad.onBackPressed();
		assertFalse(ad.isFinishing());

		// A second URL takes the WebView off the first ad page, and only then does back finish the
		// activity.
		webView(ad).loadUrl("http://banners.example/global/banners/1148/start/next");
		ad.onBackPressed();
		assertTrue(ad.isFinishing());
	}
}
