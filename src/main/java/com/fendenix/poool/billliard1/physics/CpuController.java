package com.fendenix.poool.billliard1.physics;

import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.ui.PowerMeter;
import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.GameConfig;
import com.fendenix.poool.billliard1.utils.Logger;

import java.util.ArrayList;
import java.util.Random;

/**
 * The computer player: picks a ball it may play and a pocket, aims the cue ball at the contact
 * point and strikes, with an aiming error that depends on the difficulty.
 */
public class CpuController {

	/**
	 * getMaxError gives NORMAL and UNKNOWN the same 2.5 degree error.
	 */
	public enum Difficulty {
		EASY, NORMAL, HARD, UNKNOWN
	}

	/** Time the computer takes before its shot, so its turn can be seen. */
	private static final long thinkMillis = 500;

	private GameView view;
	private Difficulty difficulty;
	private PlayerBadge badge;
	private ArrayList<Ball> balls;
	private Random random = new Random();

	/** Set while a strike task runs. */
	public boolean busy = false;

	public CpuController(GameView view, Difficulty difficulty, PlayerBadge badge) {
		this.view = view;
		this.difficulty = difficulty;
		this.badge = badge;
		this.balls = view.balls;
	}

	public void setDifficulty(Difficulty difficulty) {
		this.difficulty = difficulty;
	}

	public void setBalls(ArrayList<Ball> balls) {
		this.balls = balls;
	}

	/**
	 * The task sleeps thinkMillis before striking, and busy stays true for the whole time. An
	 * interrupt during the sleep skips the strike, and busy is cleared either way.
	 */
	public Runnable createStrikeTask() {
		return new Runnable() {
			@Override
			public void run() {
				busy = true;
				try {
					Thread.sleep(thinkMillis);
					strike();
				} catch (InterruptedException e) {
					Logger.info("CpuController", "strike interrupted");
				} finally {
					busy = false;
				}
			}
		};
	}

	/** Largest aiming error in degrees: it shrinks from EASY to HARD. */
	double getMaxError() {
		switch (difficulty) {
		case EASY:
			return 6;
		case HARD:
			return 0.8;
		default:
			return 2.5;
		}
	}

	private void strike() {
		Cue cue = view.cueStick;
		Ball cueBall = cue.getCueBall();
		if (cueBall == null) {
			return;
		}
		// posX and posY plus the radius give the centre; all geometry here works on centres.
		double cueX = cueBall.posX + Ball.radius;
		double cueY = cueBall.posY + Ball.radius;
		// -1 marks "no pocket shot yet". Any accepted shot scores above 0 because its cut is above
		// 0.2.
		double bestScore = -1;
		double bestAngle = cue.getAngle();
		// Used for the power only when no pocket shot is found, giving ratio 0.15 + 0.5 = 0.65.
		double bestDistance = BoardRenderer.innerWidth;
		for (Ball ball : playableBalls(cueBall)) {
			double ballX = ball.posX + Ball.radius;
			double ballY = ball.posY + Ball.radius;
			for (double[] pocket : BoardRenderer.pocketPoints) {
				double toPocketX = pocket[0] - ballX;
				double toPocketY = pocket[1] - ballY;
				double toPocket = Math.hypot(toPocketX, toPocketY);
				// the cue ball's centre must meet the ball one diameter behind it, seen from the
				// pocket
				double contactX = ballX - toPocketX / toPocket * Ball.diameter;
				double contactY = ballY - toPocketY / toPocket * Ball.diameter;
				double toContact = Math.hypot(contactX - cueX, contactY - cueY);
				// cut is the cosine between the cue-to-contact and ball-to-pocket directions. 1 is
				// a straight shot and 0 is a right angle.
				double cut = ((contactX - cueX) * toPocketX + (contactY - cueY) * toPocketY)
						/ (toContact * toPocket);
				// Cuts of 0.2 or less are dropped, as are shots where another ball lies on either
				// path.
				if (cut <= 0.2 || isBlocked(cueX, cueY, contactX, contactY, cueBall, ball)
						|| isBlocked(ballX, ballY, pocket[0], pocket[1], cueBall, ball)) {
					continue;
				}
				// Favours straight, short shots. For example, cut 1 with legs of 100 and 200
				// scores 1/300, and cut 0.5 over the same legs scores 1/600.
				double score = cut / (toContact + toPocket);
				if (score > bestScore) {
					bestScore = score;
					bestAngle = Math.toDegrees(Math.atan2(contactY - cueY, contactX - cueX));
					// The pocket leg is stretched by 1/cut so thinner cuts get more power; cut 0.5
					// doubles it.
					bestDistance = toContact + toPocket / cut;
				}
			}
		}
		if (bestScore < 0) {
			// no clear pocket shot: play straight at the nearest playable ball
			double nearest = Double.POSITIVE_INFINITY;
			for (Ball ball : playableBalls(cueBall)) {
				// Corner differences equal centre differences because every ball has the same
				// radius.
				double dx = ball.posX - cueBall.posX;
				double dy = ball.posY - cueBall.posY;
				if (Math.hypot(dx, dy) < nearest) {
					nearest = Math.hypot(dx, dy);
					bestAngle = Math.toDegrees(Math.atan2(dy, dx));
				}
			}
		}
		// turnBy wraps the result back into (-180, 180].
		cue.turnBy(bestAngle - cue.getAngle());
		// Power grows with distance and is clamped to [0.2, 0.8]. A distance of one table width
		// gives 0.15 + 0.5 = 0.65.
		double ratio = Math.min(Math.max(0.15 + bestDistance / (2 * BoardRenderer.innerWidth), 0.2), 0.8);
		double strength = 400.0 * GameConfig.scale * ratio * PowerMeter.powerScale;
		// Uniform error in degrees within plus or minus getMaxError().
		double noise = (random.nextDouble() * 2 - 1) * getMaxError();
		view.startCpuCueStrike(strength, noise);
	}

	/**
	 * Balls on the table the computer may aim at: under rules 2 its own suit once assigned and the 8
	 * only when it has no own balls left; any ball but the cue ball otherwise.
	 */
	ArrayList<Ball> playableBalls(Ball cueBall) {
		ArrayList<Ball> playable = new ArrayList<Ball>();
		ArrayList<Ball> onTable = new ArrayList<Ball>();
		// A copy is iterated, so changes to the list during the loop do not affect it.
		for (Ball ball : new ArrayList<Ball>(balls)) {
			if (ball == cueBall || ball.pocketed) {
				continue;
			}
			onTable.add(ball);
			if (!App.isRule2()) {
				playable.add(ball);
			} else if (ball.isEightBall) {
				if (badge.isOut()) {
					playable.add(ball);
				}
			} else if (!badge.hasPlayer() || ball.group == badge.playerId) {
				playable.add(ball);
			}
		}
		// With nothing playable, every ball on the table counts. If that list is empty too, the
		// cue keeps its angle.
		return playable.isEmpty() ? onTable : playable;
	}

	/** True if a ball other than the two given lies within one diameter of the segment. */
	private boolean isBlocked(double fromX, double fromY, double toX, double toY, Ball cueBall, Ball target) {
		double dx = toX - fromX;
		double dy = toY - fromY;
		double lengthSq = dx * dx + dy * dy;
		for (Ball ball : new ArrayList<Ball>(balls)) {
			if (ball == cueBall || ball == target || ball.pocketed) {
				continue;
			}
			double px = ball.posX + Ball.radius - fromX;
			double py = ball.posY + Ball.radius - fromY;
			// t is the projection onto the segment, clamped to its ends. A zero-length segment
			// measures from its start.
			double t = lengthSq > 0 ? Math.min(Math.max((px * dx + py * dy) / lengthSq, 0), 1) : 0;
			double distX = px - t * dx;
			double distY = py - t * dy;
			// Closer than one diameter means the moving ball would touch this one on the way.
			if (distX * distX + distY * distY < Ball.diameter * Ball.diameter) {
				return true;
			}
		}
		return false;
	}
}
