/*
 * Holds the game's layout and physics sizes as static fields defined for a fixed reference layout;
 * setScreenSize rescales them in place for the real screen. The static block derives table and
 * board sizes from the rail offsets and reads the site string through App.getContext(), so that
 * context is needed when the class first loads. setScreenSize multiplies the current values by the
 * viewport ratio and also writes Ball's size fields. Each call multiplies the values it finds, so
 * a second call compounds the scale.
 */
package com.fendenix.poool.billliard1.utils;

import android.content.res.Resources;

import com.fendenix.poool.billliard1.R;
import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.ui.PowerMeter;

public class GameConfig {


    public static float scaleX;
    public static float scaleY;
    public static float offsetX;
    public static float offsetY;
    public static float lowerLimit;
    public static float pocketRightX;
    public static float tableTopY;
    public static float screenBottomY;
    public static float bottomMargin;
    public static float buttonRowY;
    public static float bottomBoundary;
    public static float upperLimit;
    public static float leftBoundary;
    public static float rightBoundary;
    public static float topBoundary;
    public static float scale;
    private static ViewportInfo layoutMetrics;
    public static float gameSpeed;
    public static float stopSpeed;
    public static float cueTipRadiusSq;
    public static float pocketRadiusSq;
    public static float widthRatio;
    public static float heightRatio;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean isLandscape = true;
    public static float ballFriction = 0.995f;
    public static float tableFriction = 1f;
    public static float ballRadius = 24f;
    /**
     * Set from the initial ballRadius at class load; setScreenSize recomputes it after scaling.
     */
    public static float ballRadiusSq = ballRadius * ballRadius;
    public static float ballDiameter = 24f;
    public static float cueLength = 15f;
    public static float ballBorder = ballRadius * 0.1f;
    public static float holeSize = 27f + ballBorder;
    public static float pocketSize = 14f;
    public static float cushionThickness = 9f;
    /**
     * Before scaling this is 14 - 7.2 = 6.8.
     */
    public static float pocketRadius = pocketSize - ballRadius * 0.3f;
    public static float railHeight = 21f;
    public static float railWidth = 21f;
    public static float cushionOffset = 38.25f;
    public static float pocketOffset = 21.25f;
    public static float cornerOffset = 55.25f;
    public static float extraOffset = 0f;
    /**
     * 38.25 + 21.25 = 59.5, taken from the unscaled offsets.
     */
    private static final float halfRailSum = cushionOffset + pocketOffset;
    private static final float widthScale;
    private static final float heightScale;
    public static float tableWidth;
    public static float tableHeight;
    public static float boardWidth;
    public static float boardHeight;
    private static float referenceWidth;
    private static float referenceHeight;
    public static float cueStickWidth;
    public static float cueStickLength;
    public static double aimDistance;
    public static double aimMaxDistance;
    public static float powerBarWidth;
    public static float buttonSize;
    public static float buttonMargin;
    public static float lineWidth;
    public static float controlGap;
    public static float menuBarSize;
    public static float usableWidth;
    public static float paddingX;
    private static float paddingY;
    public static float leftPanelX;
    public static float rightPanelX;
    public static float gapSize;
    private static final boolean isWideScreen;
    public static final float uiScale;
    private static float controlBarSize;
    private static final Resources resources;
    public static final String siteUrl;


    static {

        // With the defaults, widthScale = 174.25 * 0.15 / 440 + 1 ≈ 1.0594 and heightScale = 119 *
        // 0.15 / 245 + 1 ≈ 1.0729. That gives tableWidth ≈ 233.07, tableHeight ≈ 262.85,
        // boardWidth ≈ 640.4 and boardHeight ≈ 381.85.
        widthScale = (halfRailSum * 2f + cornerOffset) * 0.14999998f / 440f + 1f;
        heightScale = (halfRailSum * 2f + extraOffset) * 0.14999998f / 245f + 1f;

        tableWidth = 220f * widthScale;  // each table
        tableHeight = 245f * heightScale;

        boardWidth = 2f * halfRailSum + tableWidth * 2 + cornerOffset;  // based on full width
        boardHeight = 2f * halfRailSum + tableHeight;

        referenceWidth = 601f;
        referenceHeight = 398f;

        cueStickWidth = 18;
        cueStickLength = 50;

        aimDistance = 3f;
        aimMaxDistance = 9f;

        powerBarWidth = 50;
        buttonSize = 40;
        buttonMargin = 12;
        lineWidth = 4f;
        controlGap = 30;
        menuBarSize = 50;
        usableWidth = 674f;

        paddingX = 15f;
        paddingY = 15f;
        leftPanelX = usableWidth - 260f;
        rightPanelX = usableWidth - 130f;
        gapSize = 20f;

        isWideScreen = BitmapUtils.isXLargeScreen();
        // Controls are drawn at 80% on extra-large screens.
        uiScale = isWideScreen ? 0.8f : 1f;

        controlBarSize = 100f;

        resources = App.getContext().getResources();
        siteUrl = resources.getString(R.string.config_site);

    }

    /**
     * widthRatio and heightRatio compare the screen with 800 by 480, while scale and the offsets
     * come from ViewportCalculator. updateControlLayout needs those offsets, so it runs after
     * them. updateTableLayout needs the scaled rail, cushion and button sizes, so it runs last.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;

        widthRatio = width / 800f;
        heightRatio = height / 480f;

        layoutMetrics = ViewportCalculator.computeViewport(screenWidth, screenHeight);
        scale = layoutMetrics.ratio;
        offsetX = layoutMetrics.xOffset;
        offsetY = layoutMetrics.yOffset;

        updateControlLayout();

        referenceWidth *= scale;
        referenceHeight *= scale;

        boardWidth *= scale;
        boardHeight *= scale;

        // Both terms carry the same scale, so it cancels: the defaults give about 640.4 / 601 ≈
        // 1.066 and 381.85 / 398 ≈ 0.959.
        scaleX = boardWidth / referenceWidth;
        scaleY = boardHeight / referenceHeight;

        tableWidth *= scale;
        tableHeight *= scale;

        cushionOffset *= scale;
        pocketOffset *= scale;
        cornerOffset *= scale;

        ballRadius *= scale;
        // Ball.diameter takes GameConfig.ballRadius, so Ball.radius is half of it; at scale 2 that
        // is 48 and 24.
        Ball.diameter = ballRadius;
        Ball.radius = Ball.diameter / 2.0;
        Ball.radiusSquared = Ball.radius * Ball.radius;
        ballRadiusSq = ballRadius * ballRadius;

        tableFriction *= scale;
        gameSpeed = PowerMeter.computePower();


        // Taken from the viewport ratio; for example, ratio 1.5 gives 4.5, and its square 20.25
        // becomes cueTipRadiusSq.
        stopSpeed = 3f * layoutMetrics.ratio;
        cueTipRadiusSq = stopSpeed * stopSpeed;

        railHeight *= scale;
        railWidth *= scale;
        ballDiameter *= scale;
        extraOffset *= scale;
        cueLength *= scale;
        ballBorder *= scale;
        holeSize *= scale;
        pocketSize *= scale;
        cushionThickness *= scale;
        pocketRadius *= scale;
        pocketRadiusSq = pocketRadius * pocketRadius;

        cueStickWidth *= scale;
        cueStickLength *= scale;

        aimDistance *= scale;
        aimMaxDistance *= scale;

        powerBarWidth *= scale;
        buttonSize *= scale;
        buttonMargin *= scale;
        controlGap *= scale;
        menuBarSize *= scale;

        lineWidth *= scale;
        gapSize *= scale;

        updateTableLayout();
    }

    private static void updateTableLayout() {

        pocketRightX = usableWidth + controlBarSize * 0.5f - buttonSize * 0.5f;

        // With the defaults at scale 1, the table starts 21 + 38.25 = 59.25 down.
        tableTopY = railWidth + cushionOffset;
        lowerLimit = screenBottomY - controlBarSize * 0.5f - tableTopY;

    }

    private static void updateControlLayout() {

        // At scale 1.5 with uiScale 1 the bar is 150 pixels.
        controlBarSize = 100f * scale * uiScale;

        paddingX *= scale;
        paddingY *= scale;

        // Leaves room on the right for a square control bar of side controlBarSize.
        usableWidth = screenWidth - controlBarSize - offsetX - paddingX;
        screenBottomY = screenHeight - controlBarSize - offsetY - paddingY;

        bottomMargin = 48f * uiScale * scale;
        // Extra-large screens subtract the full paddingY; other screens subtract half of it.
        buttonRowY = isWideScreen ? screenHeight - bottomMargin  - offsetY - paddingY : screenHeight - bottomMargin - offsetY - paddingY * 0.5f;

        bottomBoundary = buttonRowY;

        rightPanelX *= scale;
        leftPanelX *= scale;

        // usableWidth here is still the class-load value of 674, so at scale 1 leftPanelX is 414
        // and rightPanelX is 544. That gives upperLimit 284 and rightBoundary 284 - 117 = 167.
        upperLimit = leftPanelX - (rightPanelX - leftPanelX);

        leftBoundary = bottomBoundary;
        rightBoundary = upperLimit - (rightPanelX - leftPanelX) * 0.9f;
        topBoundary = bottomBoundary;

    }

    /**
     * The edges count as inside: with left 10 and width 20, x 30 is in and 30.1 is out. A negative
     * width or height never matches.
     */
    public static boolean isPointInRect(float pointX, float pointY, float left, float top, float width, float height) {

        return (pointX >= left && pointX <= left + width && pointY >= top && pointY <= top + height);
    }

    public enum Orientation {
        LANDSCAPE, PORTRAIT
    }


}
