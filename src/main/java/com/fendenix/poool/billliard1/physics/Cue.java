package com.fendenix.poool.billliard1.physics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.utils.GameConfig;

import java.util.ArrayList;

/**
 * The cue stick and its aim guide. The aim is an angle in degrees as in Ball.setVelocity: 0 points
 * along +x and 90 points down. The guide is a ring where the cue ball would first meet another
 * ball, found by moving outlined copies of the balls with Ball.move().
 */
public class Cue {

	/** Length of the pull-back animation in ms. */
	private static final long strikeDuration = 400;
	/** Upper bound of guide simulation steps. */
	private static final int maxGuideSteps = 2000;

	/** The cue whose guide refresh() recomputes. */
	private static Cue current;

	private GameView view;
	private Bitmap bitmap;
	private Ball cueBall;
	private double angle = 0;
	private boolean locked = false;
	private boolean visible = true;
	private boolean active = true;
	private boolean striking = false;
	private long strikeStart;

	/** Set by a drag of the cue ball: the guide must be recomputed. */
	public boolean cueBallMoved = false;
	private boolean guideDirty = true;
	private Ball guideBall;
	private Ball guideTarget;

	public Cue(GameView view, Bitmap bitmap) {
		this.view = view;
		this.bitmap = bitmap;
		// The newest cue is the one refresh() marks dirty.
		current = this;
	}

	/** Recomputes the current cue's guide, e.g. after the power changed. */
	public static void refresh() {
		if (current != null) {
			current.guideDirty = true;
		}
	}

	public void setTarget(Ball ball) {
		cueBall = ball;
		guideDirty = true;
	}

	public Ball getCueBall() {
		return cueBall;
	}

	/**
	 * Same as getCueBall().
	 */
	public Ball getBall() {
		return cueBall;
	}

	/**
	 * Keeps the cue ball while it is still on the table; otherwise takes the first ball on the table
	 * flagged removeOnPocket, or else the first ball on the table.
	 */
	public void selectNewCueBall() {
		// A cue ball that was pocketed or removed from the list is replaced.
		if (cueBall != null && !cueBall.pocketed && view.balls.contains(cueBall)) {
			return;
		}
		Ball candidate = null;
		for (Ball ball : view.balls) {
			// The first ball on the table is taken, and it is replaced only by the first
			// removeOnPocket ball after it. A later removeOnPocket ball never replaces an earlier
			// one.
			if (!ball.pocketed && (candidate == null || ball.removeOnPocket && !candidate.removeOnPocket)) {
				candidate = ball;
			}
		}
		if (candidate != null) {
			setTarget(candidate);
		}
	}

	/** Turns the aim toward the given view coordinates, unless the aim is locked. */
	public void aimAt(float x, float y) {
		if (!locked && cueBall != null) {
			// View coordinates minus the board offset, measured from the cue ball's centre.
			double dx = x - GameConfig.offsetX - (cueBall.posX + Ball.radius);
			double dy = y - GameConfig.offsetY - (cueBall.posY + Ball.radius);
			// A touch at the exact centre has no direction, so the old angle is kept.
			if (dx != 0 || dy != 0) {
				angle = Math.toDegrees(Math.atan2(dy, dx));
				guideDirty = true;
			}
		}
	}

	/** Turns the aim by the given degrees. */
	public void turnBy(double degrees) {
		angle += degrees;
		// One wrap is enough for any turn of less than 360 degrees either way from an angle in
		// (-180, 180].
		if (angle > 180) {
			angle -= 360;
		} else if (angle <= -180) {
			angle += 360;
		}
		guideDirty = true;
	}

	public double getAngle() {
		return angle;
	}

	/** The direction handed to Ball.setVelocity for the shot: the aim angle. */
	public double getShotAngle() {
		return angle;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** An active cue waits for a shot and is shown again. */
	public void setActive(boolean active) {
		this.active = active;
		if (active) {
			visible = true;
			guideDirty = true;
		}
	}

	public boolean isReady() {
		return active;
	}

	/** Starts the pull-back animation. */
	public void setStriking(boolean striking) {
		this.striking = striking;
		// The start time is reset on false as well; getDelay ignores it then.
		strikeStart = System.currentTimeMillis();
	}

	public boolean isAnimating() {
		return striking;
	}

	/** Milliseconds left of the pull-back animation; it runs out with time alone. */
	public long getDelay() {
		if (!striking) {
			return 0;
		}
		// For example, 150 ms after the start, 250 ms are left; after 400 ms the result stays 0.
		return Math.max(0, strikeStart + strikeDuration - System.currentTimeMillis());
	}

	public void release() {
		striking = false;
	}

	public void draw(Canvas canvas, Paint paint) {
		if (!visible || cueBall == null || cueBall.pocketed) {
			return;
		}
		float centerX = (float) (cueBall.posX + Ball.radius) + GameConfig.offsetX;
		float centerY = (float) (cueBall.posY + Ball.radius) + GameConfig.offsetY;
		if (!striking) {
			// The guide is recomputed only when marked dirty, and never during the strike
			// animation.
			if (guideDirty || cueBallMoved) {
				guideDirty = false;
				cueBallMoved = false;
				computeGuide();
			}
			drawGuide(canvas, paint, centerX, centerY);
		}
		// The stick lies behind the ball and is pulled back further as the strike animation runs.
		float gap = (float) Ball.radius * 1.5f;
		if (striking) {
			// The gap grows from 1.5 radii to 1.5 radii plus three diameters over strikeDuration.
			gap += 3f * Ball.diameter * (strikeDuration - getDelay()) / strikeDuration;
		}
		canvas.save();
		canvas.translate(centerX, centerY);
		canvas.rotate((float) angle);
		// After the rotation the stick lies left of the origin, behind the ball opposite the aim,
		// centred on the aim line.
		canvas.drawBitmap(bitmap, -gap - bitmap.getWidth(), -bitmap.getHeight() / 2f, paint);
		canvas.restore();
	}

	private void drawGuide(Canvas canvas, Paint paint, float centerX, float centerY) {
		Ball ghost = guideBall;
		if (ghost == null) {
			return;
		}
		canvas.drawLine(centerX, centerY, (float) (ghost.posX + Ball.radius) + GameConfig.offsetX,
				(float) (ghost.posY + Ball.radius) + GameConfig.offsetY, GameView.strokePaint);
		ghost.drawMoving(canvas, paint);
		ghost.drawDirectionLine(canvas, GameView.strokePaint);
		if (guideTarget != null) {
			guideTarget.drawDirectionLine(canvas, GameView.strokePaint);
		}
	}

	/**
	 * Moves an outlined copy of the cue ball at the current power and aim among outlined copies of
	 * the other balls on the table until it first touches one, drops into a pocket or stops.
	 */
	private void computeGuide() {
		if (cueBall == null || view.balls == null) {
			guideBall = null;
			return;
		}
		// Only copies move, so the real balls keep their positions and velocities.
		Ball ghost = new Ball(cueBall);
		ghost.drawsOutline = true;
		// The copy starts at GameConfig.gameSpeed along the aim angle.
		ghost.setVelocity(GameConfig.gameSpeed, angle);
		ArrayList<Ball> copies = new ArrayList<Ball>();
		copies.add(ghost);
		for (Ball ball : new ArrayList<Ball>(view.balls)) {
			if (ball != cueBall && !ball.pocketed) {
				Ball copy = new Ball(ball);
				copy.drawsOutline = true;
				// Other copies start at rest.
				copy.velX = 0;
				copy.velY = 0;
				copies.add(copy);
			}
		}
		for (Ball copy : copies) {
			// Each copy's balls list is set to the copies, not view.balls.
			copy.balls = copies;
		}
		// The step cap guarantees the loop ends even if the copy never stops, touches a ball or
		// drops.
		for (int i = 0; i < maxGuideSteps && ghost.partner == null && !ghost.pocketed && !ghost.isStill(); i++) {
			ghost.move();
		}
		// the ring is drawn where the copy stopped, not along a pocket animation
		ghost.animating = false;
		guideTarget = ghost.partner;
		guideBall = ghost;
	}
}
