/*
 * Models one pool ball on the table: its position (the top-left of its square, so the centre is
 * pos + radius), velocity, group and pocket state, and the per-step motion and drawing that
 * GameView uses. Each move call stops slow balls and tries the step. handleBallCollision or
 * resolveCushion, with the corner helpers bounceOffCorner, computeImpact, computeWallImpact and
 * computeReflection, replace the step when something is hit; move then tests pockets, applies
 * damping and rescues balls left outside the table. A pocketed ball builds a trail of points that
 * drawMoving plays back one point per call. Static fields hold the geometry, step size and damping
 * shared by every ball, and updateScale refreshes the last two from the frame time; balls is set
 * by neither constructor, so it has to be assigned before canPlaceAt or reset walk it.
 */
package com.fendenix.poool.billliard1.physics;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.R;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.BitmapUtils;
import com.fendenix.poool.billliard1.utils.GameConfig;
import com.fendenix.poool.billliard1.utils.Logger;
import com.fendenix.poool.billliard1.utils.SoundManager;

import java.util.ArrayList;

/**
 * Instance fields describe one ball; the static fields are shared by all balls and are read by the
 * collision and drawing code as common geometry.
 */
@SuppressLint("RtlHardcoded")
public class Ball {

    /**
     * diameter equals GameConfig.ballRadius and radius is half of it. Everywhere below, posX/posY
     * are the top-left corner, and adding radius gives the centre.
     */
    public static double radius = GameConfig.ballRadius / 2.0F;
    public static double diameter = GameConfig.ballRadius;
    /**
     * Computed once when the class loads; it is not recomputed if radius is reassigned later.
     */
    public static double radiusSquared = radius * radius;
    private static Paint strokePaint;
    /**
     * Shadow bitmap drawn by drawShadow; it is not set here, so it must be assigned before any
     * shadow is drawn.
     */
    public static Bitmap image;
    /**
     * Shadow shift: drawShadow moves the image left by offsetX and down by offsetY.
     */
    public static double offsetX;
    public static double offsetY;
    /**
     * The starting scale; updateScale() recomputes stepSize and damping from the frame time.
     */
    private static double speedScale = 1.75D;
    /**
     * Before the first updateScale this is 0.051 × 1.75, about 0.089. 0.051F is a float literal
     * widened to double.
     */
    public static double stepSize = 0.051F * speedScale;
    public static double damping = Math.pow(GameConfig.ballFriction, speedScale);
    /**
     * One rectangle shared by every ball; drawRing resets it on each call.
     */
    private static RectF arcRect;
    private static int ballColor;
    /**
     * Ball number. The constructor maps 1–7 to group 1, 9–15 to group 2, and 8 to the eight ball;
     * anything else, such as 0, gets group -1.
     */
    public int type;
    public int firstHitGroup = -1;
    /**
     * Supplies the locked and paused flags set on first contact, the onBallPocketed callback and
     * the current player's colour for drawRing.
     */
    private GameView table;
    private Bitmap bitmap;
    /**
     * Velocity in table units per unit of time; each move advances the position by velX ×
     * stepSize.
     */
    public double velX = 0.0D;
    public double velY = 0.0D;
    /**
     * Set on both balls only when the first contact pauses the table; getSpeedShare uses it to
     * split the direction-line length.
     */
    public Ball partner;
    public double posX;
    public double posY;
    /**
     * Position before the latest move call; hasMoved compares it with the current position.
     */
    public double prevX;
    public double prevY;
    public double minSpeed = 1.0E-4D;
    /**
     * Once true, move zeroes the velocity and returns at once; only reset clears it.
     */
    public boolean pocketed = false;
    /**
     * With placed also true, drawMoving parks the ball far off the table when its trail ends;
     * isSettled also reads it.
     */
    public boolean removeOnPocket;
    public ArrayList<Ball> balls;
    /**
     * Set by placeInPocket. checkHole never rescues a placed ball, and isSettled needs it.
     */
    boolean placed = false;
    /**
     * Table-space points built by buildTrail; drawMoving shows trail[trailIndex] and then advances
     * trailIndex by one per call.
     */
    private ArrayList<PointF> trail = new ArrayList<PointF>();
    private int trailIndex = 0;
    /**
     * True while the pocket trail is playing; drawShadow draws nothing meanwhile.
     */
    public boolean animating = false;
    /**
     * Index into BoardRenderer.pocketPoints of the pocket this ball went into.
     */
    public int holeIndex;
    /**
     * When false, buildTrail skips the glide toward the pocket and adds only the hold frames at
     * the pocket point; checkHole sets it to true for an in-bounds ball.
     */
    boolean trailEnabled = true;
    /**
     * An outline ball is drawn as a ring by drawRing. Its pocketing is silent and does not call
     * onBallPocketed, and its contacts neither lock the table nor play a sound when it is the
     * struck ball.
     */
    boolean drawsOutline = false;
    public boolean isEightBall;
    public int alpha = 255, group = -1;
    /**
     * Two scratch impacts reused by every bounceOffCorner call; resetImpacts clears them first, so
     * results from an earlier bounce cannot carry over.
     */
    private Impact nearImpact = new Impact();
    private Impact farImpact = new Impact();

    /**
     * Copies the table, bitmap, motion, type and removeOnPocket only. group, isEightBall, balls
     * and the pocket flags keep their field defaults (group -1, alpha 255).
     */
    public Ball(final Ball base) {
        this.table = base.table;
        this.bitmap = base.bitmap;
        this.velX = base.velX;
        this.velY = base.velY;
        this.posX = base.posX;
        this.posY = base.posY;
        this.prevX = base.prevX;
        this.prevY = base.prevY;
        this.type = base.type;
        this.removeOnPocket = base.removeOnPocket;
    }

    /**
     * Swaps 1 and 2; any other group, such as -1 for the eight ball, gives -1.
     */
    public int getOpponentGroup() {
        return (group == 1) ? 2 : ((group == 2) ? 1 : -1);
    }

    /**
     * Only bitmaps[0] and positions[0..1] are read. prev is set equal to pos, so hasMoved is false
     * until the first real step.
     */
    public Ball(final GameView table, final Bitmap[] bitmaps, final double velX, final double velY, final double[] positions, final int type) {
        this.table = table;
        this.bitmap = bitmaps[0];
        this.velX = velX;
        this.velY = velY;
        this.posX = positions[0];
        this.posY = positions[1];
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.type = type;

        if (this.type >= 1 && this.type <= 7) {
            this.group = 1;
        } else if (this.type >= 9 && this.type <= 15) {
            this.group = 2;
        } else if (this.type == 8) {
            this.group = -1;
            this.isEightBall = true;
        } else {
            this.group = -1;
        }
        this.alpha = 255;
    }

    /**
     * Step size follows the measured frame time: at 8 ms speedScale is 1.0 and stepSize about
     * 0.051; at 16 ms it doubles to about 0.102. damping is the friction factor raised to the same
     * scale, so a ball rolls as far whatever the frame time.
     */
    public static void updateScale() {
        // Example: at an average frame of 12 ms, speedScale is 1.5 and stepSize about 0.0765.
        speedScale = GameView.avgFrameTime / 8.0D;
        stepSize = 0.051F * speedScale;
        damping = Math.pow(GameConfig.ballFriction, speedScale);
    }

    /**
     * Steps run in a fixed order: stop check, save the previous position, try the step, pocket
     * test, damping, then the out-of-bounds rescue. Damping comes after the move, so the step uses
     * the velocity from before friction.
     */
    public void move() {
        final double speedSquared = this.velX * this.velX + this.velY * this.velY;
        // A ball stops once its speed squared falls below GameConfig.cueTipRadiusSq. Zeroing both
        // parts makes isStill true on the next call.
        if (this.isStill() || speedSquared < GameConfig.cueTipRadiusSq || this.pocketed) {
            this.velY = 0.0D;
            this.velX = 0.0D;
            return;
        }
        // Saved before any collision or cushion code rewrites posX/posY, so hasMoved also sees
        // positions set by a bounce.
        this.prevX = this.posX;
        this.prevY = this.posY;
        double nextX = this.posX + this.velX * stepSize;
        double nextY = this.posY + this.velY * stepSize;
        // tryMove is true only for a free step. On a ball hit or a handled cushion, those methods
        // have already set posX/posY, and the tentative point is discarded.
        if (this.tryMove(nextX, nextY)) {
            this.posX = nextX;
            this.posY = nextY;
        }
        // From here the ball is never pocketed on entry, since the early return covers that case,
        // so pocket() runs once for each pocketing.
        this.tryPocket(this.posX, this.posY);
        this.velY *= damping;
        this.velX *= damping;
        // A ball that has moved along either axis gets the out-of-bounds rescue.
        if (!this.pocketed && this.hasMoved()) {
            this.checkHole(this);
        }
    }

    /**
     * Short-circuit order: a ball contact ends the check, so no cushion is tested that step. An
     * in-bounds point returns true. Out of bounds and already pocketed returns false. Otherwise
     * the step is taken only if resolveCushion finds no crossing; a ball that then lands outside
     * is caught later by checkHole.
     */
    private boolean tryMove(final double nextX, final double nextY) {
        return !this.handleBallCollision(nextX, nextY) && (!Ball.isOutOfBounds(nextX, nextY) || !this.pocketed && !this.resolveCushion(nextX, nextY));
    }

    /**
     * Asks BallCollisions for the first contact along the step and, if another ball is hit, snaps
     * this ball to the contact point. It returns true so move keeps that position.
     */
    private boolean handleBallCollision(final double nextX, final double nextY) {
        final Collision coll = BallCollisions.findNextCollision(this, nextX, nextY, this.balls);
        Ball ball;
        if (coll != null) {
            ball = coll.ball;
        } else {
            ball = null;
        }
        if (ball != null && ball != this) {
            this.posX = coll.collisionX;
            this.posY = coll.collisionY;
            // The lock is taken only on the first contact while unlocked, and never by an outline
            // ball. On the paused path resolveCollision is skipped, so both balls keep their
            // velocities.
            if (!table.locked && !this.drawsOutline) {
                table.locked = true;
                // first contact on the second rack spot pauses the table
                if (ball.posX == BoardRenderer.rackPoints[1][0]) {
                    table.paused = true;
                    this.partner = ball;
                    ball.partner = this;
                    return true;
                }
            }
            // The returned magnitude is passed on as the collision-sound strength; no sound plays
            // when the struck ball is an outline ball.
            final float magnitude = BallCollisions.resolveCollision(this, ball);
            if (!ball.drawsOutline) {
                SoundManager.playCollisionSound(magnitude);
            }
            return true;
        }
        return false;
    }

    /**
     * Rescue for a ball that ended the step outside the table while unpocketed and unplaced. It is
     * forced into the nearest pocket and goes through the normal pocket handling. move calls it
     * with this, so ball and this are the same object.
     */
    private void checkHole(final Ball ball) {
        if (Ball.isOutOfBounds(ball.posX, ball.posY) && !ball.placed && !ball.pocketed) {
            Logger.d("", "invalid location " + ball.toString() + " hole: " + ball.holeIndex);
            this.assignNearestHole(ball);
            ball.pocket();
        } else {
            ball.trailEnabled = true;
        }
    }

    /**
     * Compares squared distances from the ball's centre to each pocket point, starting from a 1e9
     * sentinel. The strict < keeps the lower index on ties: for a centre at (100,50) with pockets
     * at (0,0) and (200,0), both give 12500 and index 0 wins.
     */
    private void assignNearestHole(final Ball ball) {
        int nearestIndex = 0;
        double nearestDistance = 1.0E9D;
        final double centerX = ball.posX + radius;
        final double centerY = ball.posY + radius;
        for (int i = 0; i < BoardRenderer.pocketPoints.length; ++i) {
            final double dx = BoardRenderer.pocketPoints[i][0] - centerX;
            final double dy = BoardRenderer.pocketPoints[i][1] - centerY;
            final double distSq = dy * dy + dx * dx;
            if (distSq < nearestDistance) {
                nearestIndex = i;
                nearestDistance = distSq;
            }
        }
        ball.pocketed = true;
        ball.holeIndex = nearestIndex;
    }

    /**
     * Uses the centre of the ball placed at (x, y). The middle pockets, matched by array identity
     * with topMidPocket and bottomMidPocket, use pocketRadiusSq; the others use
     * BoardRenderer.ballRadiusSq. The first matching pocket wins.
     */
    private void tryPocket(final double x, final double y) {
        if (!this.pocketed) {
            for (int i = 0; i < BoardRenderer.pocketPoints.length; ++i) {
                final double dx = this.radius + x - BoardRenderer.pocketPoints[i][0];
                final double dy = this.radius + y - BoardRenderer.pocketPoints[i][1];
                final double distSq = dx * dx + dy * dy;
                if (BoardRenderer.pocketPoints[i] == BoardRenderer.topMidPocket || BoardRenderer.pocketPoints[i] == BoardRenderer.bottomMidPocket) {
                    if (distSq <= BoardRenderer.pocketRadiusSq) {
                        this.pocketed = true;
                        this.holeIndex = i;
                        break;
                    }
                } else if (distSq <= BoardRenderer.ballRadiusSq) {
                    this.pocketed = true;
                    this.holeIndex = i;
                    break;
                }
            }
        }
        if (this.pocketed) {
            this.pocket();
        }
    }

    /**
     * Sound id 2 and the table callback are skipped for outline balls; the trail is built either
     * way.
     */
    public void pocket() {
        this.buildTrail(this.posX, this.posY);
        if (!this.drawsOutline) {
            SoundManager.playSound(2, 0);
            this.table.onBallPocketed(this);
        }
    }

    /**
     * Does nothing unless the ball is pocketed with an empty trail, so repeated calls never stack
     * trails. The glide has trailSteps + 2 points, ending exactly on the target. For example, with
     * trailSteps 3 and x from 0 to 40, step 10 gives 0, 10, 20, 30, 40. Then scaleSteps(20) copies
     * of the target follow: 20 at 16 ms, 40 at 8 ms.
     */
    void buildTrail(final double startX, final double startY) {
        if (!this.pocketed || this.trail.size() > 0) {
            return;
        }
        final double speed = Math.sqrt(this.velX * this.velX + this.velY * this.velY);
        final int trailSteps = this.trailLength(speed);
        final double targetX = BoardRenderer.pocketPoints[this.holeIndex][0] - this.radius;
        // The target is the top-left position that puts the centre on the pocket point. Pockets 1
        // and 4 are nudged up and down by a tenth of the radius.
        double targetY = BoardRenderer.pocketPoints[this.holeIndex][1] - this.radius;
        final double offset = this.radius * 0.1D;
        if (this.holeIndex == 1) {
            targetY -= offset;
        } else if (holeIndex == 4) {
            targetY += offset;
        }
        final double stepX = (targetX - startX) / (trailSteps + 1);
        final double stepY = (targetY - startY) / (trailSteps + 1);
        if (trailEnabled) {
            for (int i = 0; i <= trailSteps + 1; ++i) {
                this.trail.add(new PointF((float) (startX + i * stepX), (float) (startY + i * stepY)));
            }
        }
        final int holdFrames = this.scaleSteps(20);
        for (int j = 1; j <= holdFrames; ++j) {
            this.trail.add(new PointF((float) targetX, (float) targetY));
        }
        this.trailIndex = 0;
        this.animating = true;
    }

    /**
     * Speeds up to 5 give 20 steps. Faster balls get 700 / speed, clamped to 10..20, before frame
     * scaling: speed 50 gives 14, speed 20 gives 35 clamped to 20, and speed 100 gives 7 raised to
     * 10.
     */
    private int trailLength(final double speed) {
        int maxSteps;
        if (speed <= 5.0D) {
            maxSteps = 20;
        } else {
            final double scale = 35.0D / speed;
            maxSteps = (int) (20.0D * scale);
            maxSteps = Math.max(Math.min(maxSteps, 20), 10);
        }
        return this.scaleSteps(maxSteps);
    }

    private int scaleSteps(final int base) {
        // Converts a count given at 16 ms frames to the measured frame time, so the animation
        // lasts about as long in real time. The frame time is floored at 1 ms to avoid dividing by
        // zero, and the result truncates: 14 at 12 ms gives 18.67, which becomes 18.
        return (int) (base * (16.0D / Math.max(GameView.avgFrameTime, 1.0D)));
    }

    public static boolean isOutOfBounds(final double x, final double y) {
        // Left and right limits are absolute. Above the top edge or below the bottom edge counts
        // as outside only where hitsTopRail or hitsBottomRail is false, so a ball inside a jaw
        // zone still counts as in bounds.
        return x < BoardRenderer.leftEdge || Ball.diameter + x > BoardRenderer.rightEdge || ((y < BoardRenderer.topEdge && !Ball.hitsTopRail(x, y)) || (Ball.diameter + y > BoardRenderer.bottomEdge && !Ball.hitsBottomRail(x, y)));
    }

    /**
     * Works on the centre. inRail is the band above the pocket line, up to pocketOffset minus a
     * radius, strictly between the two pockets inset by a radius. The second test is the strip up
     * to one radius below the line that keeps at least a radius from both corner points. The
     * 1.00001 factor lets an exact touch count as clear.
     */
    public static boolean hitsTopRail(final double x, final double y) {
        final double jaw = BoardRenderer.pocketOffset;
        final double leftX = BoardRenderer.topLeftPocket[0];
        final double leftY = BoardRenderer.topLeftPocket[1];
        final double rightX = BoardRenderer.topRightPocket[0];
        final double rightY = BoardRenderer.topRightPocket[1];
        final double cx = Ball.radius + x;
        final double cy = Ball.radius + y;
        final boolean inRail = cx > Ball.radius + leftX && cx < rightX - Ball.radius && cy > leftY - jaw + Ball.radius && cy < leftY;
        double dx = leftX - cx;
        double dy = leftY - cy;
        final boolean leftSection = cx > leftX && cx < rightX && cy >= leftY && cy <= Ball.radius + leftY && (dx * dx + dy * dy) * 1.00001D >= Ball.radiusSquared;
        dx = rightX - cx;
        dy = rightY - cy;
        final boolean rightSection = leftSection && (dy * dy + dx * dx) * 1.00001D >= Ball.radiusSquared;
        return inRail || rightSection;
    }

    /**
     * Mirror of hitsTopRail for the bottom pockets: the band lies below the pocket line, and the
     * strip extends up to one radius above it.
     */
    public static boolean hitsBottomRail(final double x, final double y) {
        final double jaw = BoardRenderer.pocketOffset;
        final double leftX = BoardRenderer.bottomLeftPocket[0];
        final double leftY = BoardRenderer.bottomLeftPocket[1];
        final double rightX = BoardRenderer.bottomRightPocket[0];
        final double rightY = BoardRenderer.bottomRightPocket[1];
        final double cx = Ball.radius + x;
        final double cy = Ball.radius + y;
        final boolean inRail = cx > Ball.radius + leftX && cx < rightX - Ball.radius && cy < leftY + jaw - Ball.radius && cy > leftY;
        double dx = leftX - cx;
        double dy = leftY - cy;
        final boolean leftSection = cx > leftX && cx < rightX && cy <= leftY && cy >= leftY - Ball.radius && (dx * dx + dy * dy) * 1.00001D >= Ball.radiusSquared;
        dx = rightX - cx;
        dy = rightY - cy;
        final boolean rightSection = leftSection && (dy * dy + dx * dx) * 1.00001D >= Ball.radiusSquared;
        return inRail || rightSection;
    }

    /**
     * True only when the ball's square lies strictly inside all four edges and no other ball in
     * balls overlaps the spot.
     */
    public boolean canPlaceAt(final double x, final double y) {
        return this.isInsideTable(x, y) && !this.overlapsOtherBall(x, y);
    }

    private boolean isInsideTable(final double x, final double y) {
        return x > BoardRenderer.leftEdge && Ball.diameter + x < BoardRenderer.rightEdge && y > BoardRenderer.topEdge && Ball.diameter + y < BoardRenderer.bottomEdge;
    }

    private boolean overlapsOtherBall(final double x, final double y) {
        for (final Ball ball : this.balls) {
            if (!this.equals(ball) && this.overlaps(ball, x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares top-left corners, which matches comparing centres because every ball shares one
     * size. The threshold is GameConfig.ballRadiusSq.
     */
    private boolean overlaps(final Ball ball, final double x, final double y) {
        final double xSpan = ball.posX - x;
        final double ySpan = ball.posY - y;
        final double distSquared = xSpan * xSpan + ySpan * ySpan;
        return distSquared < GameConfig.ballRadiusSq;
    }

    public boolean isStill() {
        // Exact zero test; move sets both parts to 0.0 when a ball stops, so this becomes true.
        return this.velX == 0.0D && this.velY == 0.0D;
    }

    /**
     * Angle in degrees measured from +x. With Android's downward y, speed 10 at 90 degrees gives
     * about (0, 10), which moves the ball down the screen.
     */
    public void setVelocity(final double speed, final double angle) {
        final double angleRad = Math.toRadians(angle);
        this.velX = Math.cos(angleRad) * speed;
        this.velY = Math.sin(angleRad) * speed;
    }

    /**
     * A ball already inside a jaw zone bounces off the corners straight away, using the top or
     * bottom pocket line as the corner y. Otherwise the first cushion crossing within this step
     * decides the result. It returns true whenever it has set the new position and velocity, and
     * false when the step crosses no cushion.
     */
    private boolean resolveCushion(final double nextX, final double nextY) {
        if (hitsTopRail(this.posX, this.posY) || hitsBottomRail(this.posX, this.posY)) {
            final double cornerY = this.posY < BoardRenderer.topEdge ? BoardRenderer.topLeftPocket[1] : BoardRenderer.bottomLeftPocket[1];
            this.bounceOffCorner(this.posX, this.posY, cornerY);
            return true;
        }
        final double[] cushionHit = this.findCushionHit(nextX, nextY);
        final double hitT = cushionHit[0];
        final double railType = cushionHit[1];
        if (hitT >= 0.0D && hitT <= 1.0D) {
            final double xSpan = nextX - this.posX;
            final double ySpan = nextY - this.posY;
            final double hitX = xSpan * hitT + this.posX;
            final double hitY = ySpan * hitT + this.posY;
            final double centerX = radius + hitX;
            // For a top or bottom rail hit, a centre between the top pocket x values that is not
            // at a corner pocket goes through bounceOffCorner. Other top or bottom hits just
            // reverse velY.
            if (railType == 1.0D || railType == 2.0D) {
                if (centerX > BoardRenderer.topLeftPocket[0] && centerX < BoardRenderer.topRightPocket[0] && !this.isNearPocket()) {
                    final double cornerY = railType == 1.0D ? BoardRenderer.topLeftPocket[1] : BoardRenderer.bottomLeftPocket[1];
                    this.bounceOffCorner(hitX, hitY, cornerY);
                    return true;
                }
                this.posX = hitX;
                this.posY = hitY;
                // 0.99F widens to about 0.99, so each cushion keeps 99 percent of the normal
                // speed: velY of -10 becomes 9.9.
                final double restitution = 0.99F;
                this.velY = -this.velY * restitution;
                return true;
            } else {
                this.posX = hitX;
                this.posY = hitY;
                final double softener = 0.99F;
                this.velX = -this.velX * softener;
                return true;
            }
        }
        return false;
    }

    /**
     * Only the four corner pockets are checked; the middle pockets are not.
     */
    private boolean isNearPocket() {
        return this.isWithinReach(BoardRenderer.topLeftPocket[0], BoardRenderer.topLeftPocket[1])
                || this.isWithinReach(BoardRenderer.topRightPocket[0], BoardRenderer.topRightPocket[1])
                || this.isWithinReach(BoardRenderer.bottomLeftPocket[0], BoardRenderer.bottomLeftPocket[1])
                || this.isWithinReach(BoardRenderer.bottomRightPocket[0], BoardRenderer.bottomRightPocket[1]);
    }

    private boolean isWithinReach(final double pocketX, final double pocketY) {
        final double centerX = this.posX + Ball.radius;
        final double centerY = this.posY + Ball.radius;
        final double dx = pocketX - centerX;
        final double dy = pocketY - centerY;
        // Scaling the distance by 0.99 makes the reach slightly larger than a radius, by a factor
        // of 1/sqrt(0.99): with radius 10, a corner within about 10.05 counts.
        final double distSq = 0.99D * (dx * dx + dy * dy);
        return distSq <= Ball.radiusSquared;
    }

    /**
     * Chooses the corner nearest to the ball's edge as the near corner and the other as the far
     * corner. Both use the top pocket x values even on the bottom rail. It then takes the impact
     * picked by pickBestImpact if it happens within this step, or else flips one velocity
     * component.
     */
    private void bounceOffCorner(final double hitX, final double hitY, final double cornerY) {
        double farCornerX, nearCornerX;
        final double centerX = Ball.radius + hitX;
        // Compares the gap from the ball's left edge to the left corner with the gap from its
        // right edge to the right corner.
        if (Math.abs(BoardRenderer.topLeftPocket[0] - (centerX - Ball.radius)) < Math.abs(BoardRenderer.topRightPocket[0] - (centerX + Ball.radius))) {
            nearCornerX = BoardRenderer.topLeftPocket[0];
        } else {
            nearCornerX = BoardRenderer.topRightPocket[0];
        }
        if (nearCornerX == BoardRenderer.topLeftPocket[0]) {
            farCornerX = BoardRenderer.topRightPocket[0];
        } else {
            farCornerX = BoardRenderer.topLeftPocket[0];
        }
        this.resetImpacts();
        this.computeImpact(hitX, hitY, nearCornerX, cornerY, this.nearImpact);
        this.computeImpact(hitX, hitY, farCornerX, cornerY, this.farImpact);
        final Impact selected = this.pickBestImpact();
        // time is in the same units as stepSize, so an impact earlier than one step is applied in
        // full: snapped position and reflected velocity.
        if (selected.time < stepSize) {
            this.posX = selected.hitX;
            this.posY = selected.hitY;
            this.velX = selected.outVelX;
            this.velY = selected.outVelY;
            return;
        }
        // Fallback when no impact lands in this step. If the centre is past the top or bottom edge
        // and the ball is within a fifth of a radius of either corner x, velX is reversed;
        // otherwise velY is.
        final double buffer = 0.2 * radius;
        final double sideY = this.posY + Ball.radius;
        final boolean isVertical = sideY <= BoardRenderer.topEdge || sideY >= BoardRenderer.bottomEdge;
        final boolean nearLeft = this.posX < BoardRenderer.topLeftPocket[0] + buffer;
        final boolean nearRight = this.posX + diameter > BoardRenderer.topRightPocket[0] - buffer;
        if ((nearLeft || nearRight) && isVertical) {
            this.velX = -this.velX;
        } else {
            this.velY = -this.velY;
        }
    }

    // Prefers the earliest valid corner impact; otherwise the one with the larger time.
    private Impact pickBestImpact() {
        // A negative time on either side overrides validity: the larger time wins, so a
        // non-negative impact beats a negative one.
        if (this.nearImpact.time < 0.0D || this.farImpact.time < 0.0D) {
            if (this.nearImpact.time > this.farImpact.time) {
                return this.nearImpact;
            } else {
                return this.farImpact;
            }
        } else if (this.nearImpact.valid && this.farImpact.valid) {
            if (this.nearImpact.time < this.farImpact.time) {
                return this.nearImpact;
            } else {
                return this.farImpact;
            }
        } else if (this.nearImpact.valid) {
            return this.nearImpact;
        } else if (this.farImpact.valid) {
            return this.farImpact;
        } else {
            if (this.nearImpact.time > this.farImpact.time) {
                return this.nearImpact;
            } else {
                return this.farImpact;
            }
        }
    }

    private void resetImpacts() {
        this.clearImpact(this.nearImpact);
        this.clearImpact(this.farImpact);
    }

    /**
     * Zeroing matters because computeWallImpact fills hitX/hitY only when it finds a hit between 0
     * and 1.
     */
    private void clearImpact(final Impact impact) {
        impact.hitX = 0.0D;
        impact.hitY = 0.0D;
        impact.outVelX = 0.0D;
        impact.outVelY = 0.0D;
        impact.time = 0.0D;
        impact.valid = false;
    }

    // Returns the travelled fraction at the first cushion hit and the rail id (1 top, 2 bottom, 3 left, 4 right).
    private double[] findCushionHit(final double nextX, final double nextY) {
        final double startX = this.posX + Ball.radius;
        final double startY = this.posY + Ball.radius;
        final double endX = nextX + Ball.radius;
        final double endY = nextY + Ball.radius;
        final double deltaX = endX - startX;
        final double deltaY = endY - startY;
        // The limits are the centre positions at which the ball's edge meets each cushion.
        final double topLimit = BoardRenderer.topEdge + Ball.radius;
        final double bottomLimit = BoardRenderer.bottomEdge - Ball.radius;
        final double leftLimit = BoardRenderer.leftEdge + Ball.radius;
        final double rightLimit = BoardRenderer.rightEdge - Ball.radius;
        double firstHit = Double.POSITIVE_INFINITY;
        int railId = 0;
        // An axis with no motion is skipped, which avoids dividing by zero. The strict < keeps the
        // earlier-tested rail on ties, so top beats bottom and the y rails beat the x rails.
        if (deltaY != 0.0D) {
            double candidate = (topLimit - startY) / deltaY;
            if (candidate >= 0.0D && candidate <= 1.0D && candidate < firstHit) {
                firstHit = candidate;
                railId = 1;
            }
            candidate = (bottomLimit - startY) / deltaY;
            if (candidate >= 0.0D && candidate <= 1.0D && candidate < firstHit) {
                firstHit = candidate;
                railId = 2;
            }
        }
        if (deltaX != 0.0D) {
            double candidate = (leftLimit - startX) / deltaX;
            if (candidate >= 0.0D && candidate <= 1.0D && candidate < firstHit) {
                firstHit = candidate;
                railId = 3;
            }
            candidate = (rightLimit - startX) / deltaX;
            if (candidate >= 0.0D && candidate <= 1.0D && candidate < firstHit) {
                firstHit = candidate;
                railId = 4;
            }
        }
        // Pulls the hit just short of the cushion. Example: startY 30, endY 10 and topLimit 20
        // give 0.5, returned as 0.4995. With no crossing the value stays infinite and railId stays
        // 0, so the caller's 0..1 test fails.
        final double safeT = firstHit * 0.999D;
        return new double[]{safeT, (double) railId};
    }

    // Solves for the time the ball's circle touches the pocket corner point.
    private void computeImpact(final double startX, final double startY, final double cornerX, final double cornerY, final Impact impact) {
        // Solves |s + v·t|² = r² for t, where s is the vector from the corner to the centre.
        // Velocities with a part above 1000 are divided by 1000 first, and times are divided by
        // the same scale before being stored. startX/startY are used only in the far-impact
        // branch.
        final double speed = Math.max(Math.abs(this.velX), Math.abs(this.velY));
        final double scale = speed > 1000.0D ? 1000.0D : 1.0D;
        final double stepX = this.velX / scale;
        final double stepY = this.velY / scale;
        final double centerX = this.posX + Ball.radius;
        final double centerY = this.posY + Ball.radius;
        final double spanX = centerX - cornerX;
        final double spanY = centerY - cornerY;
        final double a = stepX * stepX + stepY * stepY;
        final double b = 2.0D * (spanX * stepX + spanY * stepY);
        final double c = spanX * spanX + spanY * spanY - Ball.radiusSquared;
        final double disc = b * b - 4.0D * a * c;
        // A negative discriminant means the path misses the corner, so the wall estimate is used
        // instead.
        if (disc < 0.0D) {
            this.computeWallImpact(cornerX, cornerY, impact);
            return;
        }
        final double root = Math.sqrt(disc);
        final double t1 = (-b + root) / (2.0D * a);
        final double t2 = (-b - root) / (2.0D * a);
        // The smaller root is the first touch; if it is behind the ball, the larger root is used.
        double hitTime = Math.min(t1, t2);
        if (hitTime < 0.0D) {
            hitTime = Math.max(t1, t2);
        }
        // A touch later than one unit of velocity is recorded with its time and a reversed y
        // velocity but stays invalid, so pickBestImpact only prefers it when nothing valid exists.
        if (hitTime > 1.0D * scale) {
            impact.hitX = startX;
            impact.hitY = startY;
            final double restitution = 0.99F;
            impact.outVelY = -stepY * restitution;
            impact.time = hitTime / scale;
            return;
        }
        // Stops just short of the touch. If that point is out of bounds, the wall estimate
        // replaces it.
        final double safeTime = hitTime * 0.999D;
        final double hitX = this.posX + stepX * safeTime;
        final double hitY = this.posY + stepY * safeTime;
        if (Ball.isOutOfBounds(hitX, hitY)) {
            this.computeWallImpact(cornerX, cornerY, impact);
            return;
        }
        impact.hitX = hitX;
        impact.hitY = hitY;
        impact.time = safeTime / scale;
        impact.valid = true;
        this.computeReflection(cornerX, cornerY, hitX, hitY, impact);
    }

    private void computeWallImpact(final double cornerX, final double cornerY, final Impact impact) {
        // For the right corner the target is the position whose right edge meets the corner x; for
        // the left corner it is the corner x itself.
        final double targetX = cornerX == BoardRenderer.topRightPocket[0] ? cornerX - this.diameter : cornerX;
        final double deltaX = targetX - this.posX;
        final double tX;
        if (this.velX != 0.0D) {
            tX = deltaX / this.velX;
        } else {
            tX = Double.POSITIVE_INFINITY;
        }
        // The wall is the top jaw line, topEdge minus pocketOffset, only when the corner is on the
        // top line and the ball moves up; otherwise it is the bottom jaw line.
        final boolean aimUp = cornerY <= BoardRenderer.topEdge && this.velY < 0.0D;
        final double wallY = aimUp ? BoardRenderer.topEdge - BoardRenderer.pocketOffset : BoardRenderer.bottomEdge + BoardRenderer.pocketOffset - Ball.diameter;
        final double deltaYWall = wallY - this.posY;
        final double tY;
        if (this.velY != 0.0D) {
            tY = deltaYWall / this.velY;
        } else {
            tY = Double.POSITIVE_INFINITY;
        }
        // The nearer crossing by magnitude, pulled in by 0.999, is used only if it falls strictly
        // between 0 and 1. The x axis is reflected when tX < tY, and the y axis otherwise.
        final double safeT = Math.min(Math.abs(tX), Math.abs(tY)) * 0.999D;
        if (safeT > 0.0D && safeT < 1.0D) {
            impact.hitX = this.posX + this.velX * safeT;
            impact.hitY = this.posY + this.velY * safeT;
            impact.time = safeT;
            if (tX < tY) {
                final double restitution = 0.99F;
                impact.outVelX = -this.velX * restitution;
                impact.outVelY = this.velY;
            } else {
                final double restitution = 0.99F;
                impact.outVelY = -this.velY * restitution;
                impact.outVelX = this.velX;
            }
        }
        // This check runs whether or not the block above filled the impact, so it also tests the
        // values left by clearImpact. An out-of-bounds point falls back to the current position
        // with time 0.
        if (Ball.isOutOfBounds(impact.hitX, impact.hitY)) {
            impact.hitX = this.posX;
            impact.hitY = this.posY;
            impact.time = 0.0D;
        }
    }

    // Reflects the velocity about the line from the corner to the ball's center.
    private void computeReflection(final double cornerX, final double cornerY, final double hitX, final double hitY, final Impact impact) {
        final double centerX = radius + hitX;
        final double centerY = radius + hitY;
        final double deltaX = centerX - cornerX;
        final double deltaY = centerY - cornerY;
        final double n2 = deltaX * deltaX + deltaY * deltaY;
        // Reflects about the normal n = centre minus corner: v' = v - 2(v·n)n/|n|², then scales by
        // 0.99. With n = (0,10) and v = (3,-4), proj is -0.8 and v' is (3,4), stored as (2.97,
        // 3.96).
        final double proj = 2.0D * (this.velX * deltaX + this.velY * deltaY) / n2;
        final double restitution = 0.99F;
        impact.outVelX = (this.velX - proj * deltaX) * restitution;
        impact.outVelY = (this.velY - proj * deltaY) * restitution;
    }

    /**
     * Stops the ball with its centre on its pocket point. Setting placed stops checkHole from
     * rescuing it and lets drawMoving and isSettled treat it as finished.
     */
    public void placeInPocket() {
        this.velY = 0.0D;
        this.velX = 0.0D;
        this.posX = BoardRenderer.pocketPoints[this.holeIndex][0] - radius;
        this.posY = BoardRenderer.pocketPoints[this.holeIndex][1] - radius;
        this.placed = true;
    }

    /**
     * Acts only on a pocketed ball: it puts the ball back on the table at rest and empties the
     * trail, so a later pocketing can build a new one.
     */
    public void reset() {
        if (this.pocketed) {
            this.pocketed = false;
            this.relocateToFreeSpot();
            this.velX = 0.0D;
            this.velY = 0.0D;
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.placed = false;
            this.animating = false;
            if (!this.trail.isEmpty()) {
                this.trail.removeAll(this.trail);
            }
            this.trailIndex = 0;
        }
    }

    // Walks up from the first rack spot until a position free of other balls is found.
    private void relocateToFreeSpot() {
        // Moves up by one radius at a time from the first rack spot, using BallCollisions.isInside
        // as the occupancy test. If it reaches topEdge without finding a free spot, the position
        // is left unchanged.
        double x = BoardRenderer.rackPoints[0][0];
        double y = BoardRenderer.rackPoints[0][1];
        while (true) {
            if (y <= BoardRenderer.topEdge) {
                break;
            }
            boolean occupied = false;
            for (final Ball ball : this.balls) {
                if (ball != this && BallCollisions.isInside(x, y, ball)) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) {
                this.posX = x;
                this.posY = y;
                return;
            }
            y -= radius;
        }
    }

    /**
     * Copies only position, previous position and velocity; pocket, group and drawing flags stay
     * as they are.
     */
    public void copyStateFrom(final Ball other) {
        this.velX = other.velX;
        this.velY = other.velY;
        this.posX = other.posX;
        this.posY = other.posY;
        this.prevX = other.prevX;
        this.prevY = other.prevY;
    }

    public void drawShadow(final Canvas c, final Paint p) {
        // No shadow while the ball is pocketed or its trail is playing. The shadow is the ball's
        // board position shifted by the static offsetX and offsetY.
        if (!this.pocketed && !this.animating) {
            final float left = (float) this.posX + GameConfig.offsetX;
            final float top = (float) this.posY + GameConfig.offsetY;
            final float finalX = (float) (left - Ball.offsetX);
            final float finalY = (float) (top + Ball.offsetY);
            c.drawBitmap(Ball.image, finalX, finalY, p);
        }
    }

    /**
     * A pocketed ball points at its pocket centre. Otherwise the line runs along the velocity,
     * with a length of 1.5 to 2.5 radii depending on getSpeedShare.
     */
    public void drawDirectionLine(final Canvas c, final Paint p) {
        final double centerX = this.posX + Ball.radius;
        final double centerY = this.posY + Ball.radius;
        final double endX;
        final double endY;
        if (this.pocketed) {
            endX = BoardRenderer.pocketPoints[this.holeIndex][0];
            endY = BoardRenderer.pocketPoints[this.holeIndex][1];
        } else {
            final double speedShare = this.getSpeedShare();
            final double factor = speedShare * 1.0D + 1.5D;
            final double length = factor * Ball.radius;
            final double directionX;
            final double directionY;
            // Normalising by the slope gives a unit direction scaled by length; the sign of velX
            // fixes which way it points.
            if (this.velX != 0.0D) {
                final double slope = this.velY / this.velX;
                final double norm = Math.sqrt(1.0D + slope * slope);
                directionX = length * (1.0D / norm) * Math.signum(this.velX);
                directionY = length * slope * (1.0D / norm) * Math.signum(this.velX);
            } else {
                directionX = 0.0D;
                directionY = length * Math.signum(this.velY);
            }
            endX = centerX + directionX;
            endY = centerY + directionY;
        }
        c.drawLine((float) (centerX + GameConfig.offsetX), (float) (centerY + GameConfig.offsetY), (float) (endX + GameConfig.offsetX), (float) (endY + GameConfig.offsetY), p);
    }

    /**
     * No partner gives 1. Otherwise it is this ball's share of the two speeds: 3 and 1 give 0.75,
     * and both at rest give 0.
     */
    private double getSpeedShare() {
        final double share;
        if (this.partner == null) {
            share = 1.0D;
        } else {
            final double mySpeed = Math.sqrt(this.velX * this.velX + this.velY * this.velY);
            final double otherSpeed = Math.sqrt(this.partner.velX * this.partner.velX + this.partner.velY * this.partner.velY);
            final double total = mySpeed + otherSpeed;
            if (total <= 0.0D) {
                share = 0.0D;
            } else {
                share = mySpeed / total;
            }
        }
        return share;
    }

    /**
     * A ring one diameter wide at the ball's drawn position. With no current player, the paint
     * keeps its last colour, which starts as the player_white resource.
     */
    private void drawRing(final float positionX, final float positionY, final Canvas c) {
        final float size = (float) (2.0D * radius);
        Ball.arcRect.set(positionX, positionY, positionX + size, positionY + size);
        if (this.table.currentPlayer != null) {
            Ball.strokePaint.setColor(this.table.currentPlayer.displayColor);
        }
        c.drawArc(Ball.arcRect, 0.0F, 360F, false, Ball.strokePaint);
    }

    /**
     * Each call shows one frame. While the trail plays, the paint alpha is reset to alpha,
     * fadeTrail may lower it, and trailIndex advances by one.
     */
    public void drawMoving(final Canvas c, final Paint p) {
        float finalX;
        float finalY;
        final float trailLength = this.trail.size();
        p.setAlpha(this.alpha);
        if (this.pocketed && this.animating && !this.trail.isEmpty() && this.trailIndex < trailLength) {
            finalX = this.trail.get(this.trailIndex).x;
            finalX = GameConfig.offsetX + finalX;
            finalY = this.trail.get(this.trailIndex).y + GameConfig.offsetY;
            this.fadeTrail(p);
            ++this.trailIndex;
        } else {
            finalX = (float) this.posX;
            finalX = GameConfig.offsetX + finalX;
            finalY = (float) this.posY + GameConfig.offsetY;
        }
        if (!this.drawsOutline) {
            c.drawBitmap(this.bitmap, finalX, finalY, p);
        } else {
            this.drawRing(finalX, finalY, c);
        }
        // Once the last trail point has been drawn, the animation ends. A placed ball with
        // removeOnPocket is parked at -100000 so it is drawn far off the board.
        if (this.pocketed && this.trailIndex >= this.trail.size() && !this.trail.isEmpty()) {
            this.animating = false;
            if (this.removeOnPocket && this.placed) {
                this.posX = -100000.0;
                this.posY = -100000.0;
            }
        }
    }

    // Fades the ball out over the last five trail frames.
    private void fadeTrail(final Paint p) {
        // Applies only to trails longer than five points. With 30 points, fading starts at index
        // 25: alpha is (30 - index) × 51, so 255 at 25 and 51 at 29.
        final float len = this.trail.size();
        final int fadeFrames = 5;
        if (fadeFrames < len && this.trailIndex >= len - fadeFrames) {
            final int value = (int) ((len - this.trailIndex) * 51.0D);
            if (p != null) {
                p.setAlpha(value);
            }
        }
    }

    public boolean isSettled() {
        // True when the ball is placed with its trail finished, unless it is removeOnPocket and
        // App.canReturnToTable allows it back.
        return (!this.removeOnPocket || !App.canReturnToTable(this)) && this.placed && !this.animating;
    }

    /**
     * prev is left unchanged, so hasMoved turns true if the new point differs.
     */
    public void setPosition(final double x, final double y) {
        this.posX = x;
        this.posY = y;
    }

    @Override
    public String toString() {
        // Values are truncated to int; checkHole logs this text.
        return this.type + " pos = [" + (int) this.posX + " " + (int) this.posY + "],  v = [" + (int) this.velX + " " + (int) this.velY + "]";
    }

    public boolean hasMoved() {
        return this.posX != this.prevX || this.posY != this.prevY;
    }

    static {
        // Runs when the class loads and reads a colour resource through App.getContext(), so the
        // application context must exist before Ball is first used. The ring stroke is 1.8 dp
        // converted to pixels.
        Ball.ballColor = 16764928;
        Ball.strokePaint = new Paint();
        Ball.arcRect = new RectF();
        Ball.ballColor = App.getContext()
                .getResources()
                .getColor(R.color.player_white);
        Ball.strokePaint.setColor(Ball.ballColor);
        Ball.strokePaint.setAlpha(240);
        Ball.strokePaint.setAntiAlias(true);
        Ball.strokePaint.setStyle(Paint.Style.STROKE);
        Ball.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        Ball.strokePaint.setStrokeWidth(BitmapUtils.dpToPx(1.8F));
    }

    /**
     * Filled by BallCollisions.findNextCollision: ball is the ball struck, and
     * collisionX/collisionY is the top-left position this ball takes at contact. As an inner
     * class, it needs a Ball instance to create.
     */
    public class Collision {
        public Ball ball;
        double collisionX;
        double collisionY;
    }

    /**
     * A candidate corner or wall bounce: the snapped position, the outgoing velocity and the time
     * in stepSize units. valid is set only for a true corner contact.
     */
    private class Impact {
        private double hitX;
        private double hitY;
        private double outVelX;
        private double outVelY;
        private double time;
        private boolean valid = false;
    }
}
