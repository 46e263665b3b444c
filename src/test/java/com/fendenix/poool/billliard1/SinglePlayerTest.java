package com.fendenix.poool.billliard1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.physics.Cue;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.ui.PowerMeter;
import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.GameConfig;
import com.fendenix.poool.billliard1.utils.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SinglePlayerTest {

	/** 1 Player: power, aim, a shot that pockets a ball, then the last ball ends the game; OK starts anew. */
	@Test
	public void shotPocketsABallAndTheLastShotEndsTheGameWithItsDialog() throws Exception {
		Device device = new Device();
		device.run("click btn_yes");
		// Changed after the game has started. It only counts from the next turn check.
		App.gameRules = 2;
		GameView game = device.game();
		Ball cue = game.cueStick.getCueBall();
		Ball first = game.balls.get(1);
		Ball second = game.balls.get(2);
		game.balls.retainAll(Arrays.asList(cue, first, second));
		// Moves the second ball out of the way.
		second.setPosition(100, 100);

		device.run("tap 735 250");
		float ratio = App.prefs.getFloat("strength_ratio", -1);
		// The tap on the power meter at 735 250 gives a ratio between 0.2 and 0.35 and stores it.
		assertTrue("" + ratio, ratio > 0.2 && ratio < 0.35);
		assertEquals(ratio, App.strengthRatioSetting, 1e-6);
		// gameSpeed is 400 × scale × ratio × powerScale.
		assertEquals(400 * GameConfig.scale * ratio * PowerMeter.powerScale, GameConfig.gameSpeed, 1e-3);
		assertEquals(ratio * GameConfig.lowerLimit, (Float) field(game.cueIndicator, "filledLength"), 1e-3);

		// The pool appears some time after start. The shot waits for it, so the sounds it plays
		// are recorded.
		assertTrue(device.until(() -> soundPool() != null));
		setUpShot(game, first, cue, 3);
		// A tap on the object ball's centre aims at it. Along the diagonal this is about 45
		// degrees.
		device.run("tap " + (first.posX + Ball.radius) + " " + (first.posY + Ball.radius));
		double angle = game.cueStick.getAngle();
		assertEquals(45, angle, 3);
		device.run("tap 720 400");
		// the cue ball leaves at the aim and the power set
		for (int i = 0; i < 500 && cue.isStill(); i++) {
			device.waitMs(16);
		}
		assertEquals(angle, Math.toDegrees(Math.atan2(cue.velY, cue.velX)), 1e-6);
		double speed = Math.hypot(cue.velX, cue.velY);
		// The cue ball leaves at no more than gameSpeed and above 80% of it.
		assertTrue(speed + " " + GameConfig.gameSpeed, speed <= GameConfig.gameSpeed && speed > 0.8 * GameConfig.gameSpeed);
		assertTrue(device.until(() -> game.cueStick.isReady()));
		assertTrue(first.pocketed);
		assertFalse(game.balls.contains(first));
		assertTrue(device.state(), device.state().contains("balls=2 turn=Your turn p1=1/0/1"));
		// the guide is back, drawn from where the cue ball now lies
		device.waitMs(50);
		assertOnAimLine(game.cueStick, cue, (Ball) field(game.cueStick, "guideBall"));
		SoundPool pool = soundPool();
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.cue_strike));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.balls_collide));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ball_in_pocket));

		setUpShot(game, second, cue, 5);
		device.run("tap " + (second.posX + Ball.radius) + " " + (second.posY + Ball.radius));
		device.run("tap 720 400");
		assertTrue(device.until(() -> device.texts().contains("OK")));
		int best = App.prefs.getInt("highscore", -1);
		assertTrue(best > 7);
		String texts = device.texts();
		assertTrue(texts, texts.matches("(?s).*You won!, Duration: \\d+ seconds\nStrikes: 2\nBalls: 2, Your score: "
				+ best + ", High score: " + best + ", OK.*"));
		device.run("click btn_yes");
		// OK starts a new rack of 16 balls.
		assertEquals(16, device.ballsOnTable());
		assertTrue(device.state(), device.state().contains("p1=0/0/0") && device.state().contains("over=false"));
		assertFalse(device.texts().contains("OK"));
		device.close();
	}

	/** The break (BallThread.strikeCueBall) sets the whole rack moving, not only the ball it meets. */
	@Test
	public void breakShotSpreadsTheRack() throws Exception {
		Device device = new Device();
		device.run("click btn_yes");
		GameView game = device.game();
		assertEquals(0, game.cueStick.getAngle(), 0);
		device.run("tap 720 400");
		// the first frame after the break ran: the cue ball met the apex ball (locked, paused), then
		// strikeCueBall set the apex ball moving and cleared paused
		Ball apex = game.balls.get(1);
		// Waits up to 2000 frames for the state just after the break.
		for (int i = 0; i < 2000 && !(game.locked && !game.paused && !apex.isStill()); i++) {
			device.waitMs(16);
		}
		int moving = 0;
		for (Ball ball : new ArrayList<Ball>(game.balls)) {
			moving += ball != game.cueStick.getCueBall() && !ball.isStill() ? 1 : 0;
		}
		// At least 12 balls besides the cue ball must move, not only the apex ball.
		assertTrue("" + moving, moving >= 12);
		device.close();
	}

	/** finishShot: a shot that met no ball is a foul, once a turn; in pool a badge marked won ends the game. */
	@Test
	public void turnEndCountsAMissAsAFoulAndEndsTheGameWhenTheRulesSay() throws Exception {
		Device device = new Device();
		device.run("click btn_yes");
		App.gameRules = 2;
		GameView game = device.game();
		// No partner means the cue ball met no ball, so the shot is a foul.
		game.finishShot();
		assertEquals(1, game.player1.fouls);
		// With a partner set, the same turn adds no second foul.
		game.cueStick.getCueBall().partner = game.balls.get(1);
		game.finishShot();
		assertEquals(1, game.player1.fouls);
		assertTrue(game.cueStick.isReady());
		// No lives left and the badge marked won ends the game under rules 2.
		game.player1.lives = 0;
		game.player1.won = true;
		game.finishShot();
		assertTrue(device.until(() -> device.texts().contains("You won!")));
		device.close();
	}

	/** A pocketed cue ball comes back only where App.canReturnToTable allows; it drags within the table. */
	@Test
	public void cueBallComesBackWhereTheRulesAllowAndDragsWithinTheTable() throws Exception {
		Device device = new Device();
		device.run("click btn_yes");
		GameView game = device.game();
		Ball cue = game.cueStick.getCueBall();
		cue.balls = game.balls; // as the ball thread leaves it after a shot
		App.gameRules = 0;
		cue.partner = game.balls.get(1);
		cue.pocketed = true;
		// Under rules 0 the pocketed ball stays pocketed, and a fresh cue ball takes its place.
		assertTrue(game.tryResetCueBall(cue));
		assertTrue(cue.pocketed);
		assertTrue(game.cueStick.getCueBall() != cue && !game.cueStick.getCueBall().pocketed);
		game.cueStick.setTarget(cue);
		App.gameRules = 2;
		game.cueVisible = false;
		// Under rules 2 the same ball comes back at rackPoints[0] and is shown again.
		assertTrue(game.tryResetCueBall(cue));
		assertFalse(cue.pocketed);
		assertEquals(BoardRenderer.rackPoints[0][0], cue.posX, 0);
		assertTrue(game.cueVisible);

		// a free break keeps the ball behind the break line; a drag onto another ball is refused
		double x = cue.posX + Ball.radius, y = cue.posY + Ball.radius;
		device.run("down " + x + " " + y);
		device.run("move " + (x + 300) + " " + (y - 400));
		device.run("up " + (x + 300) + " " + (y - 400));
		// The break line lies a quarter of the inner width from the left edge. The drag stops one
		// diameter before it and at the top edge.
		double line = BoardRenderer.leftEdge + BoardRenderer.innerWidth / 4;
		assertEquals(line - Ball.diameter, cue.posX, 0.2);
		assertEquals(BoardRenderer.topEdge, cue.posY, 0.2);
		// Once a shot is counted, the break line no longer holds, and the drag reaches the right
		// edge.
		game.player1.shots = 1;
		x = cue.posX + Ball.radius;
		y = cue.posY + Ball.radius;
		device.run("down " + x + " " + y);
		device.run("move " + (x + 600) + " " + (y + 100));
		assertEquals(BoardRenderer.rightEdge - Ball.diameter, cue.posX, 0.2);
		Ball other = game.balls.get(1);
		double[] before = { cue.posX, cue.posY };
		// Moves onto the other ball. The drop is refused and the last position stays.
		device.run("move " + (x + 600 + other.posX - cue.posX) + " " + (y + 100 + other.posY - cue.posY));
		device.run("up 0 0");
		assertEquals(before[0], cue.posX, 0);
		assertEquals(before[1], cue.posY, 0);
		device.close();
	}

	/** Score (calculateScore) and the single winner (updateSingleWinner) as finishGame shows them. */
	@Test
	public void gameOverScoresOnlyAWinAndKeepsTheHighScore() throws Exception {
		Device device = new Device();
		device.run("click btn_yes");
		GameView game = device.game();
		Method score = GameView.class.getDeclaredMethod("calculateScore", double.class);
		score.setAccessible(true);
		App.gameRules = 0;
		PowerMeter.powerScale = 1;
		// Worked scores: 100000 ms with no shots gives 1004; 10 shots and 3 fouls give 1000;
		// powerScale 2 gives 498; 10^9 ms gives 7; rules 2 gives 10007.
		assertEquals(1004, score.invoke(game, 100000.0));
		game.player1.shots = 10;
		game.player1.fouls = 3;
		assertEquals(1000, score.invoke(game, 100000.0));
		PowerMeter.powerScale = 2;
		assertEquals(498, score.invoke(game, 100000.0));
		PowerMeter.powerScale = 1;
		assertEquals(7, score.invoke(game, 1.0e9));
		App.gameRules = 2;
		assertEquals(10007, score.invoke(game, 100000.0));

		// a win: more balls than the other badge; the score beats no stored high score of 10^8
		App.prefs.edit().putInt("highscore", 100000000).commit();
		game.player1.lives = 4;
		game.finishGame();
		assertTrue(device.until(() -> device.texts().contains("OK")));
		assertTrue(game.player1.won);
		assertTrue(device.texts(), device.texts().contains("You won!") && device.texts().contains("High score: 100000000"));
		assertTrue(game.player1.score > 7 && game.player1.highScore == 100000000);
		device.run("click btn_yes");

		// no win: the other badge marked won, or as many balls as the other
		for (int lives : new int[] { 0, 7 }) {
			// Lives of 0 with the other badge marked won, then 7, which is as many balls as the
			// other.
			game.player2.won = lives == 0;
			game.player1.lives = lives;
			game.finishGame();
			assertTrue(device.until(() -> device.texts().contains("OK")));
			assertFalse(game.player1.won);
			assertTrue(device.texts(), device.texts().contains("Black ball pocketed") && device.texts().contains("Your score: 0"));
			device.run("click btn_yes");
		}
		// A lost game leaves the stored high score as it was.
		assertEquals(100000000, App.prefs.getInt("highscore", -1));
		device.close();
	}

	/** Object ball 50 px before the pocket, the cue ball 80 px behind it on the same diagonal. */
	private static void setUpShot(GameView game, Ball ball, Ball cue, int pocket) {
		double[] p = BoardRenderer.pocketPoints[pocket];
		// Each sign is the side of the pocket, and multiplying by sqrt(0.5) makes a unit diagonal.
		// 50 px along it is about 35 px on each axis.
		double dx = Math.signum(p[0] - BoardRenderer.leftEdge - BoardRenderer.innerWidth / 2) * Math.sqrt(0.5);
		double dy = Math.signum(p[1] - BoardRenderer.topEdge - 150) * Math.sqrt(0.5);
		ball.setPosition(p[0] - 50 * dx - Ball.radius, p[1] - 50 * dy - Ball.radius);
		// The cue ball's left edge sits 80 px further back on the same diagonal as the ball's left
		// edge, so their centres are 80 px apart along it.
		cue.setPosition(ball.posX - 80 * dx, ball.posY - 80 * dy);
		game.cueStick.cueBallMoved = true;
	}

	static void assertOnAimLine(Cue cue, Ball cueBall, Ball ring) {
		assertNotNull(ring);
		double dx = ring.posX - cueBall.posX, dy = ring.posY - cueBall.posY;
		// The guide ring must lie more than a radius from the cue ball and on the aim line, within
		// 0.5 degrees.
		assertTrue(Math.hypot(dx, dy) > Ball.radius);
		assertEquals(cue.getAngle(), Math.toDegrees(Math.atan2(dy, dx)), 0.5);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField only finds fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static SoundPool soundPool() {
		return ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
	}
}
