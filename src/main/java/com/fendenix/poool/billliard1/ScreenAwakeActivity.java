/*
 * Keeps the activity's screen from sleeping for a limited time after it resumes and after each
 * user interaction, and then lets the system timeout apply again. onResume reads the system
 * screen-off timeout and calls setScreenOn(true), which sets the keep-screen-on flag on the
 * content view and posts resetScreenTask to clear it later. Each user touch restarts that
 * countdown, and onPause clears the flag at once.
 */
package com.fendenix.poool.billliard1;

import android.app.Activity;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

public class ScreenAwakeActivity extends Activity
{
  /**
   * Bound to the looper of the thread that constructs the activity; it runs resetScreenTask once
   * the hold delay has passed.
   */
  private Handler handler = new Handler();
  private View contentView;
  /**
   * Screen-off timeout in milliseconds, read again on every resume; 0 when the setting is missing
   * or can't be read, which gives the full three-minute hold.
   */
  private int savedTimeout;

  private Runnable resetScreenTask = new Runnable()
  {
    @Override
    public void run()
    {
      ScreenAwakeActivity.this.setScreenOn(false);
    }
  };

  @Override
  protected void onResume()
  {
    super.onResume();
    // Fetched before setScreenOn because the keep-on flag is set on this view.
    contentView = findViewById(android.R.id.content);
    readScreenTimeout();
    setScreenOn(true);
  }

  @Override
  protected void onPause()
  {
    setScreenOn(false);
    super.onPause();
  }

  @Override
  public void onUserInteraction()
  {
    super.onUserInteraction();
    setScreenOn(true);
  }

  private void setScreenOn(boolean keepOn)
  {
    try
    {
      // Cancelling first makes each call restart the countdown instead of stacking tasks, e.g. a
      // 60000 ms timeout gives a fresh 120000 ms hold after every touch.
      handler.removeCallbacks(resetScreenTask);
      if (keepOn)
      {
        // Keep the screen awake for the part of three minutes the system timeout does not already cover
        int holdMillis = 180000 - savedTimeout;
        if (holdMillis > 0)
        {
          contentView.setKeepScreenOn(true);
          handler.postDelayed(resetScreenTask, holdMillis);
        }
      }
      else
      {
        contentView.setKeepScreenOn(false);
      }
    }
    catch (Throwable e)
    {
      Log.e("BaseActivity", "setScreenOn ", e);
    }
  }

  private void readScreenTimeout()
  {
    try
    {
      savedTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }
    catch (Throwable e)
    {
      savedTimeout = 0;
    }
  }
}
