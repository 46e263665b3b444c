package com.fendenix.poool.billliard1.physics;

import com.fendenix.poool.billliard1.utils.GameConfig;
import com.fendenix.poool.billliard1.utils.Logger;

import java.util.List;

/**
 * Utility functions for handling collisions.<br/>
 * All methods are static since no state is kept in this class.
 */
public class BallCollisions {

	/**
	 * @return true if the position is inside the ball with the given
	 *         coordinates.
	 */
	public static boolean isInside( double px, double py, Ball ball ) {
		double dx = px - ball.posX;
		double dy = py - ball.posY;
		// The comparison is strict, so a point exactly one radius away counts as outside.
		return dx*dx + dy*dy < GameConfig.ballRadiusSq;
	}

	/**
	 * @return the first ball that is found to intersect the given position.
	 */
	static Ball findBallAt( Ball movingBall, double posX, double posY, List<Ball> balls ) {
		Ball obstacle = null;
		for( Ball other : balls ) {
			if( other == movingBall ) {
				continue ;
			}
			if( BallCollisions.isInside(posX, posY, other) ) {
				obstacle = other;
				break;
			}
		}
		return obstacle;
	}

	private static class CollisionResult {

		public boolean hit;

		double time;

		// collision coordinates
		double x, y;
	}

	private static CollisionResult computeCollision( Ball b1, Ball b2,
			boolean animateCollision, List<Ball> balls ) {

		CollisionResult result = new CollisionResult();

		double x1 = b1.posX;
		double y1 = b1.posY;
		double x2 = b2.posX;
		double y2 = b2.posY;
		double dx = x2 - x1;
		double dy = y2 - y1;
		double Vx = b1.velX;
		double Vy = b1.velY;
		double len = Math.sqrt(Vx*Vx + Vy*Vy);
		if (len < 0.0001) {
			result.hit = false;
		} else {
			double ny = Vy / len;
			double nx = Vx / len;
			double Vd = dx*nx + dy*ny;
			// This is the ray–circle discriminant against a circle of radius sqrt(ballRadiusSq)
			// centred on b2. A negative value means the path misses it.
			double D = Vd*Vd - (dx*dx + dy*dy - GameConfig.ballRadiusSq);

			if (D < 0) {
				result.hit = false;
			} else {
				D = Math.sqrt(D);
				// Takes the nearer root, then pulls it back 0.1% so the contact point stops just
				// short of overlapping.
				double t = Math.min(Vd+D, Vd-D);
				t *= 0.999;
				double collisionX = x1 + t*nx;
				double collisionY = y1 + t*ny;

				// A contact point lying inside a third ball or off the table is rejected, so that
				// ball cannot be reached first along this path.
				boolean obstacle = BallCollisions.findBallAt(b1, collisionX, collisionY, balls) != null;
				boolean outBounds = Ball.isOutOfBounds(collisionX, collisionY);
				if( obstacle || outBounds ) {
					result.hit = false;
				} else {
					result.time = t;
					result.x = collisionX;
					result.y = collisionY;
					result.hit = true;
					if( animateCollision ) {
						b1.setPosition(collisionX, collisionY);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Compute the next collision for the given ball, provided that it still
	 * needs to move from its position to (posX,posY).
	 * 
	 * @param b1
	 * @param posX
	 * @param posY
	 * @param balls
	 * @return the collision with the hit ball and its coordinates, or null if
	 *         no collisions will occur.
	 */
	public static Ball.Collision findNextCollision(Ball b1, double posX, double posY, List<Ball> balls) {
		double x1 = b1.posX;
		double y1 = b1.posY;
		Ball hitBall = null;
		CollisionResult hitResult = null;
		double minTime = Double.POSITIVE_INFINITY;
		for( Ball b2 : balls ) {
			if( b2.equals(b1) ) {
				continue ;
			}
			CollisionResult result = computeCollision( b1, b2, false, balls );
			// Now check if this collision is inside rectangle specified by new pos
			boolean withinStep = false;
			if( result.hit ) {
				// Accepts only contacts inside the box spanned by the current and target
				// positions, inclusive on each axis, so hits beyond this step are ignored.
				withinStep = (result.x <= posX && result.x >= x1) || (result.x <= x1 && result.x >= posX);
				withinStep &= (result.y <= posY && result.y >= y1) || (result.y <= y1 && result.y >= posY);
			}
			if( withinStep ) {
				// Keeps the contact with the smallest |time|, which is the one nearest b1.
				if (Math.abs(result.time) < Math.abs(minTime) && result.hit && Math.abs(result.time) >= 0) {
					hitResult = result;
					minTime   = result.time;
					hitBall   = b2;
				}
			}
		}
		Ball.Collision collisionResult = null;
		if (hitBall != null) {
			// Collision is an inner class, so it is bound to b1.
			collisionResult = b1.new Collision();
			collisionResult.ball       = hitBall;
			collisionResult.collisionX = hitResult.x;
			collisionResult.collisionY = hitResult.y;
		}
		return collisionResult;
	}

	/**
	 * Handle the collision b/w the two given balls and updates their resulting
	 * velocities.
	 * 
	 * @return the magnitude of collision (useful for playing sound effects on
	 *         distinguishing the collision force)
	 */
	public static float resolveCollision( Ball b1, Ball b2 ) {
		if( !b1.pocketed && !b2.pocketed ){
			double v1x = b1.velX;
			double v1y = b1.velY;
			double v2x = b2.velX;
			double v2y = b2.velY;
			double Dx  = b1.posX - b2.posX;
			double Dy  = b1.posY - b2.posY;

	        // Projects the relative velocity onto the centre line. Only that component is
	        // exchanged, which treats the balls as having equal mass.
	        double product = ( ( v1x - v2x ) * Dx + ( v1y - v2y ) * Dy );
	        double D2 = Dx*Dx + Dy*Dy;
			
	        double X = product / D2;
	        
	        // Each collision keeps 99% of each velocity component.
	        b1.velX = (v1x - X*Dx) * 0.99f;
			b1.velY = (v1y - X*Dy) * 0.99f;
			
			b2.velX = (v2x + X*Dx) * 0.99f;
			b2.velY = (v2y + X*Dy) * 0.99f;
			
			double maxSpeed = 1.01 * GameConfig.gameSpeed;
			// Each component is tested separately, so the clamp rescales speed to maxSpeed only
			// when some component's size exceeds it.
			if( Math.abs(b1.velX) > maxSpeed || Math.abs(b1.velY) > maxSpeed ) {
				double b1speed = Math.sqrt( b1.velX * b1.velX + b1.velY * b1.velY );
				b1.velX = b1.velX / b1speed * maxSpeed;
				b1.velY = b1.velY / b1speed * maxSpeed;
			}
			if( Math.abs(b2.velX) > maxSpeed || Math.abs(b2.velY) > maxSpeed ) {
				double b2speed = Math.sqrt( b2.velX * b2.velX + b2.velY * b2.velY );
				b2.velX = b2.velX / b2speed * maxSpeed;
				b2.velY = b2.velY / b2speed * maxSpeed;
			}
			checkOverlap(b1, b2);
			// markup first hit, it's lost for further checks in cueball logic
			if( b1.partner == null ) {
				b1.firstHitGroup = b2.group;
			}
			if( b2.partner == null ) {
				b2.firstHitGroup = b1.group;
			}
			b1.partner = b2;
			b2.partner = b1;
			// return collision magnitude (impulse)
			return (float) -(product / (2 * Ball.radius));
		}
		return 0;
	}

	// Perturbs both balls if they still overlap after the collision.
	private static void checkOverlap( Ball b1, Ball b2 ) {
		double diffX = b1.posX - b2.posX;
		double diffY = b1.posY - b2.posY;
		double diff2 = diffX*diffX + diffY*diffY;
		if( !(diff2 >= GameConfig.ballRadiusSq) ) {
			reportDeadlock(b1, b2);
		}
	}

	// collision unresolvable, should set velocities to perturb further dynamics
	private static void reportDeadlock(Ball b1, Ball b2) {
		jitterBall(b1);
		jitterBall(b2);
		Logger.warn("", "deadlock: " + b1.type + " : " + b2.type + "   tol:" + b1.minSpeed);
		Logger.warn("", b1.toString() + "  " + b2.toString());
	}

	private static void jitterBall(Ball ball) {
		ball.velX *= 1 + ( Math.random() - 0.5 ) * ball.minSpeed;
		ball.velY *= 1 + ( Math.random() - 0.5 ) * ball.minSpeed;
		// Each deadlock doubles minSpeed, so the next jitter on this ball is twice as wide.
		ball.minSpeed *= 2;
	}

}
