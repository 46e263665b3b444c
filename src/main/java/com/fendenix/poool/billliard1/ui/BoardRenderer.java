/*
 * Computes the billiard table's geometry into static fields and draws the table from bitmaps.
 * computeLayout must run before a renderer is built, because initTiles reads spritePositions[0] to
 * place the background. It derives the edges, pockets, cushion points, rack positions and sprite
 * positions from GameConfig sizes and Ball dimensions. The sprite and decoration positions get
 * GameConfig offsets added, while the edge values do not. Each draw paints the background, shades
 * the cue-ball zone while it is being placed on a free break, then draws the rails, the
 * decorations and, last, the pocket sprites with anti-aliasing.
 */
package com.fendenix.poool.billliard1.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.utils.BitmapUtils;
import com.fendenix.poool.billliard1.utils.GameConfig;

public class BoardRenderer
{
  /**
   * Set by computeLayout to one fifth of GameConfig.cushionOffset; it pulls the bottom middle rail
   * sprite and the right-hand and bottom decorations inward.
   */
  public static float inset;

  /**
   * Set in computeLayout to the horizontal distance from leftEdge to topLeftPocket, plus inset.
   */
  public static float tipOffset;

  public static final float margin = BitmapUtils.dpToPx(3.0D);

  /**
   * Tiles per side of the background grid: a 2×2 grid on extra-large screens, otherwise a single
   * tile.
   */
  public static final int gridSize = BitmapUtils.isXLargeScreen() ? 2 : 1;

  /**
   * Copied from GameConfig at the start of computeLayout; all other geometry is derived from
   * these.
   */
  private static double originX;
  private static double originY;
  private static double outerWidth;
  private static double outerHeight;
  private static double railWidth;
  private static double cornerGap;
  private static double middleGap;
  private static double gapLength;
  private static double playHeight;
  /**
   * Corner pocket centres, each pushed outward from a corner of the play area by
   * GameConfig.ballBorder on both axes.
   */
  private static double[] cornerTopLeft;

  private static double[] cornerTopRight;

  private static double[] cornerBottomRight;

  private static double[] cornerBottomLeft;

  /**
   * Cushion points: each corner point moved one ball radius back toward the table on both axes;
   * the middle ones move only vertically.
   */
  private static double[] cushionTopLeft;

  private static double[] cushionTopMid;

  private static double[] cushionTopRight;

  private static double[] cushionBottomRight;

  private static double[] cushionBottomMid;

  private static double[] cushionBottomLeft;

  private static double spacing;

  private static final int frameColor = Color.rgb(74, 105, 41);
  /**
   * Alpha 20 of 255 lays a faint white wash over the cue-ball placement zone.
   */
  private static final int highlightColor = Color.argb(20, 255, 255, 255);
  private GameView gameView;
  private Bitmap[] tableBitmaps;
  private Bitmap[] decorBitmaps;
  private RectF frameRect;
  /**
   * Screen positions of each background tile, indexed by column then row and filled by initTiles.
   */
  private float[][] tileX;
  private float[][] tileY;
  /**
   * Sprite indices are drawn in two passes. The even ones (rails) are drawn before the
   * decorations, and the odd ones (corners and middle pockets) after them with the paint flags
   * changed.
   */
  private int[] railIndices = { 2, 4, 6, 8, 10, 12 };

  private int[] pocketIndices = { 1, 3, 5, 7, 9, 11 };

  /**
   * Play area inside the rails: the outer board size minus railWidth on each side.
   */
  public static double innerWidth;

  public static double innerHeight;

  /**
   * Edges in table coordinates without the GameConfig offsets; draw adds the offsets when it uses
   * them.
   */
  public static double leftEdge;

  public static double rightEdge;

  public static double topEdge;

  public static double bottomEdge;

  public static double[] topMidPocket;

  public static double[] topLeftPocket;

  public static double[] topRightPocket;

  public static double[] bottomMidPocket;

  public static double[] bottomLeftPocket;

  public static double[] bottomRightPocket;

  public static double pocketOffset;

  /**
   * Six pocket centres listed clockwise from the top-left: top-left, top middle, top-right,
   * bottom-right, bottom middle, bottom-left. cushionPoints keeps the same order.
   */
  public static double[][] pocketPoints;

  public static double[][] cushionPoints;

  public static double[][] midPockets;

  public static double cornerPocketRadius;

  public static double pocketRadius;

  public static double pocketRadiusSq;

  /**
   * The square of pocketRadius plus Ball.radius, which is the centre distance at which a ball's
   * circle first meets a pocket's circle.
   */
  public static double pocketCatchSq;

  /**
   * Holds the square of cornerPocketRadius, not of the ball radius.
   */
  public static double ballRadiusSq;

  /**
   * Sixteen points: index 0 is the cue ball, index 1 the apex of the triangle, then rows of 2, 3,
   * 4 and 5 balls.
   */
  public static double[][] rackPoints;

  /**
   * Thirteen positions in screen coordinates; index 0 is the top-left of the background, and the
   * rest match the table bitmap indices used by the rail and pocket passes.
   */
  public static double[][] spritePositions;

  /**
   * Six positions, one per decorBitmaps entry, in screen coordinates.
   */
  public static double[][] decorPositions;

  private boolean legacyDraw;

  /**
   * Needs tableBmps to reach index 12 and decorBmps to hold at least six bitmaps, since draw
   * indexes them by the position tables.
   */
  public BoardRenderer(GameView gameView, Bitmap[] tableBmps, Bitmap[] decorBmps)
  {
    this.gameView = gameView;
    tableBitmaps = tableBmps;
    decorBitmaps = decorBmps;
    initTiles();
    // Below API level GINGERBREAD_MR1 the background is a solid colour rectangle instead of tiled
    // bitmaps.
    legacyDraw = (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1);
  }

  private void initTiles()
  {
    float startX = (float)spritePositions[0][0];
    float startY = (float)spritePositions[0][1];
    float tileWidth = tableBitmaps[0].getWidth();
    float tileHeight = tableBitmaps[0].getHeight();
    // The frame spans the whole grid, e.g. a 256×128 tile with gridSize 2 gives a 512×256
    // rectangle starting at spritePositions[0].
    frameRect = new RectF(startX, startY, startX + gridSize * tileWidth, startY + gridSize * tileHeight);
    tileX = new float[gridSize][gridSize];
    tileY = new float[gridSize][gridSize];
    for (int i = 0; i < gridSize; i++)
      for (int j = 0; j < gridSize; j++)
      {
        tileX[i][j] = (i * tileWidth + startX);
        tileY[i][j] = (j * tileHeight + startY);
      }
  }

  /**
   * Every array is rebuilt on each call, so the offsets added at the end never accumulate across
   * repeated calls.
   */
  public static void computeLayout()
  {
    originX = GameConfig.railHeight;
    originY = GameConfig.railWidth;
    outerWidth = GameConfig.boardWidth;
    outerHeight = GameConfig.boardHeight;
    railWidth = GameConfig.cushionOffset;
    cornerGap = GameConfig.pocketOffset;
    middleGap = GameConfig.cornerOffset;
    innerWidth = outerWidth - railWidth * 2.0D;
    innerHeight = outerHeight - railWidth * 2.0D;
    // Length of each long cushion between a corner gap and the middle gap, e.g. innerWidth 800,
    // middleGap 40 and cornerGap 30 give (800 − 40) / 2 − 30 = 350.
    gapLength = ((innerWidth - middleGap) / 2.0D - cornerGap);
    playHeight = (innerHeight - cornerGap * 2.0D);
    leftEdge = (originX + railWidth);
    rightEdge = (leftEdge + innerWidth);
    topEdge = (originY + railWidth);
    bottomEdge = (topEdge + innerHeight);

    double midShiftX = GameConfig.extraOffset;
    double midShiftY = GameConfig.cueLength;
    double midHalfWidth = Ball.radius * 1.3D;

    // cornerGap + gapLength + middleGap / 2 always equals innerWidth / 2, so x is the table's
    // centre shifted by midShiftX; y sits midShiftY above topEdge.
    topMidPocket = new double[] { leftEdge + cornerGap + gapLength + middleGap / 2.0D + midShiftX, topEdge - midShiftY };

    // Two points on the top edge, 1.3 ball radii either side of the middle pocket.
    topLeftPocket = new double[] { topMidPocket[0] - midHalfWidth, topEdge };
    topRightPocket = new double[] { topMidPocket[0] + midHalfWidth, topEdge };
    bottomMidPocket = new double[] { leftEdge + cornerGap + gapLength + middleGap / 2.0D + midShiftX, bottomEdge + midShiftY };

    bottomLeftPocket = new double[] { bottomMidPocket[0] - midHalfWidth, bottomEdge };
    bottomRightPocket = new double[] { bottomMidPocket[0] + midHalfWidth, bottomEdge };
    pocketOffset = (Ball.diameter * 1.0D);

    double border = GameConfig.ballBorder;
    cornerTopLeft = new double[] { leftEdge - border, topEdge - border };
    cornerTopRight = new double[] { rightEdge + border, topEdge - border };
    cornerBottomRight = new double[] { rightEdge + border, bottomEdge + border };
    cornerBottomLeft = new double[] { leftEdge - border, bottomEdge + border };

    pocketPoints = new double[][] { cornerTopLeft, topMidPocket, cornerTopRight, cornerBottomRight, bottomMidPocket, cornerBottomLeft };
    midPockets = new double[][] { topMidPocket, bottomMidPocket };

    double cushionShift = Ball.radius * 1.0D;
    // E.g. with a ball radius of 10, the top-left cushion point lies 10 right of and 10 below the
    // top-left corner pocket.
    cushionTopLeft = new double[] { cornerTopLeft[0] + cushionShift, cornerTopLeft[1] + cushionShift };
    cushionTopMid = new double[] { topMidPocket[0] + 0.0D, topMidPocket[1] + cushionShift };
    cushionTopRight = new double[] { cornerTopRight[0] - cushionShift, cornerTopRight[1] + cushionShift };
    cushionBottomRight = new double[] { cornerBottomRight[0] - cushionShift, cornerBottomRight[1] - cushionShift };
    cushionBottomMid = new double[] { bottomMidPocket[0] + 0.0D, bottomMidPocket[1] - cushionShift };
    cushionBottomLeft = new double[] { cornerBottomLeft[0] + cushionShift, cornerBottomLeft[1] - cushionShift };

    cushionPoints = new double[][] { cushionTopLeft, cushionTopMid, cushionTopRight, cushionBottomRight, cushionBottomMid, cushionBottomLeft };

    cornerPocketRadius = GameConfig.holeSize;
    pocketRadius = GameConfig.pocketSize;
    pocketRadiusSq = pocketRadius * pocketRadius;
    pocketCatchSq = (pocketRadius + Ball.radius) * (pocketRadius + Ball.radius);
    ballRadiusSq = cornerPocketRadius * cornerPocketRadius;
    // The cue ball starts near the quarter line; the apex of the rack starts near the
    // three-quarter line, with rackY placed one radius above the vertical centre.
    double cueBallX = leftEdge + innerWidth * 0.25D - 2.0D * Ball.radius;
    double rackX = leftEdge + innerWidth * 0.75D - Ball.radius - 2.0D * Ball.radius;
    double rackY = topEdge + innerHeight / 2.0D - Ball.radius;
    // Neighbouring balls in the triangle sit at 30 degrees to the table axis
    double ballSpacing = Ball.diameter + GameConfig.tableFriction;
    // With spacing s, stepX ≈ 0.866·s and stepY = 0.5·s, so diagonal neighbours are exactly s
    // apart and balls in one column, 2·stepY apart, are also s apart.
    double stepX = Math.cos(0.5235987755982988D) * ballSpacing;
    double stepY = ballSpacing * Math.sin(0.5235987755982988D);

    // Row k, counting the apex as row 0, sits at rackX + k·stepX, with y offsets running from +k
    // to −k·stepY in steps of 2·stepY.
    rackPoints = new double[][] {
      { cueBallX, rackY }, { rackX, rackY },

      { rackX + stepX * 1.0D, rackY + stepY * 1.0D }, { rackX + stepX * 1.0D, rackY - stepY * 1.0D },

      { rackX + stepX * 2.0D, rackY + stepY * 2.0D }, { rackX + stepX * 2.0D, rackY }, { rackX + stepX * 2.0D, rackY - stepY * 2.0D },

      { rackX + stepX * 3.0D, rackY + stepY * 3.0D }, { rackX + stepX * 3.0D, rackY + stepY * 1.0D },

      { rackX + stepX * 3.0D, rackY - stepY * 1.0D }, { rackX + stepX * 3.0D, rackY - stepY * 3.0D },

      { rackX + stepX * 4.0D, rackY + stepY * 4.0D }, { rackX + stepX * 4.0D, rackY + stepY * 2.0D }, { rackX + stepX * 4.0D, rackY },

      { rackX + stepX * 4.0D, rackY - stepY * 2.0D }, { rackX + stepX * 4.0D, rackY - stepY * 4.0D } };

    inset = GameConfig.cushionOffset * 0.2F;
    tipOffset = (float)(topLeftPocket[0] - leftEdge + inset);
    // With spacing at zero, every ± spacing term below drops out and neighbouring rail and pocket
    // sprites meet exactly.
    spacing = 0.0D;

    // Index 0 is the background origin, 1–5 run along the top, 6 is on the right, 7–10 run along
    // the bottom and 11–12 are on the left.
    spritePositions = new double[][] {
      { originX + railWidth - margin, originY + railWidth - margin },

      { originX, originY }, { leftEdge + cornerGap - spacing, originY }, { leftEdge + cornerGap + gapLength + spacing, originY }, { leftEdge + cornerGap + gapLength + middleGap - spacing, originY }, { leftEdge + cornerGap + gapLength * 2.0D + middleGap + spacing, originY },

      { rightEdge, topEdge + cornerGap - spacing },

      { leftEdge + cornerGap + gapLength * 2.0D + middleGap + spacing, topEdge + cornerGap + playHeight + spacing },

      { leftEdge + cornerGap + gapLength + middleGap - spacing, bottomEdge },

      { leftEdge + cornerGap + gapLength + spacing, bottomEdge - inset }, { leftEdge + cornerGap - spacing, bottomEdge },

      { originX, topEdge + cornerGap + playHeight + spacing }, { originX, topEdge + cornerGap - spacing }
    };

    double decorInset = inset;

    double rightDecorX = topRightPocket[0] - inset;

    decorPositions = new double[][] {
      { leftEdge, topEdge },

      { rightEdge - decorInset, topEdge },

      { leftEdge, topEdge },

      { rightDecorX, topEdge },

      { leftEdge, bottomEdge - decorInset },

      { rightDecorX, bottomEdge - decorInset }
    };

    // Both arrays are shorter than or equal to their caps, so every entry is moved into screen
    // coordinates.
    int count = Math.min(spritePositions.length, 13);

    for (int i = 0; i < count; i++)
    {
      spritePositions[i][0] += GameConfig.offsetX;
      spritePositions[i][1] += GameConfig.offsetY;
    }

    count = Math.min(decorPositions.length, 6);

    for (int i = 0; i < count; i++)
    {
      decorPositions[i][0] += GameConfig.offsetX;
      decorPositions[i][1] += GameConfig.offsetY;
    }
  }

  public void draw(Canvas canvas, Paint paint)
  {
    if (legacyDraw)
    {
      paint.setColor(frameColor);
      canvas.drawRect(frameRect, paint);

    }
    else
    {
      for (int i = 0; i < gridSize; i++)
        for (int j = 0; j < gridSize; j++)
          canvas.drawBitmap(tableBitmaps[0], tileX[i][j], tileY[i][j], paint);
    }
    float right;
    float left;
    float top;
    float bottom;
    // Shade the area where the cue ball may be placed
    if (gameView.draggingCue && gameView.isFreeBreak())
    {
      // The shaded zone covers only the leftmost quarter of the play area; offsets are added
      // because the edges are in table coordinates.
      right = (float)(leftEdge + innerWidth / 4.0D + GameConfig.offsetX);
      left = (float)(leftEdge + GameConfig.offsetX);
      top = (float)(topEdge + GameConfig.offsetY);
      bottom = (float)(bottomEdge + GameConfig.offsetY);
      paint.setColor(highlightColor);
      canvas.drawRect(left, top, right, bottom, paint);
      // Puts the alpha back to opaque, since highlightColor left it at 20 and the bitmaps drawn
      // next would otherwise come out faint.
      paint.setAlpha(255);
    }

    // Rails go down before the decorations so that the decorations overlap them.
    for (int index : railIndices)
      canvas.drawBitmap(tableBitmaps[index], (float)spritePositions[index][0], (float)spritePositions[index][1], paint);

    for (int i = 0; i < decorPositions.length; i++)
      canvas.drawBitmap(decorBitmaps[i], (float)decorPositions[i][0], (float)decorPositions[i][1], paint);

    // setFlags replaces all flags with anti-aliasing and bitmap filtering, and the mask clears
    // those two bits afterwards.
    paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // Pocket sprites are drawn last, over the rails and decorations, with smoothing on.
    for (int index : pocketIndices)
    {
      canvas.drawBitmap(tableBitmaps[index], (float)spritePositions[index][0], (float)spritePositions[index][1], paint);
    }

    paint.setFlags(paint.getFlags() & ~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
  }
}
