/*
 * Base scene holding the actor vectors, the stacked layer managers, the score digit sprites, the
 * music player and the pause-menu cursor, with init, update and setLevel left empty for subclasses
 * to override. paint draws the layers in an order chosen by mode, then the pause overlay while
 * selected is 0 or 1; handleInput moves that cursor and either resumes music or quits. The compute
 * methods turn level into enemyDelay, spawnDelay and shotCooldown. release empties everything and
 * nulls the shared random, so nothing here should be used after it.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import main.StageLoader;
import main.WitchCanvas;

public class GameScreen {
	/* Fast reference to loaded game assets */
	public static StageLoader assets = WitchCanvas.assets;
	/**
	 * Read by actors such as Collectible; release sets it to null, so it must be assigned again
	 * before new actors are created.
	 */
	public static Random random;
	/* Back-reference to the game state driving this screen instance */
	protected Player2 player;
	/* Working vectors for scene actors */
	protected Vector flyers, enemies, bullets, obstacles, explosions;
	/* Five stacked rendering layers, painted in this order */
	protected LayerManager backLayer, midLayer, frontLayer, worldLayers, hudLayers;
	/* Overlay layer painted in mode 6 while phaseTimer is below 30 */
	protected LayerManager uiLayers;
	/* Layer painted in modes above 6 */
	protected LayerManager menuLayers;
	/* Extra layers interleaved with the others in mode 4 */
	protected LayerManager[] extraLayers;
	/* Digit sprites used to render the score */
	protected Sprite[] digits;
	/* Current stage number (1-based) */
	protected int level;
	protected int timer;
	protected int lives;
	protected int frames;
	/* Active sub-state within the current scene */
	protected int mode;
	protected int phaseCounter;
	protected int[] scores;
	/* Derived from the level by computeSpeedX */
	protected int enemyDelay;
	/* Derived from the level by computeSpawnRate; never below 4 */
	protected int shotCooldown;
	/* Derived from the level by computeSpeedY */
	protected int spawnDelay;
	protected int spawnCounter;
	/* Pause menu cursor (0 = resume, 1 = quit, -1 = menu closed) */
	protected int selected;
	/* Background music player */
	private Player music;

	/**
	 * The null checks let this run whatever a subclass has built; the seven main layer managers
	 * are only emptied, while extraLayers and digits are dropped.
	 */
	public final void release() {
		random = null;
		if (this.flyers != null) {
			this.flyers.removeAllElements();
		}
		if (this.enemies != null) {
			this.enemies.removeAllElements();
		}
		if (this.bullets != null) {
			this.bullets.removeAllElements();
		}
		if (this.obstacles != null) {
			this.obstacles.removeAllElements();
		}
		if (this.explosions != null) {
			this.explosions.removeAllElements();
		}
		clearLayer(backLayer);
		clearLayer(midLayer);
		clearLayer(frontLayer);
		clearLayer(worldLayers);
		clearLayer(hudLayers);
		clearLayer(uiLayers);
		clearLayer(menuLayers);
		if (this.extraLayers != null) {
			for (int i = 0; i < this.extraLayers.length; i++) {
				if (this.extraLayers[i] != null) {
					clearLayer(this.extraLayers[i]);
					this.extraLayers[i] = null;
				}
			}
		}
		this.extraLayers = null;
		if (this.digits != null) {
			for (int i = 0; i < this.digits.length; i++) {
				this.digits[i] = null;
			}
			this.digits = null;
		}
		// State 0 is Player.CLOSED, so the player is closed only while it is still open.
		if (WitchCanvas.soundOn && this.music.getState() != 0) {
			this.music.close();
		}
		this.music = null;
	}

	public void init() {
	}

	private static void clearLayer(LayerManager layer) {
		if (layer != null) {
			// Walks from the top index down so the indices left stay valid as the size shrinks.
			for (int i = layer.getSize() - 1; i >= 0; i--) {
				layer.remove(layer.getLayerAt(i));
			}
		}
	}

	public final void startMusic() {
		if (WitchCanvas.soundOn) {
			this.music = assets.music;
			try {
				this.music.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public final void stopMusic() {
		if (WitchCanvas.soundOn) {
			try {
				this.music.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	protected final void restartMusic() {
		// From level 6 on the current player is left as is; otherwise any player other than the
		// shared one is closed before the shared one is restarted.
		if (WitchCanvas.soundOn && this.level < 6) {
			try {
				this.music.stop();
				if (this.music != assets.music) {
					this.music.close();
				}
				this.music = assets.music;
				this.music.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public static Sprite[] digits(int number) {
		int length;
		String text;
		// One sprite per decimal character, its frame equal to the digit: 305 gives frames 3, 0,
		// 5; the number is expected to be non-negative.
		Sprite[] sprites = new Sprite[length = (text = Integer.toString(number)).length()];
		for (int i = 0; i < length; i++) {
			int digit = text.charAt(i) - '0';
			sprites[i] = new Sprite(assets.hudImages[9], 13, 20);
			sprites[i].setFrame(digit);
		}
		return sprites;
	}

	public final void updateScoreDisplay() {
		int remaining = this.player.total;
		boolean visible = true;
		// Fills slots 6 down to 2 from the lowest place and hides the rest once the value runs
		// out: 407 shows 7, 0, 4 in slots 6, 5, 4 and hides 3 and 2; 0 shows a single 0; only five
		// places fit.
		for (int i = 6; i > 1; i--) {
			this.digits[i].setVisible(visible);
			if (visible) {
				int val = remaining % 10;
				this.digits[i].setFrame(val);
				remaining = (int) Math.floor(remaining / 10.0f);
				visible = remaining > 0;
			}
		}
	}

	protected final void computeSpeedX() {
		// Parses as 50 - ((level - 1) % 9) * 20: level 1 gives 50, level 3 gives 10, and level 10
		// starts over at 50.
		this.enemyDelay = 50 - (this.level - 1) % 9 * 20;
	}

	protected final void computeSpeedY() {
		// Level 1 gives 30, level 10 gives 12, level 11 gives 30 again.
		this.spawnDelay = 30 - 2 * ((this.level - 1) % 10);
	}

	protected final void computeSpawnRate() {
		// Level 1 gives 20; from level 17 on the floor of 4 holds.
		this.shotCooldown = Math.max(21 - this.level, 4);
	}

	public void update() {
	}

	public final void paint(Graphics graphics) {
		if (this.mode != 9) {
			this.backLayer.paint(graphics, 0, 0);
			// Mode 4 puts extraLayers[0] between the mid and front layers and extraLayers[1] above
			// the front, so both entries must exist.
			if (this.mode == 4) {
				this.midLayer.paint(graphics, 0, 0);
				this.extraLayers[0].paint(graphics, 0, 0);
				this.frontLayer.paint(graphics, 0, 0);
				this.extraLayers[1].paint(graphics, 0, 0);
			} else {
				this.midLayer.paint(graphics, 0, 0);
				this.frontLayer.paint(graphics, 0, 0);
			}
			this.worldLayers.paint(graphics, 0, 0);
			this.hudLayers.paint(graphics, 0, 0);
		}
		if (this.mode == 6 && this.phaseCounter < 30) {
			this.uiLayers.paint(graphics, 0, 0);
		} else if (this.mode > 6) {
			this.menuLayers.paint(graphics, 0, 0);
		}
		// The two images trade places to mark the cursor; their positions match the rectangles
		// tested in handleInput.
		if (this.selected >= 0 && this.mode >= 0 && this.mode < 7) {
			switch (this.selected) {
			case 0:
				graphics.drawImage(assets.hudImages[17], 82, 177, 0);
				graphics.drawImage(assets.hudImages[20], 122, 207, 0);
				return;
			case 1:
				graphics.drawImage(assets.hudImages[18], 82, 177, 0);
				graphics.drawImage(assets.hudImages[19], 122, 207, 0);
				return;
			default:
			}
		}
	}

	protected final void handleInput() {
		// Keys count only on the tick their state changes, so a held key acts once; a tap on the
		// option already selected confirms it, while a tap on the other one only moves the cursor.
		if ((WitchCanvas.keys != WitchCanvas.prevKeys && (WitchCanvas.keys & 256) != 0)
				|| (this.selected == 0 && WitchCanvas.hitRect(82, 177, 175, 35))
				|| (this.selected == 1 && WitchCanvas.hitRect(122, 207, 81, 33))) {
			if (this.selected == 0) {
				this.selected = -1;
				startMusic();
			} else if (this.selected == 1) {
				// The screen is released right after handing off to WitchCanvas, so nothing here
				// should run after this.
				WitchCanvas.startGame();
				release();
			}
		} else if ((WitchCanvas.keys != WitchCanvas.prevKeys && (WitchCanvas.keys & WitchCanvas.upKeyMask()) != 0)
				|| (this.selected != 0 && WitchCanvas.hitRect(82, 177, 175, 35))) {
			this.selected = 1 - this.selected;
		} else if ((WitchCanvas.keys != WitchCanvas.prevKeys && (WitchCanvas.keys & WitchCanvas.downKeyMask()) != 0)
				|| (this.selected != 1 && WitchCanvas.hitRect(122, 207, 81, 33))) {
			this.selected = 1 - this.selected;
		}
	}

	public void setLevel(int newLevel) {
	}

	public final boolean isSlowMotion() {
		if (this.player == null) {
			return false;
		}
		return this.player.isType1Active();
	}

	public final void resetInput() {
		stopMusic();
		this.selected = 0;
	}
}
