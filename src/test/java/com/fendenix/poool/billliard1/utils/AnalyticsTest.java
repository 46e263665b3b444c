package com.fendenix.poool.billliard1.utils;

import static com.fendenix.poool.billliard1.utils.RemoteConfigTest.hits;
import static org.junit.Assert.assertEquals;

import com.fendenix.poool.billliard1.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AnalyticsTest {

	/** A one-player pool game ends (lost: no score), then OK starts the next one. */
	@Test
	public void gameEndAndStartReachTheTracker() throws Exception {
		Device d = BannerAdTest.start();
		BannerAdTest.endGame(d);
		assertEquals(1, hits("&ec=1p_pool, &ea=score, &el=curScore, &ev=0}"));
		assertEquals(1, hits("&ec=1p_pool, &ea=score, &el=highscore, &ev=0}"));
		assertEquals(1, hits("&ec=1p_pool, &ea=time, &el=s1, &ev=0}"));
		assertEquals(1, hits("&ec=prefs, &ea=musOn, &el=soundOn"));
		int starts = hits("&ec=start_");
		d.run("click btn_yes");
		assertEquals(starts + 1, hits("&ec=start_"));
		assertEquals(1, hits("&ec=start_1p, &ea=pool, &el=unknown, &ev=1}"));
		d.close();
	}
}
