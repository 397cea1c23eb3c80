package main;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/*
 * The phone for the tests: MicroEmulator runs main.Midlet headless on the
 * 320x240 profile from stubs/, with an in-memory record store, and the
 * tests use it as a player does: keys, taps, and what the screen shows.
 */
public final class Phone {
	public static Midlet midlet;
	public static WitchCanvas canvas;

	public static void start() {
		// The context has no window. Resources load through the running MIDlet's class, and
		// platform requests are refused.
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent component = new NoUiDisplayComponent();
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common emulator = new Common(context);
		// Records are kept in memory rather than on disk. The system class loader runs main.Midlet
		// from the test's own classes, so the tests read the game's static fields directly.
		emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "main.Midlet")),
				new DeviceEntry("phone", null, "phone/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.game;
	}

	/* Starts the game and answers "want sound?" with the first key press. */
	public static void startAtMenu(boolean sound) {
		start();
		waitFor("the sound question", () -> WitchCanvas.state == 7);
		// Yes is selected at first, and Down moves the cursor to No.
		if (!sound)
			key(Canvas.DOWN);
		key(Canvas.FIRE);
		waitFor("the main menu", () -> WitchCanvas.state == 0);
	}

	/* Presses and releases the key of a game action (Canvas.UP ... Canvas.FIRE). */
	public static void key(int gameAction) {
		press(gameAction);
		// The pauses let the game loop see the key held for some frames and then released before
		// the next key comes.
		pause(50);
		release(gameAction);
		pause(150);
	}

	public static void press(int gameAction) {
		// The key goes through the emulator's display, mapped to the canvas's key code for the
		// game action, as a real key would be.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(canvas.getKeyCode(gameAction));
	}

	public static void release(int gameAction) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(canvas.getKeyCode(gameAction));
	}

	/* Touches the screen at (x, y) for a few frames. */
	public static void tap(int x, int y) {
		touch(x, y);
		pause(150);
		lift(x, y);
		pause(50);
	}

	public static void touch(int x, int y) {
		// Pointer events go straight to the canvas and skip the emulator.
		canvas.pointerPressed(x, y);
	}

	public static void lift(int x, int y) {
		canvas.pointerReleased(x, y);
	}

	/* The screen of the game being played. */
	public static unnamed.GameScreen screen() {
		return (unnamed.GameScreen) get(canvas, "currentScreen");
	}

	/* Reads a private field of the game: owner is the object, or the class for a static field. */
	public static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner instanceof Class ? null : owner);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object owner, String name) {
		// getDeclaredField sees only one class, so the walk climbs the superclasses. An unknown
		// name throws IllegalArgumentException.
		for (Class type = owner instanceof Class ? (Class) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}

	/* Makes a change to the game while its loop sleeps between two frames. */
	public static void betweenFrames(Runnable change) {
		// This busy-waits in two steps: first out of any sleep already under way, then into the
		// next one. The change therefore runs at the start of a whole sleep and never during a
		// frame.
		Thread loop = (Thread) get(WitchCanvas.class, "gameThread");
		while (sleeping(loop))
			;
		while (!sleeping(loop))
			;
		change.run();
	}

	private static boolean sleeping(Thread loop) {
		StackTraceElement[] stack = loop.getStackTrace();
		int i = 0;
		// A sleep can show as several java.lang.Thread frames, so all of them are skipped before
		// checking for the caller's run.
		while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread"))
			i++;
		return i > 0 && i < stack.length && stack[i].getMethodName().equals("run");
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// The default wait is ten seconds.
		waitFor(what, 10000, condition);
	}

	public static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms and fails once the time is up.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("waited for " + what);
			pause(20);
		}
	}

	/* True when the screen at (x, y) has the colour of the placeholder art file. */
	public static boolean shows(String art, int x, int y) {
		try {
			int[] colour = new int[1];
			// Pixel (1, 1) of the one-colour art gives its colour.
			Image.createImage(art).getRGB(colour, 0, 1, 1, 1, 1, 1);
			int[] seen = new int[1];
			// The back buffer is read between frames, so a frame that is only half drawn is never
			// seen.
			betweenFrames(() -> ((Image) get(canvas, "offscreenBuffer")).getRGB(seen, 0, 1, x, y, 1, 1));
			return seen[0] == colour[0];
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
