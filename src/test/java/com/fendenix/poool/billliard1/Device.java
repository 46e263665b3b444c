/*
 * Drives a Robolectric GameActivity through a small text command language. run splits a line into
 * words and turns the first word into a touch, a click, a seek bar or spinner setting, a key, a
 * list pick, a wait or a screenshot. It then idles the main looper and answers with the command,
 * the visible texts and a one-line game state. Time moves only through waitMs, which steps the
 * looper's fake clock and real time together, so posted tasks and the game's own threads both
 * advance. Dialogs are reached through the latest dialog Robolectric recorded, and only while it
 * is showing.
 */
package com.fendenix.poool.billliard1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendenix.poool.billliard1.physics.Ball;
import com.fendenix.poool.billliard1.physics.BallThread;
import com.fendenix.poool.billliard1.physics.PlayerBadge;
import com.fendenix.poool.billliard1.utils.App;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the device for the start and the tests: starts GameActivity, sends touches, clicks and
 * keys, lets time pass while the game view draws its frames, and reports what is on screen.
 */
public class Device {

	public final ActivityController<GameActivity> controller;
	public final GameActivity activity;
	/**
	 * Every waitMs call draws game frames into this bitmap; nothing reads its pixels back.
	 */
	private final Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

	public Device() {
		// setup() takes the activity through create, start, post-create, resume and becoming
		// visible, so views can be found and touched at once; the 100 ms wait then lets the first
		// frames run.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		waitMs(100);
	}

	/** Finishes the activity, so its game threads stop before the next test. */
	public void close() {
		activity.finish();
		// After finish the lifecycle is driven down to destroy, and the looper is idled so tasks
		// posted on the way out run before the next test builds a new activity.
		controller.pause().stop().destroy();
		idle();
	}

	/**
	 * Only the direct children of the root layout are scanned, and the first GameView wins; null
	 * when none is attached, which waitMs and state check for.
	 */
	public GameView game() {
		ViewGroup root = activity.findViewById(R.id.root);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof GameView) {
				return (GameView) root.getChildAt(i);
			}
		}
		return null;
	}

	/** Runs one script command and returns its report. */
	public String run(String line) throws Exception {
		// Words are split on runs of whitespace after trimming, so "tap  10 20" gives tap, 10 and
		// 20; a missing word throws ArrayIndexOutOfBoundsException.
		String[] w = line.trim().split("\\s+");
		switch (w[0]) {
		case "tap":
			touch(MotionEvent.ACTION_DOWN, w);
			touch(MotionEvent.ACTION_UP, w);
			break;
		case "down":
			touch(MotionEvent.ACTION_DOWN, w);
			break;
		case "move":
			touch(MotionEvent.ACTION_MOVE, w);
			break;
		case "up":
			touch(MotionEvent.ACTION_UP, w);
			break;
		case "click":
			find(w[1]).performClick();
			break;
		case "set":
			View v = find(w[1]);
			// A Spinner takes the number as a position; any other view is cast to SeekBar, so set
			// on another view type throws ClassCastException.
			if (v instanceof Spinner) {
				((Spinner) v).setSelection(Integer.parseInt(w[2]));
			} else {
				((SeekBar) v).setProgress(Integer.parseInt(w[2]));
			}
			break;
		case "key":
			// Only MENU has its own key code; any other word sends BACK.
			key(w[1].equals("MENU") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK);
			break;
		case "pick":
			// A down at (1, 1) on the ball picker brings up its dialog, and idling lets that
			// dialog show before its list is looked up.
			activity.ballPicker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			idle();
			ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.picker_list);
			int n = Integer.parseInt(w[1]);
			// The item view for row n is built from the adapter and clicked with n as both
			// position and id.
			list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
			break;
		case "wait":
			waitMs(Long.parseLong(w[1]));
			break;
		case "shot":
			shot(new File(w[1]));
			break;
		default:
			throw new IllegalArgumentException("unknown command: " + line);
		}
		// Idling after each command runs the callbacks it posted, so the report shows their
		// effect.
		idle();
		return line + "\n" + texts() + "\n" + state();
	}

	private void touch(int action, String[] w) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, the coordinates come from the second and third
		// words, and meta state is 0.
		MotionEvent ev = MotionEvent.obtain(now, now, action, Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0);
		activity.dispatchTouchEvent(ev);
		// Once dispatched, the event goes back to the pool.
		ev.recycle();
	}

	/** A key goes to the open platform dialog, as on a device, else to the activity. */
	public void key(int code) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The target is chosen once, so key down and key up reach the same window.
		Window.Callback target = dialog != null && dialog.isShowing() ? dialog : activity;
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The view with this id name, in the activity or else in the open dialog. */
	public View find(String name) {
		// The name is looked up as an id resource of the app's own package, e.g. "btn_ok" for
		// R.id.btn_ok.
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		View v = activity.findViewById(id);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An activity view that exists but is hidden gives way to the dialog's view with the same
		// id; without a showing dialog the hidden view itself is returned.
		if ((v == null || !v.isShown()) && dialog != null && dialog.isShowing()) {
			v = dialog.findViewById(id);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + name);
		}
		return v;
	}

	public void idle() {
		// Runs the main-looper tasks due at the current fake time, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass: the main looper runs, the game view draws, the game's threads run. */
	public void waitMs(long ms) {
		Canvas canvas = new Canvas(frame);
		// Steps are 16 ms each and the last may overshoot: waitMs(100) runs seven steps, t = 0,
		// 16, ..., 96, so 112 ms of looper time pass.
		for (long t = 0; t < ms; t += 16) {
			// Advancing the paused looper's clock runs the delayed tasks that fall due in this
			// step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			GameView game = game();
			if (game != null) {
				// Drawing by hand stands in for the display, so the game view's drawing code runs
				// once per step on the main thread.
				game.draw(canvas);
			}
			try {
				// The real sleep gives the game's background threads wall-clock time, since they
				// don't follow the looper's fake clock.
				Thread.sleep(16);
			} catch (InterruptedException e) {
				// On interrupt the wait ends early and the remaining steps are skipped.
				return;
			}
		}
	}

	/** Lets time pass in 200 ms steps, up to 20 s, until the condition holds; returns whether it does. */
	public boolean until(BooleanSupplier condition) {
		// The condition is checked before each step, so one that already holds costs no time; at
		// most 100 steps run, and the final call gives the answer even when the loop ran out.
		for (int t = 0; t < 20000 && !condition.getAsBoolean(); t += 200) {
			waitMs(200);
		}
		return condition.getAsBoolean();
	}

	/** Texts shown on screen: the activity's and those of an open dialog. */
	public String texts() {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		// The list prints as "[a, b]", so the report reads e.g. "texts [Preferences, Music]", and
		// tests match comma-separated runs of it.
		return "texts " + texts;
	}

	private void collect(View view, List<String> texts) {
		// Any TextView subclass counts, buttons and check boxes included, when it is shown and not
		// empty; the walk is depth first in child order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	public int ballsOnTable() {
		int count = 0;
		// The loop walks a copy, so it never iterates the live list while the game's threads may
		// change it.
		for (Ball ball : new ArrayList<Ball>(game().balls)) {
			if (!ball.pocketed) {
				count++;
			}
		}
		return count;
	}

	public String state() {
		GameView g = game();
		if (g == null) {
			return "state none";
		}
		// The angle is rounded to whole degrees, and turn shows the current player's label or "-"
		// when there is none.
		return "state mode=" + g.mode + " rules=" + App.gameRules + " balls=" + ballsOnTable() + " turn="
				+ (g.currentPlayer == null ? "-" : g.currentPlayer.label) + " p1=" + badge(g.player1) + " p2="
				+ badge(g.player2) + " angle=" + Math.round(g.cueStick.getAngle()) + " over=" + BallThread.gameOver;
	}

	private String badge(PlayerBadge p) {
		// Each badge prints as total/fouls/shots, e.g. 1/0/1 for a total of 1, no fouls and one
		// shot; "-" for a missing badge.
		return p == null ? "-" : p.getTotal() + "/" + p.fouls + "/" + p.shots;
	}

	/** The screen, open dialog included, as PNG. */
	public void shot(File file) throws Exception {
		// A fresh bitmap matching the 800 x 480 mdpi screen the tests configure, so the frame
		// buffer used by waitMs is left alone.
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		activity.getWindow().getDecorView().draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View decor = dialog.getWindow().getDecorView();
			// The dialog is centred on the screen: a 400 x 200 decor is drawn from (200, 140).
			canvas.translate((800 - decor.getWidth()) / 2f, (480 - decor.getHeight()) / 2f);
			decor.draw(canvas);
		}
		// Missing parent folders, such as target, are created first.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
