/*
 * Checks the preferences dialog through the Device driver. Opened from the menu in a game begun
 * with btn_yes, it writes music, sound and speed choices to App.prefs and the static settings at
 * once. Its reset restores them and starts the music again. In the game btn_restart_game starts,
 * the speed bar is hidden and reset removes the stored speed.
 */
package com.fendenix.poool.billliard1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;

import com.fendenix.poool.billliard1.ui.PowerMeter;
import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.GameConfig;
import com.fendenix.poool.billliard1.utils.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PreferencesTest {

	@Test
	public void menuButtonOpensPreferencesThatSaveAndReset() throws Exception {
		// Every media source reports a 600 s length and no preparation delay, so the music player
		// can start and keep playing during the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		Device device = new Device();
		device.run("click btn_yes");
		assertTrue("music starts", device.until(() -> playing()));
		// Tapping at (190, 450) opens the menu, which here is the preferences dialog.
		device.run("tap 190 450");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(device.texts().contains("Preferences, Music, Sound effects, Game speed"));

		device.run("click check_music");
		assertFalse(App.prefs.getBoolean("is_music_on", true));
		assertTrue("music stops", device.until(() -> !playing()));
		device.run("click check_sounds");
		assertFalse(App.prefs.getBoolean("is_sound_on", true));
		assertFalse(SoundManager.soundEnabled);
		float power = GameConfig.gameSpeed;
		device.run("set pref_game_speed 3");
		assertEquals(3, App.prefs.getInt("game_speed", 1));
		// Moving the bar from 1 to 3 must make gameSpeed four times its value at speed 1.
		assertEquals("power recomputed for speed 3", 4 * power, GameConfig.gameSpeed, 0.001f);

		device.run("click btn_reset");
		assertTrue(App.prefs.getBoolean("is_music_on", false));
		assertTrue(App.prefs.getBoolean("is_sound_on", false));
		assertTrue(SoundManager.soundEnabled);
		assertEquals(1, App.prefs.getInt("game_speed", 3));
		// Reset must bring gameSpeed back to the value read before the bar was moved, not merely
		// to some value for speed 1.
		assertEquals(power, GameConfig.gameSpeed, 0.001f);
		assertTrue("music starts again", device.until(() -> playing()));
		device.run("click btn_ok");
		assertFalse(dialog.isShowing());
		device.close();
	}

	@Test
	public void speedBarOnlyInSinglePlayer() throws Exception {
		Device device = new Device();
		device.run("click btn_restart_game");
		device.run("key MENU");
		View bar = device.find("pref_game_speed");
		assertEquals(View.GONE, bar.getVisibility());
		// Though the bar is hidden, set still moves it, so reset has a stored speed to undo.
		device.run("set pref_game_speed 3");
		device.run("click btn_reset");
		// Here reset must remove the key rather than store 1, and leave App.gameSpeed at 1.
		assertFalse(App.prefs.contains("game_speed"));
		assertEquals(1, App.gameSpeed);
		device.run("click btn_ok");
		device.close();
	}

	private static boolean playing() {
		// Reads the private static player by reflection; null counts as not playing, as before any
		// music was started.
		MediaPlayer player = ReflectionHelpers.getStaticField(SoundManager.class, "musicPlayer");
		return player != null && player.isPlaying();
	}

}
