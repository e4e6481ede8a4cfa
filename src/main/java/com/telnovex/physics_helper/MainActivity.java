/*
 * Hosts the app's bundled web pages in a WebView and overlays a banner whose position comes from
 * the server. onCreate starts AdActivity, sets window features, and inflates R.layout.main inside
 * a RelativeLayout. When a network is available it builds a Banner, whose constructor sizes a
 * WebView and starts PlaceLayoutAsync. That task downloads the banner page off the UI thread,
 * where parseHTML extracts three one-character values and applyLayoutParams turns the first two
 * into alignment rules. onPostExecute then loads the banner and adds it to the layout.
 * setUpWebView loads a locale-specific asset page, and the menu and Back key drive that WebView's
 * history.
 */
package com.telnovex.physics_helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class MainActivity extends Activity {
	private WebView webView;
	/**
	 * Always false, so onCreate takes the full-screen branch; window features must be requested
	 * before setContentView, which is why that block comes first.
	 */
	private boolean show_progress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Display the Ad banner BEFORE showing the actual app
		Intent AdIntent = new Intent();
		AdIntent.setClass(this, AdActivity.class); 
		// startActivity returns immediately, so the rest of onCreate still runs and the banner
		// activity appears on top of this one.
		startActivity(AdIntent); 
		
		if (show_progress == true){
			getWindow().requestFeature(Window.FEATURE_PROGRESS);
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS,   Window.PROGRESS_VISIBILITY_ON);
		} else {
			//Hide TitleBar of app
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			//Hide status bar of app
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}


		RelativeLayout rLayout = new RelativeLayout (this);
		RelativeLayout.LayoutParams mViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		// Inflated without a parent and then given FILL_PARENT params, so it fills the
		// RelativeLayout that later also holds the banner.
		View mView = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.main, null, false);

		mView.setLayoutParams(mViewParams);
		rLayout.addView(mView);
		
		setContentView(rLayout);

		if(networkCheck()) {
			String url = "http://apps.example/apps/1148/get";
			// The Banner is not kept; its constructor starts the task that later adds its WebView
			// to rLayout.
			new Banner(url, rLayout);
		}

		setUpWebView();

	}

	private void setUpWebView() {
		// The WebView comes from the inflated layout, so setContentView must already have run.
		webView = (WebView) findViewById(R.id.webview);
		WebSettings websettings = webView.getSettings();
		websettings.setJavaScriptEnabled(true);
		// The suffix is appended to the system user agent instead of replacing it.
		String customUserAgent  = websettings.getUserAgentString() + " Sample-Web-App";
		websettings.setUserAgentString(customUserAgent);
		websettings.setDomStorageEnabled(true);
		websettings.setSupportZoom(false);
		websettings.setBuiltInZoomControls(false);
		websettings.setLightTouchEnabled(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setUseWideViewPort(false);
		websettings.setDatabaseEnabled(true);
		String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		websettings.setDatabasePath(databasePath);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);

		final Activity activity = this;

		// Every link is loaded into this same WebView rather than handed to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				activity.setTitle(" Loading... " + String.valueOf(progress));
				// Activity.setProgress works on a 0–10000 scale, so the 0–100 WebView progress is
				// multiplied by 100; at 100 the title goes back to the app name.
				activity.setProgress(progress * 100);
				if (progress == 100) {
					activity.setTitle(R.string.app_name);
				}
			}
		});

		webView.loadUrl(get_url());
	}

	private String get_url() {
		String get_url ="index.html";
		try {
			String[] res_assets = this.getResources().getAssets().list("res");
			String locale = this.getResources().getConfiguration().locale.getLanguage(); 
			if(Arrays.asList(res_assets).contains("index_" + locale + ".html")) {
				get_url = "index_"+locale+".html";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String start_url = "file:///android_asset/res/";
		return  start_url + get_url;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to show: position 1 follows forward history and
		// position 0 follows back history.
		if (webView.canGoForward()) {
			menu.getItem(1).setEnabled(true);
		} else {
			menu.getItem(1).setEnabled(false);
		}

		if (webView.canGoBack()) {
			menu.getItem(0).setEnabled(true);
		} else {
			menu.getItem(0).setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.but_back:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.but_forward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.but_exit:
			exit();
			break;
		}
		return true;
	}


	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and asks to exit only when there is none left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			exit();
		}
	}

	private void exit() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("Exit");

		alertDialogBuilder
		.setMessage(R.string.already_going)
		.setCancelable(false)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				webView.destroy();
				MainActivity.this.finish();
				// After the activity finishes, System.exit ends the whole process.
				System.exit(0);
			}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();

	}
	
	private class PlaceLayoutAsync extends AsyncTask<Banner, Void, Banner> {
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected Banner doInBackground(Banner... banners) {

			// Runs on the background thread because parseHTML does blocking network reads.
			String[] HTMLParams = parseHTML(banners[0].url);

			// Positioning values are missing when the banner page could not be read
			if(HTMLParams[0] != null && HTMLParams[1] != null && HTMLParams[2] != null
					&& !(HTMLParams[2].equals("0"))) {
				// With a third value of "0" or any value missing, the banner gets no alignment
				// rules at all.
				applyLayoutParams(HTMLParams[0], HTMLParams[1], banners[0].layoutParams);
			}
			return banners[0];
		}
		@Override
		protected void onPostExecute(Banner banner) {
			// onPostExecute runs on the UI thread, where WebView calls and addView must happen;
			// the banner page is fetched again here for display.
			banner.webview.loadUrl(banner.url);
			banner.webview.setBackgroundColor(Color.TRANSPARENT);
			WebSettings webSettings = banner.webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			banner.layout.addView(banner.webview, banner.layoutParams);
			
		}
	}

	/**
	 * Each axis gets at most one rule, and a letter that is not recognised adds nothing; for
	 * example ("b", "c") pins the banner to the bottom and centres it horizontally.
	 */
	private void applyLayoutParams(String layoutY, String layoutX, RelativeLayout.LayoutParams layoutParams) {
		//Apply Top rule
		if(layoutY.equals("t")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}
		//Apply bottom rule
		if(layoutY.equals("b")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		//Apply centerVertical rule
		if(layoutY.equals("c")){
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}
		//Apply left rule
		if(layoutX.equals("l")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		//Apply right rule
		if(layoutX.equals("r")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		//Apply centerHorizontal rule
		if(layoutX.equals("c")){
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		}
	}

	private String [] parseHTML(String bannerURL){

		URL banner = null;
		String resultStr = "";
		String [] result = new String[3];

		try {
			banner = new URL(bannerURL);
		}
		catch (MalformedURLException e) {
			Log.e("MalformedURLException", e.getMessage(), e);
		}

		URLConnection urlConnection = null;

		try {
			urlConnection = banner.openConnection();
		} catch (IOException e) {
			Log.e("IOException while trying to open Connection", e.getMessage(), e);
		}

		try {
			resultStr = read(urlConnection.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// An empty response leaves all three entries null.
		if(!(resultStr.equals(""))) {	

			int index_left = 0;

			// Example: if "layouty" starts at index 40, the single character at index 56 is taken;
			// "layoutx" is read the same way, and "rule" uses an offset of 13. A missing key
			// leaves its entry null.
			index_left = resultStr.indexOf("layouty");

			if (index_left  != -1){

				index_left += 16;

				result[0] = resultStr.substring(index_left,index_left+1);
			}

			index_left = resultStr.indexOf("layoutx");

			if (index_left != -1 ){

				index_left+=16;

				result[1] = resultStr.substring(index_left,index_left+1);
			}

			index_left = resultStr.indexOf("rule");

			if (index_left != -1 ){

				index_left+=13;

				result[2] = resultStr.substring(index_left,index_left+1);
			}
		}
		return result;

	}

	private static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// readLine drops line terminators, so the text is the lines joined with no separators,
		// which the fixed offsets in parseHTML count on.
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}

	private final boolean networkCheck() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// Checks network types 0 and 1 (mobile and Wi-Fi in ConnectivityManager's numbering); a
		// connection that is still CONNECTING also counts as available.
		for(int i =0; i < 2; i++) {
			NetworkInfo ni = cm.getNetworkInfo(i);
			if(ni != null && (ni.getState() == NetworkInfo.State.CONNECTED || ni.getState() == NetworkInfo.State.CONNECTING)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Carries everything the background task needs between threads: the page address, the target
	 * layout, the sized params and the WebView to show.
	 */
	public class Banner {
		public RelativeLayout.LayoutParams layoutParams;
		public String url;
		public WebView webview;
		public RelativeLayout layout;

		@SuppressWarnings("deprecation")
		public Banner(String inputUrl, RelativeLayout inputLayout) {
			url = inputUrl;
			layout = inputLayout;
			
			Display display = getWindowManager().getDefaultDisplay();

			int width,height;
			
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			
			// The banner width is the screen's short side in both orientations, and the height
			// keeps a 320:50 ratio; example: width 720 gives 720*50/320 = 112 pixels, with integer
			// division truncating.
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
				width = display.getWidth();
				height = (width * 50) / 320;
			} else {
				width = display.getHeight();
				height = (width * 50) / 320;
			}
		
			layoutParams = new RelativeLayout.LayoutParams(width, height);
			
			// Created here on the UI thread before the task starts, because onPostExecute only
			// loads and attaches it.
			webview = new WebView(MainActivity.this);
		
			new PlaceLayoutAsync().execute(this);
		}
		
		public void removeBanner() {
			layout.removeView(webview);
		}
	}

}
