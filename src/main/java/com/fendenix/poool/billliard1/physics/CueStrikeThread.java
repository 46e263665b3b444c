package com.fendenix.poool.billliard1.physics;

import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.utils.GameConfig;
import com.fendenix.poool.billliard1.utils.Logger;

import java.util.Random;

/**
 * Runs one shot off the UI thread: it waits out the cue delay, then sets the cue ball moving and
 * reports the shot.
 */
public class CueStrikeThread extends Thread {

    private final int sleepMs = 20;
    private GameView table;
    private double force, angleOffset;

    public CueStrikeThread(GameView table) {
    	force = 0;
    	angleOffset = 0;
    	this.table = table;
    	Logger.d("", "CueStrikeThread created");
    }
    
    /**
     * A force of 0 falls back to GameConfig.gameSpeed. This angle offset, in degrees, is added to
     * the aim angle read from the stick.
     */
    public CueStrikeThread(GameView table, double force, double angleOffset) {
    	this(table);
    	this.force = force;
    	this.angleOffset = angleOffset;
	}    

	@Override
    public void run() {
        table.cueStick.setStriking(true); //Signal that the cue has been struck
        //Wait until the cue stick delay has run out
        while (table.cueStick.getDelay() > 0) {
            try {
                sleep(sleepMs);
            } catch (Throwable ignored) {
            	Logger.e("", "", ignored);
            }
        }

        //Release the cue stick
        table.cueStick.release();

        double currentForce;
        if(force != 0) currentForce = force;
        else currentForce = GameConfig.gameSpeed;
        
        double angle = table.cueStick.getShotAngle();

        //Add randomness to a straight shot from the rack spot before player 1's first shot
        Ball cueBall = table.cueStick.getCueBall();
        boolean isOffSpot = cueBall.posX != BoardRenderer.rackPoints[0][0];
        boolean isFirstShot = (table.player1 != null && table.player1.shots == 0);
        // Only a dead-straight shot from the rack spot before the first shot gets a random offset,
        // in the range [-1.5, 1.5).
        if (angle == 0) { //Straight shot; still want an angle offset to add randomness
            if (isFirstShot && !isOffSpot) { //Perfect first shot
                angle = angle + (new Random(System.currentTimeMillis()).nextDouble() - 0.5) * 3;
            }
        }        
        
        cueBall.setVelocity(currentForce, angle + angleOffset);
        // This is set before onCueStruck so the table already sees the balls in motion.
        BallThread.ballsMoving = true;        

        table.onCueStruck();
    }

}
