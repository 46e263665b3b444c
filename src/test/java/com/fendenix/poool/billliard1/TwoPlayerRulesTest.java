package com.fendenix.poool.billliard1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.utils.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Two players under the three rule sets: turns, pockets, fouls, the end of the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoPlayerRulesTest {

	private Device d;
	private GameView g;

	@After
	public void close() {
		if (d != null) {
			d.close();
		}
	}

	@Test
	public void twoPlayersTakeTurnsUntilTheDialogNamesTheWinner() throws Exception {
		d = new Device();
		d.run("click btn_restart_game");
		g = d.game();
		assertTrue(d.texts().contains("Player 1"));
		Ball white = ball(0), eight = ball(8);
		// player 1 shoots straight up at no ball: a foul, the turn passes
		d.run("tap " + x(white) + " 100");
		d.run("tap 720 400");
		until(() -> g.currentPlayer == g.player2 && d.texts().contains("Player 2"));
		until(() -> !d.texts().contains("Player 2") && g.cueStick.isReady()); // the label fades
		// player 2 takes the cue ball in hand below the 8 (set before the top middle pocket) and pots it too early
		double px = BoardRenderer.pocketPoints[1][0];
		eight.posX = px - Ball.radius;
		eight.posY = 90;
		d.run("down " + x(white) + " " + y(white));
		d.run("move " + px + " 260");
		d.run("up " + px + " 260");
		d.run("tap " + px + " 100");
		d.run("tap 720 400");
		until(() -> d.texts().contains("Player 1 wins"));
		d.run("click btn_yes");
		assertEquals(16, d.ballsOnTable());
		assertTrue(d.texts().contains("Player 1"));
	}

	@Test
	public void poolAssignsSuitsAndFoulsPassTheTurn() throws Exception {
		start(2);
		// the rack is one of two mirror orders, the 8 in the middle of the third row
		int[] order = { 1, 9, 2, 3, 8, 10, 11, 4, 12, 5, 6, 13, 14, 7, 15 };
		boolean flipped = ballAt(1).type == 15;
		for (int i = 0; i < order.length; i++) {
			assertEquals(flipped && order[i] != 8 ? 16 - order[i] : order[i], ballAt(i + 1).type);
		}
		shot(1, 1); // the first ball potted gives player 1 the reds; the turn stays
		assertEquals(1, g.player1.playerId);
		assertEquals(2, g.player2.playerId);
		assertSame(g.player1, g.currentPlayer);
		assertEquals("Plays the red balls", text(R.id.txt_player_1));
		assertEquals("1:0", text(R.id.txt_score));
		shot(9); // a yellow hit first
		assertSame(g.player2, g.currentPlayer);
		assertEquals(1, g.player1.fouls);
		assertEquals("Player 2", text(R.id.txt_player_2));
		shot(-1); // no ball hit
		assertSame(g.player1, g.currentPlayer);
		assertEquals(1, g.player2.fouls);
		shot(2, 10); // an opponent's ball potted: a foul, the ball counts for player 2
		assertSame(g.player2, g.currentPlayer);
		assertEquals(2, g.player1.fouls);
		assertEquals(1, g.player1.getRemaining());
		assertEquals(1, g.player2.getRemaining());
		shot(11, 0); // the cue ball potted: a foul, it comes back
		assertSame(g.player1, g.currentPlayer);
		assertEquals(2, g.player2.fouls);
		assertFalse(ball(0).pocketed);
		shot(2, 2); // an own ball
		assertSame(g.player1, g.currentPlayer);
		assertEquals(2, g.player1.getRemaining());
	}

	@Test
	public void eightBallLosesTooEarlyAndWinsAfterTheOwnSuit() throws Exception {
		start(2);
		shot(1, 1);
		shot(-1);
		shot(8, 8); // player 2 pots the 8 before the own suit
		until(() -> d.texts().contains("Player 1 wins"));
		assertTrue(d.texts().contains("too early"));
		d.run("click btn_yes");
		shot(3, 1, 2, 3, 4, 5, 6, 7);
		assertEquals(7, g.player1.getRemaining());
		shot(8, 8);
		until(() -> d.texts().contains("Player 1 wins"));
		assertEquals(8, g.player1.getRemaining());
		assertEquals("Duration\nStrikes\nBalls\nFouls", text(R.id.game_stats));
		assertTrue(text(R.id.game_stats_nums).endsWith("\n0-0\n8-0\n0-0"));
	}

	@Test
	public void freePyramidScoresAnyBallAndLetsThePlayerChooseTheCueBall() throws Exception {
		start(0);
		shot(-1); // a miss: a foul, never a count below 0; no choice before any ball was hit
		assertSame(g.player2, g.currentPlayer);
		assertEquals(0, g.player1.getRemaining());
		assertEquals(View.GONE, d.activity.ballPicker.getVisibility());
		shot(5, 5, 9);
		assertSame(g.player2, g.currentPlayer);
		assertEquals("0:2", text(R.id.txt_score));
		assertEquals(View.VISIBLE, d.activity.ballPicker.getVisibility());
		assertEquals("1 2 3 4 6 7 8 10 11 12 13 14 15", chooser());
		d.run("pick 2");
		assertEquals(3, g.cueStick.getCueBall().type);
		assertEquals("0 1 2 4 6 7 8 10 11 12 13 14 15", chooser());
		Ball seven = ball(7); // held for a second
		d.run("down " + x(seven) + " " + y(seven));
		d.run("wait 1200");
		d.run("move " + x(seven) + " " + y(seven));
		d.run("up " + x(seven) + " " + y(seven));
		assertSame(seven, g.cueStick.getCueBall());
		shot(0, 0); // the white potted after contact scores and leaves the table; the chosen cue ball stays
		assertEquals(3, g.player2.getRemaining());
		assertNull(ball(0));
		assertSame(seven, g.cueStick.getCueBall());
		shot(1, 7); // the chosen cue ball potted after contact scores; a ball on the table becomes the cue ball
		assertEquals(4, g.player2.getRemaining());
		assertFalse(g.cueStick.getCueBall().pocketed);
		assertTrue(g.balls.contains(g.cueStick.getCueBall()));
		shot(2, 2, 3, 4, 6); // 8 balls win
		until(() -> d.texts().contains("Player 2 wins"));
		assertEquals("Duration\nStrikes\nBalls", text(R.id.game_stats));
		assertTrue(text(R.id.game_stats_nums).endsWith("\n0-8"));
	}

	@Test
	public void moscowPyramidLetsThePlayerRemoveABallAfterTheCueBall() throws Exception {
		start(1);
		shot(3, 0); // the white potted after contact: a point, it comes back, a ball may be removed
		assertSame(g.player1, g.currentPlayer);
		assertEquals(1, g.player1.getRemaining());
		assertFalse(ball(0).pocketed);
		assertEquals("Select a ball to remove", text(R.id.txt_player_1));
		d.run("pick 0");
		assertTrue(ball(1).pocketed);
		assertEquals(2, g.player1.getRemaining());
		shot(5); // a hit that pots nothing passes the turn
		assertSame(g.player2, g.currentPlayer);
		shot(4, 0);
		Ball fifteen = ball(15); // removed by a touch
		d.run("tap " + x(fifteen) + " " + y(fifteen));
		assertTrue(fifteen.pocketed);
		assertEquals(2, g.player2.getRemaining());
		shot(-1, 0); // the white potted without contact: a foul, nothing to remove
		assertSame(g.player1, g.currentPlayer);
		assertEquals(1, g.player2.getRemaining());
		d.run("pick 0");
		assertFalse(ball(2).pocketed);
	}

	@Test
	public void lastBallsPhaseEndsTheMoscowGameInADrawOrAWin() throws Exception {
		start(1);
		shot(1, 1, 2, 3, 4, 5, 6, 7);
		shot(8);
		shot(8, 8, 9, 10, 11, 12, 13);
		shot(14, 0); // 7 each with the white potted after contact
		until(() -> d.texts().contains("Draw"));
		assertTrue(text(R.id.game_stats).endsWith("Fouls"));
		d.run("click btn_yes");
		int[][] shots = { { 1, 1, 2, 3, 4, 5, 6 }, { -1 }, { 7, 7, 8, 9, 10, 11, 12 }, { -1 }, { 13, 13 }, { -1 },
				{ 14, 14 }, { -1 } };
		for (int[] s : shots) {
			shot(s[0], java.util.Arrays.copyOfRange(s, 1, s.length));
		}
		assertEquals(2, g.balls.size());
		shot(15, 0); // 6 to 5: the white potted after contact, one ball left
		until(() -> d.texts().contains("Player 1 wins"));
	}

	@Test
	public void rulesChosenInThePreferencesAreSavedAndStartANewGame() throws Exception {
		start(2);
		Bitmap[][] pool = g.ballBitmaps;
		assertTrue(pool[9][0].sameAs(pool[15][0]));
		assertFalse(pool[1][0].sameAs(pool[9][0]));
		shot(1, 1);
		d.run("key MENU");
		d.run("set game_rules_spinner 0");
		assertEquals(0, App.gameRules);
		assertEquals(0, App.prefs.getInt("game_rules", -1));
		assertFalse(g.ballBitmaps[9][0].sameAs(g.ballBitmaps[15][0]));
		assertEquals(16, d.ballsOnTable());
		assertEquals(0, g.player1.getTotal());
		assertEquals(GameView.GameMode.PvP, g.mode);
		for (int i = 1; i < 16; i++) {
			assertEquals(i, ballAt(i).type);
		}
	}

	/** A two-player game under the given rules, chosen in the preferences dialog. */
	private void start(int rules) throws Exception {
		d = new Device();
		// the config ends now, as when its wait runs out, so it cannot apply the stored rules again later
		App.finishConfig("cfg_timeout");
		d.run("click btn_restart_game");
		if (App.gameRules != rules) {
			d.run("key MENU");
			d.run("set game_rules_spinner " + rules);
			d.run("click btn_ok");
		}
		g = d.game();
	}

	/**
	 * One shot as the ball thread reports it: the cue ball first touches ball {@code first} (-1: none),
	 * the {@code potted} balls drop, the balls stop.
	 */
	private void shot(int first, int... potted) {
		for (Ball b : g.balls) {
			b.balls = g.balls;
		}
		Ball cue = g.cueStick.getCueBall();
		if (first >= 0) {
			Ball f = ball(first);
			cue.partner = f;
			cue.firstHitGroup = f.group;
			f.partner = cue;
			f.firstHitGroup = cue.group;
		}
		for (int type : potted) {
			Ball b = ball(type);
			if (b != cue && b.partner == null) {
				b.partner = cue;
			}
			b.pocketed = true;
			b.pocket();
			b.placeInPocket();
			b.animating = false;
			if (b.isSettled()) {
				g.balls.remove(b);
			}
		}
		Ball white = null;
		for (Ball b : g.balls) {
			white = white == null && b.removeOnPocket ? b : white;
		}
		g.tryResetCueBall(white);
		g.finishShot();
		d.activity.refreshBallPicker();
		d.idle();
	}

	private Ball ball(int type) {
		for (Ball b : g.balls) {
			if (b.type == type) {
				return b;
			}
		}
		return null;
	}

	private Ball ballAt(int rackPoint) {
		for (Ball b : g.balls) {
			if (b.posX == BoardRenderer.rackPoints[rackPoint][0] && b.posY == BoardRenderer.rackPoints[rackPoint][1]) {
				return b;
			}
		}
		return null;
	}

	private static double x(Ball b) {
		return b.posX + Ball.radius;
	}

	private static double y(Ball b) {
		return b.posY + Ball.radius;
	}

	private String text(int id) {
		return ((TextView) d.activity.findViewById(id)).getText().toString();
	}

	/** The ball chooser's entries as its list dialog shows them. */
	private String chooser() {
		d.activity.ballPicker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		d.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.picker_list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s.append(' ').append(((TextView) list.getAdapter().getView(i, null, list)).getText());
		}
		dialog.dismiss();
		d.idle();
		return s.toString().trim();
	}

	private void until(BooleanSupplier condition) {
		assertTrue(d.until(condition));
	}
}
