package com.fendenix.poool.billliard1.physics;

import com.fendenix.poool.billliard1.GameActivity;
import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.ui.PowerMeter;
import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.GameConfig;
import com.fendenix.poool.billliard1.utils.Logger;
import com.fendenix.poool.billliard1.utils.SoundManager;
import com.fendenix.poool.billliard1.utils.StoppableThread;

import java.util.ArrayList;

/**
 * Thread responsible for moving balls in the game state. Checks collisions and
 * resolves them.
 */
public class BallThread extends StoppableThread {

	private GameView	gameView;

	private GameActivity gameActivity;

	ArrayList<Ball>		activeBalls;

	ArrayList<Ball>		removedBalls	= new ArrayList<Ball>();

	public static boolean		ballsMoving  = false;

	public static boolean		gameOver     = false;

	private boolean				ballsRemoved = false;

	/** Construct the thread with the given game state. */
	public BallThread(GameView gameView, GameActivity gameActivity) {
		// The view is dereferenced on every frame in run(), so it must be non-null before start().
		this.gameView = gameView;
		this.gameActivity = gameActivity;
		refreshBalls();
	}

	/**
	 * Rebuilds the list this thread moves and shares it with every ball as its collision set. Does
	 * nothing, and leaves the previous list in place, when the view has no balls.
	 */
	public void refreshBalls() {
		if (gameView == null || gameView.balls == null || gameView.balls.size() <= 0) {
			return;
		}
		activeBalls = new ArrayList<Ball>();
		for (Ball ball : gameView.balls) {
			// Null entries are skipped. A ball is kept when it is removed on pocketing or has not
			// been placed yet.
			if (ball != null && (ball.removeOnPocket || !ball.placed)) {
				activeBalls.add(ball);
			}
		}
		for (Ball ball : activeBalls) {
			ball.balls = activeBalls;
		}
	}

	/**
	 * Handles a ball pocketed this frame. It is placed once, and the pocketed && !placed guard
	 * stops a second placement on later frames.
	 */
	private void updateBall( Ball b ) {
		if( b.pocketed && !b.placed ) {
			b.placeInPocket();
			if( !b.removeOnPocket || !App.canReturnToTable(b) ) {
				removedBalls.add(b);
			}
			if( !b.animating ) {
				b.buildTrail(b.posX, b.posY);
			}
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				// While a dialog is open the simulation idles in 100 ms steps without moving balls
				// or waiting on frameLock.
				if( gameActivity.isDialogShowing() ) {
					Thread.sleep(100);
					continue ;
				}
				gameView.drawnThisFrame = false;
				removedBalls.clear();
				// move each ball
				Ball.updateScale();
				if (gameView.paused) {
					strikeCueBall();
					gameView.paused = false;
				}
				// Removal is deferred to removedBalls because removing from activeBalls inside
				// this loop would throw ConcurrentModificationException.
				for (Ball b : activeBalls) {
					b.move();
					updateBall( b );
				}
				if (removedBalls.size() > 0) {
					activeBalls.removeAll(removedBalls);
					ballsRemoved = true;
				}
				// With one ball or fewer left, the game ends once. gameOver is static, so it
				// blocks a second finish until something resets it.
				if (activeBalls.size() <= 1 && !gameOver) {
					gameOver = true;
					running  = false;
					refreshPhysicsSettings();
					gameView.finishGame();
					return;
				}
				boolean moving = false;
				for( Ball b : activeBalls ) {
					if( !b.isStill() ) {
						moving = true;
						break;
					}
				}
				ballsMoving = moving;
				if( !moving ) {
					if( ballsRemoved ) {
						refreshAfterRemoval();
					}
					if( isCueIdle() ) {
						advanceTurn();
					}
				}
				// Blocks until the view has drawn this frame, so the physics runs at most one step
				// per drawn frame.
				waitForResume();
			} catch( Throwable t ) {
				// Interrupts are expected when the thread is stopped, so they are not logged.
				if( t != null && !(t instanceof InterruptedException) ) {
					Logger.log("BallThread", "", t);
				}
				// Never leave frameLock held after a failed frame.
				unlockIfHeld();
			}
		}
		unlockIfHeld();
	}

	/** Strike the cue ball, computing collisions for it and all other balls. */
	private void strikeCueBall() {
		Ball cueBall = gameView.cueStick.getBall();
		Ball firstHit = cueBall.partner;
		double preHitSpeedSq = cueBall.velX * cueBall.velX + cueBall.velY * cueBall.velY;
		double preHitSpeed = Math.sqrt(preHitSpeedSq);
		float magnitude = BallCollisions.resolveCollision(cueBall, firstHit);
		SoundManager.playCollisionSound(magnitude);
		double postHitSpeedSq = cueBall.velX * cueBall.velX + cueBall.velY * cueBall.velY;
		double energyRemoved = preHitSpeedSq - postHitSpeedSq;
		double dx = firstHit.posX - cueBall.posX;
		double dy = firstHit.posY - cueBall.posY;
		double angle = Math.atan2(dy, dx) * 180. / Math.PI;
		// The two factors use opposite offsets of the hit angle: -30 degrees feeds the lower rack
		// spots and +30 degrees feeds the upper rack spots through pickSideFactor.
		double lowerFactor = dampingFactor(angle, -30);
		double upperFactor = dampingFactor(angle, 30);
		// Indices 0 and 1 are skipped, and at most 16 entries are used to match the length of
		// ballOrder and breakVelocities.
		for( int i = 2; i < Math.min(16, activeBalls.size()); i++ ) {
			Ball ball = activeBalls.get(i);
			int spot = ballOrder[i];
			double factor = pickSideFactor(upperFactor, lowerFactor, spot);
			double velocity = factor * (breakVelocities[spot][1] * preHitSpeed * 0.1);
			double direction = breakVelocities[spot][0];
			// Turns the table angle to the opposite direction. For example, -40.1 becomes 139.9
			// and 40.1 becomes -139.9.
			if( direction < 0 ) {
				direction += 180;
			} else {
				direction -= 180;
			}
			ball.setVelocity(velocity, direction);
		}
		// Rescales so that the other balls' summed squared speed equals the squared speed the cue
		// ball lost in the hit.
		rescaleVelocities(energyRemoved, cueBall);
	}

	private void rescaleVelocities(double energyRemoved, Ball cueBall) {
		double remainingEnergy = 0.0;
		for( Ball b : activeBalls ) {
			if( b != cueBall ) {
				remainingEnergy += b.velX * b.velX + b.velY * b.velY;
			}
		}
		// If the other balls' summed squared speed is 4 and the lost energy is 1, the factor is
		// 1/sqrt(4) = 0.5. A zero sum gives an infinite factor.
		double scaleFactor = 1 / Math.sqrt(remainingEnergy / energyRemoved);
		for( Ball b : activeBalls ) {
			if( b != cueBall ) {
				b.velX *= scaleFactor;
				b.velY *= scaleFactor;
			}
		}
	}

	/**
	 * Spots found in neither table (the centre line) keep a factor of 1.
	 */
	private double pickSideFactor(double upperFactor, double lowerFactor, int spot) {
		double factor = 1;
		if( contains(upperSpots, spot) ) {
			factor = upperFactor;
		} else if( contains(lowerSpots, spot) ) {
			factor = lowerFactor;
		}
		return factor;
	}

	private boolean contains(int[] array, int id) {
		boolean contains = false;
		for( int i = 0; i < array.length; i++ ) {
			if( array[i] == id ) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	private double dampingFactor(double angle, double phi) {
		double dampFactor = 0.06;
		// The result peaks at 2 when angle + phi = 0. An offset of 12 degrees gives 2 / (1 + 0.06)
		// ≈ 1.89, and an offset of 24 degrees gives 2 / 1.48 ≈ 1.35.
		double normedAngle = Math.abs( Math.pow((angle + phi) / 12, 3) ) * dampFactor + 1;
		return 2 / normedAngle;
	}

	private static final int[] upperSpots = { 3, 6, 9, 10, 14, 15 };

	private static final int[] lowerSpots = { 2, 4, 7, 8, 11, 12 };

	private static final double breakVelocities[][] = {
		{ 0,		1.78 },
		{ 0,		1.20 },
		{ -40.1,	1.57},
		{ 40.1,		1.57 },
		{ -43.8,	1.42 },
		{ 0,		0.12 },
		{ 43.8,		1.42 },
		{ -82.1,	1.31 },
		{ -161.8,	0.25 },
		{ 161.8,	0.25 },
		{ 82.1,		1.31 },
		{ -150.,	5.60 },
		{ -178.2,	2.56 },
		{ 180.,		2.63 },
		{ 178.2,	2.56 },
		{ 150.,		5.60 }
	};

	/**
	 * Maps a position in activeBalls to a rack spot: a row of breakVelocities and an id in
	 * upperSpots and lowerSpots.
	 */
	public static final int[] ballOrder = { 0, 1, 11, 15, 13, 12, 14, 2, 3, 4, 6, 7, 10, 8, 9, 5 };

	public boolean isCueIdle() {
		return !gameView.cueStick.isReady();
	}

	private void advanceTurn() {
		if( isTurnBlocked() ) {
			return;
		}
		endTurn();
	}

	private boolean isTurnBlocked() {
		// Check if there was removed balls from the table
		boolean ballsWasPocketed = gameView.balls.size() > activeBalls.size();
		return ballsWasPocketed || anyBallWaiting();
	}

	private boolean anyBallWaiting() {
		boolean found = false;
		for( Ball b : activeBalls ) {
			if( b.animating ) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void endTurn() {
		Logger.log("BallThread", "endTurn");
		refreshPhysicsSettings();
		Ball newCue = null;
		// The first ball flagged removeOnPocket is passed on. The value is null if there is none.
		for (Ball bl : activeBalls) {
			if (bl.removeOnPocket) {
				newCue = bl;
				break;
			}
		}
		// Try reset cue ball position
		gameView.tryResetCueBall(newCue);
		gameView.finishShot();
	}

	private void refreshAfterRemoval() {
		gameActivity.refreshBallPicker();
		ballsRemoved = false;
	}

	private void refreshPhysicsSettings() {
		GameConfig.gameSpeed = PowerMeter.computePower();
	}

	private void waitForResume() {
		gameView.frameLock.lock();
		try {
			// The loop guards against spurious wakeups and rechecks the flag each time.
			while( !gameView.drawnThisFrame ) {
				gameView.frameReady.await();
			}
		} catch( Throwable t ) {
			unlockIfHeld();
		} finally {
			unlockIfHeld();
		}
	}

	// Releases frameLock only if the current thread owns it. A failed unlock
	// is logged and never kills this thread.
	private void unlockIfHeld() {
		try {
			if( gameView.frameLock.isHeldByCurrentThread() ) {
				gameView.frameLock.unlock();
			}
		} catch( Throwable t ) {
			Logger.log("BallThread", "", t);
		}
	}

}
