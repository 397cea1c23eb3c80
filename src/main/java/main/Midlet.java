/*
 * Starts the game canvas on first launch and tears it down on exit. startApp builds a WitchCanvas,
 * shows it full screen and starts its loop thread only while midletPaused is false, so a resume
 * after pauseApp skips re-creation and just clears the flag. exitMIDlet stops the canvas loop,
 * drops the image arrays and tables held by the canvas's StageLoader, requests a collection, then
 * releases the display and reports the MIDlet destroyed.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	/**
	 * Set by pauseApp and the canvas's hideNotify, cleared by showNotify and startApp; the canvas
	 * loop waits while it is true.
	 */
	public boolean midletPaused;
	public WitchCanvas game;

	public void startApp() {
		if (!midletPaused) {
			Display display = Display.getDisplay(this);
			game = new WitchCanvas(this);
			display.setCurrent(game);
			game.setFullScreenMode(true);
			game.startThread();
		}
		midletPaused = false;
	}

	public void pauseApp() {
		midletPaused = true;
	}

	public void destroyApp(boolean unconditional) {
	}

	public void exitMIDlet() {
		/* clean up */
		game.running = false;

		// Menu images are cleared over a fixed six slots, while the other arrays use their own
		// length.
		if (game.assets.menuImages != null) {
			for (int i = 0; i < 6; i++)
				game.assets.menuImages[i] = null;
			game.assets.menuImages = null;
		}
		game.assets.clearSprites();
		/* free resources */
		if (game.assets.stageImages != null) {
			for (int i = 0; i < game.assets.stageImages.length; i++)
				game.assets.stageImages[i] = null;
			game.assets.stageImages = null;
		}
		if (game.assets.hudImages != null) {
			for (int i = 0; i < game.assets.hudImages.length; i++)
				game.assets.hudImages[i] = null;
			game.assets.hudImages = null;
		}
		if (game.assets.enemyImages != null) {
			for (int i = 0; i < game.assets.enemyImages.length; i++)
				game.assets.enemyImages[i] = null;
			game.assets.enemyImages = null;
		}
		if (game.assets.objectImages != null) {
			for (int i = 0; i < game.assets.objectImages.length; i++)
				game.assets.objectImages[i] = null;
			game.assets.objectImages = null;
		}
		if (game.assets.obstacleImages != null) {
			for (int i = 0; i < game.assets.obstacleImages.length; i++)
				game.assets.obstacleImages[i] = null;
			game.assets.obstacleImages = null;
		}
		game.assets.objectStarts = null;
		game.assets.objectOffsets = null;
		game.assets.objectLimits = null;
		game.assets.objectDelays = null;
		game.assets.midTileWidths = null;
		game.assets.frontTileWidths = null;
		game.assets.music = null;

		// Requested only after every reference above is nulled, so the dropped images can be
		// reclaimed.
		System.gc();

		/* exit */
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}

	public void initApp() {
		midletPaused = false;
	}
}
