package com.fendenix.poool.billliard1.utils;

import static com.fendenix.poool.billliard1.utils.RemoteConfigTest.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.fendenix.poool.billliard1.Device;
import com.fendenix.poool.billliard1.GameActivity;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class InterstitialTest {

	/**
	 * Part of the tracker hit logged each time an interstitial is shown; counted with hits.
	 */
	private static final String SHOWN = "&ec=int, &ea=shown";

	@After
	public void resetNetworks() {
		// These failure switches are static and outlive a test, so each is reset; -1 turns the
		// InterstitialAd failure off.
		InterstitialAd.failWithCode = -1;
		com.facebook.ads.AdView.fail = false;
	}

	/** The game that ends turn 2 brings an interstitial, the configured 1000 ms after it. */
	@Test
	public void interstitialShowsAfterAGameOnItsTurn() throws Exception {
		Device d = BannerAdTest.start();
		// turnCount 1 makes the next ended game the second, the turn that queues an interstitial.
		ReflectionHelpers.setStaticField(GameActivity.class, "turnCount", 1);
		// 0 puts the last show far in the past, so the minimum wait cannot hold this one back.
		AdScheduler.lastInterstitialShownAt = 0;
		BannerAdTest.endGame(d);
		// Nothing yet: the show comes only after the configured delay.
		assertEquals(0, hits(SHOWN));
		// Up to 10 s of looper time in 200 ms steps.
		for (int i = 0; i < 50 && hits(SHOWN) == 0; i++)
			d.waitMs(200);
		assertEquals(1, hits(SHOWN));
		d.close();
	}

	/** Exit shows one, but never sooner than the configured 30 s after the last. */
	@Test
	public void interstitialWaitsTheConfiguredTimeAfterTheLast() throws Exception {
		Device d = BannerAdTest.start();
		AdScheduler s = awaitLoaded(d);
		AdScheduler.lastInterstitialShownAt = System.currentTimeMillis() - 29000;
		exit(d);
		assertEquals(0, hits(SHOWN));
		AdScheduler.lastInterstitialShownAt = System.currentTimeMillis() - 30500;
		exit(d);
		assertEquals(1, hits(SHOWN));
		d.waitMs(100);
		assertTrue(s.loaded); // the next one is loaded at once ...
		exit(d);
		assertEquals(1, hits(SHOWN)); // ... but waits
		d.close();
	}

	@Test
	public void requestedInterstitialShowsWhenLoadedUnlessCancelled() throws Exception {
		Device d = BannerAdTest.start();
		AdScheduler s = awaitLoaded(d);
		// The reload after a show fails with both ids: nothing is loaded, the error is named.
		failReload(d, s);
		assertEquals(2, hits("&ea=fail_No fill"));
		// A requested one shows as soon as it has loaded.
		AdScheduler.lastInterstitialShownAt = 0;
		exit(d);
		assertEquals(2, hits(SHOWN));

		// A Facebook banner request preloads one.
		failReload(d, s);
		int requests = hits("&ea=req");
		// A stack holding only F makes the helper attach the Facebook banner.
		App.bannerStack = new java.util.ArrayList<String>(java.util.Arrays.asList("F"));
		new BannerAdHelper().attachActivity(d.activity);
		d.waitMs(100);
		assertEquals(requests + 1, hits("&ea=req"));
		assertTrue(s.loaded);

		// A request pending when the activity pauses is dropped.
		failReload(d, s);
		AdScheduler.lastInterstitialShownAt = 0;
		d.key(KeyEvent.KEYCODE_BACK);
		d.find("btn_yes").performClick();
		d.controller.pause();
		d.waitMs(100);
		d.controller.resume();
		d.waitMs(100);
		assertTrue(s.loaded);
		assertEquals(4, hits(SHOWN));

		// So is the one queued after a game: shown only when no pause comes in between.
		d.run("click btn_yes");
		// The first round pauses between the game and its queued show, so the count stays at 4;
		// the second does not, giving 5.
		for (boolean pause : new boolean[] { true, false }) {
			ReflectionHelpers.setStaticField(GameActivity.class, "turnCount", 1);
			ReflectionHelpers.callInstanceMethod(d.activity, "advanceTurn");
			if (pause) {
				d.controller.pause();
				d.controller.resume();
			}
			// 1300 ms covers the configured 1000 ms delay after a game.
			d.waitMs(1300);
			assertEquals(pause ? 4 : 5, hits(SHOWN));
		}
		d.close();
	}

	/** Restart shows one only when none was shown in that round, and drops the one queued. */
	@Test
	public void restartShowsOneWhenNoneWasShownInTheRound() throws Exception {
		Device d = BannerAdTest.start();
		awaitLoaded(d);
		// With no minimum wait, only the once-per-round rule can stop a show.
		AdScheduler.minWaitBetweenInterstitialsMs = 0;
		exit(d);
		assertEquals(1, hits(SHOWN));
		// One was already shown in this round, so restart shows none.
		restart(d);
		assertEquals(1, hits(SHOWN));
		ReflectionHelpers.setStaticField(GameActivity.class, "turnCount", 1);
		ReflectionHelpers.callInstanceMethod(d.activity, "advanceTurn");
		// Nothing shown since the last round; restart shows one and drops the queued one, so the
		// count rises by one, not two.
		restart(d);
		d.waitMs(1300);
		assertEquals(2, hits(SHOWN));
		d.close();
	}

	/** Shows one (any wait passed) whose reload then fails. */
	private static void failReload(Device d, AdScheduler s) throws Exception {
		// 3 is AdMob's no-fill error code, logged as fail_No fill.
		InterstitialAd.failWithCode = 3;
		AdScheduler.lastInterstitialShownAt = 0;
		exit(d);
		assertFalse(s.loaded);
		InterstitialAd.failWithCode = -1;
	}

	/** Back, Exit, then a one-player game again. */
	private static void exit(Device d) throws Exception {
		d.key(KeyEvent.KEYCODE_BACK);
		d.run("click btn_yes");
		d.run("click btn_yes");
	}

	private static void restart(Device d) throws Exception {
		d.key(KeyEvent.KEYCODE_BACK);
		d.run("click btn_restart_game");
		d.waitMs(100);
	}

	private static AdScheduler awaitLoaded(Device d) {
		// The scheduler is a private static of GameActivity, so it is read by reflection.
		AdScheduler s = ReflectionHelpers.getStaticField(GameActivity.class, "adScheduler");
		for (int i = 0; i < 50 && !s.loaded; i++)
			d.waitMs(100);
		assertTrue(s.loaded);
		return s;
	}
}
