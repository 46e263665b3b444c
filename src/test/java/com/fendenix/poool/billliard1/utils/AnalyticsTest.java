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

	/**
	 * A one-player pool game starts, ends (lost: no score), OK starts the next one; then Back, Exit
	 * and Player vs Computer (easy) start a game of that mode. Each start sends one hit with its own
	 * mode, and every hit carries the stored device id.
	 */
	@Test
	public void gameEndAndStartReachTheTracker() throws Exception {
		Device d = BannerAdTest.start();
		assertEquals(1, hits("&ec=start_"));
		assertEquals(1, hits("&ec=start_1p, &ea=pool, &el=unknown, &ev=1}"));
		BannerAdTest.endGame(d);
		assertEquals(1, hits("&ec=1p_pool, &ea=score, &el=curScore, &ev=0}"));
		assertEquals(1, hits("&ec=1p_pool, &ea=score, &el=highscore, &ev=0}"));
		assertEquals(1, hits("&ec=1p_pool, &ea=time, &el=s1, &ev=0}"));
		assertEquals(1, hits("&ec=prefs, &ea=musOn, &el=soundOn"));
		d.run("click btn_yes");
		assertEquals(2, hits("&ec=start_"));
		assertEquals(2, hits("&ec=start_1p, &ea=pool, &el=unknown, &ev=1}"));
		d.run("key BACK");
		d.run("click btn_yes");
		d.run("click btn_no");
		d.run("click btn_yes");
		assertEquals(3, hits("&ec=start_"));
		assertEquals(1, hits("&ec=start_PvC, &ea=pool, &el=easy, &ev=1}"));
		String id = App.prefs.getString("pseudo_device_id", null);
		assertEquals(hits("hit="), hits("params={&uid=" + id + "}"));
		d.close();
	}
}
