package com.fendenix.poool.billliard1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;


/**
 * The start: `mvn -q test -Dtest=Play [-Dplay.script=FILE]` plays the game from a script of
 * commands (see README) and writes the screen to target/play.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {


	@Test
	public void play() throws Exception {
		Device device = new Device();
		// The first report shows the screen before any command runs.
		System.out.println(device.texts() + "\n" + device.state());
		String script = System.getProperty("play.script");
		if (script != null && !script.isEmpty()) {
			for (String line : Files.readAllLines(new File(script).toPath())) {
				// Blank lines and lines starting with # are skipped.
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					System.out.println(device.run(line));
				}
			}
		}
		// The screenshot is written whether or not a script ran.
		device.shot(new File("target/play.png"));
		device.close();
	}
}
