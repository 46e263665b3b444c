/*
 * Keeps the best score in SharedPreferences under "highscore" and falls back to a read-only legacy
 * SQLite file when that key is absent. updateHighScore reads through getHighScore and writes when
 * the score is beaten. When the old value wins and the key is missing, it copies the database
 * value into the preferences, so later reads no longer touch the database.
 */
package com.fendenix.poool.billliard1.utils;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class HighScoreStore {

    private static String logTag = "score";

    public static int updateHighScore(int score) {
        final int prevHighScore = getHighScore();
        if (score > prevHighScore) {
            storeHighScore(score);
        } else {
            // Example: with no preferences key, a database maximum of 120 and a new score of 80,
            // 120 is stored and returned.
            if (!App.prefs.contains("highscore")) {
                storeHighScore(prevHighScore);
            }
            score = prevHighScore;
        }
        return score;
    }

    private static void storeHighScore(int score) {

        final SharedPreferences.Editor edit = App.prefs.edit();
        edit.putInt("highscore", score);
        // commit writes synchronously, so the value is in place before this method returns.
        edit.commit();

    }

    public static int getHighScore() {

        return App.prefs.contains("highscore") ? App.prefs
                .getInt("highscore", 0) : readHighScoreFromDatabase();
                
    }

    // Reads the high score kept in the legacy SQLite database, if it exists.
    private static int readHighScoreFromDatabase() {

        SQLiteDatabase db = null;
        Cursor selectData = null;
        int score = 0;

        try {

            // The file is "mydb" in the app's data directory, the parent of the files directory.
            String dbName = new StringBuilder().append(App.getContext().getFilesDir().getParentFile().getPath()).append(
                    "/mydb").toString(); 
            if (new File(dbName).exists()) {
                db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                // Returning here still runs the finally block, which is safe because both handles
                // are null.
                return score;
            }
            
            selectData = db.rawQuery("select max(score) from highScore;", null);
            if (selectData.moveToNext()) {
                score = selectData.getInt(0);
            }

        } catch (Exception e) {
            // Any database error is logged and the score stays 0.
            Logger.d(logTag, "Error: ", e);
        } finally {
            closeQuietly(db, selectData);
        }

        return score;

    }

    private static void closeQuietly(SQLiteDatabase db, Cursor selectData) {

        try {
            if (selectData != null) {
                selectData.close();
            }
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            Logger.d(logTag, "error: ", e);
        }

    }

}
