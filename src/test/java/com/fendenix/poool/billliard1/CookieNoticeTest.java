/*
 * Robolectric tests of the cookie notice. They check whether GameActivity shows the bottom banner,
 * the consent dialog or nothing, depending on App.euPopupType, screen size, region and whether ads
 * are on. They also check that each way of dismissing the notice saves sHasShownEuPopup. Each
 * scenario goes through startAdsOn, which clears that preference and sets the statics before a
 * Device is created. restore puts the default time zone and the notice type back after every test.
 * Region comes from the shadowed TelephonyManager and the default time zone.
 */
package com.fendenix.poool.billliard1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.NetworkUtils;
import com.fendenix.poool.billliard1.utils.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.TimeZone;

/** Offline, so the notice type is the one the test sets (no config arrives later). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", application = CookieNoticeTest.OfflineApp.class)
public class CookieNoticeTest {

	/**
	 * Preference key read straight from App.prefs to check that a dismissal was recorded.
	 */
	private static final String SHOWN = "sHasShownEuPopup";
	/**
	 * Captured when JUnit creates the instance for a test, before that test changes the zone, so
	 * restore can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/** TestApp offline for this class only. */
	public static class OfflineApp extends TestApp {
		@Override
		public void onCreate() {
			// online is false only around super.onCreate, so the app starts offline and no config
			// replaces the type the test sets. finally turns it back on even if onCreate throws.
			online = false;
			try {
				super.onCreate();
			} finally {
				online = true;
			}
		}
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
		// The small-screen case changes the type to 2 and tests set it freely, so it is reset for
		// the next test.
		App.euPopupType = 1;
	}

	@Test
	public void bannerInEuropeShowsOnceUntilClicked() throws Exception {
		phone().setSimCountryIso("de");
		Device device = start(1);
		assertEquals(View.VISIBLE, banner(device));
		device.run("click btn_cookie_banner");
		assertEquals(View.GONE, banner(device));
		assertTrue(App.prefs.getBoolean(SHOWN, false));
		device.close();
		// Cleared so the second Device starts like a fresh launch again. The banner staying gone
		// then shows that the saved flag alone keeps it hidden.
		App.launchedBefore = false;
		device = new Device();
		assertEquals(View.GONE, banner(device));
		device.close();
	}

	@Test
	public void typeScreenRegionAndAdsChooseTheNotice() throws Exception {
		phone().setSimCountryIso("de");
		// type 2: the dialog, OK saves
		Device device = start(2);
		assertEquals(View.GONE, banner(device));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The consent dialog's OK is its neutral button.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		device.idle();
		assertFalse(dialog.isShowing());
		assertTrue(App.prefs.getBoolean(SHOWN, false));
		device.close();
		// type 1 on a small screen: the dialog instead, and the type becomes 2
		Resources res = App.getContext().getResources();
		Configuration normal = new Configuration(res.getConfiguration());
		Configuration small = new Configuration(normal);
		// Swaps only the size bits of screenLayout for SMALL and keeps the other layout flags.
		small.screenLayout = (small.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK) | Configuration.SCREENLAYOUT_SIZE_SMALL;
		res.updateConfiguration(small, res.getDisplayMetrics());
		try {
			device = start(1);
		} finally {
			res.updateConfiguration(normal, res.getDisplayMetrics());
		}
		assertEquals(View.GONE, banner(device));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(2, App.euPopupType);
		device.close();
		// ads off: none
		ShadowAlertDialog.reset();
		App.launchedBefore = true;
		device = startAdsOn(1, false);
		assertEquals(View.GONE, banner(device));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		device.close();
		// outside Europe: none
		phone().setSimCountryIso("us");
		phone().setNetworkCountryIso("us");
		// SIM, network country and time zone all point outside Europe, since any one of them alone
		// can place the device in Europe.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		device = start(2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		device.close();
	}

	@Test
	public void backDialogCancelAndOtherDialogsSaveToo() throws Exception {
		phone().setSimCountryIso("de");
		// back on the banner: hides it and saves, the game type dialog stays
		Device device = start(1);
		device.run("key BACK");
		assertEquals(View.GONE, banner(device));
		assertTrue(App.prefs.getBoolean(SHOWN, false));
		assertTrue(device.activity.isDialogShowing());
		assertFalse(device.activity.isFinishing());
		device.close();
		// the game type dialog closing
		device = start(1);
		device.run("click btn_yes");
		assertEquals(View.GONE, banner(device));
		assertTrue(App.prefs.getBoolean(SHOWN, false));
		device.close();
		// back on the consent dialog cancels it
		device = start(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A full back press, down then up, on the dialog itself. It is expected to cancel the
		// dialog and still save the flag.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		device.idle();
		assertFalse(dialog.isShowing());
		assertTrue(App.prefs.getBoolean(SHOWN, false));
		device.close();
	}

	@Test
	public void europeIsFoundBySimThenNetworkThenTimeZone() {
		ShadowTelephonyManager phone = phone();
		Context ctx = RuntimeEnvironment.getApplication();
		phone.setSimCountryIso("gb");
		assertTrue(NetworkUtils.isInEurope(ctx));
		phone.setSimCountryIso("us");
		phone.setNetworkCountryIso("fr");
		// The network country counts with a GSM phone type. The CDMA step below shows it is
		// ignored otherwise.
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		assertTrue("network country", NetworkUtils.isInEurope(ctx));
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertFalse("no network country on CDMA", NetworkUtils.isInEurope(ctx));
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
		assertTrue("time zone", NetworkUtils.isInEurope(ctx));
		// With SIM and network ruled out, UTC is also expected to count as Europe.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		assertTrue("short time zone", NetworkUtils.isInEurope(ctx));
	}

	private static int banner(Device device) {
		return device.activity.findViewById(R.id.llt_cookie_banner).getVisibility();
	}

	private static ShadowTelephonyManager phone() {
		return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** A fresh notice of this type with ads on (App.launchedBefore false, as on a fresh install). */
	private static Device start(int type) {
		return startAdsOn(type, true);
	}

	private static Device startAdsOn(int type, boolean adsOn) {
		// commit writes synchronously, so the Device created below already sees the flag cleared.
		App.prefs.edit().remove(SHOWN).commit();
		// launchedBefore true turns ads off; false, as on a fresh install, leaves them on.
		App.launchedBefore = !adsOn;
		App.euPopupType = type;
		return new Device();
	}
}
