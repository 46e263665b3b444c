package com.fendenix.poool.billliard1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.GameConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayerVsComputerTest {

	@Test
	public void pvcGameComputerTakesItsTurnAndTheBallsMove() throws Exception {
		Device d = new Device();
		try {
			d.run("click btn_no");
			assertTrue(d.texts(), d.texts().contains("Difficulty, Easy, Normal, Hard"));
			// BACK leaves the difficulty choice and returns to the game type choice.
			d.key(KeyEvent.KEYCODE_BACK);
			d.idle();
			assertTrue(d.texts(), d.texts().contains("Game type, 1 Player, Player vs Computer, 2 Players"));
			d.run("click btn_no");
			String report = d.run("click btn_restart_game");
			GameView g = d.game();
			assertEquals(GameView.GameMode.PvC, g.mode);
			assertSame(g.player1, g.currentPlayer);
			assertTrue(report, report.contains("Your turn"));

			// the player shoots weakly straight up, past the rack: no ball is hit, so the turn passes
			Ball cue = g.cueStick.getCueBall();
			// posX is the ball's left edge, so adding the radius gives its centre, and the offset
			// turns that into screen x. The tap two diameters below the top edge aims straight up.
			float x = (float) (cue.posX + Ball.radius + GameConfig.offsetX);
			d.run("tap " + x + " " + (BoardRenderer.topEdge + 2 * Ball.diameter + GameConfig.offsetY));
			d.run("tap 735 314");
			// 720 400 gives the shot, as in the single player tests.
			d.run("tap 720 400");
			await(d, "the turn passes to the computer", () -> g.currentPlayer == g.player2);
			// Positions are taken once the turn has passed, so the comparison sees only the
			// computer's shot.
			double[][] before = positions(g);
			d.idle();
			assertTrue(d.texts(), d.texts().contains("Computer's turn"));

			// touches are ignored while the computer plays: the menu does not open
			d.run("tap 190 449");
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog == null || !dialog.isShowing());

			await(d, "the computer strikes", () -> g.player2.shots == 1);
			// The computer's strike runs on a thread of its own name.
			assertEquals("cueStrikeThreadCPU", g.cueStrikeThread.getName());
			await(d, "the balls move", () -> !Arrays.deepEquals(before, positions(g)));
		} finally {
			d.close();
		}
	}

	@Test
	public void computerPotsTheBallInFrontOfAPocketAndPlaysAgain() throws Exception {
		// Set before the device starts, so the new game begins under these rules.
		App.gameRules = 2;
		Device d = new Device();
		try {
			d.run("click btn_no");
			d.run("click btn_restart_game"); // Hard
			GameView g = d.game();
			// a red two diameters before the top right pocket, the cue ball six diameters behind it
			// at 10 degrees off the line, a stripe far off; no suit is assigned yet
			double r = Ball.radius, dia = Ball.diameter;
			double[] pocket = BoardRenderer.pocketPoints[2];
			// pocketPoints[2] is the top right pocket. The red lies 2.1 diameters left of it and
			// 2.1 diameters below it.
			double redX = pocket[0] - 2.1 * dia, redY = pocket[1] + 2.1 * dia;
			// With y pointing down, the line from the red away from the pocket is at 135 degrees.
			// 145 puts the cue ball 10 degrees off that line.
			double off = Math.toRadians(145);
			Ball cue = put(g, 0, redX + 6 * dia * Math.cos(off), redY + 6 * dia * Math.sin(off));
			Ball red = put(g, 3, redX, redY);
			Ball stripe = put(g, 11, BoardRenderer.leftEdge + 0.12 * BoardRenderer.innerWidth,
					BoardRenderer.topEdge + 0.5 * BoardRenderer.innerHeight);
			g.balls.retainAll(Arrays.asList(cue, red, stripe));
			// the cue ball's centre must reach the point one diameter behind the red, seen from the pocket
			double toPocket = Math.hypot(pocket[0] - redX, pocket[1] - redY);
			// The red's centre moved one diameter away from the pocket.
			double contactX = redX - (pocket[0] - redX) / toPocket * dia;
			double contactY = redY - (pocket[1] - redY) / toPocket * dia;
			// The cue stick's angle is taken from the cue ball's centre, which is its position
			// plus the radius.
			double aim = Math.toDegrees(Math.atan2(contactY - cue.posY - r, contactX - cue.posX - r));

			g.currentPlayer = g.player2;
			g.otherPlayer = g.player1;
			// The threads are started by hand and the test thread only sleeps, so no frame is
			// drawn before the strike.
			g.startThreads();
			// no frame is drawn until the shot is given, so the cue ball keeps its first direction
			for (int i = 0; i < 400 && g.cueStrikeThread == null; i++) {
				Thread.sleep(50);
			}
			g.cueStrikeThread.join(20000);
			Thread.sleep(300); // the ball thread's first step is over, it waits for a frame
			assertEquals(aim, g.cueStick.getAngle(), 1e-6);
			double error = Math.abs(Math.toDegrees(Math.atan2(cue.velY, cue.velX)) - aim);
			Object cpu = ReflectionHelpers.getField(g, "cpuController");
			double maxError = ReflectionHelpers.callInstanceMethod(cpu, "getMaxError");
			// The error must be above zero, which shows the computer's error was applied, and must
			// stay within its maximum.
			assertTrue("error " + error + " of at most " + maxError, error > 1e-9 && error <= maxError);

			await(d, "the red goes in", () -> red.pocketed);
			await(d, "the computer plays again", () -> g.player2.shots == 2);
			assertSame(g.player2, g.currentPlayer);
		} finally {
			d.close();
		}
	}

	/** Puts the ball of that type with its centre at (x, y) in table coordinates. */
	private static Ball put(GameView g, int type, double x, double y) {
		for (Ball ball : g.balls) {
			if (ball.type == type) {
				ball.posX = x - Ball.radius;
				ball.posY = y - Ball.radius;
				return ball;
			}
		}
		throw new AssertionError("no ball " + type);
	}

	private static double[][] positions(GameView g) {
		ArrayList<double[]> list = new ArrayList<double[]>();
		for (Ball ball : new ArrayList<Ball>(g.balls)) {
			list.add(new double[] { ball.posX, ball.posY });
		}
		return list.toArray(new double[0][]);
	}

	/** Lets the game run in 200 ms steps, up to 20 s, until the condition holds. */
	private static void await(Device d, String what, BooleanSupplier condition) {
		assertTrue(what, d.until(condition));
	}
}
