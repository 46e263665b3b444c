/*
 * Robolectric tests that drive GameActivity through Device with text commands ("click ...", "key
 * BACK", "tap x y") and check which dialog the back key opens or closes. Each test starts a fresh
 * Device and looks for dialog text in what run returns. Ball positions are compared as a string to
 * tell a fresh rack from a played table.
 */
package com.fendenix.poool.billliard1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenix.poool.billliard1.GameView.GameMode;
import com.fendenix.poool.billliard1.physics.Ball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BackKeyTest {

	/**
	 * Matched with contains against run's output, so the whole dialog text, button labels
	 * included, must appear.
	 */
	private static final String QUIT = "Quit the game?, Exit, Cancel, Restart";
	private static final String TYPES = "Game type, 1 Player, Player vs Computer, 2 Players";

	@Test
	public void backDuringAGameAsksToQuitAndCancelGoesOn() throws Exception {
		Device device = new Device();
		device.run("click btn_yes");
		assertTrue(device.run("key BACK").contains(QUIT));
		assertFalse(device.run("click btn_no").contains(QUIT));
		assertFalse(device.activity.isDialogShowing());
		assertEquals(GameMode.SINGLE, device.game().mode);
		device.close();
	}

	@Test
	public void backFollowsTheOpenDialog() throws Exception {
		Device device = new Device();
		// difficulty -> game types
		device.run("click btn_no");
		assertTrue(device.run("key BACK").contains(TYPES));
		// quit dialog: back and Exit both show the game types
		device.run("click btn_restart_game");
		device.run("key BACK");
		assertTrue(device.run("key BACK").contains(TYPES));
		device.run("click btn_restart_game");
		device.run("key BACK");
		assertTrue(device.run("click btn_yes").contains(TYPES));
		device.run("click btn_restart_game");
		// Restart, and back on the game-over dialog: a new game of the same kind, balls on the rack
		String rack = positions(device);
		// One strike first, so the later comparison with rack can only pass if Restart really
		// re-racked the balls.
		strike(device, rack);
		device.run("key BACK");
		device.run("click btn_restart_game");
		assertFalse(device.activity.isDialogShowing());
		assertEquals(GameMode.PvP, device.game().mode);
		assertEquals(rack, positions(device));
		strike(device, rack);
		// Ends the game directly instead of playing it out, to reach the game-over dialog with its
		// OK button.
		device.activity.onGameEnded(0, 0, 1000);
		device.idle();
		assertTrue(device.texts().contains("OK"));
		device.run("key BACK");
		assertFalse(device.activity.isDialogShowing());
		assertEquals(rack, positions(device));
		// game types: back leaves
		device.run("key BACK");
		device.run("click btn_yes");
		// Exit on the quit dialog led back to game types; only the next back there finishes the
		// activity.
		assertFalse(device.activity.isFinishing());
		device.run("key BACK");
		assertTrue(device.activity.isFinishing());
		device.close();
	}

	private static void strike(Device device, String rack) throws Exception {
		device.run("tap 720 400");
		// The strike takes time to move the balls, so the check goes through until rather than
		// reading positions once right after the tap.
		assertTrue("the strike moved the balls", device.until(() -> !positions(device).equals(rack)));
	}

	private static String positions(Device device) {
		// Raw double coordinates of every ball in the list, so equal strings mean exactly the same
		// layout.
		StringBuilder s = new StringBuilder();
		for (Ball b : device.game().balls) {
			s.append("(" + b.posX + "," + b.posY + ")");
		}
		return s.toString();
	}
}
