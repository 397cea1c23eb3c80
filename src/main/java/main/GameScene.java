/*
 * Runs the play field one frame at a time: update() switches on mode. The scrolling modes move the
 * player, advance scrollX by the player's speed, spawn enemies, obstacles and collectibles, and
 * then call the bullet, enemy, hazard, explosion and HUD helpers in a fixed order. scrollX is the
 * camera's world x. The three background managers follow it at 1/2, 3/4 and 7/8 of that speed.
 * phaseCounter means something different in each mode: boss phase, transition distance, intro
 * frame count or menu selection. Game over builds its panel lazily on the first mode-7 frame. On a
 * stage change, extraLayers is built and swapped in while mode 4 runs.
 */
package main;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import unnamed.Collectible;
import unnamed.Enemy;
import unnamed.Explosion;
import unnamed.GameScreen;
import unnamed.Obstacle;
import unnamed.Particle;
import unnamed.Player2;
import unnamed.Runner;

/**
 * Primary play-field screen.
 * <p>
 * Modes (see the {@code mode} field):
 * <ul>
 *   <li>0 – Normal scrolling gameplay with random enemy/obstacle spawning</li>
 *   <li>1 – Enemy wave</li>
 *   <li>2 – Boss fight</li>
 *   <li>3 – Waiting for the next stage's background images to load</li>
 *   <li>4 – Scrolling transition between two background-art sets</li>
 *   <li>5 – Scripted run used at the start of stage 1</li>
 *   <li>6 – Intro: the player walks into the screen</li>
 *   <li>7 – Game-over panel</li>
 *   <li>10 – Player enters their name for the score list</li>
 * </ul>
 * </p>
 */
public final class GameScene extends GameScreen {
	/**
	 * spawnTimer counts frames between spawn rolls in mode 0. scrollX is the camera's world x.
	 * layer1Period and layer2Period are the widths at which the middle and front backgrounds wrap,
	 * and they are used as modulo divisors.
	 */
	private int spawnTimer, scrollX, layer1Period, layer2Period;
	/**
	 * Index 0 is the scrollX at which the current stage's distance count began; the boss trigger
	 * tests scrollX minus it. Indices 1 and 2 are offsets subtracted from the mid and front
	 * parallax positions, so a freshly swapped-in layer keeps the phase the old one had.
	 */
	private int[] restartPositions;
	/**
	 * Only sets stage 1, asks assets for state 0 and schedules the canvas's screen-init state.
	 * Every play-field object is created later by init().
	 */
	public GameScene() {
		level = 1;
		assets.setState(0);
		WitchCanvas.setNextState(WitchCanvas.STATE_SCREEN_INIT);
	}
	/**
	 * Rebuilds everything for the current level: counters, object lists, the backgrounds, the
	 * player, the HUD and the game-over panel. It then starts music and enters the mode-6 intro.
	 * level must already be set (see setLevel), because the tile periods and stage images are
	 * chosen from it.
	 */
	public final void init() {
		enemyDelay = 0;
		shotCooldown = 0;
		spawnDelay = 0;
		spawnTimer = 0;
		
		selected = -1;
		scrollX = 0;
		phaseCounter = 0;
		restartPositions = new int[3];
		
		random = new Random();
		flyers = new Vector();
		// (level-1)%4 picks one of four stage styles, so level 5 uses the same widths as level 1.
		layer1Period = StageLoader.midTileWidths[(level-1)%4];
		layer2Period = StageLoader.frontTileWidths[(level-1)%4];
		
		enemies = new Vector();
		bullets = new Vector();
		obstacles = new Vector();
		explosions = new Vector();
		
		// Called before the three buildBackground calls, which read StageLoader.stageImages.
		assets.setStateNow(level);
		
		backLayer = buildBackground(0);
		midLayer = buildBackground(1);
		frontLayer = buildBackground(2);
		worldLayers = new LayerManager();
		hudLayers = new LayerManager();
		uiLayers = new LayerManager();
		extraLayers = new LayerManager[2];
		// Player2 is given worldLayers, the manager that updateScroll pans at full scroll speed.
		player = new Player2(worldLayers);
		// Sets the initial view windows so the first frame draws at scrollX 0.
		updateScroll();
		
		// Indices 0 and 1 are the two stage digits at x 55 and 65. Indices 2 to 6 form a five-slot
		// row at x 215 to 255. Each sprite cuts 13x20 frames from hudImages[9], so setFrame(n)
		// shows the digit n.
		digits = new Sprite[7];
		digits[0] = new Sprite(StageLoader.hudImages[9], 13, 20);
		digits[0].setPosition(55, 5);
		digits[1] = new Sprite(StageLoader.hudImages[9], 13, 20);
		digits[1].setPosition(65, 5);
		digits[2] = new Sprite(StageLoader.hudImages[9], 13, 20);
		digits[2].setPosition(215, 5);
		digits[3] = new Sprite(StageLoader.hudImages[9], 13, 20);
		digits[3].setPosition(225, 5);
		digits[4] = new Sprite(StageLoader.hudImages[9], 13, 20);
		digits[4].setPosition(235, 5);
		digits[5] = new Sprite(StageLoader.hudImages[9], 13, 20);
		digits[5].setPosition(245, 5);
		digits[6] = new Sprite(StageLoader.hudImages[9], 13, 20);
		digits[6].setPosition(255, 5);
		hudLayers.append(digits[0]);
		hudLayers.append(digits[1]);
		hudLayers.append(digits[2]);
		hudLayers.append(digits[3]);
		hudLayers.append(digits[4]);
		hudLayers.append(digits[5]);
		hudLayers.append(digits[6]);
		
		Sprite pauseSprite = new Sprite(StageLoader.hudImages[10]);
		pauseSprite.setPosition(5, 5);
		hudLayers.append(pauseSprite);
		pauseSprite = new Sprite(StageLoader.hudImages[11]);
		pauseSprite.setPosition(275, 5);
		hudLayers.append(pauseSprite);
		
		updateStageDisplay();
		
		// Each number on the game-over panel is centred on x 160 with 10 px per digit, so it
		// starts at 160 - 5*count. Three digits start at 145 and sit at 145, 155 and 165.
		Sprite[] digTemp = digits(WitchCanvas.bestStage);
		int xPos = 160 - 5 * digTemp.length;
		for (int i = 0; i < digTemp.length; i++) {
			digTemp[i].setPosition(xPos + i * 10, 86);
			uiLayers.append(digTemp[i]);
		}
		digTemp = digits(WitchCanvas.endScore);
		xPos = 160 - 5 * digTemp.length;
		for (int i = 0; i < digTemp.length; i++) {
			digTemp[i].setPosition(xPos + i * 10, 142);
			uiLayers.append(digTemp[i]);
		}
		pauseSprite = new Sprite(StageLoader.hudImages[13]);
		pauseSprite.setPosition(119, 60);
		uiLayers.append(pauseSprite);
		pauseSprite = new Sprite(StageLoader.hudImages[14]);
		pauseSprite.setPosition(109, 120);
		uiLayers.append(pauseSprite);
		pauseSprite = new Sprite(StageLoader.hudImages[12]);
		pauseSprite.setPosition(50, 24);
		uiLayers.append(pauseSprite);
		startMusic();
		mode = 6;
	}
	/**
	 * Only stores the stage; it takes effect the next time init() runs.
	 */
	public final void setLevel(int newStage) {
		level = newStage;
	}
	/**
	 * Restarts at stage 1 after a game over. Unlike init(), it keeps hudLayers, the digits array,
	 * random, the explosions vector and spawnTimer as they are. It indexes the tile-width tables
	 * at 0 directly because level is 1.
	 */
	private void resetGame() {
		level = 1;
		enemyDelay = 0;
		shotCooldown = 0;
		spawnDelay = 0;
		scrollX = 0;
		phaseCounter = 0;
		restartPositions = new int[3];
		flyers = new Vector();
		layer1Period = StageLoader.midTileWidths[0];
		layer2Period = StageLoader.frontTileWidths[0];
		enemies = new Vector();
		bullets = new Vector();
		obstacles = new Vector();
		assets.setStateNow(level);
		backLayer = buildBackground(0);
		midLayer = buildBackground(1);
		frontLayer = buildBackground(2);
		worldLayers = new LayerManager();
		extraLayers = new LayerManager[2];
		uiLayers = new LayerManager();
		// With menuLayers null, the next game over makes updateMenu build a fresh panel.
		menuLayers = null;
		player = new Player2(worldLayers);
		updateScroll();
		updateStageDisplay();
		Sprite[] arr = digits(WitchCanvas.bestStage);
		int pos = 160 - 5 * arr.length;
		for (int i = 0; i < arr.length; i++) {
			arr[i].setPosition(pos + i * 10, 86);
			uiLayers.append(arr[i]);
		}
		arr = digits(WitchCanvas.endScore);
		pos = 160 - 5 * arr.length;
		for (int i = 0; i < arr.length; i++) {
			arr[i].setPosition(pos + i * 10, 142);
			uiLayers.append(arr[i]);
		}
		Sprite sprite = new Sprite(StageLoader.hudImages[13]);
		sprite.setPosition(119, 60);
		uiLayers.append(sprite);
		sprite = new Sprite(StageLoader.hudImages[14]);
		sprite.setPosition(109, 120);
		uiLayers.append(sprite);
		sprite = new Sprite(StageLoader.hudImages[12]);
		sprite.setPosition(50, 24);
		uiLayers.append(sprite);
		startMusic();
		mode = 6;
		
		// Hints the VM to collect the discarded layer graphs and object lists.
		System.gc();
	}
	/**
	 * Style 0 is the sky, 1 the middle ground and 2 the front; any other style returns an empty
	 * manager. In mode 4, level has not yet been incremented (updateScroll does that later), so
	 * the conditions use level%4 one lower to pick the next stage's layout. For example, level 1
	 * in mode 4 builds what level 2 shows. The -320 view windows are only initial values, because
	 * updateScroll overwrites them every frame.
	 */
	private LayerManager buildBackground(int style) {
		LayerManager mgr = new LayerManager();
		Sprite sprite;
		switch (style) {
			// Two 380-wide copies give a 760 px strip. updateScroll places the window at
			// (scrollX/2)%380+20, which is at most 399, so the 320 px window ends by 719 and stays
			// on the strip.
			case 0: // Sky: two copies of the same image side by side
				sprite = new Sprite(StageLoader.stageImages[0]);
				mgr.append(sprite);
				sprite = new Sprite(StageLoader.stageImages[0]);
				sprite.setPosition(380, 0);
				mgr.append(sprite);
				break;
			case 1: {
				// One tile repeated along the ground; some stages add a row of sprites above it
				if ((level%4 == 2 && mode != 4) || (level%4 == 1 && mode == 4)) {
					Image tileSprite = StageLoader.stageImages[1];
					Image tileSprite2 = StageLoader.stageImages[3];
					// Counts tile pairs that cover 800 px, plus one spare pair. A tile 100 px wide
					// gives ceil(800/200)+1 = 5 pairs: 10 cells, 1000 px, and five sprites at x
					// 33, 233, 433 and so on.
					int tiles = (int)Math.ceil(800.0 / (2*tileSprite.getWidth())) + 1;
					TiledLayer layer = new TiledLayer(2*tiles, 1, tileSprite, tileSprite.getWidth(), tileSprite.getHeight());
					for (int i = 0; i < 2*tiles; i++) {
						layer.setCell(i, 0, 1);
					}
					for (int i = 0; i < tiles; i++) {
						sprite = new Sprite(tileSprite2);
						sprite.setPosition(33 + 2*tileSprite.getWidth()*i, 112);
						mgr.append(sprite);
					}
					// Aligns the ground strip with the bottom of the 240 px screen.
					layer.setPosition(0, 240-tileSprite.getHeight());
					mgr.setViewWindow(-320, 0, 320, 240);
					mgr.append(layer);
					break;
				}
				// Same layout as the level%4 == 2 branch, with the decoration row at y 122.
				if ((level%4 == 0 && mode != 4) || (level%4 == 3 && mode == 4)) {
					Image tileSprite = StageLoader.stageImages[1];
					Image tileSprite2 = StageLoader.stageImages[3];
					int tiles = (int)Math.ceil(800.0 / (2*tileSprite.getWidth())) + 1;
					TiledLayer layer = new TiledLayer(2*tiles, 1, tileSprite, tileSprite.getWidth(), tileSprite.getHeight());
					for (int i = 0; i < 2*tiles; i++) {
						layer.setCell(i, 0, 1);
					}
					for (int i = 0; i < tiles; i++) {
						sprite = new Sprite(tileSprite2);
						sprite.setPosition(33 + 2*tileSprite.getWidth()*i, 122);
						mgr.append(sprite);
					}
					layer.setPosition(0, 240-tileSprite.getHeight());
					mgr.setViewWindow(-320, 0, 320, 240);
					mgr.append(layer);
					break;
				}
				// Default layout: one cell per tile, enough to cover 800 px plus one spare cell.
				Image tileSprite = StageLoader.stageImages[1];
				int tiles = (int)Math.ceil(800.0 / tileSprite.getWidth()) + 1;
				TiledLayer layer = new TiledLayer(tiles, 1, tileSprite, tileSprite.getWidth(), tileSprite.getHeight());
				for (int i = 0; i < tiles; i++) {
					layer.setCell(i, 0, 1);
				}
				layer.setPosition(0, 240-tileSprite.getHeight());
				mgr.setViewWindow(-320, 0, 320, 240);
				mgr.append(layer);
				break;
			}
			case 2: {
				// For level%4 == 0, the front has no TiledLayer. It alternates the two images with
				// a period equal to their combined width: the first at y 179, the second one
				// image-width later at y 63.
				if ((level%4 == 0 && mode != 4) || (level%4 == 3 && mode == 4)) {
					Image tileSprite = StageLoader.stageImages[2];
					Image tileSprite2 = StageLoader.stageImages[4];
					int tiles = (int)Math.ceil(800.0 / (tileSprite.getWidth()+tileSprite2.getWidth())) + 1;
					for (int i = 0; i < tiles; i++) {
						sprite = new Sprite(tileSprite);
						sprite.setPosition((tileSprite.getWidth()+tileSprite2.getWidth())*i, 179);
						mgr.append(sprite);
						sprite = new Sprite(tileSprite2);
						sprite.setPosition(tileSprite.getWidth()+(tileSprite.getWidth()+tileSprite2.getWidth())*i, 63);
						mgr.append(sprite);
					}
					mgr.setViewWindow(-320, 0, 320, 240);
					break;
				}
				// Default front: the same single-tile strip as the middle-ground default.
				Image tileSprite = StageLoader.stageImages[2];
				int tiles = (int)Math.ceil(800.0 / tileSprite.getWidth()) + 1;
				TiledLayer layer = new TiledLayer(tiles, 1, tileSprite, tileSprite.getWidth(), tileSprite.getHeight());
				for (int i = 0; i < tiles; i++) {
					layer.setCell(i, 0, 1);
				}
				layer.setPosition(0, 240-tileSprite.getHeight());
				mgr.setViewWindow(-320, 0, 320, 240);
				mgr.append(layer);
				break;
			}
			default:
				break;
		}
		return mgr;
	}
	/**
	 * Adds player particles while a play mode is active and the player reports ready, then
	 * advances every particle. A particle is freed once it is past scrollX+340, 20 px beyond the
	 * right edge of the 320 px window. The i-- after removal keeps the element that shifts down
	 * from being skipped.
	 */
	private void updateDrones() {
		// Spawn
		if (mode < 7) {
			if (player.isType3Ready())
				player.emitParticles(flyers, worldLayers);
		}
		
		// Update
		for (int i = 0; i < flyers.size(); i++) {
			Particle drone = (Particle)flyers.elementAt(i);
			drone.update();
			
			// Free out of range
			if (drone.getX() > scrollX+340) {
				worldLayers.remove(drone.getSprite());
				flyers.removeElementAt(i--);
			}
		}
	}
	/**
	 * Outside mode 4, each background follows its own fraction of scrollX, wrapped by its period.
	 * For example, at scrollX 800 the sky window is at 400%380+20 = 40. Mode 4 cross-fades to the
	 * next stage's layers as phaseCounter counts down by half the player's speed each frame, which
	 * is the sky's own rate.
	 */
	private void updateScroll() {
		if (mode != 4) {
			backLayer.setViewWindow((scrollX/2)%380+20, 0, 320, 240);
			midLayer.setViewWindow(((3*scrollX)/4 - restartPositions[1])%layer1Period, 0, 320, 240);
			frontLayer.setViewWindow(((7*scrollX)/8 - restartPositions[2])%layer2Period, 0, 320, 240);
		} else {
			int i = player.getSpeed()/2;
			phaseCounter -= i;
			int j, k;
			// Each of the two tests fires only on the frame phaseCounter crosses the threshold: it
			// is at or below the threshold now but was above it before this frame's subtraction.
			if (phaseCounter <= 0 && phaseCounter + i > 0) {
				// Drop the old sky copies and move the new ones into place
				Layer temp = backLayer.getLayerAt(3);
				backLayer.remove(temp);
				temp = backLayer.getLayerAt(2);
				backLayer.remove(temp);
				temp = backLayer.getLayerAt(0);
				temp.setPosition(0, 0);
				temp = backLayer.getLayerAt(1);
				temp.setPosition(380, 0);
				
				level++;
				// k is the mid layer's current offset. Setting restartPositions[1] to
				// (3*scrollX)/4 - k makes the plain formula give k again for the new layer, so the
				// swap does not jump.
				j = (3*scrollX)/4 - restartPositions[1];
				k = j%layer1Period;
				restartPositions[1] = (3*scrollX)/4 - k;
				midLayer = extraLayers[0];
				layer1Period = pickTileSet(1);
				j = (7*scrollX)/8 - restartPositions[2];
				k = j%layer2Period;
				restartPositions[2] = (7*scrollX)/8 - k;
				frontLayer = extraLayers[1];
				layer2Period = pickTileSet(2);
				restartMusic();
			} else if (phaseCounter <= -340 && phaseCounter + i > -340) {
				restartPositions[0] = scrollX;
				extraLayers[0] = null;
				mode = 0;
				System.gc();
			}
			// While phaseCounter is positive, the sky window is 780 minus it. mode 3 started
			// phaseCounter at 780 minus the current sky x, so the sky keeps moving without a jump
			// until the new copies placed at 760 come into view.
			if (phaseCounter > 0)
				backLayer.setViewWindow(780-phaseCounter, 0, 320, 240);
			else
				backLayer.setViewWindow((scrollX/2)%380+20, 0, 320, 240);
			// In the last 340 units before the swap, the old and new strips are drawn end to end.
			// The old window is m*period + k - 1.5*phase, and m*period is the old strip's width,
			// so the old strip ends on screen at 1.5*phase - k. The new layer's window is k -
			// 1.5*phase, so it starts exactly there. The factor 3/2 is the mid layer's rate of 3/4
			// divided by the sky's 1/2; the front layer uses 7/4 in the same way.
			if (phaseCounter <= 340 && phaseCounter > 0) {
				j = (3*scrollX)/4 + (3*phaseCounter)/2 - restartPositions[1];
				k = j%layer1Period;
				int m = (int)Math.ceil(800.0 / layer1Period) + 1;
				midLayer.setViewWindow(m*layer1Period+k-(3*phaseCounter)/2, 0, 320, 240);
				extraLayers[0].setViewWindow(k-(3*phaseCounter)/2, 0, 320, 240);
				j = (7*scrollX)/8 + (7*phaseCounter)/4 - restartPositions[2];
				k = j%layer2Period;
				m = (int)Math.ceil(800.0 / layer2Period) + 1;
				frontLayer.setViewWindow(m*layer2Period+k-(7*phaseCounter)/4, 0, 320, 240);
				extraLayers[1].setViewWindow(k-(7*phaseCounter)/4, 0, 320, 240);
			} else {
				midLayer.setViewWindow(((3*scrollX)/4-restartPositions[1])%layer1Period, 0, 320, 240);
				frontLayer.setViewWindow(((7*scrollX)/8-restartPositions[2])%layer2Period, 0, 320, 240);
			}
		}
		// The world layer pans at the full scroll speed.
		worldLayers.setViewWindow(scrollX, 0, 320, 240);
	}
	/**
	 * Called after level++, so it returns the wrap width for the new stage. An argument of 1
	 * selects the middle layer; any other value selects the front.
	 */
	private int pickTileSet(int val) {
		if (val == 1)
			return StageLoader.midTileWidths[(level-1)%4];
		return StageLoader.frontTileWidths[(level-1)%4];
	}
	/**
	 * The first loop frees collectibles that are more than 20 px past the left edge, starting from
	 * the front of the list. It stops at the first one still in range, so only a leading run is
	 * freed each frame.
	 */
	private void updateBullets() {
		
		int i;
		// Free out of bounds
		for (i = 0; i < bullets.size(); i++) {
			
			Collectible bullet = (Collectible)bullets.elementAt(i);
			
			if (bullet.getX()+20 < scrollX)
				worldLayers.remove(bullet.getSprite());
			else
				break;
			
			bullets.removeElementAt(i--);
		}
		
		// Update
		for (i = 0; i < bullets.size(); i++) {
			
			Collectible item = (Collectible)bullets.elementAt(i);
			
			// Items marked collected, such as the ones scattered when the player is hit, are
			// neither updated nor picked up again.
			if (item.isCollected())
				continue;
			
			item.update();
			
			// On pickup the item leaves the list and goes to the player. If addItem hands back a
			// displaced item, that item's sprite and glow are removed from the world. Picking up
			// anything during the boss fight also clears the player's type-2 state.
			if (item.collidesWith(player, true)) {
				bullets.removeElementAt(i--);
				
				Collectible rejected = player.addItem(item);
				
				if (rejected != null) {
					worldLayers.remove(rejected.getSprite());
					worldLayers.remove(rejected.getGlow());
				}
				
				if (player.isType2Active() && mode == 2)
					player.clearType2();
			} else if (player.isType4Active()) {
				int x1=0, y1=0;
				int x2=player.getX(), y2=player.getY();
				int dx, dy;
				
				x1 = item.getX();
				y1 = item.getY();
				
				if ((dx = x2 - x1)*dx + (dy = y2 - y1)*dy < 150*150) {
					
					int xStep = 1;
					
					if (dx < 0)
						xStep = -1;
					
					if (Math.abs(dx) < 5)
						xStep *= Math.abs(dx);
					else
						xStep *= 5;
					
					int yStep = 1;
					
					if (dy < 0)
						yStep = -1;
					
					if (Math.abs(dy) < 5)
						yStep *= Math.abs(dy);
					else
						yStep *= 5;
					
					item.move(xStep, yStep);
					item.moveGlow(xStep, yStep);
				}
			}
		}
	}
	/**
	 * The first loop frees blocking enemies whose right edge has left the screen. Outside the boss
	 * fight it stops at the first enemy it does not free; in mode 2 it checks every enemy. The
	 * second loop updates each enemy and resolves its contacts with the player and with particles.
	 */
	private void updateEnemies() {
		Enemy enemy;
		int i, j;
		
		// Free out of bounds blocking enemies
		for (i = 0; i < enemies.size(); i++) {
			enemy = (Enemy)enemies.elementAt(i);
			if (enemy.isBlocking() && enemy.getX()+enemy.getWidth() < scrollX) {
				worldLayers.remove(enemy.getSprite());
				if (enemy.hasAttachment())
					worldLayers.remove(enemy.getAttachment());
				
				enemies.removeElementAt(i--);
			} else if (mode != 2)
				break;
		}
		
		// Update
		Particle drone;
		for (i = 0; i < enemies.size(); i++) {
			
			enemy = (Enemy)enemies.elementAt(i);
			enemy.update();
			
			// Player collision
			if (!player.isInvulnerable() && enemy.collidesWith(player, true)) {
				// A hit with items held scatters them back into bullets, marked collected, and the
				// player survives. A hit with no items stops the music, switches to mode 7 and
				// calls update() at once, so the game-over panel is built this frame.
				if (player.hasItems()) {
					Collectible[] items = player.takeItems();
					for (j = 0; j < 3; j++) {
						if (items[j] != null) {
							items[j].collect();
							this.bullets.addElement(items[j]);
						}
					}
				} else {
					stopMusic();
					mode = 7;
					update();
				}
			}
			
			// Enemy Fire
			if (enemy.isFiring()) {
				Enemy shot;
				if (enemy.getKind() == 14) {
					shot = new Enemy(worldLayers, 0, 5);
					shot.setPosition(enemy.getX(), enemy.getY()+10);
					shot.packY(player.getY());
					enemies.addElement(shot);
				} else {
					shot = new Enemy(worldLayers, 0, 3);
					shot.setPosition(enemy.getX()-10, enemy.getY()+enemy.getWidth()/2);
					enemies.addElement(shot);
				}
			}
			
			// Detect particle collision
			for (j = 0; j < flyers.size(); j++) {
				drone = (Particle)flyers.elementAt(j);
				if (enemy.collidesWith(drone, true)) {
					worldLayers.remove(drone.getSprite());
					flyers.removeElementAt(j--);
					if (!enemy.hit()) {
						explosions.addElement(new Explosion(worldLayers, enemy.getX()+enemy.getWidth()/2, enemy.getY()+enemy.getHeight()/2));
						worldLayers.remove(enemy.getSprite());
						
						if (enemy.hasAttachment())
							worldLayers.remove(enemy.getAttachment());
						
						enemies.removeElementAt(i--);
						player.addTotal(50);
						break;
					}
				}
			}
		}
	}
	/**
	 * The first loop frees obstacles whose right edge has left the screen and updates all the
	 * others. Collisions are skipped entirely while the player is invulnerable.
	 */
	private void updateHazards() {
		
		int i, j;
		Obstacle hazard;
		
		// Free out of bounds
		for (i = 0; i < obstacles.size(); i++) {
			
			hazard = (Obstacle)obstacles.elementAt(i);
			
			if (hazard.getX()+hazard.getWidth() < scrollX) {
				worldLayers.remove(hazard.getSprite());
				obstacles.removeElementAt(i--);
			} else {
				hazard.update();
			}
		}
		
		// Update
		if (!player.isInvulnerable()) {
			
			for (i = 0; i < obstacles.size(); i++) {
				
				hazard = (Obstacle)obstacles.elementAt(i);
				
				if (hazard.collidesWith(player, true)) {
					// A state-1 obstacle works as a platform when the player's x is more than
					// hazard x - 15, the player's bottom minus 9 is above the obstacle's top, and
					// tilt is not negative. In that case the player is snapped so its bottom rests
					// at the top + 3. Example: top 150, height 40, y 112 gives 143 < 150, so the
					// player moves by 153-112-40 = 1. Any other contact is handled like an enemy
					// hit.
					if (hazard.getState() == 1 && player.getX()+15 > hazard.getX() && player.getY()+player.getHeight()-9 < hazard.getY() && player.getTilt() >= 0) {
						player.move(0, hazard.getY()+3 - player.getY() - player.getHeight());
						player.resetTilt();
					} else {
						if (player.hasItems()) {
							Collectible[] items = player.takeItems();
							for (j = 0; j < 3; j++) {
								if (items[j] != null) {
									items[j].collect();
									this.bullets.addElement(items[j]);
								}
							}
						} else {
							stopMusic();
							mode = 7;
							update();
						}
					}
				}
			}
		}
	}
	/**
	 * Only removes explosions that report they are finished; it does not advance them.
	 */
	private void updateExplosions() {
		int i;
		Explosion expl;
		for (i = 0; i < explosions.size(); i++) {
			expl = (Explosion)explosions.elementAt(i);
			if (expl.isFinished()) {
				worldLayers.remove(expl.getSprite());
				explosions.removeElementAt(i--);
			}
		}
	}
	/**
	 * The name-entry screen reuses menuLayers, so updateMenu must have built it already.
	 * phaseCounter -1 is a sentinel that runs a one-time restyle: layers are removed and moved by
	 * index, and a name box is inserted at index 0. After that, phaseCounter is the selected
	 * option, 0 to 2.
	 */
	private void updateNameInput() {
		Sprite sprite;
		int i;
		if (phaseCounter == -1) {
			Image image;
			int j = 0;
			phaseCounter = 0;
			// Counts the decimal digits of level. Level 0 counts none, so no layers are removed.
			for (i = this.level; i != 0; j++)
				i /= 10;
			
			for (i = 0; i < j; i++) {
				sprite = (Sprite)menuLayers.getLayerAt(3);
				menuLayers.remove(sprite);
			}
			
			sprite = (Sprite)menuLayers.getLayerAt(menuLayers.getSize()-4);
			sprite.setImage(StageLoader.hudImages[28], 207, 34);
			sprite.setPosition(57, 9);
			
			sprite = (Sprite)menuLayers.getLayerAt(menuLayers.getSize()-3);
			sprite.setImage(StageLoader.hudImages[29], 125, 22);
			sprite.setPosition(97, 83);
			
			sprite = (Sprite)menuLayers.getLayerAt(1);
			sprite.setImage(StageLoader.hudImages[31], 43, 18);
			sprite.setPosition(80, 112);
			
			// Counts the digits of the total score; 1250 gives 4. The layers starting at index 3
			// are then raised by 70 px each. A total of 0 moves none.
			i = player.getTotal();
			j = 0;
			
			while (i != 0) {
				i /= 10;
				j++;
			}
			
			for (i = 0; i < j; i++) {
				sprite = (Sprite)menuLayers.getLayerAt(i+3);
				sprite.move(0, -70);
			}
			
			sprite = (Sprite)menuLayers.getLayerAt(menuLayers.getSize()-2);
			sprite.setPosition(136, 34);
			
			sprite = (Sprite)menuLayers.getLayerAt(0);
			sprite.move(0, 30);
			
			// The name box is a mutable 114x21 image stored in hudImages[33]. Later redraws paint
			// into that same image, which the inserted sprite keeps showing, so no new sprite is
			// needed.
			image = Image.createImage(114, 21);
			Graphics gfx = image.getGraphics();
			gfx.setColor(218, 206, 150);
			gfx.drawRect(0, 0, 114, 21);
			gfx.setColor(0);
			gfx.fillRect(1, 1, 112, 19);
			gfx.setColor(255, 255, 255);
			gfx.drawString(WitchCanvas.playerName, 3, 1, 0);
			StageLoader.hudImages[33] = image;
			
			sprite = new Sprite(image);
			sprite.setPosition(125, 107);
			menuLayers.insert(sprite, 0);
			
			WitchCanvas.keys = -5;
			return;
		}
		boolean flag_dirty = false;
		boolean flag_button = false;
		// Keys act only when they differ from prevKeys, so holding a key types it once. Codes 48
		// to 57 append the digit keys-48. Because the letter test excludes 'a' and 'z', only the
		// ten listed letters map to digits. Code 8 removes the last character if there is one. -1
		// and -4 step the selection back (0 wraps to 2); -2, -3 and 35 step it forward (2 wraps to
		// 0).
		if ((WitchCanvas.keys = WitchCanvas.lastKey) != WitchCanvas.prevKeys) {
			if (WitchCanvas.keys > '/' && WitchCanvas.keys < ':') {
				WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(WitchCanvas.keys-48).toString();
				flag_dirty = true;
			} else if (WitchCanvas.keys > 'a' && WitchCanvas.keys < 'z') {
				switch (WitchCanvas.keys) {
					case 109: // 'm'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(0).toString();
						flag_dirty = true;
						break;
					case 114: // 'r'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(1).toString();
						flag_dirty = true;
						break;
					case 116: // 't'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(2).toString();
						flag_dirty = true;
						break;
					case 121: // 'y'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(3).toString();
						flag_dirty = true;
						break;
					case 102: // 'f'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(4).toString();
						flag_dirty = true;
						break;
					case 103: // 'g'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(5).toString();
						flag_dirty = true;
						break;
					case 104: // 'h'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(6).toString();
						flag_dirty = true;
						break;
					case 118: // 'v'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(7).toString();
						flag_dirty = true;
						break;
					case 98: // 'b'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(8).toString();
						flag_dirty = true;
						break;
					case 110: // 'n'
						WitchCanvas.playerName = new StringBuffer().append(WitchCanvas.playerName).append(9).toString();
						flag_dirty = true;
						break;
					default:
						break;
				}
			} else if (WitchCanvas.keys == 8 && WitchCanvas.playerName.length() > 0) {
				WitchCanvas.playerName = WitchCanvas.playerName.substring(0, WitchCanvas.playerName.length()-1);
				flag_dirty = true;
			} else if (WitchCanvas.keys == -1 || WitchCanvas.keys == -4) {
				phaseCounter--;
				if (phaseCounter < 0)
					phaseCounter = 2;
				flag_button = true;
			} else if (WitchCanvas.keys == -2 || WitchCanvas.keys == -3 || WitchCanvas.keys == 35) {
				phaseCounter++;
				if (phaseCounter > 2)
					phaseCounter = 0;
				flag_button = true;
			}
		}
		// Confirms on a new -5 or 42 key, or on a tap of the selected option's sprite. Option 0 is
		// layer 1, option 1 is layer 3 and option 2 is layer 2. Tapping an option that is not
		// selected only selects it.
		if ((WitchCanvas.keys != WitchCanvas.prevKeys && (WitchCanvas.keys == -5 || WitchCanvas.keys == 42))
		 || ((phaseCounter == 0) && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(1), true))
		 || ((phaseCounter == 1) && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(3), true))
		 || ((phaseCounter == 2) && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(2), true))) {
			switch (phaseCounter) {
				case 0:
					try{
						// Submitting needs a non-empty name and a true result from submitScore. A
						// false result or an IOException inserts the hudImages[32] sprite at index
						// 4 instead, and each failed attempt inserts another one.
						if (!"".equals(WitchCanvas.playerName) && WitchCanvas.submitScore(false)) {
							WitchCanvas.startGame();
							WitchCanvas.keys = WitchCanvas.KEY_FIRE;
							release();
						} else {
							sprite = new Sprite(StageLoader.hudImages[32]);
							sprite.setPosition(122, 142);
							menuLayers.insert(sprite, 4);
						}
					} catch(IOException e) {
						e.printStackTrace();
						sprite = new Sprite(StageLoader.hudImages[32]);
						sprite.setPosition(122, 142);
						menuLayers.insert(sprite, 4);
					}
					break;
				// Option 1 leaves without submitting; option 2 clears the name and redraws the
				// box.
				case 1:
					WitchCanvas.startGame();
					WitchCanvas.keys = WitchCanvas.KEY_FIRE;
					release();
					break;
				case 2:
					WitchCanvas.playerName = "";
					flag_dirty = true;
					break;
			}
		} else if (phaseCounter != 0 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(1), true)) {
			phaseCounter = 0;
			flag_button = true;
		} else if (phaseCounter != 1 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(3), true)) {
			phaseCounter = 1;
			flag_button = true;
		} else if (phaseCounter != 2 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(2), true)) {
			phaseCounter = 2;
			flag_button = true;
		}
		// Repaints the shared name image: a border, a black interior and the name in white.
		if (flag_dirty) {
			Graphics gfx = StageLoader.hudImages[33].getGraphics();
			gfx.setColor(218, 206, 150);
			gfx.drawRect(0, 0, 114, 21);
			gfx.setColor(0);
			gfx.fillRect(1, 1, 112, 19);
			gfx.setColor(255, 255, 255);
			gfx.drawString(WitchCanvas.playerName, 3, 1, 0);
		}
		// Swaps the button images so the selected option is shown highlighted.
		if (flag_button) {
			switch (phaseCounter) {
				case 0:
					sprite = (Sprite)menuLayers.getLayerAt(2);
					sprite.setImage(StageLoader.hudImages[31], 43, 18);
					sprite = (Sprite)menuLayers.getLayerAt(3);
					sprite.setImage(StageLoader.hudImages[20], 80, 29);
					break;
				case 1:
					sprite = (Sprite)menuLayers.getLayerAt(2);
					sprite.setImage(StageLoader.hudImages[31], 43, 18);
					sprite = (Sprite)menuLayers.getLayerAt(3);
					sprite.setImage(StageLoader.hudImages[19], 81, 33);
					break;
				case 2:
					sprite = (Sprite)menuLayers.getLayerAt(2);
					sprite.setImage(StageLoader.hudImages[30], 43, 18);
					sprite = (Sprite)menuLayers.getLayerAt(3);
					sprite.setImage(StageLoader.hudImages[20], 80, 29);
					break;
			}
		}
		// The world keeps scrolling 4 px a frame behind the panel. Particles, enemies and
		// explosions still update, but obstacles and collectibles do not.
		scrollX += 4;
		updateDrones();
		updateScroll();
		updateEnemies();
		updateExplosions();
	}
	/**
	 * The first call, with menuLayers null, builds the game-over panel and then returns. It raises
	 * bestStage to the total if the total is higher, stores endScore and saves the records. It
	 * hides the player. Two buttons are inserted at indices 0 and 1, ahead of the digit and label
	 * sprites. On later calls, phaseCounter is the selection, 0 or 1.
	 */
	private void updateMenu() {
		Sprite sprite;
		if (menuLayers == null) {
			if (player.getTotal() > WitchCanvas.bestStage)
				WitchCanvas.bestStage = player.getTotal();
			
			WitchCanvas.endScore = player.getTotal();
			WitchCanvas.saveRecords();
			phaseCounter = 0;
			menuLayers = new LayerManager();
			
			// Stage digits go at y 69 and score digits at y 126, centred with the same 160 -
			// 5*count rule as in init().
			Sprite[] sprites = digits(level);
			int pos = 160 - 5 * sprites.length;
			int i;
			for (i = 0; i < sprites.length; i++) {
				sprites[i].setPosition(pos + i * 10, 69);
				menuLayers.append(sprites[i]);
			}
			
			sprites = digits(player.getTotal());
			pos = 160 - 5 * sprites.length;
			for (i = 0; i < sprites.length; i++) {
				sprites[i].setPosition(pos + i * 10, 126);
				menuLayers.append(sprites[i]);
			}
			
			sprite = new Sprite(StageLoader.hudImages[15]);
			sprite.setPosition(101, 6);
			menuLayers.append(sprite);
			
			sprite = new Sprite(StageLoader.hudImages[16]);
			sprite.setPosition(99, 45);
			menuLayers.append(sprite);
			
			sprite = new Sprite(StageLoader.hudImages[11]);
			sprite.setPosition(139, 104);
			menuLayers.append(sprite);
			
			sprite = new Sprite(StageLoader.hudImages[12]);
			sprite.setPosition(55, 3);
			menuLayers.append(sprite);
			
			sprite = new Sprite(StageLoader.hudImages[17]);
			sprite.setPosition(82, 157);
			menuLayers.insert(sprite, 0);
			
			sprite = new Sprite(StageLoader.hudImages[20]);
			sprite.setPosition(122, 187);
			menuLayers.insert(sprite, 1);
			player.getSprite().setVisible(false);
			return;
		} else if (( WitchCanvas.keys != WitchCanvas.prevKeys && WitchCanvas.keys == WitchCanvas.KEY_FIRE)
				|| (phaseCounter == 0 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(0), true))
				|| (phaseCounter == 1 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(1), true))) {
			if (phaseCounter == 0) {
				resetGame();
			} else if (phaseCounter == 1) {
				WitchCanvas.startGame();
				release();
			}
		} else {
			// Up and down keys cycle between the two options. Tapping the button that is not
			// selected selects it. The button images change only when the selection changes.
			boolean flag = false;
			if (WitchCanvas.keys != WitchCanvas.prevKeys && (WitchCanvas.keys & WitchCanvas.downKeyMask()) != 0) {
				phaseCounter++;
				if (phaseCounter > 1)
					phaseCounter = 0;
				flag = true;
			}
			if (WitchCanvas.keys != WitchCanvas.prevKeys && (WitchCanvas.keys & WitchCanvas.upKeyMask()) != 0) {
				phaseCounter--;
				if (phaseCounter < 0)
					phaseCounter = 1;
				flag = true;
			}
			if (phaseCounter != 0 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(0), true)) {
				phaseCounter = 0;
				flag = true;
			} else if (phaseCounter != 1 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(1), true)) {
				phaseCounter = 1;
				flag = true;
			}
			if (flag) {
				switch (phaseCounter) {
					case 0:
						sprite = (Sprite)menuLayers.getLayerAt(0);
						sprite.setImage(StageLoader.hudImages[17], 175, 35);
						sprite = (Sprite)menuLayers.getLayerAt(1);
						sprite.setImage(StageLoader.hudImages[20], 80, 29);
						break;
					case 1:
						sprite = (Sprite)menuLayers.getLayerAt(0);
						sprite.setImage(StageLoader.hudImages[18], 175, 35);
						sprite = (Sprite)menuLayers.getLayerAt(1);
						sprite.setImage(StageLoader.hudImages[19], 81, 33);
						break;
				}
			}
		}
		scrollX += 4;
		updateDrones();
		updateScroll();
		updateEnemies();
		updateExplosions();
	}
	public final void update() {
		
		// While selected is non-negative in modes 0 to 6, the whole frame goes to handleInput and
		// nothing else advances.
		if (selected >= 0 && mode >= 0 && mode < 7) {
			handleInput();
			return;
		}
		
		switch (mode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				
				Enemy enemy;
				
				int aScroll = 0;
				int i;
				
				// Update player and scroll
				int len = player.getSpeed();
				
				// Update player position
				aScroll = player.computeMove((WitchCanvas.keys & WitchCanvas.upKeyMask()) != 0 || (WitchCanvas.keys & WitchCanvas.KEY_FIRE) != 0 || WitchCanvas.pointerOnScreen());
				player.move(len, aScroll);
				aScroll = len;
				scrollX += aScroll;
				player.update();
				player.checkBounds();
				
				// Add points
				if (scrollX % 120 == 0 && mode != 2)
					player.addTotal(10);
				
				updateDrones();
				updateScroll();
				
				// Start the boss fight after a set distance
				if (mode < 2 && scrollX - restartPositions[0] > WitchCanvas.bossTimer) {
					mode = 2;
					phaseCounter = 0;
					System.gc();
				}
				
				// Both delays tick down every frame. The timer test uses post-decrement and is
				// reset to 16, so a roll happens every 18th frame: the checks see 16 down to -1.
				if (mode == 0) {
					
					// Decrement enemy delay
					enemyDelay--;
					
					// Decrement delay to spawn obstacles
					spawnDelay--;
					
					// Decrement spawn timer
					if (spawnTimer-- < 0) {
						
						spawnTimer = 16;
						float rand;
						
						// The chance of a spawn is 0.4 + 0.1*((level-1)%7): 0.4 at level 1, 1.0 at
						// level 7 and 0.4 again at level 8.
						if (random.nextFloat() < 0.4 + ((level-1)%7)*0.1) {
							
							// The two delays pick the category. An enemy spawns only when
							// obstacles are on cooldown and enemies are not, and an obstacle only
							// in the reverse case. When both have expired anything may spawn; when
							// both are running, nothing does. computeSpeedX follows an enemy spawn
							// and computeSpeedY an obstacle spawn.
							if (spawnDelay > 0 && enemyDelay <= 0) {
								// Spawn enemy
								enemies.addElement(new Enemy(worldLayers, scrollX + 340, 0));
								computeSpeedX();
								
							} else if (spawnDelay <= 0 && enemyDelay > 0) {
								// Spawn hazard
								Enemy foe = null;
								int nextType;
								
								// Picks between obstacle variants 1 and 0 with equal odds. A
								// variant-1 obstacle in state 3 brings a kind-8 enemy. A variant-0
								// obstacle in state 2 gets a kind-4 enemy placed 16 px above its
								// top.
								switch (nextType = random.nextInt(2)) {
									case 0:
										Obstacle attachment = new Obstacle(worldLayers, scrollX + 340, 1, level);
										obstacles.addElement(attachment);
										
										if (attachment.getState() == 3) {
											// Extra enemy that comes with this obstacle
											foe = new Enemy(worldLayers, scrollX + 340, 8);
											enemies.addElement(foe);
										}
										break;
									case 1:
										attachment = new Obstacle(worldLayers, scrollX + 340, 0, level);
										obstacles.addElement(attachment);
										
										if (attachment.getState() == 2) {
											// Extra enemy placed on top of this obstacle
											foe = new Enemy(worldLayers, 0, 4);
											foe.setPosition(scrollX + 337, attachment.getY() - 16);
											enemies.addElement(foe);
										}
										break;
								}
								computeSpeedY();
							
							} else if (spawnDelay <= 0 && enemyDelay <= 0) {
								// Spawn anything
								if ((rand = random.nextFloat()) < 0.2) {
									enemies.addElement(new Enemy(worldLayers, scrollX + 340, 0));
									computeSpeedX();
								
								} else if (rand < 0.6) {
									// Spawn hazard
									Obstacle attachment = new Obstacle(worldLayers, scrollX + 340, 1, level);
									obstacles.addElement(attachment);
									computeSpeedY();
									
									if (attachment.getState() == 3) {
										// Extra enemy that comes with this obstacle
										Enemy enemy2 = new Enemy(worldLayers, scrollX + 340, 8);
										enemies.addElement(enemy2);
									}
									
								} else {
									// Spawn hazard
									Obstacle attachment2 = new Obstacle(worldLayers, scrollX + 340, 0, level);
									obstacles.addElement(attachment2);
									computeSpeedY();
									
									if (attachment2.getState() == 2) {
										// Extra enemy placed on top of this obstacle
										Enemy enemy3 = new Enemy(worldLayers, 0, 4);
										enemy3.setPosition(scrollX + 337, attachment2.getY() - 16);
										enemies.addElement(enemy3);
									}
								}
							}
						
						} else if (!player.isType2Active() && enemyDelay <= 0) {
							// Occasionally start an enemy wave
							if (random.nextFloat() < 0.005) {
								mode = 1;
								phaseCounter = 0;
							}
						}
					}
				}
				
				// The first wave frame adds kinds 1 and 2 at scrollX. The wave ends only when the
				// enemy list is completely empty, including any enemies that were there before it.
				if (mode == 1) {
					if (phaseCounter == 0) {
						enemies.addElement(new Enemy(worldLayers, scrollX, 1));
						enemies.addElement(new Enemy(worldLayers, scrollX, 2));
						phaseCounter = 1;
						
					} else if (enemies.isEmpty()) {
						mode = 0;
						phaseCounter = 0;
					}
				}
				
				// Phase 0 waits for an empty list, then adds the boss at scrollX+640 with index
				// (level-1)%4+1, in the range 1 to 4, and a kind-3 collectible. Because the list
				// was empty, the boss stays at element 0 while it is alive.
				if (mode == 2) {
					if (phaseCounter == 0 && enemies.isEmpty()) {
						// Add the boss
						Runner foe = new Runner(worldLayers, scrollX + 640, (level-1)%4+1);
						enemies.addElement(foe);
						
						// Add a collectible
						bullets.addElement(new Collectible(worldLayers, scrollX + 340, 3));
						phaseCounter = 1;
						player.clearType2();
						
					} else if (phaseCounter == 1) {
						// Once the boss and everything else is gone, a level above 98 ends the
						// game. Otherwise mode 3 requests the next style's assets: level%4+1
						// equals ((level+1)-1)%4+1.
						if (enemies.isEmpty()) {
							// Load the next scenery
							if (level > 98) {
								stopMusic();
								mode = 7;
								update();
								
							} else {
								mode = 3;
								assets.setState(level%4+1);
							}
						
						} else if (((Enemy)enemies.elementAt(0)).getKind() > 20) {
							// Boss update
							Runner runner = (Runner)enemies.elementAt(0);
							// frameCount also serves as the boss's phase. Below 10000 the boss
							// idles and rolls for an attack. Adding 9999 or 19998 moves it into
							// the 10000s or 20000s band. Subtracting a larger constant once the
							// attack's animation reaches a given frame drops it back.
							switch (level%4) {
								case 0:
									if (runner.frameCount > 37) {
										if (runner.frameCount < 10000) {
											// On every third count, 5% start the sequence that
											// also releases a kind-9 enemy at scrollX+180, and
											// another 5% (0.05 to 0.1) start the second sequence.
											if (runner.frameCount%3 == 0) {
												float rand;
												if ((rand = random.nextFloat()) < 0.05) {
													runner.frameCount += 9999;
													runner.frameDelay = 4;
													if (runner.isAnimating())
														runner.getSprite().setFrameSequence(new int[] {16, 17, 18, 19, 23, 19, 23, 19, 18, 17, 16, 0});
													else
														runner.getSprite().setFrameSequence(new int[] {4, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 0});
													Enemy powerUp = new Enemy(worldLayers, scrollX + 180, 9);
													enemies.addElement(powerUp);
												} else if (rand < 0.1) {
													runner.frameCount += 19998;
													if (runner.isAnimating())
														runner.getSprite().setFrameSequence(new int[] {20, 21, 20, 21, 20, 21, 20, 21, 0});
													else
														runner.getSprite().setFrameSequence(new int[] {8, 8, 8, 8, 8, 8, 8, 8, 0});
													runner.frameDelay = 4;
												}
											}
										} else if (runner.frameCount < 20000) {
											if (runner.getSprite().getFrame() == 11) {
												runner.frameCount -= 10041;
												runner.frameDelay = 3;
												if (runner.isAnimating()) {
													runner.getSprite().setFrameSequence(new int[] {12, 13});
													runner.getSprite().nextFrame();
												} else
													runner.getSprite().setFrameSequence(new int[] {0, 1, 2, 3});
											}
										} else {
											// In the 20000s band the boss fires two kind-3 shots,
											// at its y+68 and y+20, on every eighth count until
											// its sprite reaches frame 8.
											if (runner.getSprite().getFrame() == 8) {
												runner.frameCount -= 20030;
												runner.frameDelay = 3;
												if (runner.isAnimating())
													runner.getSprite().setFrameSequence(new int[] {12, 13});
												else
													runner.getSprite().setFrameSequence(new int[] {0, 1, 2, 3});
											} else if (runner.frameCount % 8 == 0) {
												enemy = new Enemy(worldLayers, 0, 3);
												enemy.setPosition(scrollX + 200, runner.getY() + 68);
												enemies.addElement(enemy);
												enemy = new Enemy(worldLayers, 0, 3);
												enemy.setPosition(scrollX + 200, runner.getY() + 20);
												enemies.addElement(enemy);
											}
										}
									}
									break;
								case 1: {
									// Each strike sends a kind-5 shot from the fixed point
									// (scrollX+210, 125), aimed at the player's y.
									if (runner.isStriking()) {
										enemy = new Enemy(worldLayers, 0, 5);
										enemy.setPosition(scrollX + 210, 125);
										enemy.packY(player.getY());
										enemies.addElement(enemy);
									}
									break;
								}
								case 2: {	
									Enemy left, center, right;
									// Elements 1 to 4 are the strike group added below: one kind 6
									// and three kind 7, spaced 94 px apart and placed again
									// relative to the boss every frame. When element 1 reaches
									// frame 3, it freezes and the other three are revealed. After
									// element 2's frameCount passes 60, all four are removed.
									if (enemies.size() > 4) {
										enemy = (Enemy)enemies.elementAt(1);
										left = (Enemy)enemies.elementAt(2);
										center = (Enemy)enemies.elementAt(3);
										right = (Enemy)enemies.elementAt(4);
										if (enemy.getKind() == 7) {
											enemy.getSprite().setVisible(true);
											enemy.setPosition(scrollX + 239, runner.getY() + 14 - 19);
											left.setPosition(scrollX + 145, runner.getY() + 14 - 10);
											center.setPosition(scrollX + 51, runner.getY() + 14 - 10);
											right.setPosition(scrollX - 43, runner.getY() + 14 - 10);
											if (enemy.getSprite().getFrame() == 3) {
												enemy.frameDelay = 0;
												enemy.getSprite().setFrameSequence(new int[] {3});
												left.getSprite().setVisible(true);
												center.getSprite().setVisible(true);
												right.getSprite().setVisible(true);
											} else {
												if (left.frameCount > 60) {
													worldLayers.remove(enemy.getSprite());
													worldLayers.remove(left.getSprite());
													worldLayers.remove(center.getSprite());
													worldLayers.remove(right.getSprite());
													enemies.removeElement(enemy);
													enemies.removeElement(left);
													enemies.removeElement(center);
													enemies.removeElement(right);
												}
											}
										} else {
											left.getSprite().setFrame(0);
										}
									} else if (runner.isStriking()) {
										// A strike has a 30% chance to build the hidden four-part
										// group; otherwise it fires a single kind-3 shot from
										// scrollX+260.
										if (random.nextFloat() < 0.3) {
											enemy = new Enemy(worldLayers, 0, 6);
											enemy.setPosition(scrollX + 239, runner.getY() + 14 - 19);
											enemy.getSprite().setVisible(false);
											enemies.addElement(enemy);
											enemy = new Enemy(worldLayers, 0, 7);
											enemy.setPosition(scrollX + 145, runner.getY() + 14 - 10);
											enemy.getSprite().setVisible(false);
											enemies.addElement(enemy);
											enemy = new Enemy(worldLayers, 0, 7);
											enemy.setPosition(scrollX + 51, runner.getY() + 14 - 10);
											enemy.getSprite().setVisible(false);
											enemies.addElement(enemy);
											enemy = new Enemy(worldLayers, 0, 7);
											enemy.setPosition(scrollX - 43, runner.getY() + 14 - 10);
											enemy.getSprite().setVisible(false);
											enemies.addElement(enemy);
										} else {
											enemy = new Enemy(worldLayers, 0, 3);
											enemy.setPosition(scrollX + 260, runner.getY() + 7);
											enemies.addElement(enemy);
										}
									}
									break;
								}
								case 3: {
									// After count 37, each third count has a 10% chance to start
									// the attack. In the 10000s band, frame 5 moves it to the
									// 20000s band. There, with a two-frame sequence, the boss
									// steps 16 px left until its screen offset equals 16. It then
									// switches to the four-frame sequence and steps 16 px right
									// until the offset equals 208, which returns it to the idle
									// band.
									if (runner.frameCount > 37) {
										if (runner.frameCount < 10000) {
											float rand;
											if (runner.frameCount % 3 == 0 && (rand = random.nextFloat()) < 0.1) {
												runner.frameCount += 9999;
												if (runner.isAnimating())
													runner.getSprite().setFrameSequence(new int[] {20, 21, 20, 21, 20, 21});
												else
													runner.getSprite().setFrameSequence(new int[] {8, 9, 8, 9, 8, 9});
											}
										} else if (runner.frameCount < 20000) {
											if (runner.getSprite().getFrame() == 5) {
												runner.frameCount += 9999;
												if (runner.isAnimating())
													runner.getSprite().setFrameSequence(new int[] {17, 18});
												else
													runner.getSprite().setFrameSequence(new int[] {5, 5});
											}
										} else {
											if (runner.getSprite().getFrameSequenceLength() == 2) {
												if (runner.getX() - scrollX == 16) {
													if (runner.isAnimating())
														runner.getSprite().setFrameSequence(new int[] {17, 18, 17, 18});
													else
														runner.getSprite().setFrameSequence(new int[] {5, 5, 5, 5});
													runner.move(16, 0);
												} else
													runner.move(-16, 0);
											} else if (runner.getX() - scrollX == 208) {
												runner.frameCount -= 20036;
												if (runner.isAnimating())
													runner.getSprite().setFrameSequence(new int[] {12, 13});
												else
													runner.getSprite().setFrameSequence(new int[] {0, 1, 2, 3});
											} else
												runner.move(16, 0);
										}
									}
									break;
								}
							}
						} else if (level % 4 == 2) {
							// Remove leftover kind 7 and 8 enemies
							for (i = 0; i < enemies.size(); i++) {
								enemy = (Enemy)enemies.elementAt(i);
								if (enemy.getKind() == 7 || enemy.getKind() == 8) {
									worldLayers.remove(enemy.getSprite());
									enemies.removeElementAt(i--);
								}
							}
						}
					}
				}
				
				// When loading finishes, the transition starts. Java's unary minus binds before %,
				// so phaseCounter becomes 780 minus the current sky x. At scrollX 1000 that is
				// -120 - 20 + 780 = 640. The new sky copies go in at index 0, and the next stage's
				// layers are built while mode is already 4.
				if (mode == 3 && assets.isLoaderDone()) {
					mode = 4;
					phaseCounter = -(scrollX/2)%380 - 20 + 780;
					Sprite sprite;
					sprite = new Sprite(StageLoader.stageImages[0]);
					sprite.setPosition(760, 0);
					backLayer.insert(sprite, 0);
					sprite = new Sprite(StageLoader.stageImages[0]);
					sprite.setPosition(760+380, 0);
					backLayer.insert(sprite, 0);
					
					extraLayers[0] = buildBackground(1);
					extraLayers[1] = buildBackground(2);
				}
				
				// The scripted stage-1 run: between 1200 and 2399 obstacles appear with a 6%
				// chance per frame, 32 frames apart at the least. Between 2400 and 3599 enemies
				// appear only when scrollX lands exactly on the four listed distances. From 3600
				// on, a wave starts once type 2 is inactive, and the wave's end returns play to
				// mode 0.
				if (mode == 5 && scrollX >= 1200) {
					if (scrollX < 2400) {
						if (--spawnDelay < 0) {
							float rand;
							if ((rand = random.nextFloat()) < 0.06) {
								int nextType;
								Obstacle hazard;
								
								switch (nextType = random.nextInt(2)) {
									case 0:
										obstacles.addElement(new Obstacle(worldLayers, scrollX + 340, 1, level));
										spawnDelay = 32;
										break;
									case 1:
										hazard = new Obstacle(worldLayers, scrollX + 340, 0, level);
										obstacles.addElement(hazard);
										spawnDelay = 32;
										break;
								}
							}
						}
						
					} else if (scrollX < 3600) {
						if (scrollX == 2400 || scrollX == 2700 || scrollX == 3000 || scrollX == 3300) {
							// Spawn an enemy at fixed distances
							enemies.addElement(new Enemy(worldLayers, scrollX + 340, 0));
						}
						
					} else if (!player.isType2Active()) {
						// Start an enemy wave
						mode = 1;
						phaseCounter = 0;
					}
				}
				
				// Except during the transition, once shotCooldown runs out each frame has a 1%
				// chance of a collectible. During the boss fight it is type 3; otherwise it is
				// type -1.
				if (mode != 4) {
					if (--shotCooldown <= 0) {
						float rand;
						if ((rand = random.nextFloat()) < 0.01) {
							if (mode == 2)
								bullets.addElement(new Collectible(worldLayers, scrollX + 340, 3));
							else
								bullets.addElement(new Collectible(worldLayers, scrollX + 340, -1));
							computeSpawnRate();
						}
					}
				}
				
				// Items scattered by enemy or hazard hits this frame join bullets after
				// updateBullets has run, so they are first handled next frame.
				updateBullets();
				updateEnemies();
				updateHazards();
				updateExplosions();
				updateStageDisplay();
				break;
			}
			// The intro holds still for 30 frames, then walks the player 4 px a frame for 40
			// frames (160 px) without scrolling. At frame 70 it switches to the scripted run on
			// level 1, or to normal play otherwise, and runs that mode's first frame at once.
			case 6:
				if (++phaseCounter == 70) {
					mode = level == 1? 5 : 0;
					phaseCounter = 0;
					update();
				} else if (phaseCounter >= 30){
					player.move(4, 0);
					player.update();
				}
				
				break;
			case 7:
				updateMenu();
				break;
			case 10:
				updateNameInput();
				break;
			default:
				break;
		}
	}
	/**
	 * digits[1] shows the units digit and digits[0] the tens, which is hidden below 10. Level 37
	 * gives floor(3.7) = 3 and 7.
	 */
	private void updateStageDisplay() {
		int nStage = level;
		int nUnid = level%10;
		digits[1].setFrame(nUnid);
		int i;
		if ((i = (int)Math.floor(nStage/10.0f)) > 0) {
			digits[0].setVisible(true);
			digits[0].setFrame(i);
		} else {
			digits[0].setVisible(false);
		}
		updateScoreDisplay();
	}
}
