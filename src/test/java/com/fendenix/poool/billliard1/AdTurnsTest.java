package com.fendenix.poool.billliard1;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fendenix.poool.billliard1.utils.BannerAdHelper;
import com.fendenix.poool.billliard1.utils.RemoteConfigTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Which finished game and which back press bring an ad, with the stand-in config (interstitial
 * every 3rd game from the 2nd, back-press banner every 3rd from the 2nd) and the fixed game-end
 * banner (every 4th game from the 3rd).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AdTurnsTest {

	/** A: ads prepared (prepareAds), I: interstitial queued, B: banner shown, P: banner preloaded. */
	@Test
	public void gameEndTurns() throws Exception {
		Device d = start();
		GameActivity a = d.activity;
		Handler handler = ReflectionHelpers.getField(a, "handler2");
		Runnable showAd = ReflectionHelpers.getField(a, "showAdTask");
		ViewGroup banner = a.findViewById(R.id.llt_banner);
		String got = "";
		for (int turn = 1; turn <= 12; turn++) {
			String s = "";
			// Each turn starts from the counter value it would have after turn - 1 games, whatever
			// earlier turns did.
			ReflectionHelpers.setStaticField(GameActivity.class, "turnCount", turn - 1);
			// "A" counts only a manager that prepareAds itself created.
			ReflectionHelpers.setField(a, "adManager", null);
			ReflectionHelpers.callInstanceMethod(a, "prepareAds");
			if (a.getAdManager() != null)
				s += "A";
			// advanceTurn also starts with no manager, so any banner it shows comes from that
			// call.
			ReflectionHelpers.setField(a, "adManager", null);
			ReflectionHelpers.callInstanceMethod(a, "advanceTurn");
			d.idle();
			// The queued task is only checked and then removed, so it never runs into a later
			// turn.
			if (handler.hasCallbacks(showAd))
				s += "I";
			handler.removeCallbacks(showAd);
			BannerAdHelper m = a.getAdManager();
			if (banner.getVisibility() == View.VISIBLE)
				s += "B";
			else if (m != null && m.isAdReady())
				s += "P";
			// Hidden so the next turn reads visibility from scratch.
			if (m != null)
				m.hideBanners();
			got += " " + turn + (s.isEmpty() ? "-" : s);
		}
		// "I" falls on 2, 5, 8 and 11, and "A" on 3, 7 and 11, matching the class comment.
		assertEquals(" 1- 2I 3AB 4- 5I 6P 7AB 8I 9- 10P 11AI 12-", got);
		d.close();
	}

	/** B: banner shown with the quit dialog, P: banner preloaded; "!" if Cancel left it shown. */
	@Test
	public void backPressTurns() throws Exception {
		Device d = start();
		GameActivity a = d.activity;
		ViewGroup banner = a.findViewById(R.id.llt_banner);
		String got = "";
		for (int press = 1; press <= 9; press++) {
			// Each press starts from the count it would have after press - 1 presses.
			ReflectionHelpers.setStaticField(GameActivity.class, "actionCount", press - 1);
			ReflectionHelpers.setField(a, "adManager", null);
			d.key(KeyEvent.KEYCODE_BACK);
			d.idle();
			String s = banner.getVisibility() == View.VISIBLE ? "B" : a.getAdManager().isAdReady() ? "P" : "-";
			// btn_no is Cancel on the quit dialog.
			d.run("click btn_no");
			if (banner.getVisibility() == View.VISIBLE)
				s += "!";
			got += " " + press + s;
		}
		// "B" falls on presses 2, 5 and 8, every third press from the second.
		assertEquals(" 1P 2B 3- 4P 5B 6- 7P 8B 9-", got);
		d.close();
	}

	private static Device start() throws Exception {
		Device d = new Device();
		// The config must be applied first, since it sets the ad turn counts.
		RemoteConfigTest.awaitConfig(d);
		// btn_yes on the first dialog starts a game.
		d.run("click btn_yes");
		return d;
	}
}
