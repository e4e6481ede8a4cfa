/*
 * Shows a full-screen web banner before the app, but only when a mobile or Wi-Fi network is up;
 * otherwise it finishes at once. loadSplash creates the WebView, shows a non-cancelable progress
 * dialog and starts the page load. The WebView becomes the content view only when AdWebViewClient
 * reports the page finished, which also sets pageLoaded and dismisses the dialog. A load error, a
 * page-requested window close, or Back after leaving the start page all end in closeBanner, which
 * tears down the WebView and finishes the activity.
 */
package com.telnovex.physics_helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdActivity extends Activity {
	private WebView webview;
	private static final String url = "http://banners.example/global/banners/1148/start/get";
	private static final String TAG = AdActivity.class.getName();
	private ProgressDialog mDialog;
	/**
	 * Set only in onPageFinished; onResume uses it to dismiss a dialog still showing after the
	 * page has loaded.
	 */
	private boolean pageLoaded;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pageLoaded = false;
		loadSplash();
	}
	
	public void loadSplash() {
		// Check if device is connected to Internet.
		if(networkCheck()) {
			
			webview = new WebView(this);
			webview.setInitialScale(100);
			
			// ProgressDialog.show already displays the dialog with indeterminate set to true,
			// which is the flag onResume and onPageFinished test before dismissing it.
			mDialog = ProgressDialog.show(this, null, "....please wait....", true);
			mDialog.setMessage("Loading...");
			mDialog.setCancelable(false);
			mDialog.show();
			
			// Start loading page on the UI thread, the only one a WebView may be used from.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl(url);
	
					WebSettings webSettings = webview.getSettings();
					webSettings.setJavaScriptEnabled(true);
					webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					webview.setWebViewClient(new AdWebViewClient());
					webview.setWebChromeClient(new AdWebChromeClient());
				}
			});
		} else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		String cur_url = webview.getUrl();
		// Back does nothing while the WebView still shows the start address, and closes the banner
		// only after the page has navigated elsewhere.
		if(!url.equals(cur_url)) {
			closeBanner();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mDialog.isIndeterminate() && pageLoaded) {
			mDialog.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public final boolean networkCheck() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		for(int i =0; i < 2; i++) {
			NetworkInfo ni = cm.getNetworkInfo(i);
			if(ni != null && (ni.getState() == NetworkInfo.State.CONNECTED || ni.getState() == NetworkInfo.State.CONNECTING)) {
				return true;
			}
		}
		
		return false;

	}

	
	class AdWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView window, String url) {
			super.onPageFinished(window, url);
			pageLoaded = true;
			if(mDialog.isIndeterminate()) {
				mDialog.dismiss();
			}
			setContentView(webview);
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			closeBanner();
		}
	}

	class AdWebChromeClient extends WebChromeClient {

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			closeBanner();
		}

	}
	private void closeBanner()
	{
		try {	
			webview.stopLoading();

			ViewGroup parent = (ViewGroup) webview.getParent();
			if(parent != null) {
				parent.removeView(webview);
			}
			webview.destroy();
		} catch(Exception e) {
			Log.e(TAG, "clear webView fail");
			e.printStackTrace();
		}
		// The dialog is dismissed and the activity finished even when the WebView teardown throws.
		mDialog.dismiss();

		finish();
	}
	
}
