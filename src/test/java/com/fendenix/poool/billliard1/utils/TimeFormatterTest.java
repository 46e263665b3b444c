/*
 * Checks that TimeFormatter.formatTime writes under a minute as whole seconds followed by the
 * given unit word, and a minute or more as zero-padded minutes and seconds.
 */
package com.fendenix.poool.billliard1.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TimeFormatterTest {

	@Test
	public void secondsUnderAMinuteThenZeroPaddedMinutesAndSeconds() {
		// 999 ms truncates to 0 seconds.
		assertEquals("0 seconds", TimeFormatter.formatTime("seconds", 999));
		assertEquals("59 s", TimeFormatter.formatTime("s", 59999));
		assertEquals("01:00", TimeFormatter.formatTime("s", 60000));
		assertEquals("01:15", TimeFormatter.formatTime("s", 75000));
		assertEquals("10:05", TimeFormatter.formatTime("s", 605000));
		// Minutes are not capped at two digits: 6000000 ms is 100 minutes.
		assertEquals("100:00", TimeFormatter.formatTime("s", 6000000));
	}
}
