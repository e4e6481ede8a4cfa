/*
 * Checks MainActivity. The tests cover these behaviours: launching asks for the splash activity,
 * the help page follows the device language, and links, title progress, the menu and the back key
 * move through the WebView's history. The exit dialog ends the process. The banner WebView is
 * placed by the fields of the page it fetches. Before each test a local HttpServer answers the
 * banner request through the JVM's HTTP proxy properties. A test sets bannerPage before starting
 * an activity to choose that answer.
 */
package com.telnovex.physics_helper;

import static com.telnovex.physics_helper.Launch.banner;
import static com.telnovex.physics_helper.Launch.launcherIntent;
import static com.telnovex.physics_helper.Launch.rules;
import static com.telnovex.physics_helper.Launch.start;
import static com.telnovex.physics_helper.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String START = "file:///android_asset/res/index.html";
	private static final String OTHER = "file:///android_asset/res/index_de.html";
	private HttpServer server;
	/** The banner page that the test's server answers; null answers status 500. */
	private String bannerPage = bannerPage("b", "c", "1");

	/** Serves the banner page on 127.0.0.1 and points the app's HTTP proxy at it. */
	@Before
	public void serveBanner() throws Exception {
		// Port 0 lets the system pick a free port, and getAddress() below reports the port chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/apps/1148/get", exchange -> {
			// The field is read on every request, so a test can change bannerPage between activity
			// starts and each banner fetch sees the current value.
			byte[] body = bannerPage == null ? new byte[0] : bannerPage.getBytes(StandardCharsets.UTF_8);
			// For sendResponseHeaders, a length of -1 means no body, while 0 would mean a chunked
			// body. So a null page answers status 500 with no body.
			exchange.sendResponseHeaders(bannerPage == null ? 500 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// With the proxy pointed here, an HTTP request for another host, such as apps.example,
		// reaches this server, which matches the request by its path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		// The proxy properties are cleared as well, so later tests in the same JVM do not send
		// requests to a stopped server.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static WebView page(MainActivity main) {
		return main.findViewById(R.id.webview);
	}

	/**
	 * Builds the three inputs, layouty, layoutx and rule, whose values decide where the banner
	 * goes. The tests below show "b", "c", "1" giving bottom with horizontal centring, and rule
	 * "0" giving no rules.
	 */
	private static String bannerPage(String layouty, String layoutx, String rule) {
		return "<input id=\"layouty\" value=\"" + layouty + "\"><input id=\"layoutx\" value=\"" + layoutx
				+ "\"><input id=\"rule\" value=\"" + rule + "\">";
	}

	private static WebView startBanner() throws Exception {
		return banner(start(MainActivity.class, launcherIntent()));
	}

	@Test
	public void startAsksForSplashAndShowsHelpPage() {
		MainActivity main = start(MainActivity.class, launcherIntent());

		// Robolectric only records the splash request, so the next started activity names it.
		assertEquals(AdActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(START, shadowOf(page(main)).getLastLoadedUrl());
		WebSettings settings = page(main).getSettings();
		// Only the suffix of the user agent is checked; the rest of the string may be anything.
		assertTrue(settings.getUserAgentString().endsWith(" Sample-Web-App"));
		assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getDatabaseEnabled());
	}

	@Test
	public void startPageFollowsTheDeviceLanguage() {
		// The qualifiers set the locale for activities started afterwards: "de" gives the _de page
		// and "fr" gives the default page.
		RuntimeEnvironment.setQualifiers("de");
		assertEquals(OTHER, shadowOf(page(start(MainActivity.class, launcherIntent()))).getLastLoadedUrl());
		RuntimeEnvironment.setQualifiers("fr");
		assertEquals(START, shadowOf(page(start(MainActivity.class, launcherIntent()))).getLastLoadedUrl());
	}

	@Test
	public void linksStayInTheWebViewAndTitleShowsProgress() {
		MainActivity main = start(MainActivity.class, launcherIntent());
		WebView page = page(main);

		// The client returns false, yet the shadow records OTHER as loaded, so the client itself
		// loads the link into this WebView.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, OTHER));
		assertEquals(OTHER, shadowOf(page).getLastLoadedUrl());

		shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
		// Below 100 the title shows the progress, so 40 gives " Loading... 40"; at 100 the title
		// goes back to the app name.
		assertEquals(" Loading... 40", main.getTitle().toString());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
	}

	/** Starts the app with the two help pages in the WebView's history, as its renderer keeps it. */
	private static MainActivity startWithHistory() {
		MainActivity main = start(MainActivity.class, launcherIntent());
		// After both pushes OTHER is the current entry and START is one step back, so back is
		// possible and forward is not.
		shadowOf(page(main)).pushEntryToHistory(START);
		shadowOf(page(main)).pushEntryToHistory(OTHER);
		return main;
	}

	@Test
	public void menuMovesThroughHistory() {
		MainActivity main = startWithHistory();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		MenuItem back = menu.findItem(R.id.but_back);
		MenuItem forward = menu.findItem(R.id.but_forward);

		// onPrepareOptionsMenu sets each item's enabled state from whether the WebView can go back
		// or forward.
		main.onPrepareOptionsMenu(menu);
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());

		main.onOptionsItemSelected(back);
		assertEquals(START, page(main).getUrl());
		main.onPrepareOptionsMenu(menu);
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());

		main.onOptionsItemSelected(forward);
		assertEquals(OTHER, page(main).getUrl());

		main.onOptionsItemSelected(menu.findItem(R.id.but_exit));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backKeyGoesBackThenAsksToExit() {
		MainActivity main = startWithHistory();

		// While there is history, back steps back in the WebView and shows no dialog. Only when no
		// history is left does back ask to exit.
		main.onBackPressed();
		assertEquals(START, page(main).getUrl());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		main.onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void exitDialogNoStaysYesEndsTheProcess() {
		MainActivity main = start(MainActivity.class, launcherIntent());
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.already_going), shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets any work posted by the click run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing() || main.isFinishing());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SecurityManager previous = System.getSecurityManager();
		// Turns System.exit into a SecurityException that carries the status, so the test JVM
		// keeps running. The empty checkPermission lets every other action go through, including
		// putting the old manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The exit happens only when the looper runs the posted work, and its status must be
			// 0.
			assertEquals("exit 0", assertThrows(SecurityException.class,
					() -> shadowOf(Looper.getMainLooper()).idle()).getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		// By the time of the exit, the activity has destroyed its WebView and is finishing.
		assertTrue(shadowOf(page(main)).wasDestroyCalled() && main.isFinishing());
	}

	@Test
	public void bannerIsPlacedByItsPage() throws Exception {
		WebView banner = startBanner();

		assertEquals("http://apps.example/apps/1148/get", shadowOf(banner).getLastLoadedUrl());
		int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, banner.getLayoutParams().width);
		// The height keeps a 50 to 320 ratio to the width, in integer division: a screen 1080
		// pixels wide gives 1080 * 50 / 320 = 168.
		assertEquals(width * 50 / 320, banner.getLayoutParams().height);
		assertEquals(" ALIGN_PARENT_BOTTOM CENTER_HORIZONTAL", rules(banner));
	}

	@Test
	public void bannerRulesFollowEachLetter() throws Exception {
		bannerPage = bannerPage("t", "l", "1");
		// "t" and "l" give top-left; "c" as layouty centres vertically, and "r" as layoutx aligns
		// right.
		assertEquals(" ALIGN_PARENT_LEFT ALIGN_PARENT_TOP", rules(startBanner()));
		bannerPage = bannerPage("c", "r", "1");
		assertEquals(" ALIGN_PARENT_RIGHT CENTER_VERTICAL", rules(startBanner()));
	}

	@Test
	public void bannerIsUnplacedWhenRuleIsZeroOrPageUnread() throws Exception {
		bannerPage = bannerPage("t", "l", "0");
		assertEquals(" none", rules(startBanner()));
		// With a 500 answer the page's fields go unread; the banner is still added, but with no
		// rules.
		bannerPage = null;
		assertEquals(" none", rules(startBanner()));
	}

	@Test
	public void removeBannerTakesItOffTheScreen() throws Exception {
		MainActivity main = start(MainActivity.class, launcherIntent());
		RelativeLayout layout = (RelativeLayout) page(main).getParent();
		// Banner is an inner class, so it needs the MainActivity instance. Its WebView appears in
		// the layout only later, which is why the test waits.
		MainActivity.Banner banner = main.new Banner("http://apps.example/apps/1148/get", layout);
		assertTrue(waitFor(() -> layout.indexOfChild(banner.webview) != -1));

		banner.removeBanner();
		// removeBanner takes the WebView out at once; no looper run is needed.
		assertEquals(-1, layout.indexOfChild(banner.webview));
	}

	@Test
	public void bannerWidthIsScreenHeightInLandscape() throws Exception {
		// With landscape qualifiers and a 90-degree rotation, the banner width follows the
		// display's height.
		RuntimeEnvironment.setQualifiers("land");
		Display display = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay();
		shadowOf(display).setRotation(Surface.ROTATION_90);
		assertEquals(display.getHeight(), startBanner().getLayoutParams().width);
	}

	@Test
	public void noNetworkNoBannerAndSplashClosesAtOnce() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Both mobile and Wi-Fi are set to disconnected, so no network type reports a connection.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		MainActivity main = start(MainActivity.class, launcherIntent());
		// banner() returns null only after waitFor's full wait of about five seconds.
		assertNull(banner(main));

		// Without a network the splash finishes in onCreate, so start() never resumes it.
		assertTrue(start(AdActivity.class, shadowOf(main).getNextStartedActivity()).isFinishing());
	}
}
