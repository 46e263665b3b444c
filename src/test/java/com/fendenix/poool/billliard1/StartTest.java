/*
 * Checks, on a landscape 800 by 480 screen, that the application object is the game's App and that
 * the activity opens on the game type dialog over a full table.
 */
package com.fendenix.poool.billliard1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenix.poool.billliard1.utils.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

	@Test
	public void appAndActivityStartOnTheGameTypeDialog() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		Device device = new Device();
		String texts = device.texts();
		assertTrue(texts, texts.contains("Game type, 1 Player, Player vs Computer, 2 Players"));
		// 16 counts the cue ball with the fifteen object balls of the rack.
		assertEquals(16, device.ballsOnTable());
		// btn_no on the game type dialog leads on to the difficulty choice checked next.
		device.run("click btn_no");
		assertTrue(device.texts().contains("Difficulty, Easy, Normal, Hard"));
		device.close();
	}
}
