/*
 * Builds Google Analytics event hits from game, sound and ad state and sends them through the
 * shared App.tracker. Each public entry point picks a case and hands off to a private builder that
 * fills category, action, label and value. Three helpers turn modes, difficulties and pool type
 * ints into short label strings. A game end can send up to four hits: an optional black-ball hit,
 * then either one result hit for PvC or PvP, or three score and time hits for any other mode.
 */
package com.fendenix.poool.billliard1.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fendenix.poool.billliard1.GameView.GameMode;
import com.fendenix.poool.billliard1.physics.CpuController.Difficulty;
import com.fendenix.poool.billliard1.physics.PlayerBadge;

public class AnalyticsTracker {

    /**
     * Sends only for a new install, and only when the tracker is ready; any send failure is
     * logged and swallowed.
     */
    public static void trackConfigEvent(boolean newInstall, String action) {

        if (newInstall && App.isTrackerReady()) {
            try {
                // The action string is passed through as given, under the fixed category "cfg".
                App.tracker.send(new HitBuilders.EventBuilder().setCategory("cfg").setAction(action).build());
            } catch (Throwable e) {
                Logger.d("", "", e);
            }

        }

    }

    /**
     * SoundManager.getVolumeLevel returns -1 when it has no audio manager or reading the volume
     * fails, so that value selects the error event instead of a level.
     */
    public static void trackVolumeSettings() {

        float volumeLevel = SoundManager.getVolumeLevel();
        if (volumeLevel != -1) {
            trackVolumeLevel(volumeLevel);
        } else {
            trackVolumeError();
        }

    }

    private static void trackVolumeLevel(final float volume) {

        String music = SoundManager.musicEnabled ? "musOn": "musOff";
        String sound = SoundManager.soundEnabled ? "soundOn" : "soundOff";
        // The volume ratio becomes a whole percent by truncation, e.g. 0.6 gives 60 and 0.999
        // gives 99.
        int level = (int) (volume * 100);

        final Tracker t = App.tracker;
        final HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("prefs").setAction(music).setLabel(sound).setValue(level);
        
        t.send(event.build());

    }

    private static void trackVolumeError() {

        final String music = SoundManager.musicEnabled ? "musOn": "musOff";
        final String sound = SoundManager.soundEnabled ? "soundOn" : "soundOff";
        final Tracker t = App.tracker;
        final HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        // The label joins both flags, e.g. "musOn_soundOff", because this event carries no volume
        // value.
        event.setCategory("err").setAction("noVolume").setLabel(music + "_" + sound);
        
        t.send(event.build());

    }

    public static void trackGameStart(final int pool, final GameMode mode,
            final Difficulty difficulty, int gameSpeed) {

        // An UNKNOWN mode sends nothing, so the start category is always one of "start_1p",
        // "start_PvC" or "start_2P".
        if (App.isTrackerReady() && mode != GameMode.UNKNOWN) {
            String name = "start_" + gameModeName(mode);
            String difficultyName = difficultyName(difficulty);
            String poolName = poolTypeName(pool);
            
            final Tracker t = App.tracker;
            final HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            // The value is the raw game speed, while the result events send the duration in
            // seconds.
            event.setCategory(name).setAction(poolName).setLabel(difficultyName).setValue(gameSpeed);
            
            t.send(event.build());
            
            
        }

    }

    /**
     * player1 and player2 must not be null when the tracker is ready. The black-ball event is
     * sent in addition to the per-mode result.
     */
    public static void trackGameEnd(int poolType, final GameMode mode, final Difficulty difficulty,
            int gameSpeed, final long duration, final PlayerBadge player1,
            final PlayerBadge player2) {

        if (App.isTrackerReady()) {
            // The black-ball hit goes out when either player's pocketed flag is set, before and
            // alongside the mode result.
            if (player1.pocketed || player2.pocketed) {
                trackBlackBallEarly(mode, gameSpeed, duration);
            }
            if (mode == GameMode.PvC) {
                trackPvcResult(poolType, difficulty, duration, player1);
            } else if (mode == GameMode.PvP) {
                trackPvpResult(poolType, duration, player1, gameSpeed);
            } else {
                // Every mode other than PvC and PvP takes this path, SINGLE included.
                trackSinglePlayerResult(poolType, player1.score, player1.highScore, duration);
            }
        }
    }

    private static void trackPvcResult(final int poolType,
            final Difficulty difficulty, final long duration, final PlayerBadge player1) {

        // won wins over tied if both are set.
        final String result = player1.won ? "gameWon" : player1.tied ? "gameTied" : "gameLost";
        final String name = "pc_" + result;
        final String difficultyName = difficultyName(difficulty);
        final String poolName = poolTypeName(poolType);
        
        final Tracker t = App.tracker;
        final HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        // The duration is sent in whole seconds by integer division, e.g. 95500 ms gives 95.
        event.setCategory(name).setAction(poolName).setLabel(difficultyName).setValue(duration / 1000);
        
        t.send(event.build());

    }

    private static void trackPvpResult(final int poolType, final long duration,
            final PlayerBadge player1, final int gameSpeed) {

        // Uses the same precedence as the PvC result: won, then tied, then lost.
        final String result = player1.won ? "gameWon" : player1.tied ? "gameTied" : "gameLost";
        final String poolName = poolTypeName(poolType);
        final String name = "2p_" + result;
        // The label carries the speed instead of a difficulty, e.g. speed 3 gives "s3".
        final String speedName = "s" + gameSpeed;
        
        final Tracker t = App.tracker;
        final HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(name).setAction(poolName).setLabel(speedName).setValue(duration / 1000);
        
        t.send(event.build());

    }

    private static void trackBlackBallEarly(final GameMode mode, final int gameSpeed,
            final long duration) {

        final String name = "mode_" + gameModeName(mode);
        final String speedName = "s" + gameSpeed;
        
        final Tracker t = App.tracker;
        final HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("blackBallEarly").setAction(name).setLabel(speedName).setValue(duration / 1000);
        
        t.send(event.build());

    }

    private static void trackSinglePlayerResult(int poolType, final int score,
            final int highScore, final long duration) {

        // All three hits share one category, e.g. pool type 2 gives "1p_pool".
        final String name = "1p_" + poolTypeName(poolType);
        trackScoreEvent(score, name);
        trackHighScoreEvent(highScore, name);
        trackTimeEvent(duration, name);
        
    }

    private static void trackScoreEvent(int score, final String name) {

        final Tracker t = App.tracker;
        final HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(name).setAction("score").setLabel("curScore").setValue(score);
        
        t.send(event.build());

    }

    private static void trackHighScoreEvent(final int score, final String name) {

        final Tracker t = App.tracker;
        final HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(name).setAction("score").setLabel("highscore").setValue(score);
        t.send(event.build());

    }

    private static void trackTimeEvent(final long duration, final String name) {

        // The speed label comes from App.gameSpeed, not from the gameSpeed passed to trackGameEnd.
        final String speedName = "s" + App.gameSpeed;
        final Tracker t = App.tracker;
        final HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(name).setAction("time").setLabel(speedName).setValue(duration / 1000);
        t.send(event.build());

    }

    private static String gameModeName(final GameMode mode) {

        // Any mode outside the three known ones, including null, yields "unknown".
        return mode == GameMode.SINGLE ? "1p" : (mode == GameMode.PvC ? "PvC"
                : (mode == GameMode.PvP ? "2P" : "unknown"));

    }

    private static String difficultyName(final Difficulty difficulty) {

        // The comparisons use ==, so a null difficulty yields "unknown" rather than throwing.
        return difficulty == Difficulty.EASY ? "easy" : (difficulty == Difficulty.NORMAL ? "normal"
                : (difficulty == Difficulty.HARD ? "hard" : "unknown"));

    }

    private static String poolTypeName(int poolType) {
        String name;
        // Only 0, 1 and 2 have names; any other int is reported as "unknown".
        switch (poolType) {
            case 0:
                name = "freeP";
                break;
            case 1:
                name = "mscP";
                break;
            case 2:
                name = "pool";
                break;
            default:
                name = "unknown";
                break;
        }
        return name;
    }

    public static void trackInterstitialEvent(String action) {
        
        // Only a null check guards this send, not App.isTrackerReady.
        if (App.tracker != null) {
            App.tracker.send(new HitBuilders.EventBuilder().setCategory("int").setAction(action).build());
        }
    }

}
