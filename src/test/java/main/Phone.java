package main;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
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
		if (!sound)
			key(Canvas.DOWN);
		key(Canvas.FIRE);
		waitFor("the main menu", () -> WitchCanvas.state == 0);
	}

	/* Presses and releases the key of a game action (Canvas.UP ... Canvas.FIRE). */
	public static void key(int gameAction) {
		DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		int code = canvas.getKeyCode(gameAction);
		access.keyPressed(code);
		pause(50);
		access.keyReleased(code);
		pause(150);
	}

	public static void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		pause(150);
		canvas.pointerReleased(x, y);
		pause(50);
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 10000, condition);
	}

	public static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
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
			Image.createImage(art).getRGB(colour, 0, 1, 1, 1, 1, 1);
			Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
			buffer.setAccessible(true);
			int[] seen = new int[1];
			((Image) buffer.get(canvas)).getRGB(seen, 0, 1, x, y, 1, 1);
			return seen[0] == colour[0];
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
