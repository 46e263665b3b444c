/*
 * Builds every bitmap the game view draws, sized from the scaled values in GameConfig and
 * BoardRenderer, and writes them straight into GameView's public fields. It reads sizes that
 * GameConfig.setScreenSize scales, so it belongs after that call. loadGameBitmaps stores the view
 * in a static field; createArrowBitmaps later writes the cue offsets through it. Mirrored and
 * rotated variants come from one loaded image through Matrix transforms rather than extra
 * drawables. System.gc calls between large groups of loads ask for earlier allocations to be
 * collected.
 */
package com.fendenix.poool.billliard1.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendenix.poool.billliard1.GameView;
import com.fendenix.poool.billliard1.R;
import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.ui.BoardRenderer;

public class BitmapLoader {

    /**
     * Set by loadGameBitmaps; createArrowBitmaps writes cueOffsets through it, so it is null
     * before the first load.
     */
    private static GameView game;

    public static void loadGameBitmaps(GameView gameView) {

        game = gameView;

        float s = GameConfig.scale;
        Resources res = game.getResources();

        game.tableBitmaps = loadTableBitmaps(res);
        game.pocketBitmaps = loadRailBitmaps(res);

        System.gc();
        game.ballBitmaps = loadBallBitmaps(res);
        game.ballShadowBitmap = loadBallShadow(res);
        game.cueBitmap = BitmapUtils.loadScaledBitmap(res, R.drawable.cue, s * 0.25f, s * 0.2f);
        game.strikeBitmap = BitmapUtils.loadScaledBitmap(res, R.drawable.btn_go_up, s * 0.25f * GameConfig.uiScale);
        // buttonScale is 0.5 on normal screens and 0.4 on extra-large ones, where uiScale is 0.8.
        // The menu icon uses a quarter of that.
        float buttonScale = 0.5f * GameConfig.uiScale;
        game.spinBitmap  = BitmapUtils.loadScaledBitmap(res, R.drawable.turn_left_up, s * buttonScale);
        game.powerBitmap = BitmapUtils.loadScaledBitmap(res, R.drawable.turn_right_up, s * buttonScale);
        game.aimBitmap   = BitmapUtils.loadScaledBitmap(res, R.drawable.aim_by_cue, s * buttonScale);
        game.aimBitmapPressed = BitmapUtils.loadScaledBitmap(res, R.drawable.aim_by_target, s * buttonScale);
        game.menuBitmap  = BitmapUtils.loadScaledBitmap(res, R.drawable.settings_up,  s * buttonScale / 4f);


        game.cueBitmaps = createArrowBitmaps(res);
        System.gc();
    }

    /**
     * Makes four arrow images from one drawable: 0 as loaded, 1 flipped vertically, 2 rotated 90
     * degrees and 3 rotated 270. Each gets a draw offset in game.cueOffsets. Rotated copies swap
     * width and height, which is why h sets the x offset for slot 3.
     */
    private static Bitmap[] createArrowBitmaps(Resources res) {

        // Half of GameConfig.ballRadius, which setScreenSize also stores as Ball.diameter, so
        // offset is the ball's radius and offset * 2 its full width.
        double offset = GameConfig.ballRadius / 2f;
        double spacing = offset * 0.2;

        Bitmap[] bitmaps = new Bitmap[4];
        Bitmap arrowBitmap = BitmapUtils.loadBitmapFitted(res, R.drawable.arrow, GameConfig.ballRadius * 0.5f, GameConfig.ballRadius * 0.8f);

        int w = arrowBitmap.getWidth();
        int h = arrowBitmap.getHeight();

        bitmaps[0] = arrowBitmap;   // rotation 0 degrees
        Matrix flipY = new Matrix();
        flipY.postScale(1f, -1f);
        bitmaps[1] = Bitmap.createBitmap(arrowBitmap, 0, 0, w, h, flipY, true);
        Matrix rotate90 = new Matrix();
        rotate90.postRotate(90);
        bitmaps[2] = Bitmap.createBitmap(arrowBitmap, 0, 0, w, h, rotate90, true);
        Matrix rotate270 = new Matrix();
        rotate270.postRotate(270);
        bitmaps[3] = Bitmap.createBitmap(arrowBitmap, 0, 0, w, h, rotate270, true);

        game.cueOffsets = new float[4][2];
        // Example with ballRadius 24 and a 12 by 19 arrow: offset 12 and spacing 2.4 give slot 0
        // (6, -21.4), slot 1 (6, 26.4), slot 2 (26.4, 6) and slot 3 (-21.4, 6), before offsetX and
        // offsetY are added. w / 2 is integer division, so a 13-wide arrow also subtracts 6.
        game.cueOffsets[0][0] = (float) (offset - w / 2);
        game.cueOffsets[0][1] = (float) (-spacing - h);

        game.cueOffsets[1][0] = game.cueOffsets[0][0];
        game.cueOffsets[1][1] = (float) (offset * 2 + spacing);

        game.cueOffsets[2][0] = (float) (offset * 2 + spacing);
        game.cueOffsets[2][1] = (float) (offset - w / 2);

        game.cueOffsets[3][0] = (float) (-spacing - h);
        game.cueOffsets[3][1] = game.cueOffsets[2][1];

        for (int i = 0; i < 4; i++) {
            game.cueOffsets[i][0] += GameConfig.offsetX;
            game.cueOffsets[i][1] += GameConfig.offsetY;
        }

        return bitmaps;
    }

    /**
     * Returns 13 slots: 0 is the field, the even slots 2 to 12 are rails, and the odd slots 1 to
     * 11 are pocket images filled by loadPocketBitmaps and loadCornerBitmaps. Only slot 0 and the
     * even slots are read from the resources array.
     */
    public static Bitmap[] loadTableBitmaps(Resources res) {

        int[] resources = new int[]{
                R.drawable.table_field, R.drawable.pocket_corner, R.drawable.table2, R.drawable.pocket_middle,
                R.drawable.table4, 5, R.drawable.table6, 7,
                R.drawable.table8, 9, R.drawable.table10, 11,
                R.drawable.table12
        };

        // gridSize is raised to at least 1, so dividing by f never enlarges the field. For
        // example, gridSize 0 gives f 1, and gridSize 2 loads the field at half size.
        float f = Math.max(BoardRenderer.gridSize, 1);

        Bitmap[] bitmaps = new Bitmap[13];

        // The field spans the board minus a cushion on each side, plus BoardRenderer.margin on
        // each side.
        float w = GameConfig.boardWidth - GameConfig.cushionOffset * 2 +
                BoardRenderer.margin * 2;
        float h = GameConfig.boardHeight - GameConfig.cushionOffset * 2 +
                BoardRenderer.margin * 2;

        // Table Field Image
        bitmaps[0] = BitmapUtils.loadBitmapFitted(res, resources[0], w / f, h / f);
        System.gc();

        int[] indexesW = {2, 4, 8, 10};
        int[] indexesH = {6, 12};

        // Slots 2, 4, 8 and 10 fit tableWidth by cushionOffset; slots 6 and 12 fit the transposed
        // box.
        for (int i : indexesW)
            bitmaps[i] = BitmapUtils.loadBitmapFitted(res, resources[i],
                    GameConfig.tableWidth, GameConfig.cushionOffset);

        for (int i : indexesH)
            bitmaps[i] = BitmapUtils.loadBitmapFitted(res, resources[i],
                    GameConfig.cushionOffset, GameConfig.tableHeight);

        loadPocketBitmaps(res, bitmaps);

        loadCornerBitmaps(res, bitmaps);

        return bitmaps;
    }

    /**
     * Six rail shadow images: 0 as loaded, 1 mirrored left to right, 2 and 3 rotated 90 degrees, 4
     * and 5 rotated 270 degrees. Slots 3 and 5 are the same Bitmap objects as 2 and 4, so
     * recycling one recycles its pair.
     */
    public static Bitmap[] loadRailBitmaps(Resources res) {

        Bitmap[] bitmaps = new Bitmap[6];
        float h = (float) BoardRenderer.innerHeight;
        // The rotated copies are scaled on x after the turn, so their width, which was the
        // original height, shrinks by f. A rail near 300 pixels tall with f 0.5 ends about 150
        // wide, close to tipOffset.
        float f = BoardRenderer.tipOffset / h;

        // Railing Image
        Bitmap railBitmap = BitmapUtils.loadBitmapFitted(res, R.drawable.rail_shadow,
                BoardRenderer.inset, h);

        int bitmapWidth = railBitmap.getWidth();
        int bitmapHeight = railBitmap.getHeight();

        bitmaps[0] = railBitmap;    // 0 degrees
        Matrix flipX = new Matrix();
        flipX.postScale(-1, 1);
        bitmaps[1] = Bitmap.createBitmap(railBitmap, 0, 0, bitmapWidth, bitmapHeight, flipX, true);

        Matrix rotate90 = new Matrix();
        rotate90.postRotate(90);
        rotate90.postScale(f, 1);
        bitmaps[2] = Bitmap.createBitmap(railBitmap, 0, 0, bitmapWidth, bitmapHeight, rotate90, true);
        bitmaps[3] = bitmaps[2];

        Matrix rotate270 = new Matrix();
        rotate270.postRotate(270);
        rotate270.postScale(f, 1);
        bitmaps[4] = Bitmap.createBitmap(railBitmap, 0, 0, bitmapWidth, bitmapHeight, rotate270, true);
        bitmaps[5] = bitmaps[4];

        return bitmaps;
    }

    /**
     * Puts the middle pocket in slot 3 and a vertically flipped copy in slot 9, fitted
     * cornerOffset wide by the cushion plus the rail inset.
     */
    private static void loadPocketBitmaps(Resources res, Bitmap[] bitmaps) {
        float w = GameConfig.cornerOffset;
        float h = GameConfig.cushionOffset + BoardRenderer.inset;
        Bitmap pocketBitmap = BitmapUtils.loadBitmapFitted(res, R.drawable.pocket_middle, w, h);
        bitmaps[3] = pocketBitmap;

        Matrix flipY = new Matrix();
        flipY.postScale(1, -1);

        int bitmapWidth = pocketBitmap.getWidth();
        int bitmapHeight = pocketBitmap.getHeight();
        bitmaps[9] = Bitmap.createBitmap(pocketBitmap, 0, 0, bitmapWidth, bitmapHeight, flipY, true);
    }

    /**
     * Fills the four corner slots from one image: 1 as loaded, 5 mirrored horizontally, 11
     * mirrored vertically, and 7 flipped both ways, which is a half turn.
     */
    private static void loadCornerBitmaps(Resources res, Bitmap[] bitmaps) {

        float w = GameConfig.cushionOffset + GameConfig.pocketOffset;
        float h = GameConfig.cushionOffset + GameConfig.pocketOffset;
        Bitmap cornerBitmap = BitmapUtils.loadBitmapFitted(res, R.drawable.pocket_corner, w, h);
        bitmaps[1] = cornerBitmap;

        Matrix rx = new Matrix();
        rx.postScale(-1, 1);
        bitmaps[5] = Bitmap.createBitmap(cornerBitmap, 0, 0, cornerBitmap.getWidth(), cornerBitmap.getHeight(), rx, true);

        Matrix ry = new Matrix();
        ry.postScale(1, -1);
        bitmaps[11] = Bitmap.createBitmap(cornerBitmap, 0, 0, cornerBitmap.getWidth(), cornerBitmap.getHeight(), ry, true);

        Matrix rxy = new Matrix();
        rxy.postScale(-1, -1);
        bitmaps[7] = Bitmap.createBitmap(cornerBitmap, 0, 0, cornerBitmap.getWidth(), cornerBitmap.getHeight(), rxy, true);
    }

    /**
     * Returns 17 rows of one bitmap each, indexed by ball number with 0 as the cue ball.
     * App.gameRules 2 switches to the 16 colour-group images, which leaves row 16 null.
     */
    public static Bitmap[][] loadBallBitmaps(Resources res) {

        int[] resource8Ball = new int[]{
                /* cue ball - 00 */ R.drawable.ball00,
                /*   1  - 10 */ R.drawable.ball10,
                /*   2  - 20 */ R.drawable.ball20,
                /*   3  - 30 */ R.drawable.ball30,
                /*   4  - 40 */ R.drawable.ball40,
                /*   5  - 50 */ R.drawable.ball50,
                /*   6  - 60 */ R.drawable.ball60,
                /*   7  - 70 */ R.drawable.ball70,
                /* black ball - 80 */ R.drawable.ball80,
                /*   9  - 90 */ R.drawable.ball90,
                /*  10  - 100 */ R.drawable.ball100,
                /*  11  - 110 */ R.drawable.ball110,
                /*  12  - 120 */ R.drawable.ball120,
                /*  13  - 130 */ R.drawable.ball130,
                /*  14  - 140 */ R.drawable.ball140,
                /*  15  - 150 */ R.drawable.ball150,
                /*  16  - 160 */ R.drawable.ball160
        };

        int[] resourceColourGroups = new int[]{
                /* cue ball - white ball */ R.drawable.ball_white,
                /*   1  - red ball */ R.drawable.ball_red,
                /*   2  - red ball */ R.drawable.ball_red,
                /*   3  - red ball */ R.drawable.ball_red,
                /*   4  - red ball */ R.drawable.ball_red,
                /*   5  - red ball */ R.drawable.ball_red,
                /*   6  - red ball */ R.drawable.ball_red,
                /*   7  - red ball */ R.drawable.ball_red,
                /* 8 BALL - black ball */ R.drawable.ball_black,
                /*   9  - yellow ball */ R.drawable.ball_yellow,
                /*   10  - yellow ball */ R.drawable.ball_yellow,
                /*  11  - yellow ball */ R.drawable.ball_yellow,
                /*  12  - yellow ball */ R.drawable.ball_yellow,
                /*  13  - yellow ball */ R.drawable.ball_yellow,
                /*  14  - yellow ball */ R.drawable.ball_yellow,
                /*  15  - yellow ball */ R.drawable.ball_yellow
        };

        int[] resource = resource8Ball;

        if (App.gameRules == 2)
            resource = resourceColourGroups;

        Bitmap[][] bitmaps = new Bitmap[17][1];

        for (int i = 0; i < resource.length; i++) {
            // Both sides use GameConfig.ballRadius, which is the ball's drawn width.
            bitmaps[i][0] = BitmapUtils.loadBitmapFitted(res, resource[i], GameConfig.ballRadius, GameConfig.ballRadius);
        }

        return bitmaps;
    }

    /**
     * Sizes the shadow from ballRadius and sets Ball's shadow offset from the actual bitmap size.
     * With ballRadius 24 the box is 22.875 by 14.25, and the offset is 10% of the width and 90% of
     * the height.
     */
    public static Bitmap loadBallShadow(Resources res) {
        float w = GameConfig.ballRadius * 0.6354167f * 1.5f;
        float h = GameConfig.ballRadius * 0.39583334f * 1.5f;
        Bitmap shadowBitmap = BitmapUtils.loadBitmapFitted(res, R.drawable.ball_shadow, w, h);

        Ball.offsetX = shadowBitmap.getWidth() * 0.1;
        Ball.offsetY = shadowBitmap.getHeight() * 0.90;
        return shadowBitmap;
    }
}
