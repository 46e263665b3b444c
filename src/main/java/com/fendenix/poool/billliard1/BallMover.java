package com.fendenix.poool.billliard1;

import com.fendenix.poool.billliard1.ui.BallSprite;
import com.fendenix.poool.billliard1.physics.Cue;
import com.fendenix.poool.billliard1.utils.StoppableThread;

/**
 * While the spin button is held it pushes the cue strength down; while the power button is held it
 * pushes it up. The spin button wins if both are held.
 */
public class BallMover extends StoppableThread
{
  private final long sleepInterval = 20L;
  private final double maxStep = 1.1D;
  private Cue cue;
  private BallSprite firstBall;
  private BallSprite secondBall;

  public BallMover(GameView gameView)
  {
    cue = gameView.cueStick;
    firstBall = gameView.spinButton;
    secondBall = gameView.powerButton;
  }

  @Override
  public void run()
  {
    while (running)
    {
      if (firstBall.isHighlighted())
        moveBall(firstBall, -1);
      else if (secondBall.isHighlighted())
        moveBall(secondBall, 1);
      try
      {
        // Every 20 ms tick also adds 20 to the held sprite's heldMillis, and that offset drives
        // the acceleration.
        Thread.sleep(20L);
      }
      catch (Throwable e)
      {
      }
    }
  }

  // The step grows the longer the button is held, capped at 1.1
  private void moveBall(BallSprite sprite, int direction)
  {
    // For example, an offset of 1000 gives a step of 0.5; the 1.1 cap is reached at 2200, after
    // about 110 ticks. BallSprite.reset puts the offset back to zero.
    double d = Math.min(sprite.heldMillis * 0.0005D, 1.1D);
    cue.turnBy(d * direction);
    sprite.heldMillis += 20.0F;
  }
}
