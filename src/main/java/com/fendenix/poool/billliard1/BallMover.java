package com.fendenix.poool.billliard1;

import com.fendenix.poool.billliard1.ui.BallSprite;
import com.fendenix.poool.billliard1.physics.Cue;
import com.fendenix.poool.billliard1.utils.StoppableThread;

/**
 * While the turn-left button is held it turns the cue angle down; while the turn-right button is
 * held it turns it up. The turn-left button wins if both are held.
 */
public class BallMover extends StoppableThread
{
  private final long sleepInterval = 20L;
  private final double maxStep = 1.1D;
  private Cue cue;
  private BallSprite turnLeftButton;
  private BallSprite turnRightButton;

  public BallMover(GameView gameView)
  {
    cue = gameView.cueStick;
    turnLeftButton = gameView.spinButton;
    turnRightButton = gameView.powerButton;
  }

  @Override
  public void run()
  {
    while (running)
    {
      if (turnLeftButton.isHighlighted())
        turnCue(turnLeftButton, -1);
      else if (turnRightButton.isHighlighted())
        turnCue(turnRightButton, 1);
      try
      {
        // Every 20 ms tick also adds 20 to the held sprite's heldMillis, and that offset drives
        // the acceleration.
        Thread.sleep(sleepInterval);
      }
      catch (Throwable e)
      {
      }
    }
  }

  // The step grows the longer the button is held, capped at 1.1
  private void turnCue(BallSprite sprite, int direction)
  {
    // For example, an offset of 1000 gives a step of 0.5; the 1.1 cap is reached at 2200, after
    // about 110 ticks. BallSprite.reset puts the offset back to zero.
    double step = Math.min(sprite.heldMillis * 0.0005D, maxStep);
    cue.turnBy(step * direction);
    sprite.heldMillis += 20.0F;
  }
}
