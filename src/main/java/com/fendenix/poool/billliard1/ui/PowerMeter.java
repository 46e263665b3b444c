/*
 * Draws a vertical strength bar made of coloured segments filled upward from the bottom, and turns
 * touches or given ratios into the shot strength. The fill length and App.strengthRatioSetting
 * move together. updateFromTouch also stores the ratio in preferences and on the badge.
 * computePower derives ball friction, damping and GameConfig.gameSpeed from the ratio and
 * App.gameSpeed, then Cue.refresh is called.
 */
package com.fendenix.poool.billliard1.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.physics.Cue;
import com.fendenix.poool.billliard1.physics.PlayerBadge;
import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.GameConfig;

public class PowerMeter
{
  private static int[][] colorRamp = {
    { 30, 150, 255 },
    { 45, 200, 254 },
    { 55, 223, 254 },
    { 45, 246, 239 },
    { 34, 243, 197 },
    { 44, 242, 161 },
    { 45, 237, 59 },
    { 72, 244, 51 },
    { 99, 232, 58 },
    { 129, 243, 35 },
    { 142, 244, 44 },
    { 188, 243, 32 },
    { 232, 251, 28 },
    { 247, 197, 51 },
    { 250, 149, 51 },
    { 255, 132, 31 },
    { 255, 114, 20 },
    { 255, 88, 28 },
    { 255, 30, 30 } };

  public static float powerScale;
  private final float padX = GameConfig.paddingX;
  private final float padY = GameConfig.menuBarSize;
  private final float barWidth = GameConfig.buttonSize;
  private final float barLength = GameConfig.lowerLimit;
  private final float segmentLength;
  private final float segmentGap;
  private float baseY;
  private float filledLength;
  private final float left;

  private final float top;

  public PowerMeter()
  {
    filledLength = (barLength * App.strengthRatioSetting);
    left = (GameConfig.pocketRightX + GameConfig.offsetX);
    top = (GameConfig.tableTopY + GameConfig.offsetY);
    float gapRatio = GameConfig.lineWidth / GameConfig.buttonMargin;
    float segmentCount = Math.min(colorRamp.length, 20);
    // Split the bar into equal segments separated by gaps of the configured ratio
    float rawSegmentLength = barLength / (segmentCount + (segmentCount - 1.0F) * gapRatio);
    segmentLength = Math.round(rawSegmentLength);
    segmentGap = Math.round(gapRatio * rawSegmentLength);
    // The lowest segment's top edge, so the first segment sits flush with the bottom of the bar.
    baseY = (top + barLength - segmentLength);
  }

  public void draw(Canvas canvas, Paint paint)
  {
    // Rounded up, so a partly filled step still lights a segment; e.g. 200 / (17 + 4) ≈ 9.5 gives
    // 10. The min below keeps a full bar from indexing past the colour table.
    int filledSegments = (int)Math.ceil(filledLength / (segmentLength + segmentGap));
    int count = Math.min(colorRamp.length, filledSegments);
    for (int k = 0; k < count; k++)
    {
      int[] rgb = colorRamp[k];
      paint.setARGB(255, rgb[0], rgb[1], rgb[2]);
      float y = baseY - k * (segmentLength + segmentGap);
      canvas.drawRect(left, y, barWidth + left, y + segmentLength, paint);
    }
  }

  /**
   * Changes only the fill, the stored ratio and the cue; updateStrength also recomputes the game
   * speed.
   */
  public void setStrength(double ratio)
  {
    filledLength = (float)(barLength * ratio);
    App.strengthRatioSetting = (float)ratio;
    Cue.refresh();
  }

  public void updateStrength(double ratio)
  {
    setStrength(ratio);
    GameConfig.gameSpeed = computePower();
  }

  public void updateFromTouch(float touchY, PlayerBadge badge)
  {
    // Above the bar gives full strength, and below it a floor of 5%; e.g. top 100, barLength 400
    // and a touch at 300 fill 200, a ratio of 0.5.
    if (touchY <= top)
      filledLength = barLength;
    else if (touchY >= top + barLength)
      filledLength = (barLength * 0.05F);
    else
    {
      filledLength = (barLength - (touchY - top));
      filledLength = Math.max(filledLength, barLength * 0.05F);
    }
    App.strengthRatioSetting = (filledLength / barLength);
    badge.strengthRatio = App.strengthRatioSetting;
    GameConfig.gameSpeed = computePower();
    Cue.refresh();
    App.prefsEditor = App.prefs.edit();
    App.prefsEditor.putFloat("strength_ratio", App.strengthRatioSetting);
    // commit writes the preference before returning.
    App.prefsEditor.commit();
  }

  public static float computePower()
  {
    // A higher game speed lowers the friction factor. Damping is that factor raised to the power
    // of the frame-time scale, which updateScale sets.
    GameConfig.ballFriction = (float)(0.9950000047683716D - App.gameSpeed * 0.001D);
    Ball.damping = (float)Math.pow(GameConfig.ballFriction, 1.75D);
    Ball.updateScale();
    // Doubles with each speed level: level 1 gives 1 and level 3 gives 4. With scale 1 and ratio
    // 0.5, level 2 yields 400 · 0.5 · 2 = 400.
    powerScale = (float)Math.pow(2.0D, App.gameSpeed - 1);
    GameConfig.gameSpeed = (400.0F * GameConfig.scale * App.strengthRatioSetting * powerScale);
    return GameConfig.gameSpeed;
  }

  public boolean containsPoint(float x, float y)
  {
    // The hit area is widened by padX on both sides and raised by padY at the top; its bottom edge
    // stays at the bar's bottom.
    return GameConfig.isPointInRect(x, y, left - padX, top - padY, barWidth + 2.0F * padX, barLength + 1.0F * padY);
  }
}
