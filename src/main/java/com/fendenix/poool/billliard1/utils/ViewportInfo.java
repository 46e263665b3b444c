/*
 * Holds one viewport result from ViewportCalculator: pixel offsets, scale ratio and orientation.
 * Only the ratio is public, and toString lists the offsets and ratio, then the orientation.
 */
package com.fendenix.poool.billliard1.utils;

public class ViewportInfo {

    int xOffset;
    int yOffset;
    public float ratio;
    GameConfig.Orientation orientation;

    public ViewportInfo(int xOffset, int yOffset, float ratio,
            GameConfig.Orientation orientation) {
        super();
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.ratio = ratio;
        this.orientation = orientation;
    }

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("x_offset=").append(xOffset).append(", ");
        sb.append("y_offset=").append(yOffset).append(", ");
        sb.append("ratio=").append(ratio).append(", ");
        sb.append(orientation);
        return sb.toString();
    }

}
