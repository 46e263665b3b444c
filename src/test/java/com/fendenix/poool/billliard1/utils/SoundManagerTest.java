/*
 * Tests SoundManager's effects and music through Robolectric's shadows of SoundPool and
 * MediaPlayer, read from SoundManager's private statics by reflection. pool waits until all four
 * effect ids are in before returning the shadow, and the effect tests start only after that.
 * playing reads the music player field afresh on each call, and a null player counts as silent.
 */
package com.fendenix.poool.billliard1.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.fendenix.poool.billliard1.Device;
import com.fendenix.poool.billliard1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SoundManagerTest {

	/**
	 * Indexed by effect id 0 to 3, as the loop below plays them.
	 */
	private static final int[] EFFECTS = { R.raw.cue_strike, R.raw.balls_collide, R.raw.ball_in_pocket, R.raw.applause };

	@Test
	public void theBreakPlaysTheStrikeAndTheCollision() throws Exception {
		Device device = new Device();
		device.run("click btn_yes");
		ShadowSoundPool pool = pool(device);
		// The strike and collision may sound some frames after the tap, so until polls for both.
		device.run("tap 720 400");
		assertTrue(device.until(() -> pool.wasResourcePlayed(R.raw.cue_strike) && pool.wasResourcePlayed(R.raw.balls_collide)));
		device.close();
	}

	@Test
	public void effectsPlayTheirOwnSoundOnlyWhenSoundIsOn() throws Exception {
		Device device = new Device();
		ShadowSoundPool pool = pool(device);
		pool.clearPlayed();
		for (int id = 0; id < 4; id++) {
			SoundManager.playSound(id, 0);
			for (int res = 0; res < 4; res++) {
				// Plays pile up, because the pool is cleared only once before the loop: after
				// effect 2, resources 0, 1 and 2 have played and 3 has not.
				assertEquals("effect " + id + " sound " + res, res <= id, pool.wasResourcePlayed(EFFECTS[res]));
			}
		}
		// collisions: at most one each 200 ms; none while sound is off
		pool.clearPlayed();
		SoundManager.playCollisionSound(70);
		// The second collision within 200 ms of the first is dropped, leaving one playback.
		SoundManager.playCollisionSound(70);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.balls_collide).size());
		// Waiting past the 200 ms window means the next collision is held back only by
		// soundEnabled being false.
		Thread.sleep(250);
		SoundManager.soundEnabled = false;
		SoundManager.playSound(0, 0);
		SoundManager.playCollisionSound(70);
		SoundManager.soundEnabled = true;
		assertEquals(1, pool.getResourcePlaybacks(R.raw.balls_collide).size());
		assertFalse(pool.wasResourcePlayed(R.raw.cue_strike));
		device.close();
	}

	@Test
	public void musicFollowsPauseResumeAndRecreateWithItsGrace() throws Exception {
		// Every track reports 600000 ms and no preparation delay, so music is ready at once and
		// does not end during the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		Device device = new Device();
		assertTrue("music starts", device.until(() -> playing()));
		device.controller.pause();
		device.waitMs(100);
		device.controller.resume();
		// A 100 ms pause followed by 600 ms of running must leave the music on: a short pause does
		// not stop it.
		device.waitMs(600);
		assertTrue("a short pause keeps the music", playing());
		device.controller.pause();
		assertTrue("a long pause stops it", device.until(() -> !playing()));
		device.controller.resume();
		assertTrue("resume starts it again", device.until(() -> playing()));
		// a configuration change recreates the activity: past the old one's stop grace, music plays
		device.controller.recreate();
		// One second runs past the stop grace that the old activity started, so music playing
		// after it belongs to the new activity.
		device.waitMs(1000);
		assertTrue("a recreated activity plays music", device.until(() -> playing()));
		device.controller.get().finish();
		device.close();
	}

	private static boolean playing() {
		MediaPlayer player = ReflectionHelpers.getStaticField(SoundManager.class, "musicPlayer");
		return player != null && player.isPlaying();
	}

	private static ShadowSoundPool pool(Device device) {
		// Polls until soundIds holds one id for each of the four effects.
		device.until(() -> {
			Map<?, ?> ids = ReflectionHelpers.getStaticField(SoundManager.class, "soundIds");
			return ids != null && ids.size() == 4;
		});
		SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
		return shadowOf(pool);
	}

}
