/*
 * Hosts the billiards game screen. It sets up a fullscreen window and, when online, waits briefly
 * for remote config. It then creates the GameView and drives the overlays around it. Mode and
 * difficulty choices, the game-over summary and the quit prompt are each inflated into one shared
 * overlay slot under the root layout, and dialogType records which one is up so the back and menu
 * keys can react to it. Game end arrives through onGameEnded, which shows the result and advances
 * static counters that decide when interstitials and banners are shown or preloaded. Lifecycle
 * callbacks stop the game threads and music after a short delay, so a quick pause and resume
 * cancels the stop, and a preferences dialog persists sound, speed and rule settings to shared
 * preferences.
 */
package com.fendenix.poool.billliard1;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.fendenix.poool.billliard1.GameView.GameMode;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.ui.PowerMeter;
import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.physics.BallThread;
import com.fendenix.poool.billliard1.physics.CpuController;
import com.fendenix.poool.billliard1.physics.PlayerBadge;
import com.fendenix.poool.billliard1.utils.AdScheduler;
import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.BannerAdHelper;
import com.fendenix.poool.billliard1.utils.BitmapUtils;
import com.fendenix.poool.billliard1.utils.GameConfig;
import com.fendenix.poool.billliard1.utils.Logger;
import com.fendenix.poool.billliard1.utils.NetworkUtils;
import com.fendenix.poool.billliard1.utils.NumberPicker;
import com.fendenix.poool.billliard1.utils.SoundManager;
import com.fendenix.poool.billliard1.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;

public class GameActivity extends ScreenAwakeActivity {

	private static String logTag = "GameActivity";

	private GameView gameView;
	/**
	 * Root of the overlay currently attached under the root layout, or null when none is attached;
	 * set by inflateDialog and cleared by dismissDialog.
	 */
	private ViewGroup dialogView;
	/**
	 * Preferences dialog; showPreferences builds a new one on each call, and onDestroy dismisses
	 * it if it is still showing.
	 */
	private Dialog dialog;
	private ProgressBar progressBar;

	/**
	 * Refreshed by initScreenMetrics on every creation, although the screen size is pushed to
	 * GameConfig only once.
	 */
	public static Display display;
	/**
	 * Static counter that limits GameConfig and BoardRenderer setup to the first activity instance
	 * in the process.
	 */
	private static int metricsInitialized = 0;

	/**
	 * Static, so App.markLaunched runs at most once per process even when the activity is
	 * recreated.
	 */
	private static boolean firstLaunch = true;
	public static long startTime = 0;
	public static boolean isPaused = false;
	/**
	 * Ads and the EU consent notice apply only when this is false-launched state; it is recomputed
	 * in onCreate before markLaunched runs.
	 */
	private static boolean adsEnabled = !App.launchedBefore;
	/**
	 * Kind of overlay showing: 0 none, 1 quit prompt, 2 game over, 3 game type, 4 difficulty, as
	 * passed to showDialogOfType. The key handlers branch on it.
	 */
	private int dialogType = 0;

	/**
	 * Stays UNKNOWN until a mode button is pressed; while it is UNKNOWN, initGameView opens the
	 * game-type chooser instead of applying a mode.
	 */
	private GameMode gameMode = GameMode.UNKNOWN;

	/**
	 * Reposted every 100 ms by pollConfig for as long as the config wait lasts.
	 */
	private Runnable pollConfigTask = new Runnable() {
		public void run() {
			pollConfig();
		}
	};
	/**
	 * Guards showLoading so the progress bar is shown and raised only once.
	 */
	private boolean progressShown = false;

	/**
	 * Banner helper, created lazily by prepareAds, maybeShowAd or maybeShowBackAd; it can be null
	 * before any of them runs.
	 */
	BannerAdHelper adManager;
	/**
	 * Static so it outlives recreation: onCreate reattaches it instead of building a new one when
	 * state is restored.
	 */
	private static AdScheduler adScheduler;
	/**
	 * True while the non-blocking EU banner is visible; the back key and dismissDialog hide it
	 * first.
	 */
	boolean cookieBannerShown = false;

	/**
	 * Sum of the 100 ms poll delays scheduled so far, compared against the 3700 ms limit.
	 */
	private long configWaitedMillis = 0;

	/**
	 * handler2 carries config polling and the delayed interstitial. uiHandler carries only the
	 * delayed pause and music-stop tasks, so onResume can cancel those two alone.
	 */
	private Handler handler2 = new Handler();
	private Handler uiHandler = new Handler();

	/**
	 * Static so ad pacing continues across recreation: turnCount rises once per finished game, and
	 * actionCount once per quit prompt opened by back.
	 */
	private static int turnCount = 0;
	private static int actionCount = 0;

	/**
	 * Posted 300 ms after onPause; onResume removes it, so a short pause keeps the game threads
	 * alive.
	 */
	private Runnable pauseGameTask = new Runnable() {
		public void run() {
			if (gameView != null)
				gameView.destroyThreads();
		}
	};

	/**
	 * Gives the background music the same 300 ms grace as pauseGameTask.
	 */
	private Runnable stopMusicTask = new Runnable() {
		public void run() {
			SoundManager.pauseMusicAsync();
		}
	};

	// called by handler.postDelayed to show ad
	private Runnable showAdTask = new Runnable() {
		// adPending is raised before the call; restartGame lowers it again together with
		// cancelPending.
		public void run() {
			if (adScheduler != null) {
				adScheduler.adPending = true;
				adScheduler.showInterstitial(GameActivity.this);
			}
		}
	};

	/**
	 * Labels shown in the ball picker, rebuilt from the table by rebuildBallList and parsed back
	 * into ball numbers when one is picked.
	 */
	private ArrayList<String> ballNumbers = new ArrayList<String>();
	NumberPicker ballPicker = null;
	private NumberPicker.OnValueSelectedListener ballPickListener = new NumberPicker.OnValueSelectedListener() {
		@Override
		public void onValueSelected(int newVal) {
			String res = ballNumbers.get(newVal);
			// A row equal to the picker title is ignored. Any other row must parse as an integer;
			// otherwise the NumberFormatException is caught and logged.
			if (res.equals(pickerTitle) == false) // only if not the header
			{
				try {
					int number = Integer.valueOf(res);
					gameView.onBallSelected(number);
					gameView.invalidate();
					// Rebuilt after the game view takes the ball, so the list matches the current
					// table.
					refreshBallPicker();
				} catch (Throwable T) {
					Logger.error("", "", T);
				}
			}

		}
	};
	/**
	 * Picker header text, loaded in setupBallPicker; selections equal to it are ignored.
	 */
	private String pickerTitle;

	/**
	 * True while an overlay shown through showDialogOfType is attached; dismissDialog clears it.
	 */
	private boolean dialogShowing = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setupWindow must run before setContentView, because requestWindowFeature is only
		// accepted before content is added.
		super.onCreate(savedInstanceState);

		Logger.info(logTag, "onCreate");
		setupWindow();
		setContentView(R.layout.main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		SoundManager.initialize(this);

		progressBar = (ProgressBar) findViewById(R.id.marker_progress);

		// A restored instance reuses the static scheduler and reattaches it. A fresh start always
		// builds a new one.
		if (savedInstanceState != null) {
			if (adScheduler != null)
				adScheduler.attach(this, true);
			else
				adScheduler = new AdScheduler(this, true);
		} else
			adScheduler = new AdScheduler(this, true);

		// Taken from App.launchedBefore before markLaunched runs on the first launch in this
		// process.
		adsEnabled = !App.launchedBefore;

		if (firstLaunch) {
			App.markLaunched();
			firstLaunch = false;
		}

		// Offline starts skip the config wait and ad preparation and go straight to the game.
		// Online starts may wait up to 3700 ms of polling for remote config.
		if (NetworkUtils.isNetworkConnected())
			waitForConfig();
		else {
			initGameView();
			maybeShowCookieNotice();
		}
	}

	/**
	 * Called first from onCreate and again by pollConfig when polling ends. While config is
	 * missing and ads are enabled, it shows the spinner and starts polling. Otherwise it prepares
	 * ads, builds the game and may show the consent notice. With ads disabled it never waits, even
	 * if config is absent.
	 */
	private void waitForConfig() {
		if (App.configLoaded == false && adsEnabled) {
			showLoading();
			pollConfig();
		} else {
			prepareAds();
			hideProgress();
			initGameView();
			maybeShowCookieNotice();
			handler2.removeCallbacksAndMessages(pollConfigTask);
		}
	}

	/**
	 * Each call adds 100 ms and reposts itself, so the limit allows 37 polls (37 × 100 = 3700).
	 * The counter tracks scheduled delays, not elapsed wall time. Config loaded before the limit
	 * gives cfg_ok, and reaching 3700 gives cfg_timeout. Either way App.finishConfig receives the
	 * result, and waitForConfig is called again to continue startup.
	 */
	private void pollConfig() {
		if (configWaitedMillis < 3700L && App.configLoaded == false) {
			configWaitedMillis += 100L;
			handler2.postDelayed(pollConfigTask, 100L);
		} else {
			handler2.removeCallbacksAndMessages(pollConfigTask);
			String result = configWaitedMillis < 3700L ? "cfg_ok" : "cfg_timeout";
			App.finishConfig(result);
			waitForConfig();
		}
	}

	private void showLoading() {
		// bringToFront raises the spinner above the siblings present at this moment.
		if (progressShown == false) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
			progressShown = true;
		}
	}

	/**
	 * Shown only when the acknowledgement key is missing from prefs, ads are enabled and
	 * NetworkUtils places the device in Europe. On small screens type 1 becomes type 2, and the
	 * change is written back to App.euPopupType. Type 1 shows the top banner and type 2 a dialog;
	 * any other type shows nothing.
	 */
	private void maybeShowCookieNotice() {
		if (!App.prefs.contains("sHasShownEuPopup") && adsEnabled) {
			int euPopupType = App.euPopupType;
			if (euPopupType == 1 && BitmapUtils.isSmallScreen()) {
				euPopupType = App.euPopupType = 2;
			}
			if (NetworkUtils.isInEurope(this)) {
				if (euPopupType == 1) { // non-blocking top panel
					showCookieBanner();
					cookieBannerShown = true;
				} else if (euPopupType == 2) { // cookie consent dialog
					showCookieDialog();
				}
			}
		}
	}

	/**
	 * OK and cancel both store the acknowledgement, so the notice is not offered again however it
	 * is closed.
	 */
	private void showCookieDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.cookies_title).setMessage(R.string.cookies_msg).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				App.prefs.edit().putBoolean("sHasShownEuPopup", true).commit();
				di.dismiss();
			}
		}).setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				App.prefs.edit().putBoolean("sHasShownEuPopup", true).commit();
			}
		}).show();
	}

	private void showCookieBanner() {
		View cookieView = findViewById(R.id.llt_cookie_banner);
		cookieView.setVisibility(View.VISIBLE);
		View cookieButton = findViewById(R.id.btn_cookie_banner);
		cookieButton.setVisibility(View.VISIBLE);
		cookieView.bringToFront();

		// The panel and its button share one listener. The caller sets cookieBannerShown right
		// after this returns, before any tap can be delivered on the UI thread.
		OnClickListener clicker = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (cookieBannerShown)
					hideCookieBanner();
			}
		};
		cookieView.setOnClickListener(clicker);
		cookieButton.setOnClickListener(clicker);
		tintView(cookieButton);
	}

	/**
	 * Multiplies the background by light grey to darken it slightly. A view without a background
	 * makes getBackground return null, and the resulting exception is swallowed, leaving the view
	 * untinted.
	 */
	private void tintView(View view) {
		try {
			int tintColor = Color.rgb(200, 200, 200);
			Drawable drawable = view.getBackground();
			drawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
		} catch (Throwable T) {

		}
	}

	/**
	 * This hides the cookie banner and saves the acknowledgement. It does nothing when no banner
	 * is showing.
	 */
	void hideCookieBanner() {
		if (cookieBannerShown) {
			View cookieView = findViewById(R.id.llt_cookie_banner);
			cookieView.setVisibility(View.GONE);
			cookieBannerShown = false;
			App.prefs.edit().putBoolean("sHasShownEuPopup", true).commit();
		}
	}

	/**
	 * Reattaches the scheduler on every call. The banner helper is created and attached only on
	 * turns where isAdSlotDue holds.
	 */
	private void prepareAds() {
		adScheduler.attach(this);
		if (isAdSlotDue()) {
			if (adManager == null)
				adManager = new BannerAdHelper();
			adManager.attachActivity(this);
		}
	}

	/**
	 * Matches isBannerPreloadDue: true one turn before each banner turn. With maxAdShows 3 and
	 * maxAdRetries 4, turn 2 gives (2 - 3 + 4) % 4 = 3, which equals 4 - 1, so it holds. Turn 3
	 * gives 0, so it does not.
	 */
	private boolean isAdSlotDue() {
		int showOnEvery = AdScheduler.maxAdRetries;
		int startShowingFrom = AdScheduler.maxAdShows;
		// Adding showOnEvery keeps the left side of % non-negative when turnCount is one below
		// startShowingFrom.
		return (turnCount >= startShowingFrom - 1 && (turnCount - startShowingFrom + showOnEvery) % showOnEvery == showOnEvery - 1);
	}

	/**
	 * Detaches the scheduler; onResume and prepareAds attach it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		adScheduler.detach(this);
		Logger.info(logTag, "onStop");
	}

	/**
	 * Cancels the delayed pause and music stop posted by onPause, restarts the game threads unless
	 * BallThread reports the game over, and resumes music. Ads are prepared here only once config
	 * is loaded or ads are disabled; during the config wait, waitForConfig does it instead.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.info(logTag, "onResume");
		uiHandler.removeCallbacks(stopMusicTask);
		uiHandler.removeCallbacks(pauseGameTask);
		if (gameView != null && !BallThread.gameOver) {
			gameView.startThreads();
		}

		SoundManager.playMusicAsync();
		if (adScheduler != null) {
			if (App.configLoaded || !adsEnabled) {
				prepareAds();
			}
			adScheduler.resume(this);
		}
		if (adManager != null)
			adManager.onResume();
	}

	@Override
	public void onPause() {
		// The thread and music stops are queued first. Ad work is then paused and any delayed
		// interstitial dropped, all before super.onPause.
		scheduleGamePause();
		scheduleMusicStop();
		if (adScheduler != null) {
			adScheduler.pause(this);
			cancelPendingAd();
		}
		if (adManager != null)
			adManager.onPause();
		super.onPause();
	}

	/**
	 * A finishing activity stops the threads at once. Otherwise the stop is deferred 300 ms so
	 * onResume can cancel it.
	 */
	private void scheduleGamePause() {
		if (isFinishing() && gameView != null)
			gameView.destroyThreads();
		else
			uiHandler.postDelayed(pauseGameTask, 300);
	}

	private void scheduleMusicStop() {
		if (isFinishing()) {
			SoundManager.pauseMusicAsync();
		} else {
			uiHandler.postDelayed(stopMusicTask, 300);
		}
	}

	/**
	 * Removes the delayed showAdTask and clears the scheduler's own pending request; it assumes
	 * adScheduler is non-null.
	 */
	protected void cancelPendingAd() {
		handler2.removeCallbacks(showAdTask);
		adScheduler.cancelPending();
	}

	/**
	 * Runs once per finished game. From turn maxWaitCount onward, every maxNetworkCount turns, an
	 * interstitial is scheduled nextAdDelayMillis later; with 2 and 3 that is turns 2, 5 and 8.
	 * Every other turn goes to the banner pacing in maybeShowAd, so one turn never triggers both.
	 * maxNetworkCount must be positive, since % by zero throws.
	 */
	private void advanceTurn() {
		turnCount++;
		int showOnEvery = AdScheduler.maxNetworkCount;
		int startShowingFrom = AdScheduler.maxWaitCount;
		long nextAdDelay = AdScheduler.nextAdDelayMillis;

		if (turnCount >= startShowingFrom && (turnCount - startShowingFrom) % showOnEvery == 0) {
			// show an ad after a delay
			handler2.postDelayed(showAdTask, nextAdDelay);
		} else {
			maybeShowAd();
		}
	}

	/**
	 * Reached only from advanceTurn, on turns that scheduled no interstitial.
	 */
	private void maybeShowAd() {
		if (adManager == null)
			adManager = new BannerAdHelper();

		int showOnEvery = AdScheduler.maxAdRetries;
		int startShowingFrom = AdScheduler.maxAdShows;

		// With maxAdShows 3 and maxAdRetries 4, the banner shows on turns 3, 7, 11…. On the turn
		// before, isBannerPreloadDue lets the helper attach and load ahead of time.
		if (turnCount >= startShowingFrom && (turnCount - startShowingFrom) % showOnEvery == 0) {
			adManager.showBanner(this);
		} else {
			if (!adManager.isAdReady() && isBannerPreloadDue()) {
				adManager.attachActivity(this);
			}
		}
	}

	/**
	 * Same formula as isAdSlotDue. Once the first check passes, the modulo operand is at least
	 * showOnEvery - 1, so it is never negative.
	 */
	boolean isBannerPreloadDue() {
		int showOnEvery = AdScheduler.maxAdRetries;
		int startShowingFrom = AdScheduler.maxAdShows;
		return (turnCount >= startShowingFrom - 1 && (turnCount - startShowingFrom + showOnEvery) % showOnEvery == showOnEvery - 1);
	}

	/**
	 * Builds and attaches the GameView only on the first call; every call restarts the game. It is
	 * reached from startup, after a mode or difficulty choice, on restart and after a rules
	 * change. With no mode chosen yet it opens the game-type chooser; otherwise it applies the
	 * stored mode. The picker list is refreshed at the end.
	 */
	void initGameView() {
		if (gameView == null) {
			gameView = new GameView(this);
			ViewGroup parent = (ViewGroup) findViewById(R.id.root);
			parent.addView(gameView);
			gameView.setVisibility(View.VISIBLE);
			findViewById(R.id.ball_chooser).setVisibility(View.VISIBLE);
			// setupBallPicker sets the chooser back to GONE, so it ends this block hidden.
			setupBallPicker();
		}
		gameView.restartGame();

		if (gameMode == GameMode.UNKNOWN)
			showGameTypeDialog();
		else
			gameView.setMode(gameMode);
		refreshBallPicker();
	}

	/**
	 * Fills the shared overlay with the game-type chooser and marks it as type 3, where back
	 * finishes the activity.
	 */
	private void showGameTypeDialog() {
		replaceDialog(R.layout.dlg_choose_game_type);
		TextView gameTypeTitle = (TextView) dialogView.findViewById(R.id.game_type_title);
		gameTypeTitle.setVisibility(View.VISIBLE);
		gameTypeTitle.setText(R.string.game_type);
		gameTypeTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		Resources r = getResources();
		gameTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.txt_gameTypeTitle));

		bindGameTypeButtons();
		showDialogOfType(3);

		// Consuming every touch keeps taps on the overlay from reaching the game view behind it.
		dialogView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				view.performClick();
				return true; // don't try to close/dismiss
			}
		});
	}

	/**
	 * Reuses the layout's yes, no and restart buttons for the three modes. Single and PvP start at
	 * once through onOptionChosen. PvC stores the mode and moves on to the difficulty chooser,
	 * which starts the game once a level is picked.
	 */
	private void bindGameTypeButtons() {
		// 1 player mode
		OnClickListener onSinglePlayerL = new OnClickListener() {
			public void onClick(View view) {
				try {
					gameMode = GameMode.SINGLE;
					onOptionChosen(view);
				} catch (Throwable T) {
					Logger.error(logTag, "1 player btn", T);
				}
			}
		};
		// player vs computer mode
		OnClickListener onPvcL = new OnClickListener() {
			public void onClick(View view) {
				try {
					gameMode = GameMode.PvC;
					showDifficultyDialog();
				} catch (Throwable T) {
					Logger.error(logTag, "pvc btn", T);
				}
			}
		};
		// player vs player mode
		OnClickListener onPvpL = new OnClickListener() {
			public void onClick(View view) {
				try {
					gameMode = GameMode.PvP;
					onOptionChosen(view);
				} catch (Throwable T) {
					Logger.error(logTag, "pvp btn", T);
				}
			}
		};

		LinearLayout buttonHolder = (LinearLayout) dialogView.findViewById(R.id.btm_buttons);
		buttonHolder.setOrientation(LinearLayout.VERTICAL);

		Button btn = (Button) dialogView.findViewById(R.id.btn_yes);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.mode_P1);
		Typeface typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		btn.setOnClickListener(onSinglePlayerL);
		// One LayoutParams object, widened to MATCH_PARENT, is set on all three buttons below, so
		// they share the same width rule.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		btn.setLayoutParams(layoutParams);

		btn = (Button) dialogView.findViewById(R.id.btn_no);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.mode_PvC);
		typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		btn.setOnClickListener(onPvcL);
		btn.setLayoutParams(layoutParams);

		btn = (Button) dialogView.findViewById(R.id.btn_restart_game);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.mode_PvP);
		typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		btn.setOnClickListener(onPvpL);
		btn.setLayoutParams(layoutParams);
	}

	/**
	 * Reuses the game-type layout with a new title and marks it as type 4, where back returns to
	 * the mode chooser.
	 */
	private void showDifficultyDialog() {
		replaceDialog(R.layout.dlg_choose_game_type);
		TextView diffTitle = (TextView) dialogView.findViewById(R.id.game_type_title);
		diffTitle.setText(R.string.difficulty_level);
		diffTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		Resources r = getResources();
		diffTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.txt_gameTypeTitle));

		bindDifficultyButtons();
		showDialogOfType(4);

		dialogView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				view.performClick();
				return true; // don't try to close/dismiss
			}
		});
	}

	/**
	 * Each level sets the CPU difficulty on the game view and then starts the game through
	 * onOptionChosen. gameMode was already set to PvC.
	 */
	private void bindDifficultyButtons() {
		// easy difficulty mode
		OnClickListener onEasyL = new OnClickListener() {
			public void onClick(View view) {
				try {
					gameView.setDifficulty(CpuController.Difficulty.EASY);
					onOptionChosen(view);
				} catch (Throwable T) {
					Logger.error(logTag, "Easy", T);
				}
			}
		};
		// normal difficulty mode
		OnClickListener onNormalL = new OnClickListener() {
			public void onClick(View view) {
				try {
					gameView.setDifficulty(CpuController.Difficulty.NORMAL);
					onOptionChosen(view);
				} catch (Throwable T) {
					Logger.error(logTag, "Normal", T);
				}
			}
		};
		// hard difficulty mode
		OnClickListener onHardL = new OnClickListener() {
			public void onClick(View view) {
				try {
					gameView.setDifficulty(CpuController.Difficulty.HARD);
					onOptionChosen(view);
				} catch (Throwable T) {
					Logger.error(logTag, "Hard", T);
				}
			}
		};

		LinearLayout buttonHolder = (LinearLayout) dialogView.findViewById(R.id.btm_buttons);
		buttonHolder.setOrientation(LinearLayout.VERTICAL);

		Button btn = (Button) dialogView.findViewById(R.id.btn_yes);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.dif_easy);
		Typeface typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		btn.setOnClickListener(onEasyL);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		btn.setLayoutParams(layoutParams);

		btn = (Button) dialogView.findViewById(R.id.btn_no);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.dif_normal);
		typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		btn.setOnClickListener(onNormalL);
		btn.setLayoutParams(layoutParams);

		btn = (Button) dialogView.findViewById(R.id.btn_restart_game);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.dif_hard);
		typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		btn.setOnClickListener(onHardL);
		btn.setLayoutParams(layoutParams);
	}

	/**
	 * Clearing the pressed button's listener stops a second tap from starting the game twice.
	 * dismissDialog runs before initGameView, which now sees a chosen mode and calls setMode.
	 * Pending interstitials are cancelled and banners hidden for the new game.
	 */
	private void onOptionChosen(View view) {
		clearClickListener(view);
		dismissDialog();
		initGameView();
		if (adScheduler != null)
			adScheduler.cancelPending();
		if (adManager != null)
			adManager.hideBanners();
	}

	private void clearClickListener(View view) {
		if (view != null)
			view.setOnClickListener(null);
	}

	@Override
	protected void onDestroy() {
		// Overlays and the preferences dialog are removed first. handler2 callbacks are dropped
		// only when the activity is finishing. Then sound is released, the ad objects are
		// destroyed and the game view's frame lock is released.
		if (dialogShowing)
			dismissDialog();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (isFinishing())
			handler2.removeCallbacksAndMessages(null);
		uiHandler.removeCallbacks(stopMusicTask);
		SoundManager.releaseAsync();
		if (adScheduler != null)
			adScheduler.destroy(this);
		if (adManager != null)
			adManager.onDestroy();
		if (gameView != null)
			gameView.unlockFrame();
		super.onDestroy();
	}

	private void setupBallPicker() {
		// The picker takes the title as its header and starts hidden.
		ballPicker = (NumberPicker) findViewById(R.id.ball_chooser);
		if (ballPicker != null) {
			pickerTitle = getString(R.string.select_ball_spinner);
			ballPicker.setTitle(pickerTitle);
			ballPicker.setListener(ballPickListener);
			ballPicker.bringToFront();
			ballPicker.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts to the UI thread, so game code on other threads can call it. Any failure, such as a
	 * null picker or game view, finishes the activity.
	 */
	public void refreshBallPicker() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					rebuildBallList();
					ballPicker.setArray(ballNumbers);
					ballPicker.dismissDialog();
				} catch (Throwable e) {
					finish();
				}
			}
		});
	}

	/**
	 * Keeps every ball except the cue ball and pocketed ones. They are sorted as integers before
	 * conversion, so types 10, 3 and 1 become "1", "3", "10" instead of string order.
	 */
	private void rebuildBallList() {
		ballNumbers.clear();
		Ball cueBall = gameView.cueStick.getCueBall();

		ArrayList<Integer> numbers = new ArrayList<Integer>();
		for (Ball b : gameView.balls) {
			if (!b.equals(cueBall) && !b.pocketed) {
				numbers.add(b.type);
			}
		}
		Collections.sort(numbers);
		for (int number : numbers) {
			ballNumbers.add(String.valueOf(number));
		}
	}

	/**
	 * This pauses 500 ms before the result. The end sound plays only when the game was neither won
	 * nor lost by pocketing the black in single mode. The dialog and the ads are posted to the UI
	 * thread.
	 */
	void onGameEnded(final int playerScore, final int highScore, final long duration) {
		// The sleep blocks whichever thread calls this; the dialog and ad work is posted with
		// runOnUiThread.
		sleepMillis(500);
		// The end sound is skipped when player 2 is a CPU whose won flag is set, or when player
		// 1's pocketed flag is set in single mode.
		boolean won = gameView.player2.won && gameView.player2.isCpu;
		boolean lost = gameView.player1.pocketed && gameView.mode == GameMode.SINGLE;
		if (!won && !lost)
			SoundManager.playSound(3, 0);

		runOnUiThread(new Runnable() {
			public void run() {
				showGameOverDialog(playerScore, highScore, duration);
				// prepareAds runs before advanceTurn, so isAdSlotDue sees the count from before
				// this game was added.
				prepareAds();
				advanceTurn();
			}
		});
	}

	private void showGameOverDialog(int playerScore, int highScore, long duration) {
		// Skipped while finishing. Single mode gets the score summary and other modes the win
		// result. Both fill the type 2 overlay, whose OK button restarts the game.
		if (!isFinishing()) {
			replaceDialog(R.layout.dlg_game_won);

			if (gameMode == GameMode.SINGLE) {
				showScoreSummary(playerScore, highScore, duration);
			} else {
				showWinResult(duration);
			}

			showDialogOfType(2);
			setupOkButton();
		}
	}

	private void showWinResult(long duration) {
		// Result flags come from the game view's two player badges.
		final PlayerBadge p1 = gameView.player1;
		final PlayerBadge p2 = gameView.player2;
		int msgId;

		// A draw is reported when either badge is tied. Otherwise, player 1's won flag decides.
		if (p1.tied || p2.tied) {
			msgId = R.string.game_draw;
		} else {
			if (p1.won)
			{
				msgId = gameMode == GameMode.PvC ? R.string.victory_msg
						: R.string.p1_wins;
			} else {
				msgId = gameMode == GameMode.PvC ? R.string.cpu_wins
						: R.string.p2_wins;
			}
		}

		String message = getString(msgId);

		TextView txtMsg = (TextView) dialogView.findViewById(R.id.msg_level_welldone);
		txtMsg.setText(message);

		TextView txtStats = (TextView) dialogView.findViewById(R.id.game_stats);
		TextView txtNums = (TextView) dialogView.findViewById(R.id.game_stats_nums);
		TextView txtScore = (TextView) dialogView.findViewById(R.id.game_score);

		// If either badge has pocketed set, the stats line is the black-ball title with its
		// periods removed plus the explanation, and no table is shown.
		if (p1.pocketed || p2.pocketed) {
			String blackBallGone = getString(R.string.blackball_lose_title).replaceAll("\\.", "");
			String blackBallLose = getString(R.string.blackball_lose_expl);
			String result = blackBallGone + " " + blackBallLose;
			txtStats.setText(result);
			txtScore.setVisibility(View.GONE);
		} else {
			// Otherwise labels and values go into two text views, one row per line: duration,
			// shots as p1-p2 (for example 12-9), and ball totals in the same form.
			String sDuration = TimeFormatter.formatTime(
					getString(R.string.duration_seconds), duration);
			String keys = getString(R.string.game_duration) + "\n"
					+ getString(R.string.num_strikes) + "\n"
					+ getString(R.string.num_balls);
			
			String results = sDuration + "\n" + p1.shots + "-"
					+ p2.shots + "\n" + p1.getTotal() + "-" + p2.getTotal();
			// A fouls row is added under rule set 2, or whenever player 1's badge is tied.
			if (App.isRule2() || p1.tied) {
				keys += "\n" + getString(R.string.num_fouls);
				results += "\n" + p1.fouls + "-" + p2.fouls;
			}

			txtStats.setText(keys);
			txtNums.setText(results);
			txtNums.setVisibility(View.VISIBLE);
			txtScore.setVisibility(View.GONE);
		}
	}

	private void showScoreSummary(int playerScore, int highScore, long duration) {
		TextView txtMsg = (TextView) dialogView.findViewById(R.id.msg_level_welldone);
		// In single mode, a current-player badge marked won means victory. Otherwise the black ball
		// was lost.
		txtMsg.setText(gameView.currentPlayer.won ? R.string.victory_msg : R.string.blackball_lose_title);
		TextView txtStats = (TextView) dialogView.findViewById(R.id.game_stats);
		TextView txtScore = (TextView) dialogView.findViewById(R.id.game_score);

		// When player 1's pocketed flag is clear, the stats show duration, shots and ball total,
		// and the score line shows this score beside the high score. Otherwise only the black-ball
		// explanation appears.
		if (!gameView.player1.pocketed) {
			String sDuration = getString(R.string.duration_seconds);
			sDuration = getString(R.string.game_duration) + ": "
					+ TimeFormatter.formatTime(sDuration, duration);
			String sStrikes = getString(R.string.num_strikes) + ": "
					+ gameView.player1.shots + "\n"
					+ getString(R.string.num_balls) + ": "
					+ gameView.player1.getTotal();
			String results = sDuration + "\n" + sStrikes;
			txtStats.setText(results);

			String sScore = getString(R.string.your_score) + ": " + playerScore
					+ ", " + getString(R.string.highscore) + ": " + highScore;
			txtScore.setVisibility(View.VISIBLE);
			txtScore.setText(sScore);
		} else {
			txtStats.setText(R.string.blackball_lose_expl);
			txtScore.setVisibility(View.GONE);
		}
	}

	private void showDialogOfType(int dialogType) {
		// Records the overlay kind for the key handlers and raises the overlay above the game
		// view.
		this.dialogType = dialogType;
		dialogView.setVisibility(View.VISIBLE);
		dialogShowing = true;
		dialogView.bringToFront();
	}

	private void setupOkButton() {
		Button btn = (Button) dialogView.findViewById(R.id.btn_yes);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.ok);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		Typeface typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		// OK clears its own listener before restartGame, so a double tap cannot restart twice;
		// errors during the restart are swallowed.
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					view.setOnClickListener(null);
					restartGame();
				} catch (Throwable T) {

				}
			}
		});
	}

	/**
	 * Drops the delayed interstitial and any pending request. It then shows an interstitial unless
	 * the scheduler already marked one as shown, and resets that mark for the next game. The game
	 * restarts before the overlay is dismissed.
	 */
	private void restartGame() {
		handler2.removeCallbacks(showAdTask);
		adScheduler.cancelPending();
		adScheduler.adPending = false;
		if (!adScheduler.adShown)
			adScheduler.showInterstitial(this);
		adScheduler.adShown = false;
		initGameView();
		dismissDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. An SDK that handles it ends processing. Otherwise the cookie
		// banner closes first, then the overlay type decides: the quit prompt goes to an
		// interstitial and the mode chooser, the mode chooser exits, difficulty returns to modes,
		// and game over does nothing here because onKeyUp restarts. With no overlay, back opens
		// the quit prompt and counts toward banner pacing.
		boolean bShouldCallSuper = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean consumed = false;
			// The SDK back handler is consulted only when the interstitial stack string contains
			// "C" and the scheduler reports loaded.
			if (App.interstitialStack.contains("C") && adScheduler != null && adScheduler.loaded) {
				consumed = Chartboost.onBackPressed();
			}
			if (!consumed) {
				if (cookieBannerShown) {
					hideCookieBanner();
				} else if (dialogShowing) {
					if (dialogType == 1) {
						showAdThenGameTypeDialog();
					} else {
						if (dialogType == 3)
							finish();
						else if (dialogType == 4) {
							dismissDialog();
							showGameTypeDialog();
						}
					}
				} else {
					showQuitDialog();
					maybeShowBackAd();
				}
			}
		} else {
			bShouldCallSuper = true;
		}
		return bShouldCallSuper ? super.onKeyDown(keyCode, event) : true;
	}

	/**
	 * Used by the quit prompt's exit button and by back while the quit prompt is up.
	 */
	private void showAdThenGameTypeDialog() {
		adScheduler.showInterstitial(this);
		showGameTypeDialog();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu opens preferences, and back restarts only on the game-over overlay. Both keys are
		// consumed; all other keys go to super.
		boolean bShouldCallSuper = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showPreferences();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dialogShowing && dialogType == 2) {
				restartGame();
			}
		} else {
			bShouldCallSuper = true;
		}
		return bShouldCallSuper ? super.onKeyUp(keyCode, event) : true;
	}

	private void maybeShowBackAd() {
		if (adManager == null)
			adManager = new BannerAdHelper();

		// Banners show from press maxAdLoads onward, every maxAdFailures presses, and the helper
		// preloads one press earlier, like the per-turn pacing.
		actionCount++;

		int showOnEvery = AdScheduler.maxAdFailures;
		int startShowingFrom = AdScheduler.maxAdLoads;

		if (actionCount >= startShowingFrom  && (actionCount - startShowingFrom) % showOnEvery == 0) {
			adManager.showBanner(this);
		} else {
			if (!adManager.isAdReady() && isBackAdDue()) {
				adManager.attachActivity(this);
			}
		}
	}

	/**
	 * With maxAdLoads 2 and maxAdFailures 3, banners fall on presses 2, 5 and 8. Press 4 gives (4
	 * - 2 + 3) % 3 = 2, which equals 3 - 1, so preloading is due just before press 5.
	 */
	private boolean isBackAdDue() {
		int showOnEvery = AdScheduler.maxAdFailures;
		int startShowingFrom = AdScheduler.maxAdLoads;
		return (actionCount >= startShowingFrom - 1 && (actionCount - startShowingFrom + showOnEvery) % showOnEvery == showOnEvery - 1);
	}

	private void showQuitDialog() {

		// Builds the type 1 overlay; it does nothing while the activity is finishing.
		if (!isFinishing()) {
			replaceDialog(R.layout.dlg_quit_game);
			TextView txtTitle = (TextView) dialogView.findViewById(R.id.quit_game_title);
			txtTitle.setText(R.string.exit_dlg_msg);
			Resources r = getResources();
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.txt_quitGameTitle));

			showDialogOfType(1);
			setupQuitButtons();
		}
	}

	private void setupQuitButtons() {
		// Cancel button listener
		OnClickListener onCancelL = new OnClickListener() {
			public void onClick(View view) {
				try {
					view.setOnClickListener(null);
					dismissDialog();
					if (adScheduler != null)
						adScheduler.cancelPending();
					if (adManager != null)
						adManager.hideBanners();
				} catch (Throwable T) {

				}
			}
		};
		findViewById(R.id.dlg_root).setOnClickListener(null);

		// Bind initial buttons: Cancel
		Button btn = (Button) dialogView.findViewById(R.id.btn_no);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.exit_dlg_no);
		Typeface typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		btn.setOnClickListener(onCancelL);

		// Bind initial buttons: Exit
		btn = (Button) dialogView.findViewById(R.id.btn_yes);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.exit_dlg_yes);
		typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					view.setOnClickListener(null);
					showAdThenGameTypeDialog();
				} catch (Throwable T) {

				}
			}
		});

		// Bind initial buttons: Restart
		btn = (Button) dialogView.findViewById(R.id.btn_restart_game);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.exit_dlg_restart);
		typeFace = btn.getTypeface();
		btn.setTypeface(typeFace, Typeface.NORMAL);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					view.setOnClickListener(null);
					if (adManager != null)
						adManager.hideBanners();
					restartGame();
				} catch (Throwable T) {

				}
			}
		});
	}

	public boolean isDialogShowing() {
		return dialogShowing;
	}

	private void replaceDialog(int newDialog) {
		// Removes the current overlay, if any, before inflating the new one.
		if (dialogView != null || dialogShowing) {
			dismissDialog();
		}
		inflateDialog(newDialog);
	}

	private void inflateDialog(int layoutId) {
		ViewGroup parentView = (ViewGroup) findViewById(R.id.root);
		// Inflating with the root but without attaching takes layout params from the root. The
		// view is added only when no dlg_root view is already in the hierarchy.
		dialogView = (ViewGroup) getLayoutInflater().inflate(layoutId, parentView, false);
		if (dialogView != null && findViewById(R.id.dlg_root) == null)
			parentView.addView(dialogView);
	}

	private void dismissDialog() {
		// Resets the overlay state and repaints the game view; with no overlay or no root it
		// leaves them untouched. In every case it also hides the cookie banner, which stores the
		// consent acknowledgement.
		if (dialogView != null) {
			ViewGroup parentView = (ViewGroup) findViewById(R.id.root);
			if (parentView != null) {
				parentView.removeView(dialogView);
				dialogShowing = false;
				dialogType = 0;
				dialogView = null;
				if (gameView != null) {
					gameView.invalidate();
				}
			}
		}
		if (cookieBannerShown) {
			hideCookieBanner();
		}
	}

	void showPreferences() {
		// Does nothing without a game view and builds a fresh dialog on each call. On short
		// screens it drops the title bar and uses a transparent window with a custom background.
		// Each control commits its pref as soon as it changes, so nothing waits for OK.
		if (gameView != null) {
			dialog = new Dialog(this);
			boolean smallScreen = BitmapUtils.isShortScreen(gameView.isSinglePlayer());

			if (smallScreen) {
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
			dialog.setContentView(R.layout.pref_dialog);
			dialog.setTitle(R.string.btn_preferences);

			if (smallScreen) {
				dialog.findViewById(R.id.root_scrl).setBackgroundResource(R.drawable.dialog_pref_bg);
			}
			// Music Checkbox
			SoundManager.musicEnabled = App.prefs.getBoolean("is_music_on", App.musicDefault);
			// The flag is reloaded from prefs, defaulting to App.musicDefault, before it seeds the
			// checkbox.
			final CheckBox musicChk = (CheckBox) dialog.findViewById(R.id.check_music);
			musicChk.setChecked(SoundManager.musicEnabled);

			OnCheckedChangeListener onMusicChkL = new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					SoundManager.musicEnabled = isChecked;

					App.prefsEditor = App.prefs.edit();
					App.prefsEditor.putBoolean("is_music_on", isChecked);
					App.prefsEditor.commit();
					// Toggling saves the choice and starts or pauses the music immediately.
					if (isChecked) {
						SoundManager.playMusicAsync();
					} else {
						SoundManager.pauseMusicAsync();
					}
				}
			};
			musicChk.setOnCheckedChangeListener(onMusicChkL);

			// Sound Effects Checkbox
			SoundManager.soundEnabled = App.prefs.getBoolean("is_sound_on", App.soundDefault);
			final CheckBox soundChk = (CheckBox) dialog.findViewById(R.id.check_sounds);
			soundChk.setChecked(SoundManager.soundEnabled);
			OnCheckedChangeListener onSoundChkL = new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					SoundManager.soundEnabled = isChecked;
					App.prefsEditor = App.prefs.edit();
					App.prefsEditor.putBoolean("is_sound_on", isChecked);
					App.prefsEditor.commit();
				}
			};
			soundChk.setOnCheckedChangeListener(onSoundChkL);

			// Game speed
			final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.pref_game_speed);
			boolean is1Player = false;
			if (gameView != null) {
				is1Player = gameView.isSinglePlayer();
			}
			// The speed control appears only in single-player, where the stored speed defaults to
			// 1; otherwise a spacer takes its place.
			if (is1Player) {
				seekBar.setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.txt_pref_game_speed).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.space_game_speed).setVisibility(View.GONE);
				App.gameSpeed = App.prefs.getInt("game_speed", 1);
				seekBar.setProgress(App.gameSpeed);

				seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						App.gameSpeed = progress;
						App.prefsEditor = App.prefs.edit();
						App.prefsEditor.putInt("game_speed", progress);
						App.prefsEditor.commit();
						// Each change is saved and PowerMeter is recomputed for the new speed.
						PowerMeter.computePower();
					}
				});
			} else {
				seekBar.setVisibility(View.GONE);
				dialog.findViewById(R.id.txt_pref_game_speed).setVisibility(View.GONE);
				dialog.findViewById(R.id.space_game_speed).setVisibility(View.VISIBLE);
			}

			// Game rules
			setupRulesSpinner();

			final View okBut = dialog.findViewById(R.id.btn_ok);
			OnClickListener onOkButL = new OnClickListener() {
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			};
			okBut.setOnClickListener(onOkButL);

			final View resetBut = dialog.findViewById(R.id.btn_reset);
			OnClickListener onResetButL = new OnClickListener() {
				public void onClick(View arg0) {
					// Reset goes through setChecked and setProgress, so the listeners save any
					// changed values and switch music on. In multiplayer the bar has no listener,
					// so the speed pref is left as it was.
					musicChk.setChecked(true);
					soundChk.setChecked(true);
					seekBar.setProgress(1);
				}
			};
			resetBut.setOnClickListener(onResetButL);

			dialog.show();
		}
	}

	private Spinner setupRulesSpinner() {
		// Selection starts at App.gameRules. The first callback for an adapter is ignored, which
		// skips the one the Spinner delivers for its initial selection. Later picks are always
		// saved, and only a real change reloads bitmaps and restarts the game through
		// initGameView.
		Spinner spinner = (Spinner) dialog.findViewById(R.id.game_rules_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.game_rules_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setSelection(App.gameRules);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			protected Adapter lastAdapter = null;

			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (lastAdapter != parent.getAdapter()) {
					lastAdapter = parent.getAdapter();
					Logger.debug(logTag, "do nothing, return");
					return;
				}

				String selection = parent.getItemAtPosition(pos).toString();
				Logger.debug(logTag, "selected: " + selection + " position: "
						+ pos + " id " + id);

				boolean changed = App.gameRules != pos;
				App.gameRules = pos;
				App.prefsEditor = App.prefs.edit();
				App.prefsEditor.putInt("game_rules", App.gameRules);
				App.prefsEditor.commit();
				if (changed) {
					gameView.loadBitmaps();
					initGameView();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				Logger.debug(logTag, "onNothingSelected");
			}
		});
		return spinner;
	}

	private void sleepMillis(long millis) {
		try {
			// An interrupt ends the sleep early and is ignored.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	@SuppressLint("NewApi")
	private void setupWindow() {
		// Requests no title and fullscreen. On API 16 and later it also hides the status bar
		// through system UI flags and hides any action bar. It then reads the screen metrics.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hide the status bar
		int currentApiVersion = Build.VERSION.SDK_INT;
		if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN);
			ActionBar anActionBar = getActionBar();
			if (anActionBar != null) {
				anActionBar.hide();
			}
		}
		initScreenMetrics();
	}

	private void initScreenMetrics() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		// The long and short sides are passed whatever the orientation, so 1080×1920 and 1920×1080
		// both give 1920 and 1080. Only the first call in the process pushes them to GameConfig
		// and BoardRenderer.
		int M = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		int m = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		if (metricsInitialized == 0) {
			GameConfig.setScreenSize(M, m);
			BoardRenderer.computeLayout();
			metricsInitialized++;
		}
	}

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	public BannerAdHelper getAdManager() {
		// May be null until prepareAds, maybeShowAd or maybeShowBackAd has created the helper.
		return adManager;
	}
}
