package com.fendenix.poool.billliard1.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.fendenix.poool.billliard1.utils.GameConfig;

/**
 * A button sprite. A sprite with a halo is dimmed by a colour filter while held; one without a
 * halo swaps to its highlighted bitmap.
 */
public class BallSprite
{
  private Bitmap highlightedBitmap;
  private Bitmap bitmap;
  private float posX;
  private float posY;
  private int width;
  private int height;
  private boolean highlighted = false;

  private ColorFilter highlightFilter;

  private boolean hasHalo = false;

  public float heldMillis = 0.0F;

  public BallSprite(Bitmap highlightedBmp, Bitmap bmp, float x, float y, boolean halo)
  {
    highlightedBitmap = highlightedBmp;
    bitmap = bmp;
    posX = (GameConfig.offsetX + x);
    posY = (GameConfig.offsetY + y);
    // The hit area uses the size of bitmap, which is also the bitmap drawn when not held.
    width = bmp.getWidth();
    height = bmp.getHeight();
    hasHalo = halo;
    highlightFilter = new LightingColorFilter(Color.rgb(200, 200, 200), 0);
  }

  public void draw(Canvas canvas, Paint paint)
  {
    if (highlighted)
      if ((!hasHalo) && (highlightedBitmap != null))
      {
        canvas.drawBitmap(highlightedBitmap, posX, posY, paint);

      }
      else
      {
        paint.setColorFilter(highlightFilter);
        canvas.drawBitmap(bitmap, posX, posY, paint);
        // The filter is cleared so the shared paint does not tint later draws.
        paint.setColorFilter(null);
      }
    else
      canvas.drawBitmap(bitmap, posX, posY, paint);
  }

  public void highlight()
  {
    highlighted = true;
  }

  public void reset()
  {
    highlighted = false;
    heldMillis = 0.0F;
  }

  public boolean isHighlighted()
  {
    return highlighted;
  }

  public boolean containsPoint(float x, float y)
  {
    if (hasHalo)
      return GameConfig.isPointInRect(x, y, posX - GameConfig.gapSize, posY - GameConfig.gapSize, width + GameConfig.gapSize * 2.0F, height + GameConfig.gapSize * 2.0F);

    // A sprite without a halo gets a hit area that extends downward only, by twice gapSize.
    return GameConfig.isPointInRect(x, y, posX, posY, width, height + GameConfig.gapSize * 2.0F);
  }
}
