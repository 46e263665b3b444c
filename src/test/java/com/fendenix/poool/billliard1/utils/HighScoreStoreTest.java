/*
 * Checks the best score kept in preferences under highscore, and the fallback to the highScore
 * table of an older SQLite file named mydb beside the files folder when preferences hold none.
 */
package com.fendenix.poool.billliard1.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HighScoreStoreTest {

	@Test
	public void preferencesKeepTheBestScore() {
		assertEquals(0, HighScoreStore.getHighScore());
		assertEquals(500, HighScoreStore.updateHighScore(500));
		// A lower score leaves the stored best in place and returns it.
		assertEquals(500, HighScoreStore.updateHighScore(300));
		assertEquals(500, App.prefs.getInt("highscore", -1));
		assertEquals(800, HighScoreStore.updateHighScore(800));
		assertEquals(800, HighScoreStore.getHighScore());
	}

	@Test
	public void withNoneInPreferencesTheLegacyDatabaseBesideTheFilesFolderIsRead() {
		File file = new File(App.getContext().getFilesDir().getParentFile(), "mydb");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table highScore (score integer)");
		// An empty table reads as 0.
		assertEquals(0, HighScoreStore.getHighScore());
		for (int score : new int[] { 120, 450, 300 }) {
			db.execSQL("insert into highScore (score) values (" + score + ")");
		}
		db.close();
		// The largest row, 450, is taken as the best.
		assertEquals(450, HighScoreStore.getHighScore());
		// a lower new score keeps the old best and moves it into preferences, which win from then on
		assertEquals(450, HighScoreStore.updateHighScore(200));
		assertEquals(450, App.prefs.getInt("highscore", -1));
		// Deleting the file shows that preferences now answer alone.
		assertTrue(file.delete());
		assertEquals(450, HighScoreStore.getHighScore());
	}
}
