/*
 * Drives aiming through simulated touches after btn_yes starts a game, reading the cue's private
 * guide fields by reflection. A tap sets the cue angle toward the touched point and, after a short
 * wait, the guide ring sits touching the first ball on that line; a tap at (300, 440) toggles the
 * aim lock. The second test holds each turn button for two 600 ms spans and compares the angle
 * gained in each, then checks the aim stops on release.
 */
package com.fendenix.poool.billliard1.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fendenix.poool.billliard1.Device;
import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.ui.BallSprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CueTest {

	/** A tap turns the aim toward it and the guide ring follows to the first ball met; the aim button locks taps out. */
	@Test
	public void tapAimsTheCueAndTheGuideUnlessTheAimIsLocked() throws Exception {
		Device device = new Device();
		device.run("click btn_yes");
		GameView game = device.game();
		Cue cue = game.cueStick;
		Ball ball = cue.getCueBall();
		// Centre of the cue ball, from its top-left corner plus the radius.
		double cx = ball.posX + Ball.radius, cy = ball.posY + Ball.radius;
		for (int[] p : new int[][] { { 500, 150 }, { 520, 260 } }) {
			device.run("tap " + p[0] + " " + p[1]);
			// Angle in degrees from the cue ball centre to the tap; a tap straight to the right
			// gives 0.
			assertEquals(Math.toDegrees(Math.atan2(p[1] - cy, p[0] - cx)), cue.getAngle(), 1e-9);
			// The guide is recomputed in later frames, so the test waits before reading it.
			device.waitMs(50);
			Ball ring = (Ball) field(cue, "guideBall");
			Ball met = (Ball) field(cue, "guideTarget");
			assertNotNull(met);
			double dx = ring.posX - ball.posX, dy = ring.posY - ball.posY;
			assertEquals(cue.getAngle(), Math.toDegrees(Math.atan2(dy, dx)), 0.5);
			// the ring touches the ball it meets, and no ball lies nearer on the way
			assertEquals(Ball.diameter, Math.hypot(met.posX - ring.posX, met.posY - ring.posY), 0.5);
			for (Ball other : game.balls) {
				// along is the distance ahead on the aim line and across the distance off it; a
				// ball ahead, within a diameter of the line and nearer than the ring would have
				// been met first.
				double along = (other.posX - ball.posX) * Math.cos(Math.toRadians(cue.getAngle()))
						+ (other.posY - ball.posY) * Math.sin(Math.toRadians(cue.getAngle()));
				double across = Math.abs((other.posY - ball.posY) * Math.cos(Math.toRadians(cue.getAngle()))
						- (other.posX - ball.posX) * Math.sin(Math.toRadians(cue.getAngle())));
				assertFalse(other != ball && along > 0 && across < Ball.diameter - 0.5 && along < Math.hypot(dx, dy));
			}
		}
		double aim = cue.getAngle();
		// This spot toggles the aim lock, during which taps leave the angle unchanged.
		device.run("tap 300 440");
		assertTrue(cue.isLocked());
		device.run("tap 500 150");
		assertEquals(aim, cue.getAngle(), 0);
		device.run("tap 300 440");
		assertFalse(cue.isLocked());
		device.run("tap 500 150");
		assertTrue(Math.abs(aim - cue.getAngle()) > 10);
		device.close();
	}

	/** Held, turn left lowers the angle and turn right raises it, in steps that grow the longer it is held. */
	@Test
	public void heldTurnButtonsTurnTheAimFasterTheLongerTheyAreHeld() throws Exception {
		Device device = new Device();
		device.run("click btn_yes");
		GameView game = device.game();
		Cue cue = game.cueStick;
		// Screen points of the left and right turn buttons, paired by index with the sprite fields
		// that count how long each is held.
		String[] buttons = { "420 440", "550 440" };
		String[] sprites = { "spinButton", "powerButton" };
		for (int i = 0; i < 2; i++) {
			int sign = i == 0 ? -1 : 1;
			BallSprite sprite = (BallSprite) field(game, sprites[i]);
			double a0 = cue.getAngle();
			device.run("down " + buttons[i]);
			while (sprite.heldMillis < 600) {
				device.waitMs(16);
			}
			double a1 = cue.getAngle();
			float o1 = sprite.heldMillis;
			while (sprite.heldMillis < o1 + 600) {
				device.waitMs(16);
			}
			double a2 = cue.getAngle();
			float o2 = sprite.heldMillis;
			device.run("up " + buttons[i]);
			double turned1 = sign * (a1 - a0), turned2 = sign * (a2 - a1);
			// Over the first span the turn must be positive and below o1/20 degrees with 10
			// percent slack, about 33 degrees for 600 ms.
			assertTrue(turned1 + " " + turned2, turned1 > 0 && turned1 < o1 / 20 * 1.1);
			// The second span's degrees per millisecond must exceed 1.5 times the first span's
			// average.
			assertTrue(turned1 + " " + turned2, turned2 / (o2 - o1) > 1.5 * turned1 / o1);
			double released = cue.getAngle();
			device.waitMs(200);
			// After release the angle stays put and the held time is back to 0.
			assertEquals(released, cue.getAngle(), 0);
			assertEquals(0, sprite.heldMillis, 0);
		}
		device.close();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
