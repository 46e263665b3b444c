/*
 * Drives ball motion and collision code directly on free-standing copies of the running game's
 * ball 1, which share one list owned by the test and are never scored. Each test starts with the
 * average frame time fixed at 8 ms and Ball's scale recomputed from it, and the after hook puts
 * back the static game speed, which the tests change to set the power clamp. Head-on and glancing
 * hits, rolling distance at two frame rates, cushion and jaw rebounds and pocket capture are
 * checked by stepping move() frame by frame or calling resolveCollision once.
 */
package com.fendenix.poool.billliard1.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fendenix.poool.billliard1.Device;
import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.utils.GameConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Ball.move and BallCollisions on outlined copies of a game ball (no sound, no scoring). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BallPhysicsTest {

	private Device device;
	private GameView game;
	/**
	 * Every ball built here is added to this list and given it as its balls, so collisions only
	 * see this test's balls; it is never cleared, so balls from earlier steps of a test stay in
	 * it.
	 */
	private final ArrayList<Ball> table = new ArrayList<Ball>();
	/**
	 * Holds the game speed from before the test so stop can restore it, since tests overwrite that
	 * static value.
	 */
	private float speed;

	@Before
	public void start() {
		device = new Device();
		game = device.game();
		speed = GameConfig.gameSpeed;
		// updateScale is called after this so Ball's per-frame values follow the new frame time.
		GameView.avgFrameTime = 8;
		Ball.updateScale();
	}

	@After
	public void stop() {
		GameConfig.gameSpeed = speed;
		device.close();
	}

	/** A ball at centre (x, y) moving at (vx, vy). */
	private Ball ball(double x, double y, double vx, double vy) {
		// The copy takes its size and looks from a real game ball.
		Ball b = new Ball(game.balls.get(1));
		b.drawsOutline = true;
		// setPosition takes the top-left corner, so the centre is shifted back by the radius.
		b.setPosition(x - Ball.radius, y - Ball.radius);
		b.velX = vx;
		b.velY = vy;
		b.balls = table;
		table.add(b);
		return b;
	}

	@Test
	public void ballsMeetAtContactTradeTheLineOfCentresSpeedAndAreClampedToThePower() {
		GameConfig.gameSpeed = 1000;
		Ball a = ball(200, 200, 400, 0);
		Ball b = ball(260, 200, 0, 0);
		double before = 0;
		// Steps at most 50 frames until the first contact, keeping a's speed from the frame
		// before, since the colliding move already changes a.velX.
		for (int i = 0; i < 50 && a.partner == null; i++) {
			before = a.velX;
			a.move();
		}
		assertSame(b, a.partner);
		assertSame(a, b.partner);
		assertEquals(Ball.diameter, b.posX - a.posX, 0.1);
		assertEquals(0, a.velX, 1e-9);
		// A head-on hit leaves the striker still and gives the struck ball 0.99 of the striker's
		// last speed before contact.
		assertEquals(0.99 * before, b.velX, 1e-3);
		assertEquals(0, b.velY, 1e-9);

		// a glancing hit at 45 degrees splits the speed at right angles; the first ball met is recorded
		double d = Ball.diameter / Math.sqrt(2);
		// With d = diameter over root 2 on both axes, b sits exactly one diameter away at 45
		// degrees below and right of a.
		a = ball(100, 100, 100, 0);
		b = ball(100 + d, 100 + d, 0, 0);
		Ball c = ball(100 - Ball.diameter, 100, 0, 0);
		a.group = 0;
		b.group = 2;
		c.group = 1;
		BallCollisions.resolveCollision(a, b);
		// The velocity (100, 0) splits into a line-of-centres part (50, 50) passed to b and a
		// perpendicular part (50, -50) kept by a, each scaled by 0.99 to 49.5.
		assertEquals(49.5, a.velX, 0.01);
		assertEquals(-49.5, a.velY, 0.01);
		assertEquals(49.5, b.velX, 0.01);
		assertEquals(49.5, b.velY, 0.01);
		// Each ball keeps the group of the first ball it meets, so c hitting a afterwards leaves a
		// at 2.
		assertEquals(2, a.firstHitGroup);
		assertEquals(0, b.firstHitGroup);
		BallCollisions.resolveCollision(c, a);
		assertEquals(2, a.firstHitGroup);

		// no ball leaves a hit faster than 1.01 times the power
		GameConfig.gameSpeed = 100;
		// Unclamped, the 300 of a would pass to b as 297, but the cap is 1.01 times the game speed
		// of 100, so b gets 101.
		a = ball(300, 300, 300, 0);
		b = ball(300 + Ball.diameter, 300, 0, 0);
		BallCollisions.resolveCollision(a, b);
		assertEquals(101, b.velX, 1e-3);
		assertEquals(0, b.velY, 1e-9);
	}

	@Test
	public void aBallRollsAsFarAtSixteenMillisecondsAFrameAsAtEight() {
		// Same start speed at 8 and 16 ms per frame; the rolled distances must agree within 2
		// percent.
		double[] rolled = new double[2];
		for (int i = 0; i < 2; i++) {
			GameView.avgFrameTime = 8 * (i + 1);
			Ball.updateScale();
			Ball b = ball(150, 150 + 100 * i, 20, 0);
			// The 100000-move cap keeps the loop finite if the ball never reports still.
			for (int n = 0; n < 100000 && !b.isStill(); n++) {
				b.move();
			}
			rolled[i] = b.posX + Ball.radius - 150;
		}
		// More than 50 units rolled shows the ball actually travelled before the comparison.
		assertTrue(rolled[0] > 50);
		assertEquals(rolled[0], rolled[1], 0.02 * rolled[0]);
	}

	@Test
	public void cushionsAndPocketJawsSendTheBallBack() {
		// flat cushions away from the pockets flip the crossing component, keeping 99 %
		double[][] shots = { { 200, 200, -400, 0 }, { 550, 200, 400, 0 }, { 200, 200, 0, 400 }, { 500, 100, 300, -300 } };
		// Each row is centre x, y and velocity x, y: left, right and bottom cushions, then a
		// diagonal up and to the right.
		for (double[] s : shots) {
			Ball b = ball(s[0], s[1], s[2], s[3]);
			double vx = b.velX, vy = b.velY;
			// Runs until a velocity component changes sign, i.e. the bounce frame, with vx and vy
			// holding the velocity just before it.
			for (int i = 0; i < 100 && Math.signum(b.velX) == Math.signum(s[2]) && Math.signum(b.velY) == Math.signum(s[3]); i++) {
				vx = b.velX;
				vy = b.velY;
				b.move();
				assertFalse(Ball.isOutOfBounds(b.posX, b.posY));
			}
			boolean acrossX = Math.signum(b.velX) != Math.signum(s[2]);
			// acrossX tells which cushion the ball reached; the crossed component flips at 99
			// percent and both also lose one frame's damping.
			assertEquals(acrossX ? -0.99 * vx * Ball.damping : vx * Ball.damping, b.velX, 1e-3);
			assertEquals(acrossX ? vy * Ball.damping : -0.99 * vy * Ball.damping, b.velY, 1e-3);
		}
		// a ball straight up into the mid pocket's mouth, just right of its left jaw, is knocked
		// right and back onto the table
		Ball b = ball(BoardRenderer.topLeftPocket[0] + 4, 100, 0, -200);
		for (int i = 0; i < 30; i++) {
			b.move();
		}
		assertFalse(b.pocketed);
		assertTrue(b.velX > 0 && b.velY > 0);
		assertFalse(Ball.isOutOfBounds(b.posX, b.posY));
	}

	@Test
	public void pocketsCatchBallsRollingIntoTheirMouths() {
		for (int pocket = 0; pocket < 6; pocket++) {
			double[] p = BoardRenderer.pocketPoints[pocket];
			boolean mid = pocket == 1 || pocket == 4;
			// Mid pockets 1 and 4 are approached straight up or down, corners on a 45-degree
			// diagonal whose signs come from the pocket's side of the point (300, 200).
			double ux = mid ? 0 : Math.signum(p[0] - 300) * Math.sqrt(0.5);
			double uy = (mid ? 1 : Math.sqrt(0.5)) * Math.signum(p[1] - 200);
			// Starts 80 units short of the pocket point, rolling toward it at 200.
			Ball b = ball(p[0] - 80 * ux, p[1] - 80 * uy, 200 * ux, 200 * uy);
			for (int i = 0; i < 40 && !b.pocketed; i++) {
				b.move();
			}
			assertTrue("pocket " + pocket, b.pocketed);
			assertEquals(pocket, b.holeIndex);
			// placeInPocket puts the ball's centre on the pocket point's x.
			b.placeInPocket();
			assertEquals(p[0], b.posX + Ball.radius, 1e-9);
		}
		// one rolling past a mid pocket, along the table, is not caught
		Ball b = ball(200, BoardRenderer.topEdge + Ball.radius + 2, 300, 0);
		for (int i = 0; i < 20; i++) {
			b.move();
		}
		assertTrue(b.posX > BoardRenderer.topMidPocket[0]);
		assertFalse(b.pocketed);
	}
}
