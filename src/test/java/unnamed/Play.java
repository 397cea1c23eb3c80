package unnamed;

import java.util.Random;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import main.WitchCanvas;

import static main.Phone.*;

/* Starts a game mode from the menus, and sets the scene for a test between two frames. */
public final class Play {
	/* Rolls nothing low enough for a chance spawn: only what a test places appears. */
	public static final Random QUIET = new Random() {
		public float nextFloat() {
			return 0.99f;
		}
	};

	public static GameScreen adventure(boolean sound) {
		return game(sound, false);
	}

	public static GameScreen endless(boolean sound) {
		return game(sound, true);
	}

	/**
	 * DOWN between the two FIRE presses moves to the entry after the adventure, which is the
	 * endless mode.
	 */
	private static GameScreen game(boolean sound, boolean endless) {
		startAtMenu(sound);
		key(Canvas.FIRE);
		if (endless)
			key(Canvas.DOWN);
		key(Canvas.FIRE);
		// screen() is checked for null before its mode is read, since the game screen may not
		// exist yet.
		waitFor("the game to start", () -> WitchCanvas.state == 1 && screen() != null && screen().mode == 6);
		return screen();
	}

	/* Waits for the intro to end and stops chance spawns. */
	public static GameScreen quietFlight(final GameScreen s) {
		waitFor("the stage to start", () -> s.mode == 5);
		// A static field: every later test in the same run keeps the quiet dice unless it sets
		// them again.
		GameScreen.random = QUIET;
		return s;
	}

	/* Puts an item, enemy or obstacle (dx, dy) from the witch, in the list the game moves it in. */
	public static Actor near(final GameScreen s, final Supplier<Actor> make, final int dx, final int dy, final Vector list) {
		// A one-element array carries the actor out of the lambda, whose captured locals must be
		// effectively final.
		final Actor[] made = new Actor[1];
		// Made, placed and listed in one step, so no frame moves the actor before it is in place.
		betweenFrames(() -> {
			made[0] = make.get();
			made[0].setPosition(s.player.getX() + dx, s.player.getY() + dy);
			list.addElement(made[0]);
		});
		return made[0];
	}

	/* An enemy's shot hits the witch, who carries nothing: the result panel comes. */
	public static void hitEmptyHanded(final GameScreen s) {
		near(s, () -> new Enemy(s.worldLayers, 0, 3), 4, 10, s.enemies);
		waitFor("the result panel", () -> s.mode == 7 && shows("/assets/persist/result.png", 150, 15));
	}

	/* Another screen comes over the game and goes, as a call would. */
	public static void hideAndShow() {
		Display display = Display.getDisplay(midlet);
		display.setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		// The 600 ms count from the moment the pause is seen, not from the screen change.
		waitFor("the game to be hidden", () -> midlet.midletPaused);
		pause(600);
		display.setCurrent(canvas);
		waitFor("the game to be shown", () -> !midlet.midletPaused);
	}

	/* Keeps the witch from harm, as after a hit, for the rest of the test. */
	public static void shield(GameScreen s) {
		set(s.player, "invulnerableTimer", Integer.valueOf(Integer.MAX_VALUE));
	}

	/* Waits for the next scenery to load, and has it scroll in at once: the stage goes up. */
	public static void nextStage(final GameScreen s) {
		// Read before waiting, so the target is one above the stage at the time of the call.
		final int level = s.level;
		waitFor("the next scenery", () -> s.mode == 4);
		betweenFrames(() -> s.phaseCounter = s.player.getSpeed() / 2);
		waitFor("stage " + (level + 1), () -> s.level == level + 1);
	}

	/* The boss of a stage is beaten, as far as the game can tell. */
	public static void bossGone(final GameScreen s, final int level) {
		// Set together, so no frame sees the new mode with the old level or counter.
		betweenFrames(() -> {
			s.level = level;
			s.mode = 2;
			s.phaseCounter = 1;
		});
	}

	public static int scrollX(GameScreen s) {
		return ((Integer) get(s, "scrollX")).intValue();
	}
}
