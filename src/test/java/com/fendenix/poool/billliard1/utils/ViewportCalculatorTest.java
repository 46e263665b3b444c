/*
 * Checks ViewportCalculator.computeViewport over several screens. A screen wider than it is high
 * gets the 800x480 landscape layout, any other gets 480x800 portrait. The layout is scaled by the
 * smaller of the two side ratios and centred by an offset along the other side.
 */
package com.fendenix.poool.billliard1.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ViewportCalculatorTest {

	/** 800x480 (or 480x800) fitted by the side that runs out first, centred along the other. */
	@Test
	public void fitsTheLayoutByHeightOrWidthAndCentresIt() {
		// 1280/800 = 1.6 and 720/480 = 1.5, so 1.5 wins. The layout is 1200 wide, leaving (1280 -
		// 1200) / 2 = 40 on each side.
		check(1280, 720, 40, 0, 1.5f, GameConfig.Orientation.LANDSCAPE);
		// 1024/800 = 1.28 is the smaller ratio. The height becomes 614.4, and (768 - 614.4) / 2 =
		// 76.8 is truncated to 76.
		check(1024, 768, 0, 76, 1.28f, GameConfig.Orientation.LANDSCAPE);
		check(800, 480, 0, 0, 1f, GameConfig.Orientation.LANDSCAPE);
		check(768, 1024, 76, 0, 1.28f, GameConfig.Orientation.PORTRAIT);
		check(720, 1280, 0, 40, 1.5f, GameConfig.Orientation.PORTRAIT);
		// A square counts as portrait. 500/800 = 0.625 beats 500/480, the layout is 300 wide, and
		// x = (500 - 300) / 2 = 100.
		check(500, 500, 100, 0, 0.625f, GameConfig.Orientation.PORTRAIT);
	}

	private static void check(float w, float h, int x, int y, float ratio, GameConfig.Orientation o) {
		ViewportInfo info = ViewportCalculator.computeViewport(w, h);
		String at = w + "x" + h + ": " + info;
		assertEquals(at, x, info.xOffset);
		assertEquals(at, y, info.yOffset);
		assertEquals(at, ratio, info.ratio, 1e-6);
		assertEquals(at, o, info.orientation);
	}
}
