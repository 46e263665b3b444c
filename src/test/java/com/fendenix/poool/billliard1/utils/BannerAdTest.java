/*
 * Tests the banner chain with the Facebook, MoPub and AdMob banner views, whose static fail flags
 * and AdMob failWithCode decide whether each load fails; the after hook clears them.
 * App.bannerStack lists network letters in the order BannerAdHelper.showBanner tries them, and
 * each check reads which child class of llt_banner is visible after a short wait. Games are
 * started after the remote config arrives and ended through the Device helper.
 */
package com.fendenix.poool.billliard1.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.fendenix.poool.billliard1.Device;
import com.fendenix.poool.billliard1.GameActivity;
import com.fendenix.poool.billliard1.R;
import com.fendenix.poool.billliard1.physics.Ball;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BannerAdTest {

	@After
	public void resetNetworks() {
		com.facebook.ads.AdView.fail = false;
		MoPubView.fail = false;
		// -1 lets AdMob load, as the F|P|M case with both others failing shows.
		AdView.failWithCode = -1;
	}

	/** The game that ends turn 3 (maxAdShows) shows a banner: here AdMob's, as F and P fail. */
	@Test
	public void bannerShowsWhenAGameEndsOnItsTurn() throws Exception {
		Device d = start();
		// With turnCount at 2, the game ended next is the one whose turn shows a banner.
		ReflectionHelpers.setStaticField(GameActivity.class, "turnCount", 2);
		com.facebook.ads.AdView.fail = true;
		MoPubView.fail = true;
		endGame(d);
		// Gives the ad views time to report their load results.
		d.waitMs(300);
		ViewGroup banner = d.activity.findViewById(R.id.llt_banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("com.google.android.gms.ads.AdView", shown(banner));
		d.close();
	}

	@Test
	public void bannerFallsBackAlongTheBannerStack() throws Exception {
		Device d = start();
		// With F|P|M, each failing network hands on to the next: Facebook, then MoPub, then AdMob.
		assertEquals("com.facebook.ads.AdView", show(d, "F|P|M", false, false, -1));
		assertEquals("com.mopub.mobileads.MoPubView", show(d, "F|P|M", true, false, -1));
		assertEquals("com.google.android.gms.ads.AdView", show(d, "F|P|M", true, true, -1));
		// AdMob failing with code 3 as well leaves no visible banner.
		assertEquals("", show(d, "F|P|M", true, true, 3));
		// M is AdMob here: failing with code 2, the helper moves on to F.
		assertEquals("com.facebook.ads.AdView", show(d, "M|F", false, false, 2));
		// L and C yield no banner and are passed over to MoPub, and the stack itself is left
		// unchanged.
		assertEquals("com.mopub.mobileads.MoPubView", show(d, "L|C|P|M", false, false, -1));
		assertEquals(Arrays.asList("L", "C", "P", "M"), App.bannerStack);
		d.close();
	}

	/** A helper attached to a second activity shows its banner there, and again after onDestroy. */
	@Test
	public void helperShowsItsBannerInTheActivityItWasLastAttachedToAndAfterDestroy() throws Exception {
		Device d = start();
		// A stack of just M, so only AdMob is tried.
		App.bannerStack = new ArrayList<String>(Arrays.asList("M"));
		BannerAdHelper helper = new BannerAdHelper();
		helper.attachActivity(d.activity);
		d.waitMs(100);
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		other.setContentView(R.layout.main);
		ViewGroup banner = other.findViewById(R.id.llt_banner);
		// Re-attaching moves the helper to the second activity, whose own banner layout receives
		// the ad.
		helper.attachActivity(other);
		helper.showBanner(other);
		d.waitMs(100);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("com.google.android.gms.ads.AdView", shown(banner));

		// onDestroy takes the shown banner out, yet a later showBanner still fills the layout
		// again.
		helper.onDestroy();
		assertEquals("", shown(banner));
		helper.showBanner(other);
		d.waitMs(100);
		assertEquals("com.google.android.gms.ads.AdView", shown(banner));
		d.close();
	}

	/** A fresh helper asked to show a banner with this stack and these networks failing. */
	private static String show(Device d, String stack, boolean facebookFails, boolean mopubFails, int admobCode) {
		App.bannerStack = new ArrayList<String>(Arrays.asList(stack.split("\\|")));
		com.facebook.ads.AdView.fail = facebookFails;
		MoPubView.fail = mopubFails;
		AdView.failWithCode = admobCode;
		ViewGroup banner = d.activity.findViewById(R.id.llt_banner);
		// Clears earlier attempts so shown() reports only this one.
		banner.removeAllViews();
		new BannerAdHelper().showBanner(d.activity);
		d.waitMs(100);
		return shown(banner);
	}

	/**
	 * Concatenates the class names of visible children, giving an empty string when none are
	 * shown.
	 */
	private static String shown(ViewGroup banner) {
		String names = "";
		for (int i = 0; i < banner.getChildCount(); i++)
			if (banner.getChildAt(i).getVisibility() == View.VISIBLE)
				names += banner.getChildAt(i).getClass().getName();
		return names;
	}

	/** A one-player game, with the config in. */
	static Device start() throws Exception {
		Device d = new Device();
		RemoteConfigTest.awaitConfig(d);
		d.run("click btn_yes");
		return d;
	}

	/** Pockets every object ball and strikes: the game ends on its ball thread. */
	static void endGame(Device d) throws Exception {
		// Iterates a copy of the ball list and flags every ball without removeOnPocket as
		// pocketed.
		for (Ball b : new ArrayList<Ball>(d.game().balls))
			if (!b.removeOnPocket)
				b.pocketed = true;
		// The tap at (720, 400) strikes, and the game then ends on its ball thread.
		d.run("tap 720 400");
		// Polls up to 100 times at 200 ms, about 20 seconds, for dialogType 2, which the asserts
		// take as the end-of-game dialog.
		for (int i = 0; i < 100 && (Integer) ReflectionHelpers.getField(d.activity, "dialogType") != 2; i++)
			d.waitMs(200);
		assertEquals(2, (int) (Integer) ReflectionHelpers.getField(d.activity, "dialogType"));
	}
}
