package com.fendenix.poool.billliard1;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.physics.BallThread;
import com.fendenix.poool.billliard1.physics.CpuController;
import com.fendenix.poool.billliard1.physics.CpuThread;
import com.fendenix.poool.billliard1.physics.Cue;
import com.fendenix.poool.billliard1.physics.CueStrikeThread;
import com.fendenix.poool.billliard1.physics.PlayerBadge;
import com.fendenix.poool.billliard1.ui.BallSprite;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.ui.PowerMeter;
import com.fendenix.poool.billliard1.utils.AnalyticsTracker;
import com.fendenix.poool.billliard1.utils.App;
import com.fendenix.poool.billliard1.utils.BitmapLoader;
import com.fendenix.poool.billliard1.utils.BitmapUtils;
import com.fendenix.poool.billliard1.utils.GameConfig;
import com.fendenix.poool.billliard1.utils.Logger;
import com.fendenix.poool.billliard1.utils.HighScoreStore;
import com.fendenix.poool.billliard1.utils.SoundManager;
import com.fendenix.poool.billliard1.utils.StoppableThread;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class GameView extends View {

	private String logTag = "";

	private final int backgroundColor = getResources().getColor(R.color.bg_blue);

	/**
	 * a touch happened; redraw until the buttons are released
	 */
	private boolean touchPending = false;
	private boolean shotInProgress = false;

	/**
	 * have to redraw the whole screen
	 */
	private boolean fullRedraw = true;

	/**
	 * clip bounds of the current draw
	 */
	private Rect clipBounds = new Rect();

	/**
	 * average time between frames in ms
	 */
	public static double avgFrameTime = 15;

	/**
	 * Current game mode
	 */
	GameMode mode = GameMode.UNKNOWN;
	private CpuController.Difficulty difficulty = CpuController.Difficulty.UNKNOWN;

	private Runnable invalidateRunnable = new Runnable() {
		@Override
		public void run() {
			fullRedraw = true;
			invalidate();
		}
	};

	/**
	 * set once a shot touched another ball
	 */
	public boolean shotTaken = false;
	/**
	 * the player may choose another ball as cue ball
	 */
	private boolean chooseCueBallMode = false;
	/**
	 * a white ball was pocketed, so the player may select a ball to remove
	 */
	private boolean removeWhiteMode = false;

	/**
	 * the cue ball may be dragged and its guide is drawn
	 */
	public boolean cueVisible = true;
	/**
	 * the cue ball is being dragged while touch has not been released
	 */
	public boolean draggingCue = false;

	public Bitmap[] tableBitmaps, pocketBitmaps, cueBitmaps, ballBitmaps[];
	private BallSprite strikeButton, aimButton, menuButton;
	public Bitmap cueBitmap;
	public Bitmap strikeBitmap, spinBitmap, powerBitmap, ballShadowBitmap;
	public Bitmap aimBitmap, aimBitmapPressed;
	public Bitmap menuBitmap;

	public float cueOffsets[][];

	public ArrayList<Ball> balls;

	private long previousFrameTime = 0;

	private long currentFrameTime = 0;

	private int frameCount = 1;

	private Paint paint;

	public BoardRenderer tableRenderer;
	public Cue cueStick;
	public PowerMeter cueIndicator;
	BallSprite spinButton;
	BallSprite powerButton;

	public CueStrikeThread cueStrikeThread;
	private BallThread ballThread;
	private Rect tableBounds;
	/** touch radius for grabbing the cue ball */
	private float grabRadius = (float) (8.0 * Ball.radius);
	public boolean drawnThisFrame = false;

	public final ReentrantLock frameLock = new ReentrantLock();
	public final Condition frameReady = frameLock.newCondition();

	/**
	 * time the game started
	 */
	private long gameStartTime;

	PlayerBadge otherPlayer;

	private GameActivity activity;
	private Resources resources;
	private long touchDownTime;
	private Ball touchedBall;
	private TextView player1Label;
	/** Label of player 2. */
	private TextView player2Label;

	/** Score label. */
	private TextView scoreLabel;

	public PlayerBadge player1;

	PlayerBadge player2;

	private boolean isMultiplayer = false;

	private ViewGroup pvpLayout;

	/** Step counter of the cue guide fading. */
	private int fadeStep;

	private CpuThread cpuThread;

	public boolean paused = false;

	public boolean locked = false;

	private CpuController cpuController;

	/** Player whose turn it is. */
	public PlayerBadge currentPlayer;

	/** Whether to draw shadows when drawing balls. */
	private boolean drawShadows;

	private float touchDownX;
	private float touchDownY;
	private int ballCountAtShotStart;

	/** If false, switch player when the shot finished. */
	private boolean keepTurn = false;

	private BallMover cueRotateThread;

	private float tableHeight;

	private float tableWidth;

	private static int strokeColor = 0xFFD000;
	public static Paint strokePaint = new Paint();

	static {
		strokeColor = App.getContext().getResources()
				.getColor(R.color.player_white);
		strokePaint.setColor(strokeColor);
		strokePaint.setAlpha(240);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(BitmapUtils.dpToPx(1.8f));
	}

	public GameView(GameActivity activity) {
		super(activity);
		this.activity = activity;
		resources = App.getContext().getResources();
		requestFocus();
		setFocusableInTouchMode(true);
		initGameObjects();
	}

	public void setDifficulty(CpuController.Difficulty level) {
		this.difficulty = level;
		if (cpuController != null) {
			cpuController.setDifficulty(difficulty);
		}
	}

	private void syncStrength() {
		if (player2 != null && player2.isCpu) {
			if (player1 != null && cueIndicator != null) {
				App.strengthRatioSetting = player1.strengthRatio;
				GameConfig.gameSpeed = PowerMeter.computePower();
				cueIndicator.setStrength(App.strengthRatioSetting);
			}
		}
	}

	void setMode(GameMode mode) {
		this.mode = mode;
		syncStrength();

		// New badges replace any from an earlier game; the labels must already be looked up by
		// initGameObjects.
		player1 = new PlayerBadge(player1Label, 2, 3);
		player2 = new PlayerBadge(player2Label, 4, 5);
		currentPlayer = player1;
		otherPlayer = player2;
		int labelPlayer1Id = this.mode.equals(GameMode.PvP) ? R.string.p1_Turn
				: R.string.yourTurn;
		int labelPlayer2Id = this.mode.equals(GameMode.PvP) ? R.string.p2_Turn
				: R.string.cpuTurn;
		player1.label = resources.getString(labelPlayer1Id);
		player2.label = resources.getString(labelPlayer2Id);
		// In PvC player2 is the CPU, and isCpu marks the CPU side throughout this view.
		player2.isCpu = this.mode.equals(GameMode.PvC);

		if (this.mode.equals(GameMode.PvP) || this.mode.equals(GameMode.PvC)) {
			isMultiplayer = true;
			showPlayerTurn(currentPlayer);
			pvpLayout.setVisibility(View.VISIBLE);
			pvpLayout.bringToFront();

			player1.layout();
			player2.layout();

			// Two-player games run at game speed 1 at most.
			App.gameSpeed = Math.min(App.gameSpeed, 1);
		} else {
			// single mode
			App.gameSpeed = App.prefs.getInt("game_speed", 1);
		}

		if (this.mode.equals(GameMode.PvC)) {
			cpuController = new CpuController(this, difficulty, player2);
		}
		keepTurn = false;
		GameConfig.gameSpeed = PowerMeter.computePower();
		AnalyticsTracker.trackGameStart(App.gameRules, mode, difficulty,
				App.gameSpeed);
	}

	/**
	 * moving balls have stopped.
	 */
	public void finishShot() {
		// Game over is checked before fouls, so a final shot counts no foul and no turn change.
		if (isGameOver()) {
			finishGame();
		} else {
			checkNoBallHit();
			checkWrongSuitFoul();
			resetBallStates();

			// clear the foul flag for the next turn
			currentPlayer.dirty = false;
			// clear assigned to enable ball assignment in next turn
			currentPlayer.assigned = false;

			// +++ next turn start:
			if (!keepTurn) {
				switchPlayer();
				syncCueToPlayer();
				scheduleTurnDisplay();
			}
			requestRedraw();
			// The count is taken after the shot so ballCountDropped compares against the next
			// shot's start.
			ballCountAtShotStart = balls.size();
			chooseCueBallMode = shotTaken && App.isStandardRules();

			// isCpu is true only for the CPU side, so the ball picker is shown only to a human.
			if (removeWhiteMode && !currentPlayer.isCpu) {
				Logger.info(logTag, "mayRemoveWhite");
				showPlayerMessage(R.string.select_white_ball_to_remove,
						currentPlayer);
				showChooseCueBallView();
			} else if (chooseCueBallMode && !currentPlayer.isCpu) {
				Logger.info(logTag, "chooseCueBall");
				showChooseCueBallView();
			}
			keepTurn = false;
			// +++ next turn end

			shotInProgress = false;
			cueStick.setActive(true);
			checkCpuTurn();
		}
	}

	private void showChooseCueBallView() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.ballPicker.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Restore the strength indicator for the new player.
	 */
	private void syncCueToPlayer() {
		if (!currentPlayer.isCpu) {
			cueIndicator.updateStrength(currentPlayer.strengthRatio);
		}
	}

	private void requestRedraw() {
		activity.runOnUiThread(invalidateRunnable);
	}

	private void checkCpuTurn() {
		// A new CPU strike starts only when it is the CPU's turn and its controller is not already
		// busy.
		boolean cpuTurn = currentPlayer != null && currentPlayer.isCpu;
		boolean cpuIdle = cpuController != null && !cpuController.busy;
		if (cpuTurn && cpuIdle) {
			stopBallThread();
			startCpuThread();
			startThread(cpuThread);
			shotInProgress = true;
		} else {
			stopBallThread();
		}
	}

	private boolean isGameOver() {
		boolean gameOver = true;
		// With one ball or fewer left, or in the last-balls phase, the game is always over.
		if (balls.size() > 1 && !isLastBallsPhase()) {
			if (App.isRule2()) {
				gameOver = currentPlayer.won || otherPlayer.won;
			} else {
				if (mode != GameMode.SINGLE) {
					// Outside rules 2, a two-player game ends when the current player has 8 or
					// more.
					gameOver = currentPlayer.getRemaining() >= 8;
				} else {
					gameOver = false;
				}
			}
		}
		return gameOver;
	}

	/**
	 * True in rules 1 while a white may be removed and either at most 2 balls
	 * remain or, in a two player game, the current player reached 7.
	 * 
	 * @return true for last ball pos
	 */
	private boolean isLastBallsPhase() {
		boolean mayRemoveWhite = App.gameRules == 1 && removeWhiteMode;
		boolean fewBallsLeft = mayRemoveWhite && balls.size() <= 2;
		boolean reachedSeven = mayRemoveWhite && mode != GameMode.SINGLE
				&& currentPlayer.getRemaining() >= 7;
		return fewBallsLeft || reachedSeven;
	}

	/**
	 * checks the wrong suit foul
	 */
	private void checkWrongSuitFoul() {
		if (App.isRule2() && currentPlayer.hasPlayer()) {
			if (isWrongSuitHit()) {
				showFoul(R.string.foul_hit_wrong_suit);
			}
		}
	}

	/**
	 * white hit wrong ball. if no ball was hit, don't care
	 * 
	 * @return foul rule2
	 */
	private boolean isWrongSuitHit() {
		Ball ball = cueStick.getCueBall();
		// partner is set when the cue ball hit another ball; firstHitGroup holds the group of that
		// contact.
		boolean hitOpp = ball.partner != null
				&& ball.firstHitGroup != currentPlayer.playerId;
		return hitOpp && !currentPlayer.isOut()
				&& !currentPlayer.assigned;
	}

	private void checkNoBallHit() {
		if (!anyBallHit()) {
			showFoul(R.string.foul_no_ball_hit);
		} else {
			shotTaken = true;
		}
	}

	/**
	 * True if a ball was touched or the ball count dropped. */
	private boolean anyBallHit() {
		// Any ball with a partner counts as a hit; otherwise only a drop in ball count does.
		for (Ball ball : balls) {
			if (ball.partner != null) {
				return true;
			}
		}
		return ballCountDropped();
	}

	private boolean ballCountDropped() {
		return balls.size() < ballCountAtShotStart;
	}

	private void resetBallStates() {
		for (Ball ball : balls) {
			ball.partner = null;
			ball.firstHitGroup = -1;
			// Ball state from the last shot must be cleared before the next, or the hit and foul
			// checks would see old contacts.
			ball.minSpeed = 0.0001;
		}
	}

	/**
	 * Switches to the other player. Swaps {@link #currentPlayer} and
	 * {@link #otherPlayer}.
	 */
	private void switchPlayer() {
		if (isMultiplayer && player1 != null && player2 != null) {
			currentPlayer = currentPlayer.equals(player1) ? player2 : player1;
			otherPlayer = otherPlayer.equals(player1) ? player2 : player1;
		} else {
			Logger.info(logTag, "not switching player");
		}
	}

	private void scheduleScoreUpdate() {
		if (isMultiplayer) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateScore();
				}

			});
		}
	}

	private void updateScore() {
		pvpLayout.setVisibility(View.VISIBLE);
		int remainingPlayer1 = player1.getRemaining();
		int remainingPlayer2 = player2.getRemaining();
		scoreLabel.setVisibility(View.VISIBLE);
		scoreLabel.setText(new StringBuilder(String.valueOf(remainingPlayer1))
				.append(":").append(remainingPlayer2).toString());
		positionScoreLabel(scoreLabel);
		scoreLabel.bringToFront();
		fadeOutView(scoreLabel);
	}

	private void scheduleTurnDisplay() {
		if (isMultiplayer) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showPlayerTurn(currentPlayer);
				}
			});
		}
	}

	public void showPlayerTurn(PlayerBadge player) {
		player.view.setText(player.label);
		player.view.setTextColor(player.color);
		player.view.setVisibility(View.VISIBLE);
		player.layout();
		fadeOutView(player.view);
	}

	private void showPlayerMessage(final int messageId,
			final PlayerBadge badge) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pvpLayout.setVisibility(View.VISIBLE);
				pvpLayout.bringToFront();
				badge.view.setText(messageId);
				badge.view.setTextColor(badge.color);
				badge.view.setVisibility(View.VISIBLE);
				badge.layout();
				fadeOutView(badge.view);
			}
		});
	}

	private void positionScoreLabel(TextView view) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view
				.getLayoutParams();
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		double textWidth = view.getMeasuredWidth();

		double centerX = (BoardRenderer.spritePositions[3][0] + BoardRenderer.spritePositions[4][0]) / 2.0;
		double leftX = centerX - 0.5 * textWidth;
		layoutParams.gravity = Gravity.TOP;
		layoutParams.setMargins((int) leftX, 0, 0, 0);
		view.setLayoutParams(layoutParams);
	}

	private void fadeOutView(final TextView view) {
		final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeIn.setDuration(1000);
		fadeIn.setFillAfter(true);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fadeOut.setDuration(1200);
				fadeOut.setFillAfter(true);
				fadeOut.setStartOffset(2000 + fadeIn.getStartOffset());
				view.startAnimation(fadeOut);
			}
		});
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});

		view.startAnimation(fadeIn);
	}

	/**
	 * a ball was put in a hole.
	 * 
	 * @param ball
	 */
	public void onBallPocketed(Ball ball) {

		// The score label is refreshed only when the count actually changed during this pocket.
		int remainingBefore = currentPlayer.getRemaining();
		// A ball with no partner went in without any contact, which counts as a pocketed cue ball.
		if (ball.partner == null) {
			showFoul(R.string.foul_pocketed_cueball);
		} else if (App.isRule2()) {
			handlePocketedBall(ball);
		} else {
			handleFreePlayPocket(ball);
		}

		if (currentPlayer.getRemaining() != remainingBefore) {
			scheduleScoreUpdate();
		}
	}

	/**
	 * Handle the pocketed ball. Updates own/opponent/black-out counters and
	 * displays a message for each case. Also handles the 8-ball, which wins
	 * for a player who has no balls left and loses otherwise.
	 * 
	 * @param ball
	 */
	private void handlePocketedBall(Ball ball) {
		countPocketedBall(ball);
		if (ball.removeOnPocket) {
			showFoul(R.string.foul_pocketed_cueball);
		} else if (ball.isEightBall) {
			// Pocketing the 8 after all own balls wins: won marks the winner, as finishGame
			// reads it.
			if (currentPlayer.isOut()) {
				// last ball pocketed: game over.
				currentPlayer.won = true;
				currentPlayer.lives = -1;
			} else {
				// 8-Ball pocketed while player has not pocketed all his balls
				currentPlayer.pocketed = true;
				// An early 8 makes the opponent the winner.
				otherPlayer.won = true;
				showFoul(R.string.foul_pocketed_black8_too_early);
			}
		} else if (!currentPlayer.hasPlayer()) {
			currentPlayer.setPlayer(ball.group);
			otherPlayer.setPlayer(ball.getOpponentGroup());
			// After suits are assigned, lives counts the current player's own balls still on the
			// table.
			currentPlayer.lives = countOwnBallsOnTable();
			showPlayerMessage(getSuitMessage(ball.group), currentPlayer);
			grantExtraTurn();
		} else {
			if (ball.group == currentPlayer.playerId) {
				// currentPlayer properly pocketed s-ball
				currentPlayer.lives--;
				grantExtraTurn();
				if (currentPlayer.isOut()) {
					// currentPlayer has no lives remaining
					currentPlayer.resetColor();
				}
			} else {
				// wrong ball suit foul
				showFoul(R.string.foul_pocketed_wrong_suit);
				otherPlayer.lives--;
			}
		}
	}

	private void grantExtraTurn() {
		if (!currentPlayer.dirty) {
			keepTurn = true;
		}
	}

	/**
	 * @param group
	 * @return message id
	 */
	private int getSuitMessage(int group) {
		// "You" texts are used only outside PvP and only for player 1.
		boolean you = mode != GameMode.PvP && currentPlayer.equals(player1);
		return you ? group == 1 ? R.string.you_chose_suit_red
				: R.string.you_chose_suit_yellow
				: group == 1 ? R.string.player_chose_suit_red
						: R.string.player_chose_suit_yellow;
	}

	/**
	 * @param ball
	 */
	private void countPocketedBall(Ball ball) {
		if (ball.removeOnPocket) {
			currentPlayer.extraBalls++;
		} else {
			currentPlayer.ownBalls++;
		}
	}

	/**
	 * @return currentPlayer s-balls remaining on the table
	 */
	private int countOwnBallsOnTable() {
		int num = 0;
		for (Ball ball : balls) {
			if (currentPlayer.playerId == ball.group && !ball.pocketed) {
				num++;
			}
		}
		return num;
	}

	private void handleFreePlayPocket(Ball ball) {
		if (ball.removeOnPocket) {
			currentPlayer.extraBalls++;
			if (App.isRule1()) {
				removeWhiteMode = true;
			}
		} else {
			currentPlayer.ownBalls++;
			if (App.gameRules == 2
					&& !currentPlayer.hasPlayer()) {
				currentPlayer.setPlayer(ball.group);
			}
		}
		grantExtraTurn();
	}

	/**
	 * Logs a foul and counts it for the current player once per turn.
	 * 
	 * @param messageId
	 *            message to log
	 */
	public void showFoul(int messageId) {
		Logger.debug(logTag, activity.getString(messageId));
		// A second foul in the same turn is not counted and cannot clear keepTurn again.
		if (!currentPlayer.dirty) {
			currentPlayer.fouls++;
			currentPlayer.dirty = true;
			// a foul ends the turn
			keepTurn = false;
		}

		if (App.isRule2()) {
			// allow moving the white now
			cueVisible = true;
		}
	}

	/** 
	 * the cue struck the ball: start the ball movement */
	public void onCueStruck() {
		if (currentPlayer != null) {
			currentPlayer.shots++;
		}

		startBallThread();
		startThread(ballThread);

		cueStick.setVisible(false);
		cueStick.setActive(false);
		postInvalidate();
		SoundManager.playSound(0, 0);
	}

	private void initGameObjects() {
		paint = new Paint();
		// all flags except anti-alias and bitmap filtering
		paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		BitmapLoader.loadGameBitmaps(this);

		tableRenderer = new BoardRenderer(this, tableBitmaps, pocketBitmaps);

		cueIndicator = new PowerMeter();
		strikeButton = new BallSprite(null, strikeBitmap,
				GameConfig.usableWidth, GameConfig.screenBottomY, true);
		spinButton = new BallSprite(null, spinBitmap,
				GameConfig.leftPanelX, GameConfig.bottomBoundary, true);
		powerButton = new BallSprite(null, powerBitmap,
				GameConfig.rightPanelX, GameConfig.bottomBoundary, true);
		aimButton = new BallSprite(aimBitmap, aimBitmapPressed,
				GameConfig.upperLimit, GameConfig.bottomBoundary, false);
		menuButton = new BallSprite(null, menuBitmap,
				GameConfig.rightBoundary, GameConfig.bottomBoundary, true);

		player1Label = (TextView) activity.findViewById(R.id.txt_player_1);
		player2Label = (TextView) activity.findViewById(R.id.txt_player_2);
		scoreLabel = (TextView) activity.findViewById(R.id.txt_score);
		pvpLayout = (ViewGroup) activity.findViewById(R.id.llt_pvp);
		drawShadows = BitmapUtils.isXLargeScreen();
		computeTableBounds();
	}

	private void computeTableBounds() {
		int horizontalMargin = (int) GameConfig.railHeight;
		int verticalMargin = (int) GameConfig.railWidth;
		int visibleRight = (int) GameConfig.boardWidth + horizontalMargin;
		int visibleBottom = (int) GameConfig.boardHeight + verticalMargin;
		int offsetX = (int) GameConfig.offsetX;
		int offsetY = (int) GameConfig.offsetY;
		// The inset keeps touch-based table bounds inside the rails, scaled to the screen.
		int insetX = (int) (20.0F * GameConfig.scale);
		int insetY = (int) (12.0F * GameConfig.scale);

		tableBounds = new Rect(horizontalMargin + offsetX + insetX, verticalMargin
				+ offsetY + insetY, visibleRight + offsetX - insetX,
				visibleBottom + offsetY - insetY);
		tableWidth = tableBounds.width();
		tableHeight = tableBounds.height();
	}

	public void loadBitmaps() {
		ballBitmaps = BitmapLoader.loadBallBitmaps(activity.getResources());
	}

	private void createBalls() {
		balls = new ArrayList<Ball>();
		Ball cueBall = new Ball(this, ballBitmaps[0], 0, 0,
				BoardRenderer.rackPoints[0], 0);
		cueBall.removeOnPocket = true;
		balls.add(cueBall);
		createStandardRack();
		reorderBalls();
		Ball.image = ballShadowBitmap;
		cueStick = new Cue(this, cueBitmap);
		cueStick.setTarget(cueBall);
		if (cpuController != null) {
			cpuController.setBalls(balls);
		}
		ballCountAtShotStart = balls.size();
	}

	/**
	 * Re-order the ball list by {@link BallThread#ballOrder} if the rack is
	 * complete. Called by {@link #createBalls()}.
	 */
	private void reorderBalls() {
		// BallThread.ballOrder indexes into a full rack, so smaller lists keep their order.
		if (balls.size() < 15) {
			return;
		}
		ArrayList<Ball> reordered = new ArrayList<Ball>();
		for (int i = 0; i < BallThread.ballOrder.length; i++) {
			int ballId = BallThread.ballOrder[i];
			reordered.add(balls.get(ballId));
		}
		// The list is refilled in place so references to the same ArrayList stay valid.
		balls.removeAll(balls);
		balls.addAll(reordered);
	}

	/**
	 * Adds the rack balls in their standard order.
	 */
	private void createStandardRack() {
		if (App.gameRules != 2) {
			int length = BoardRenderer.rackPoints.length - 1;
			for (int i = 1; i <= length; i++) {
				balls.add(new Ball(this, ballBitmaps[i], 0, 0,
						BoardRenderer.rackPoints[i], i));
			}
		} else {
			createRandomRack();
		}
	}

	/**
	 * Creates random racks. Either the number sequence is flipped or not.
	 */
	private void createRandomRack() {
		// 8 keeps its rack spot in both orientations; flipping maps n to 16 - n, e.g. 1 to 15 and
		// 9 to 7.
		int[] numbers = new int[] { 1, 9, 2, 3, 8, 10, 11, 4, 12, 5, 6, 13, 14,
				7, 15 };
		boolean orientationFlipped = Math.random() > 0.5;
		for (int i = 0; i < numbers.length; i++) {
			int ballNumber = numbers[i];
			if (orientationFlipped && ballNumber != 8) {
				ballNumber = 15 - ballNumber + 1;
			}
			balls.add(new Ball(this, ballBitmaps[ballNumber], 0, 0,
					BoardRenderer.rackPoints[i + 1], ballNumber));
		}
	}

	/**
	 * new game started.
	 */
	void restartGame() {
		Logger.info(logTag, "restartGame");

		// Old threads are stopped before the balls list is replaced, since they work on the old
		// balls.
		destroyThreads();
		resetState();

		resetTiming();
		createBalls();
		startThreads();
		invalidate();
	}

	private void resetState() {
		BallThread.gameOver = false;
		BallThread.ballsMoving = false;
		gameStartTime = System.currentTimeMillis();
		shotTaken = false;
		chooseCueBallMode = false;
		removeWhiteMode = false;
		cueVisible = true;
		draggingCue = false;
		fadeStep = 0;
		paused = false;
		locked = false;
		touchPending = false;
		fullRedraw = true;
		shotInProgress = false;
		activity.ballPicker.setVisibility(View.GONE);
		cpuController = null;
		currentPlayer = null;
		player1 = null;
		player2 = null;
		otherPlayer = null;
		keepTurn = false;
		isMultiplayer = false;
	}

	public void startThreads() {
		Logger.info(logTag, "createAndStartThreads");

		// A shot still in motion resumes its ball thread; otherwise a waiting CPU turn is
		// restarted.
		if (BallThread.ballsMoving) {
			startBallThread();
			startThread(ballThread);
		} else if (currentPlayer != null && currentPlayer.isCpu) {
			startCpuThread();
			startThread(cpuThread);
		}

		// A missing or pocketed cue ball must be handled as a finished shot before play goes on.
		if (tryResetCueBall(cueStick.getCueBall())) {
			finishShot();
		}
	}

	/**
	 * A removed cue ball is replaced by a new one, a pocketed cue ball is reset
	 * if the rules allow it.
	 * 
	 * @param cueBall
	 *            for the next round
	 * @return true if the cue ball was replaced or reset
	 */
	public boolean tryResetCueBall(Ball cueBall) {
		boolean cueBallChanged = true;
		// A pocketed cue ball that the rules do not allow to reset is handled like a removed one:
		// a new cue ball is chosen.
		if (cueBall == null || cueBall.pocketed && !App.canReturnToTable(cueBall)) {
			Logger.warn(logTag, "cueBall was removed - choose new cueBall");
			cueStick.selectNewCueBall();
		} else if (cueBall.pocketed && App.canReturnToTable(cueBall)) {
			Logger.warn(logTag, "resetCueBallIfInHole");
			cueBall.reset();
			cueVisible = true;
		} else {
			cueBallChanged = false;
		}

		return cueBallChanged;
	}

	private void startBallThread() {
		// A living ball thread is reused and only refreshes its ball list, so no two threads move
		// the same balls.
		boolean running = ballThread != null && ballThread.isAlive();
		if (!running) {
			ballThread = new BallThread(this, activity);
			ballThread.setName("ballThread");
			Logger.info(logTag, "createBallThread");
		} else {
			ballThread.refreshBalls();
		}
	}

	private void startCpuThread() {
		boolean running = cpuThread != null && cpuThread.isAlive();
		if (!running) {
			cpuThread = new CpuThread(cpuController.createStrikeTask());
			cpuThread.setName("cpuPlayerThread");
			Logger.info(logTag, "createCpuPlayerThread");
		}
	}

	private void startThread(StoppableThread thread) {
		if (thread != null) {
			thread.setRunning(true);
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}

	public void destroyThreads() {
		Logger.info(logTag, "destroyThreads");
		stopBallThread();
		stopCueRotateThread();
		stopCueStrikeThread();
		stopCpuThread();
	}

	private void stopBallThread() {
		if (ballThread != null) {
			ballThread.setRunning(false);
			ballThread.interrupt();
			Logger.info(logTag, "stopBallThread");
		}
	}

	private void stopCueRotateThread() {
		if (cueRotateThread != null) {
			cueRotateThread.setRunning(false);
			cueRotateThread.interrupt();
			Logger.info(logTag, "stopCRThread");
		}
	}

	private void stopCueStrikeThread() {
		if (cueStrikeThread != null) {
			cueStrikeThread.interrupt();
			Logger.info(logTag, "stopCueStrikeThread");
		}
	}

	private void stopCpuThread() {
		if (cpuThread != null) {
			cpuThread.interrupt();
			Logger.info(logTag, "stopCpuPlayerThread");
		}
	}

	/** game finished. */
	public void finishGame() {
		updateSingleWinner();

		BallThread.gameOver = true;
		long gameDuration = System.currentTimeMillis() - gameStartTime;
		// Only a single-mode win earns a score and a high-score entry; all other endings report
		// zeros.
		if (mode == GameMode.SINGLE) {
			if (player1.won) {
				player1.score = calculateScore(gameDuration);
				player1.highScore = HighScoreStore
						.updateHighScore(player1.score);
				activity.onGameEnded(player1.score, player1.highScore,
						gameDuration);
			} else {
				activity.onGameEnded(0, 0, gameDuration);
			}
		} else {
			activity.onGameEnded(0, 0, gameDuration);
		}
		saveGameStats(gameDuration);
		stopWorkerThreads();
	}

	/**
	 * single game end - multi updated elsewhere
	 */
	private void updateSingleWinner() {
		if (mode == GameMode.SINGLE) {
			// If player2 is already marked, player1 is not the winner; otherwise the player with
			// more remaining wins.
			player1.won = !player2.won && player1.getRemaining() > player2
					.getRemaining();
		} else {
			updateMultiplayerWinner();
		}
	}

	/**
	 * End multiplayer.
	 */
	private void updateMultiplayerWinner() {
		int remainingPlayer1 = player1.getRemaining();
		int remainingPlayer2 = player2.getRemaining();
		// Equal counts with no winner yet are a draw and both badges flash.
		if (remainingPlayer1 == remainingPlayer2 && !player1.won && !player2.won) {
			player1.tied = true;
			player2.tied = true;
		} else if (remainingPlayer1 > remainingPlayer2 && !player2.won) {
			player1.won = true;
		} else if (!player1.won) {
			player2.won = true;
		} else {
			player1.won = true;
		}
	}

	/**
	 * Tracks the game result.
	 * 
	 * @param gameDuration
	 */
	private void saveGameStats(long gameDuration) {
		AnalyticsTracker.trackGameEnd(App.gameRules, mode, difficulty,
				App.gameSpeed, gameDuration, player1, player2);
		AnalyticsTracker.trackVolumeSettings();
	}

	private void stopWorkerThreads() {
		setStop(ballThread);
		setStop(cueRotateThread);
	}

	/**
	 * Stops the given thread (safely).
	 * 
	 * @param thread
	 */
	private void setStop(StoppableThread thread) {
		if (thread != null) {
			thread.setRunning(false);
		}
	}

	/**
	 * score since game start, regarding fouls and shots
	 * 
	 * @param gameDuration
	 * @return score
	 */
	private int calculateScore(double gameDuration) {
		double shots = currentPlayer.shots;
		double fouls = currentPlayer.fouls;
		// Falls with game length: a 100 s game gives 100^-0.8 * 40000, about 1005, before scaling
		// and penalties.
		double result = Math.pow(gameDuration / 1000, -0.8) * 40000;
		if (PowerMeter.powerScale > 0) {
			result /= PowerMeter.powerScale;
		}
		// Each shot costs 0.1 and each foul 1 point; rules 2 then scales by 10.
		double shotPenalty = 0.1 * shots;
		double foulPenalty = 1 * fouls;
		result = result - shotPenalty - foulPenalty;
		if (App.isRule2()) {
			result *= 10;
		}
		// The result never drops below 7.
		result = result < 7 ? 7 : result;
		return (int) result;
	}

	private void resetTiming() {
		previousFrameTime = 0;
		currentFrameTime = 0;
		frameCount = 1;
		avgFrameTime = 15;
	}

	/**
	 * Running mean over at most the last 40 frames; a gap of 50 ms or more (pause, first frame) is
	 * left out so it does not skew the mean. Example: avg 15, frameCount 40, delta 20 gives (20 +
	 * 39*15)/40 = 15.125.
	 */
	private void updateFrameTime() {
		double delta = currentFrameTime - previousFrameTime;
		// The first call after resetTiming has no previous frame, so no delta is counted.
		if (previousFrameTime != 0) {
			if (delta < 50) {
				avgFrameTime = (delta + ((frameCount - 1) * avgFrameTime))
						/ frameCount;
			}
		}
		frameCount = Math.min(frameCount + 1, 40);
		previousFrameTime = currentFrameTime;
		currentFrameTime = System.currentTimeMillis();
	}

	@Override
	public void onDraw(Canvas canvas) {

		try {
			paint.setAlpha(0xff);
			paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			drawnThisFrame = false;
			updateFrameTime();

			canvas.getClipBounds(clipBounds);
			// A clip larger than the table means the whole view was invalidated, so the background
			// and controls must be repainted as well.
			if (clipBounds.width() > tableWidth
					|| clipBounds.height() > tableHeight) {
				fullRedraw = true;
			}
			if (fullRedraw) {
				// update complete screen bitmap, slower
				canvas.drawColor(backgroundColor);
				tableRenderer.draw(canvas, paint);
			} else {
				// redraw only table (moving balls), much faster
				tableRenderer.draw(canvas, paint);
			}

			boolean movingBalls = updateBallStates();

			if (drawShadows) {
				paint.setAlpha(80);
				for (Ball ball : balls) {
					ball.drawShadow(canvas, paint);
				}
				paint.setAlpha(255);
			}

			// Anti-aliasing and filtering are only used on full redraws; table-only redraws during
			// a shot use the cheaper flag set.
			if (fullRedraw) {
				paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			} else {
				paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			}
			for (Ball ball : balls) {
				ball.drawMoving(canvas, paint);
			}
			paint.setAlpha(255);

			if (fullRedraw) {
				paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

				cueStick.draw(canvas, paint);
				strikeButton.draw(canvas, paint);
				spinButton.draw(canvas, paint);
				powerButton.draw(canvas, paint);
				aimButton.draw(canvas, paint);
				menuButton.draw(canvas, paint);
				cueIndicator.draw(canvas, paint);
				paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			}

			if (cueVisible && !shotInProgress && !draggingCue) {
				drawCueGuide(canvas, paint);
			}

			invalidateForState(movingBalls);
			signalFrame();
		} catch (Throwable e) {
			Logger.error(logTag, "", e);
		}
	}

	/**
	 * Alpha of the fading cue guide; advances the fade step.
	 */
	private int getFadeAlpha() {
		// The guide fades in over steps 0..149 and out over 151..300; after 300 it is fully opaque
		// and drawCueGuide stops drawing it.
		if (fadeStep > 300) {
			return 255;
		}
		boolean fadeIn = fadeStep < 150;
		boolean fadeOut = fadeStep > 150;
		int startAlpha = 0;
		// Only at step 150 exactly is the start alpha 200, giving a gradient of 55/150 instead of
		// 255/150.
		if (!fadeIn && !fadeOut) {
			startAlpha = 200;
		}
		// Example: step 75 gives 0 + 1.7*75 = 127.5, step 225 gives 255 - 75*1.7 = 127.5.
		double gradient = (255 - startAlpha) / 150.0;
		int step = fadeStep % 300;
		double alpha = step < 150 ? startAlpha + (gradient * step) : 255 - (step - 150)
				* gradient;
		alpha = Math.min(Math.max(alpha, 0), 255);
		fadeStep++;
		return (int) alpha;
	}

	/**
	 * draw the fading guide bitmaps around the cue ball
	 * 
	 * @param canvas
	 * @param paint
	 */
	private void drawCueGuide(Canvas canvas, Paint paint) {
		Ball ball = cueStick.getCueBall();
		if (fadeStep <= 300 && !ball.pocketed) {
			int alpha = getFadeAlpha();
			for (int i = 0; i < cueBitmaps.length; i++) {
				if (!isAngleHidden(i)) {
					float x = (float) (ball.posX + cueOffsets[i][0]);
					float y = (float) (ball.posY + cueOffsets[i][1]);
					paint.setAlpha(alpha);
					canvas.drawBitmap(cueBitmaps[i], x, y, paint);
				}
			}
			// keep redrawing while the guide fades
			if (!activity.isDialogShowing()) {
				invalidate();
			}
			paint.setAlpha(255);
		}
	}

	/**
	 * Guide bitmaps 0 and 1 are hidden when the cue is near vertical, the
	 * others when it is near horizontal.
	 */
	private boolean isAngleHidden(int id) {
		boolean hidden = true;

		// Cue angle is in degrees; guides are hidden when the matching component is under 0.25,
		// about 14 degrees from the axis.
		double angle = cueStick.getAngle() / 180.0 * Math.PI;
		if (id == 0 || id == 1) {
			hidden = Math.abs(Math.cos(angle)) < 0.25;
		} else {
			hidden = Math.abs(Math.sin(angle)) < 0.25;
		}
		return hidden;
	}

	private void invalidateForState(boolean movingBalls) {
		if (!activity.isDialogShowing()) {
			if (movingBalls) {
				// invalidate whole screen
				invalidate();
			} else if (shotInProgress) {
				// redraw only table rect
				if (!cueStick.isAnimating()) {
					// While balls roll and the cue is not animating, only the table rect is
					// invalidated, so the next onDraw skips buttons and background.
					fullRedraw = false;
					invalidate(tableBounds);
				} else {
					// pull-back
					fullRedraw = true;
					invalidate();
				}
			} else if (touchPending) {
				// release button
				fullRedraw = true;
				invalidate();
				// Redrawing continues while the spin or power button is still held.
				if (!spinButton.isHighlighted() && !powerButton.isHighlighted()) {
					touchPending = false;
				}
			}
		}
	}

	/**
	 * @return isBallsMoving
	 */
	private boolean updateBallStates() {
		// Removing a pocketed ball ends the loop right away, so the for-each never iterates again
		// after the list changed; at most one ball is removed per frame and returning true keeps
		// frames coming until all are gone.
		for (Ball ball : balls) {
			if (ball.isSettled()) {
				// ball was pocketed
				balls.remove(ball);
				return true;
			}
			if (ball.animating) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Signals that a frame was drawn.
	 */
	private void signalFrame() {
		// Wakes the ball thread waiting on frameReady so physics steps stay in step with drawn
		// frames; only runs once a ball thread exists.
		if (ballThread != null) {
			frameLock.lock();
			try {
				drawnThisFrame = true;
				frameReady.signal();
			} catch (Throwable e) {
				Logger.error(logTag, "", e);
			} finally {
				unlockFrame();
			}
		}
	}

	/**
	 * Prevent
	 * 
	 * <pre>
	 * java.lang.IllegalMonitorStateException.
	 * </pre>
	 */
	void unlockFrame() {
		try {
			// signalFrame may reach finally without holding the lock; unlocking then would throw
			// IllegalMonitorStateException.
			if (frameLock.isHeldByCurrentThread()) {
				frameLock.unlock();
			}
		} catch (Throwable e) {
			Logger.error(logTag, "", e);
		}
	}

	/**
	 * Removes the given ball by placing it in a pocket.
	 * 
	 * @param ball
	 */
	private void pocketBall(final Ball ball) {
		ball.partner = ball;
		Logger.warn(logTag,
				"" + ball.type + " selected and put inHole");
		ball.pocketed = true;
		ball.holeIndex = 0;
		ball.placeInPocket();
		ball.pocket();
		removeWhiteMode = false;
		keepTurn = false;
		// With two balls or fewer left after removing one, the game ends at once.
		if (balls.size() <= 2) {
			finishGame();
		}
	}

	/**
	 * Returns an active ball with the given ball type
	 * 
	 * @param ballType
	 * @return ball
	 */
	private Ball findBallById(int ballType) {
		for (Ball ball : balls) {
			if (ball.type == ballType) {
				return ball;
			}
		}
		return null;
	}

	/**
	 * A ball image has been selected. Now either pocket the ball or make it
	 * the cue ball, depending on {@link #removeWhiteMode}.
	 * 
	 * @param type
	 */
	public void onBallSelected(int type) {
		Ball ball = findBallById(type);
		if (ball != null && !ball.pocketed) {
			if (removeWhiteMode) {
				pocketBall(ball);
			} else if (chooseCueBallMode) {
				cueStick.setTarget(ball);
			}
		}
	}

	/**
	 * set the cue ball a the given location, limiting it inside the table
	 * bounds
	 * 
	 * @param x
	 * @param y
	 */
	private void dragCueBall(float x, float y) {
		Ball cueBall = cueStick.getCueBall();
		if (cueBall != null) {

			double vX = x - touchDownX;
			double vY = y - touchDownY;
			double locX = cueBall.posX + vX;
			double locY = vY + cueBall.posY;

			double border = 0.01 * Ball.radius;
			double verticalLine = (BoardRenderer.leftEdge + BoardRenderer.innerWidth / 4.0);
			// On a free break the cue ball is kept left of the line a quarter of the table width
			// from the left edge.
			double maxX = isFreeBreak() ? verticalLine : BoardRenderer.rightEdge;
			// The right and bottom limits subtract the diameter because posX and posY are the
			// ball's top-left corner.
			locX = Math.min(Math.max(locX, BoardRenderer.leftEdge + border), maxX
					- Ball.diameter - border);
			locY = Math.min(Math.max(locY, BoardRenderer.topEdge + border),
					BoardRenderer.bottomEdge - Ball.diameter - border);

			cueBall.balls = balls;
			// The touch anchor only moves when the ball moves, so a rejected spot keeps the drag
			// offset from the last valid position.
			if (cueBall.canPlaceAt(locX, locY)) {
				cueBall.posX = locX;
				cueBall.posY = locY;

				cueStick.cueBallMoved = true;
				// Each move applies only the delta since the last accepted move.
				touchDownX = x;
				touchDownY = y;
			}
		}
	}

	public boolean isFreeBreak() {
		return currentPlayer == null || otherPlayer == null
				|| !App.isRule2()
				|| currentPlayer.shots + otherPlayer.shots < 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			touchPending = true;
			fullRedraw = true;
			invalidate();
			float x = ev.getX();
			float y = ev.getY();
			// Touches are ignored entirely while the player flagged isCpu (the CPU side in PvC)
			// is playing.
			boolean cpuTurn = currentPlayer != null && currentPlayer.isCpu;
			if (!cpuTurn) {
				if (shotInProgress) {
					strikeButton.reset();
					spinButton.reset();
					powerButton.reset();
					menuButton.reset();
				} else {

					switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// In remove-white mode a touched ball is pocketed and the event ends; a
						// miss falls through to the normal handling.
						if (removeWhiteMode) {
							Ball ball = findBallAt(x, y);
							if (ball != null) {
								pocketBall(ball);
								break;
							}
						} else if (chooseCueBallMode) {
							touchDownTime = System.currentTimeMillis();
							touchedBall = findBallAt(x, y);
						}
						if (cueVisible) {
							Ball ball = findNearestBall(x, y, grabRadius);
							// Only a ball with removeOnPocket set can be dragged.
							if (ball != null && ball.removeOnPocket) {
								draggingCue = true;
								touchDownX = x;
								touchDownY = y;
								break;
							}
						}
						if (strikeButton.containsPoint(x, y)
								&& !strikeButton.isHighlighted() && !shotInProgress) {
							strikeButton.highlight();

							startCueStrike();
							stopCueRotateThread();
							activity.ballPicker.setVisibility(View.GONE);
							invalidate();
							break;
						}
						if (spinButton.containsPoint(x, y)) {

							spinButton.highlight();
							startCueRotate();
							break;
						}
						if (powerButton.containsPoint(x, y)) {

							powerButton.highlight();
							startCueRotate();
							break;
						}
						if (aimButton.containsPoint(x, y)) {
							cueStick.setLocked(!cueStick.isLocked());
							if (cueStick.isLocked()) {
								aimButton.reset();
							} else {
								aimButton.highlight();
							}
							break;
						}
						if (menuButton.containsPoint(x, y)) {
							menuButton.highlight();
							activity.showPreferences();
							break;
						}
						if (cueIndicator.containsPoint(x, y)) {
							cueIndicator.updateFromTouch(y, currentPlayer);
							break;
						}
						// no button - place the cue
						if (isInTable(x, y)) {
							cueStick.aimAt(x, y);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (draggingCue) {
							// moving the cue ball as long as it is touched
							dragCueBall(x, y);
						} else {
							if (cueIndicator.containsPoint(x, y)) {
								cueIndicator.updateFromTouch(y, currentPlayer);
							} else if (!strikeButton.containsPoint(x, y)
									&& !spinButton.containsPoint(x, y)
									&& !powerButton.containsPoint(x, y)
									&& !aimButton.containsPoint(x, y)
									&& !menuButton.containsPoint(x, y)) {
								// touch moves but button not pressed - set aim
								strikeButton.reset();
								spinButton.reset();
								powerButton.reset();
								menuButton.reset();
								if (isInTable(x, y)) {
									cueStick.aimAt(x, y);
								}
							}

						}
						if (chooseCueBallMode) {
							long dt = System.currentTimeMillis() - touchDownTime;
							Ball ball = findBallAt(x, y);
							if (ball != null) {
								// In choose-cue-ball mode a ball becomes the cue ball only if the
								// same ball was held for more than one second.
								if (ball == touchedBall && dt > 1000) {
									cueStick.setTarget(ball);
								}
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						strikeButton.reset();
						spinButton.reset();
						powerButton.reset();
						menuButton.reset();

						draggingCue = false;
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, "error ontouch:", e);
		}
		return true;
	}

	private void startCueRotate() {
		boolean running = cueRotateThread != null && cueRotateThread.isAlive();
		if (!running) {
			cueRotateThread = new BallMover(this);
			cueRotateThread.setName("cueRotateThread");
			Logger.info(logTag, "createCueRotateThread");
		}
		startThread(cueRotateThread);
	}

	/**
	 * Finds the ball whose center is nearest to the given screen point.
	 * 
	 * @param x
	 * @param y
	 * @param maxRadius
	 * @return nearest ball within maxRadius, or null
	 */
	private Ball findNearestBall(float x, float y, float maxRadius) {
		// Touch points are in view coordinates; ball positions are relative to the table offset
		// and are top-left corners, hence the radius added below.
		x -= GameConfig.offsetX;
		y -= GameConfig.offsetY;
		final double radius = Ball.radius;
		double nearestBallDistance = Double.POSITIVE_INFINITY;
		double maxCenterDistance = maxRadius * maxRadius;
		int nearestIndex = 0;
		int index = 0;
		for (Ball ball : balls) {
			double ballX = ball.posX + radius;
			double ballY = ball.posY + radius;
			double dX = ballX - x;
			double dY = ballY - y;
			double distanceSquared = dX * dX + dY * dY;

			if (distanceSquared < nearestBallDistance) {
				nearestBallDistance = distanceSquared;
				nearestIndex = index;
			}
			index++;
		}
		// Distances are compared squared, so maxRadius is squared too; with an empty list the
		// distance stays infinite and null is returned.
		return nearestBallDistance < maxCenterDistance ? balls
				.get(nearestIndex) : null;
	}

	/**
	 * Compute the ball at the given point
	 * 
	 * @param x
	 * @param y
	 * @return ball at point
	 */
	private Ball findBallAt(float x, float y) {
		return findNearestBall(x, y, (float) (3 * Ball.radius));
	}

	/**
	 * Called if the strike button was pressed.
	 */
	private void startCueStrike() {
		cueStrikeThread = new CueStrikeThread(this);
		cueStrikeThread.setName("cueStrikeThreadHmn");
		cueStrikeThread.start();
		prepareStrike();
	}

	public void startCpuCueStrike(double strength, double noise) {
		cueStrikeThread = new CueStrikeThread(this, strength, noise);
		cueStrikeThread.setName("cueStrikeThreadCPU");
		cueStrikeThread.start();
		prepareStrike();
	}

	private void prepareStrike() {
		shotInProgress = true;
		fullRedraw = true;
		cueVisible = false;
		draggingCue = false;
		// The cue ball is made fully opaque and the guide fade restarts for the next aim.
		cueStick.getCueBall().alpha = 255;
		fadeStep = 0;
	}

	/** check whether coordinates are inside the table */
	private boolean isInTable(float x, float y) {
		return x >= 0 && x <= GameConfig.railHeight + GameConfig.boardWidth
				+ GameConfig.offsetX && y >= 0
				&& y <= GameConfig.railWidth + GameConfig.boardHeight + GameConfig.offsetY;
	}

	public boolean isSinglePlayer() {
		return mode == GameMode.SINGLE;
	}

	public enum GameMode {
		SINGLE, PvP, PvC, UNKNOWN
	}

	public void returnToMenu() {
		activity.initGameView();

	}
}
