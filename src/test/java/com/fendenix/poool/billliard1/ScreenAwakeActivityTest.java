/*
 * Checks the keep-screen-on hold on GameActivity's content view. It lasts three minutes less the
 * system screen-off timeout, counted from resume or the latest touch, and never starts when the
 * timeout is three minutes or more. A pause ends it. Time passes only on the main looper's fake
 * clock.
 */
package com.fendenix.poool.billliard1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScreenAwakeActivityTest {

	@Test
	public void eachTouchKeepsTheScreenOnForThreeMinutesLessTheTimeout() throws Exception {
		timeout(60000);
		Device device = new Device();
		device.run("click btn_yes");
		assertTrue(awake(device));
		pass(100);
		device.run("tap 400 240");
		pass(100);
		assertTrue("the touch started a new 120 s hold", awake(device));
		// The touch started a 120 s hold: 100 s have passed, and 21 more make 121, past its end.
		pass(21);
		assertFalse(awake(device));
		device.close();
	}

	@Test
	public void holdFollowsTheTimeoutReadOnResumeAndEndsOnPause() throws Exception {
		Device device = new Device();
		// no timeout set: the full three minutes
		pass(179);
		assertTrue(awake(device));
		pass(2);
		assertFalse(awake(device));
		// three minutes or more: never held
		timeout(180000);
		device.controller.pause().resume();
		assertFalse(awake(device));
		device.run("tap 400 240");
		assertFalse(awake(device));
		// pause ends a hold at once
		timeout(60000);
		device.controller.pause().resume();
		assertTrue(awake(device));
		device.controller.pause();
		assertFalse(awake(device));
		// Resumed again, so close starts its pause from a resumed activity.
		device.controller.resume();
		device.close();
	}

	private static void timeout(int ms) {
		// The system screen-off timeout in milliseconds; the tests pause and resume after changing
		// it so the activity reads the new value.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "screen_off_timeout", ms);
	}

	private static void pass(int seconds) {
		// Only the main looper's clock moves and no frames are drawn, so whole minutes pass at
		// once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static boolean awake(Device device) {
		return device.activity.findViewById(android.R.id.content).getKeepScreenOn();
	}
}
