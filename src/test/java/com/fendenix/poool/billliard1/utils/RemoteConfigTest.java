/*
 * Tests how the App fetches, stores and applies its remote config, and how the activity waits for
 * it. Private App members (saveConfig, followRedirects, configThread, configApplied) are reached
 * by reflection. Results are read back from App.prefs and from static fields of App and
 * AdScheduler. hits counts Tracker log lines and is also used by InterstitialTest. Each test first
 * calls awaitConfig, so the App's own fetch has ended before the test resets or reads the state it
 * writes.
 */
package com.fendenix.poool.billliard1.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.fendenix.poool.billliard1.Device;
import com.fendenix.poool.billliard1.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RemoteConfigTest {

	@Test
	public void configIsFetchedFromTheStandInServerAndApplied() throws Exception {
		Device d = new Device();
		// With a Device, awaitConfig runs the activity's looper while it polls, so the activity
		// can react to the config result.
		awaitConfig(d);
		d.waitMs(200);
		assertEquals(1, hits("&ea=cfg_ok"));
		// configPrefs lists the keys in KEYS order, so this compares every stored config value at
		// once.
		assertEquals("{med_stack_interst=F|P|M|L|C, med_stack_banner=F|P|M, M_adId=none, sMinWaitBetweenInterst=30000,"
				+ " sShowInterstAfterLevelMs=1000, sShowInterstAfterLevelFreq=3, sShowInterstAfterLevelN=2,"
				+ " sShowIntAfterProgressbarMs=0, keyEuPopupType=1, sPauseBannerFreq=3, sPauseBannerAfterN=2}", configPrefs());
		assertEquals(Arrays.asList("F", "P", "M"), App.bannerStack);
		assertEquals(Arrays.asList("F", "P", "M", "L", "C"), App.interstitialStack);
		// The seven statics are joined into one string so a failure shows them all. Their values
		// match sMinWaitBetweenInterst, sShowInterstAfterLevelMs, Freq, N,
		// sShowIntAfterProgressbarMs, sPauseBannerFreq and sPauseBannerAfterN above: 30000, 1000,
		// 3, 2, 0, 3, 2.
		assertEquals("30000 1000 3 2 0 3 2", AdScheduler.minWaitBetweenInterstitialsMs + " " + AdScheduler.nextAdDelayMillis + " "
				+ AdScheduler.maxNetworkCount + " " + AdScheduler.maxWaitCount + " " + AdScheduler.showInterstitialAfterProgressbarMs
				+ " " + AdScheduler.maxAdFailures + " " + AdScheduler.maxAdLoads);
		assertEquals(1, App.euPopupType);
		assertEquals("ca-app-pub-0000000000000000/0000000000", AdScheduler.primaryAdUnitId);
		// The spinner being gone and the "Game type" text showing mean the activity has moved past
		// its wait for the config.
		assertEquals(View.GONE, d.activity.findViewById(R.id.marker_progress).getVisibility());
		assertTrue(d.texts(), d.texts().contains("Game type"));
		d.close();
	}

	/** The activity waits with its spinner until the config is in, or about 3.7 s of looper time. */
	@Test
	public void activityWaitsForTheConfigWithItsSpinner() throws Exception {
		// With no Device yet, awaitConfig sleeps on the test thread, letting the App's own fetch
		// end so it cannot undo the reset that notLoaded makes.
		awaitConfig(null);
		notLoaded();
		Device d = new Device();
		View spinner = d.activity.findViewById(R.id.marker_progress);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// 3300 ms is short of the wait, and 3300 + 800 = 4100 ms is past it, so the timeout is
		// bracketed from both sides.
		d.waitMs(3300);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertNull(d.game());
		d.waitMs(800);
		assertEquals(View.GONE, spinner.getVisibility());
		assertNotNull(d.game());
		assertTrue(d.texts(), d.texts().contains("Game type"));
		assertEquals(1, hits("&ea=cfg_timeout"));
		d.close();

		// The config arrives while the activity waits: it starts at once.
		notLoaded();
		d = new Device();
		spinner = d.activity.findViewById(R.id.marker_progress);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// finishConfig is called directly, with the result name a successful fetch logs. 200 ms of
		// looper time lets the waiting activity start.
		App.finishConfig("cfg_ok");
		d.waitMs(200);
		assertEquals(View.GONE, spinner.getVisibility());
		assertTrue(d.texts(), d.texts().contains("Game type"));
		d.close();
	}

	@Test
	public void saveConfigStoresEachLineUnderItsKeyOrNothing() throws Exception {
		awaitConfig(null);
		// Line order is the interstitial stack, the banner stack, the ad id, then eight numbers,
		// one for each KEYS entry from sMinWaitBetweenInterst on. "X|Y" and "Z" name no known
		// network, so F|P|M|L|C and F|P|M are stored instead.
		save("X|Y\nZ\nid\n5000\n200\n4\n1\n7\n2\n6\n9\n");
		// Stacks naming no known network get the defaults; each number goes to its own key.
		assertEquals("{med_stack_interst=F|P|M|L|C, med_stack_banner=F|P|M, M_adId=id, sMinWaitBetweenInterst=5000,"
				+ " sShowInterstAfterLevelMs=200, sShowInterstAfterLevelFreq=4, sShowInterstAfterLevelN=1,"
				+ " sShowIntAfterProgressbarMs=7, keyEuPopupType=2, sPauseBannerFreq=6, sPauseBannerAfterN=9}", configPrefs());
		// A stack naming at least one known network is stored as given, unknown entries included:
		// "M|X" stays "M|X".
		save("M|X\nP\nid2\n5000\n200\n4\n1\n7\n2\n6\n9\n");
		assertEquals("M|X P", App.prefs.getString("med_stack_interst", null) + " " + App.prefs.getString("med_stack_banner", null));

		// A line that is not a number, or a missing line, leaves the preferences as they were.
		String before = configPrefs();
		// The first input has "four" as its seventh line, the second ends after six lines. Both
		// must throw, and no key may change, not even those the earlier lines would have set.
		for (String bad : new String[] { "F\nF\nnew\n1\n2\n3\nfour\n5\n1\n6\n7\n", "F\nF\nnew\n1\n2\n3\n" }) {
			try {
				save(bad);
				fail("accepted " + bad);
			} catch (RuntimeException expected) {
			}
			assertEquals(before, configPrefs());
		}
	}

	/** followRedirects: cookie and referer carried on 301/302/303, other codes stop, at most six hops. */
	@Test
	public void redirectsAreFollowedWithCookieAndRefererUpToSixHops() throws Exception {
		awaitConfig(null); // the App's own fetch has turned off automatic redirects
		final List<String> seen = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which base then reads back from the bound
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final String base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			synchronized (seen) {
				seen.add(path + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie") + " referer="
						+ exchange.getRequestHeaders().getFirst("Referer"));
			}
			// Each route is {status, next path, Set-Cookie value or null}. /a to /d use 302, 301
			// and 303, while /d answers 307, which must not be followed.
			HashMap<String, Object[]> routes = new HashMap<String, Object[]>();
			routes.put("/a", new Object[] { 302, "/b", "s=1" });
			routes.put("/b", new Object[] { 301, "/c", "s=2" });
			routes.put("/c", new Object[] { 303, "/d", "s=3" });
			routes.put("/d", new Object[] { 307, "/e", null });
			Object[] r = routes.get(path);
			// /loopN always redirects to /loop(N+1) with cookie n=N, an endless chain that only
			// the hop limit can stop.
			if (path.startsWith("/loop"))
				r = new Object[] { 302, "/loop" + (Integer.parseInt(path.substring(5)) + 1), "n=" + path.substring(5) };
			if (r != null) {
				exchange.getResponseHeaders().add("Location", base + r[1]);
				if (r[2] != null)
					exchange.getResponseHeaders().add("Set-Cookie", (String) r[2]);
			}
			// Unknown paths get 200, and a length of -1 sends headers with no body.
			exchange.sendResponseHeaders(r == null ? 200 : (Integer) r[0], -1);
			exchange.close();
		});
		server.start();
		try {
			HttpURLConnection end = follow(base + "/a");
			assertEquals(base + "/d", end.getURL().toString());
			assertEquals(307, end.getResponseCode());
			String site = GameConfig.siteUrl;
			// The first request carries neither cookie nor referer. The first hop's referer is
			// GameConfig.siteUrl, not /a, and later hops use the previous URL. Each hop carries
			// only the cookie set by the response just before it.
			assertEquals(Arrays.asList("/a cookie=null referer=null", "/b cookie=s=1 referer=" + site,
					"/c cookie=s=2 referer=" + base + "/b", "/d cookie=s=3 referer=" + base + "/c"), seen);

			seen.clear();
			end = follow(base + "/loop0");
			// Only /loop0 to /loop5 are requested. The connection for /loop6 is returned without
			// being sent, which is the six-hop limit.
			assertEquals(6, seen.size());
			assertEquals(base + "/loop6", end.getURL().toString());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Opens a connection with its own redirects off and hands it to App's private followRedirects,
	 * which returns the connection it stopped on. Checked exceptions from URL or openConnection
	 * are rethrown unchecked.
	 */
	private static HttpURLConnection follow(String url) {
		HttpURLConnection con;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Without this, HttpURLConnection could follow hops itself, and followRedirects would not
		// see them or add its cookie and referer.
		con.setInstanceFollowRedirects(false);
		return ReflectionHelpers.callInstanceMethod(App.class, RuntimeEnvironment.getApplication(), "followRedirects",
				ClassParameter.from(HttpURLConnection.class, con));
	}

	/**
	 * Feeds the lines to the private saveConfig as a byte stream in the platform's default
	 * charset.
	 */
	private static void save(String lines) {
		ReflectionHelpers.callInstanceMethod(App.class, RuntimeEnvironment.getApplication(), "saveConfig",
				ClassParameter.from(InputStream.class, new ByteArrayInputStream(lines.getBytes())));
	}

	/**
	 * Same order as the lines saveConfig reads, as the tests above show.
	 */
	private static final String[] KEYS = { "med_stack_interst", "med_stack_banner", "M_adId", "sMinWaitBetweenInterst",
			"sShowInterstAfterLevelMs", "sShowInterstAfterLevelFreq", "sShowInterstAfterLevelN", "sShowIntAfterProgressbarMs",
			"keyEuPopupType", "sPauseBannerFreq", "sPauseBannerAfterN" };

	/**
	 * Uses getAll, so a key never written shows as null rather than a default.
	 */
	private static String configPrefs() {
		List<String> out = new ArrayList<String>();
		for (String key : KEYS)
			out.add(key + "=" + App.prefs.getAll().get(key));
		return "{" + String.join(", ", out) + "}";
	}

	/** As if the config were not in yet. */
	private static void notLoaded() {
		// configApplied is set by reflection and the other two flags directly. Clearing all three
		// makes the next Device wait for the config again.
		ReflectionHelpers.setStaticField(App.class, "configApplied", false);
		App.configLoaded = false;
		App.launchedBefore = false;
	}

	/**
	 * Counts Tracker log items whose message contains part anywhere, so a short fragment such as
	 * "&ea=req" matches every event with it.
	 */
	public static int hits(String part) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
			if (item.msg.contains(part))
				n++;
		return n;
	}

	/** Until this test's config fetch has ended (its config hit sent, its thread gone). */
	public static void awaitConfig(Device d) throws Exception {
		// Up to 100 tries 200 ms apart, about 20 s, then the test fails.
		for (int i = 0; i < 100; i++) {
			Thread t = ReflectionHelpers.getStaticField(App.class, "configThread");
			// A "&ec=cfg," hit alone is not enough: the fetch thread must also be gone or never
			// set, so it can no longer change state.
			if (hits("&ec=cfg,") > 0 && (t == null || !t.isAlive()))
				return;
			if (d != null)
				d.waitMs(200);
			else
				Thread.sleep(200);
		}
		fail("no config");
	}
}
