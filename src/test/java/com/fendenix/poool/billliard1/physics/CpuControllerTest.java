/*
 * Checks which balls the computer opponent may aim at and how its aiming error depends on
 * difficulty, building a CpuController over the running game with a PlayerBadge. The filter reads
 * the static App.gameRules, the badge's player and lives, and each ball's pocketed flag, which the
 * test sets directly.
 */
package com.fendenix.poool.billliard1.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenix.poool.billliard1.Device;
import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.physics.CpuController.Difficulty;
import com.fendenix.poool.billliard1.utils.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CpuControllerTest {

	@Test
	public void computerPlaysItsOwnSuitUnderRules2AndTheEightOnlyWhenOut() throws Exception {
		Device d = new Device();
		try {
			GameView g = d.game();
			PlayerBadge badge = new PlayerBadge(null, 4, 5);
			CpuController cpu = new CpuController(g, Difficulty.NORMAL, badge);
			Ball cueBall = g.cueStick.getCueBall();
			App.gameRules = 2;
			// Before any suit is taken, every object ball but the 8 is playable.
			assertEquals("[1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15]", types(cpu.playableBalls(cueBall)));
			badge.setPlayer(2);
			find(g, 10).pocketed = true;
			// As player 2, with the 10 pocketed, only the rest of 9 to 15 remains.
			assertEquals("[9, 11, 12, 13, 14, 15]", types(cpu.playableBalls(cueBall)));
			for (int type = 9; type <= 15; type++) {
				find(g, type).pocketed = true;
			}
			// With all of 9 to 15 pocketed and lives set to 0, the 8 is the only target.
			badge.lives = 0;
			assertEquals("[8]", types(cpu.playableBalls(cueBall)));
			// other rules: any ball on the table but the cue ball
			App.gameRules = 0;
			// 9 to 15 are still flagged pocketed from above, so only 1 to 8 remain.
			assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", types(cpu.playableBalls(cueBall)));
		} finally {
			d.close();
		}
	}

	@Test
	public void errorShrinksFromEasyToHard() throws Exception {
		Device d = new Device();
		try {
			CpuController cpu = new CpuController(d.game(), Difficulty.EASY, new PlayerBadge(null, 4, 5));
			double easy = cpu.getMaxError();
			cpu.setDifficulty(Difficulty.NORMAL);
			double normal = cpu.getMaxError();
			cpu.setDifficulty(Difficulty.HARD);
			double hard = cpu.getMaxError();
			// Each harder level must give a smaller maximum error that stays above zero.
			assertTrue(easy + " > " + normal + " > " + hard + " > 0", easy > normal && normal > hard && hard > 0);
		} finally {
			d.close();
		}
	}

	private static Ball find(GameView g, int type) {
		for (Ball ball : g.balls) {
			if (ball.type == type) {
				return ball;
			}
		}
		// Fails the test instead of returning null when no ball has that type.
		throw new AssertionError("no ball " + type);
	}

	private static String types(ArrayList<Ball> balls) {
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (Ball ball : balls) {
			types.add(ball.type);
		}
		// Sorted so the expected strings do not depend on list order.
		Collections.sort(types);
		return types.toString();
	}
}
