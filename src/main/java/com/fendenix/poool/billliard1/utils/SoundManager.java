/*
 * Plays short effects through a SoundPool and looping music through a MediaPlayer, all in static
 * state. initialize stores the activity and loads everything on a low-priority thread; until that
 * finishes, the null checks make playSound and playCollisionSound do nothing. The async music and
 * release methods each start a thread whose task holds musicLock. musicRequested is flipped on the
 * calling thread first, so a second call before the thread runs starts no duplicate.
 */
package com.fendenix.poool.billliard1.utils;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.fendenix.poool.billliard1.GameActivity;
import com.fendenix.poool.billliard1.R;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class SoundManager {

    private static SoundPool soundPool;
    private static AudioManager audioManager;
    /**
     * Maps effect ids 0 to 3 (cue, collision, pocket, applause) to the ids that the SoundPool
     * returns.
     */
    private static HashMap<Integer, Integer> soundIds;

    private static GameActivity activity;

    private static MediaPlayer musicPlayer;

    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    /**
     * Time of the last collision sound that played, used for the 200 ms throttle.
     */
    private static long lastSoundTime;
    private static Object musicLock = new Object();
    /**
     * Set by playMusicAsync and cleared by pauseMusicAsync and release; canPlayMusic requires it
     * to be true.
     */
    private static boolean musicRequested = false;
    /**
     * Stays true until loadMusic creates a player, and becomes true again once the player is
     * released.
     */
    private static boolean musicReleased = true;
    /**
     * Read by startMusic: a pause shorter than 5 s resumes in place. A longer pause, or no pause
     * at all (0), rewinds to the start.
     */
    private static long musicPausedAt = 0L;

    private static Runnable releaseTask = new Runnable() {

        @Override
        public void run() {
            try {
                synchronized (musicLock) {
                    releaseResources();
                }
            } catch (Throwable e) {
                Logger.d("SoundUtils", "", e);
            }
        }

    };

    private static Runnable loadSoundsTask = new Runnable() {

        @Override
        public void run() {
            try {
                synchronized (musicLock) {
                    loadSounds();
                }
            } catch (Throwable e) {
                Logger.d("SoundUtils", "", e);
            }

        }

    };

    private static Runnable pauseMusicTask = new Runnable() {

        @Override
        public void run() {
            try {
                synchronized (musicLock) {
                    pauseMusic();
                }
            } catch (Throwable e) {
                Logger.d("SoundUtils", "can't stop music ", e);
                // The flag is restored so that a later pauseMusicAsync call tries the pause again.
                musicRequested = true;
            }
        }

    };

    private static Runnable resumeMusicTask = new Runnable() {

        @Override
        public void run() {
            try {
                // Waits, starts the music, then waits again; restartMusic only acts if the music
                // is still not playing, and then rebuilds the player from the start.
                Thread.sleep(500);
                synchronized (musicLock) {
                    startMusic();
                }
                Thread.sleep(500);
                synchronized (musicLock) {
                    restartMusic();
                }
                
            } catch (Throwable e) {
                Logger.d("SoundUtils", "can't start music ", e);
            }
        }

    };

    public static void releaseAsync() {
        try {
            new Thread(releaseTask).start();
        } catch (Throwable e) {
            Logger.d("SoundUtils", "", e);
        }
    }

    private static void releaseResources() {

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (soundIds != null) {
            soundIds.clear();
            soundIds = null;
        }
        // Pausing first records musicPausedAt before the player goes away.
        pauseMusic();
        if (musicPlayer != null && !musicReleased) {
            musicPlayer.release();
            musicPlayer = null;
            audioManager = null;
            musicReleased = true;
            // Clearing the request lets the next playMusicAsync schedule music for a reloaded
            // player.
            musicRequested = false;
        }

    }

    public static void initialize(GameActivity activity) {
        try {
            SoundManager.activity = activity;
            final Thread loadThread = new Thread(loadSoundsTask);
            loadThread.setPriority(Thread.MIN_PRIORITY);
            loadThread.start();

        } catch (Throwable e) {
            Logger.d("SoundUtils", "", e);
        }
    }

    private static void loadSounds() {

        audioManager = (AudioManager) activity
                .getSystemService(GameActivity.AUDIO_SERVICE);

        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<Integer, Integer>();
        soundIds.put(0,
                soundPool.load(activity, R.raw.cue_strike, 1));
        soundIds.put(1,
                soundPool.load(activity, R.raw.balls_collide, 1));
        soundIds.put(2,
                soundPool.load(activity, R.raw.ball_in_pocket, 1));
        soundIds.put(3,
                soundPool.load(activity, R.raw.applause, 1));

        loadMusic();

        // startMusic needs musicRequested, so the music starts after loading only if
        // playMusicAsync was already called.
        startMusic();
    }

    private static void loadMusic() {
        musicPlayer = MediaPlayer.create(activity, R.raw.entertainer);
        if (musicPlayer != null) {
            musicPlayer.setLooping(true);
            musicPlayer.setVolume(0.4f, 0.4f);
            musicReleased = false;
        }
    }

    public static void pauseMusicAsync() {

        if (musicRequested) {
            try {
                musicRequested = false;
                new Thread(pauseMusicTask).start();
            } catch (Throwable e) {
                musicRequested = true;
            }
        }

    }

    private static void pauseMusic() {
        if (isMusicPlaying()) {
            musicPlayer.pause();
            musicPausedAt = System.currentTimeMillis();
        }
    }

    private static boolean isMusicPlaying() {

        return !musicReleased && musicPlayer != null && musicPlayer.isPlaying();

    }

    public static void playMusicAsync() {

        if (!musicRequested && musicEnabled) {
            try {
                musicRequested = true;
                new Thread(resumeMusicTask).start();
            } catch (Throwable e) {
                musicRequested = false;
            }
        }

    }

    private static void startMusic() {
        if (canPlayMusic()) {
            // Example: paused 3 s ago, the music resumes where it stopped; paused 6 s ago, it
            // starts over.
            if (System.currentTimeMillis() - musicPausedAt > 5000) {
                musicPlayer.seekTo(0);
            }
            musicPlayer.start();
        }
    }

    private static void restartMusic() {

        if (canPlayMusic()) {
            // Releases a player that is stuck and creates a new one.
            musicPlayer.release();
            loadMusic();
            musicPlayer.start();
        }

    }

    private static boolean canPlayMusic() {

        return !musicReleased && musicRequested && musicPlayer != null && musicEnabled &&
                !musicPlayer.isPlaying() && activity != null && !activity.isFinishing();

    }

    public static void playSound(final int id, final int loop) {

        // All three objects are null before loading finishes and after release, so the effect is
        // skipped silently then.
        if (soundEnabled && audioManager != null && soundPool != null && soundIds != null) {
            try {
                playSoundEffect(id, loop);
            } catch (Throwable e) {}
        }

    }

    private static void playSoundEffect(final int id, final int loop) {
    
        float volume = getEffectVolume(id);
        // An id with no entry gives null, which throws on unboxing; playSound's catch swallows
        // that.
        soundPool.play(soundIds.get(id), volume, volume, 1, loop, 1f);
        
    }

    private static boolean isSoundThrottled() {

        long currentTime = System.currentTimeMillis();
        // The timestamp moves only when a sound is allowed, so a steady stream of collisions plays
        // at most one sound per 200 ms.
        if (currentTime - lastSoundTime < 200) {
            return true;
        }
        lastSoundTime = currentTime;
        return false;

    }

    private static float getEffectVolume(int id) {

        // Example: stream volume 10 of 15 gives 0.067; the cue strike doubles it to 0.133 and the
        // applause quadruples it to 0.267.
        float volume = (float) ((float) audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.1);

        // applause is played louder, the cue strike somewhat louder
        if (id == 3) {
            volume *= 4f;
        } else if (id == 0) {
            volume *= 2f;
        }

        return volume;
    }

    public static void playCollisionSound(final float velocity) {

        try {
            
            if (soundEnabled && !isSoundThrottled() && audioManager != null && soundPool != null && soundIds != null) {
                
                // Speed is mapped to 0..1 against 140, e.g. -70 gives 0.5, and anything at or
                // above 140 in size gives 1.
                float vel = Math.min(Math.abs(velocity / 140), 1);
                float volume = (float) audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC)
                        / audioManager
                                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        * 0.2f * vel;
                soundPool.play(soundIds.get(1), volume, volume, 1, 0, 1f);
            }

        } catch (Throwable e) {}

    }

    public static float getVolumeLevel() {

        // -1 marks "no reading" and stays when there is no audio manager or the read fails;
        // trackVolumeSettings checks for it.
        float volume = -1;
        try {

            if (audioManager != null) {
                volume = (float) audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC)
                        / audioManager
                                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }

        } catch (Throwable e) {}
        return volume;

    }

}
