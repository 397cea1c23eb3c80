/*
 * Runs one side-scrolling stage of the game: it builds three parallax LayerManagers (sky, middle
 * ground, foreground) beside the world, HUD and UI managers, then update() steps the screen once
 * per frame according to mode. Modes 0 to 5 move the player and scroll the view, spawn enemies,
 * obstacles and collectibles, run the boss fight and cross-fade into the next level. Mode 6 is the
 * intro, 7 the retry menu, 8 the results screen, 9 a timed exit to the main menu and 10 name
 * entry. scrollX and phaseCounter are shared by nearly every step, and phaseCounter means
 * something different in each mode. Every entity removed from the enemies, bullets, obstacles,
 * flyers or explosions Vectors also has its sprite removed from worldLayers.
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

import unnamed.Enemy;
import unnamed.Particle;
import unnamed.Player2;
import unnamed.Runner;

/**
 * Most of the state it uses, such as level, mode, phaseCounter, the entity Vectors and the
 * LayerManagers, is inherited from unnamed.GameScreen.
 */
public final class GameScreen extends unnamed.GameScreen
{
	/**
	 * enemyTimer counts frames down to the next spawn roll. scrollX is the world scroll position
	 * in pixels and the x of the worldLayers view window. The two widths are the periods used to
	 * wrap the middle and front parallax windows.
	 */
	private int enemyTimer, scrollX, midTileWidth, frontTileWidth;
	/**
	 * Slot 0 holds scrollX at the end of the last level transition, which is the start of the boss
	 * distance in levels 1 to 4. Slots 1 and 2 re-base the middle and front windows when their
	 * layers are swapped in mode 4.
	 */
	private int[] layerOffsets;
	/**
	 * Does no stage setup itself: it starts at level 1, sets the asset state to -1 and asks
	 * WitchCanvas for STATE_SCREEN_INIT.
	 */
	public GameScreen()
	{
		level = 1;
		assets.setState(-1);
		WitchCanvas.setNextState(WitchCanvas.STATE_SCREEN_INIT);
	}

	/**
	 * Builds a whole stage for the current level, so setLevel must be called first if a level
	 * other than 1 is wanted. It ends in mode 6, the intro.
	 */
	public final void init()
	{
		enemyDelay = 0;
		shotCooldown = 0;
		spawnDelay = 0;
		enemyTimer = 0;
		selected = -1;
		scrollX = 0;
		phaseCounter = 0;
		layerOffsets = new int[3];
		random = new Random();

		flyers = new Vector();

		// (level - 1) % 4 cycles through four stage themes, so level 6 reads index 1. restartLevel
		// uses pickTileWidth instead, which reads index 4 for every level above 4.
		midTileWidth = StageLoader.midTileWidths[(level - 1) % 4];
		frontTileWidth = StageLoader.frontTileWidths[(level - 1) % 4];

		enemies = new Vector();
		bullets = new Vector();
		obstacles = new Vector();
		explosions = new Vector();

		// Runs before createLayers, which reads StageLoader.stageImages.
		assets.setStateNow(level);

		backLayer = createLayers(0);
		midLayer = createLayers(1);
		frontLayer = createLayers(2);

		worldLayers = new LayerManager();
		hudLayers = new LayerManager();

		extraLayers = new LayerManager[2];
		uiLayers = new LayerManager();

		player = new Player2(worldLayers);
		updateScroll();

		// All seven digit sprites share the 13x20 frame strip hudImages[9]. digits[0] and
		// digits[1] sit at x 55 and 65 and carry the level. digits[2] to digits[6] form a row from
		// x 215 to 255, 10 pixels apart.
		digits = new Sprite[7];
		(digits[0] = new Sprite(StageLoader.hudImages[9], 13, 20)).setPosition(55, 5);
		(digits[1] = new Sprite(StageLoader.hudImages[9], 13, 20)).setPosition(65, 5);
		(digits[2] = new Sprite(StageLoader.hudImages[9], 13, 20)).setPosition(215, 5);
		(digits[3] = new Sprite(StageLoader.hudImages[9], 13, 20)).setPosition(225, 5);
		(digits[4] = new Sprite(StageLoader.hudImages[9], 13, 20)).setPosition(235, 5);
		(digits[5] = new Sprite(StageLoader.hudImages[9], 13, 20)).setPosition(245, 5);
		(digits[6] = new Sprite(StageLoader.hudImages[9], 13, 20)).setPosition(255, 5);

		hudLayers.append(digits[0]);
		hudLayers.append(digits[1]);
		hudLayers.append(digits[2]);
		hudLayers.append(digits[3]);
		hudLayers.append(digits[4]);
		hudLayers.append(digits[5]);
		hudLayers.append(digits[6]);

		Sprite sprite;
		(sprite = new Sprite(StageLoader.hudImages[10])).setPosition(5, 5);
		// append adds at the end, so this sprite becomes hudLayers index 7, the one updateHud
		// re-images for levels above 4.
		hudLayers.append(sprite);
		(sprite = new Sprite(StageLoader.hudImages[11])).setPosition(275, 5);
		hudLayers.append(sprite);
		updateHud();

		// Centres each digit row on x 160, half the 320-pixel screen, with 10 pixels per digit:
		// three digits give startX 145 and positions 145, 155 and 165.
		Sprite[] digitSprites = digits(WitchCanvas.highScore);
		int startX = 160 - 5 * digitSprites.length;

		int index;
		for(index = 0; index < digitSprites.length; ++index)
		{
			digitSprites[index].setPosition(startX + index * 10, 86);
			uiLayers.append(digitSprites[index]);
		}

		digitSprites = digits(WitchCanvas.advScore);
		startX = 160 - 5 * digitSprites.length;

		for(index = 0; index < digitSprites.length; ++index)
		{
			digitSprites[index].setPosition(startX + index * 10, 142);
			uiLayers.append(digitSprites[index]);
		}

		(sprite = new Sprite(StageLoader.hudImages[13])).setPosition(119, 60);
		uiLayers.append(sprite);
		(sprite = new Sprite(StageLoader.hudImages[14])).setPosition(109, 120);
		uiLayers.append(sprite);
		(sprite = new Sprite(StageLoader.hudImages[12])).setPosition(50, 24);
		uiLayers.append(sprite);

		startMusic();

		// Mode 6 is the intro handled in update(): the player walks in before scrolling starts.
		mode = 6;

		// Only digits[1] shows the level, as a single frame index.
		digits[0].setVisible(false);
	}

	/**
	 * Only init and restartLevel read the new value, so the stage is not rebuilt until one of them
	 * runs.
	 */
	public final void setLevel(int newLevel)
	{
		level = newLevel;
	}

	/**
	 * Rebuilds the stage after the retry menu. Unlike init it keeps hudLayers, the HUD digit
	 * sprites, enemyTimer, selected and the explosions Vector, and it picks tile widths with
	 * pickTileWidth.
	 */
	private void restartLevel()
	{
		enemyDelay = 0;
		shotCooldown = 0;
		spawnDelay = 0;
		scrollX = 0;
		phaseCounter = 0;
		layerOffsets = new int[3];

		flyers = new Vector();

		// pickTileWidth reads the current level, so this runs after level holds the stage to
		// rebuild.
		midTileWidth = pickTileWidth(1);
		frontTileWidth = pickTileWidth(2);
		enemies = new Vector();
		bullets = new Vector();
		obstacles = new Vector();

		assets.setStateNow(level);

		backLayer = createLayers(0);
		midLayer = createLayers(1);
		frontLayer = createLayers(2);

		worldLayers = new LayerManager();
		extraLayers = new LayerManager[2];
		uiLayers = new LayerManager();
		// Clearing menuLayers makes updateMenu and updateGameOver build their screens from scratch
		// the next time either is entered.
		menuLayers = null;
		player = new Player2(worldLayers);
		updateScroll();

		updateHud();

		Sprite[] digitSprites = digits(WitchCanvas.highScore);
		int startX = 160 - 5 * digitSprites.length;

		Sprite sprite;
		for(int index = 0; index < digitSprites.length; ++index)
		{
			digitSprites[index].setPosition(startX + index * 10, 86);
			uiLayers.append(digitSprites[index]);
		}

		digitSprites = digits(WitchCanvas.advScore);
		startX = 160 - 5 * digitSprites.length;

		for(int index = 0; index < digitSprites.length; ++index)
		{
			digitSprites[index].setPosition(startX + index * 10, 142);
			uiLayers.append(digitSprites[index]);
		}

		(sprite = new Sprite(StageLoader.hudImages[13])).setPosition(119, 60);
		uiLayers.append(sprite);
		(sprite = new Sprite(StageLoader.hudImages[14])).setPosition(109, 120);
		uiLayers.append(sprite);
		(sprite = new Sprite(StageLoader.hudImages[12])).setPosition(50, 24);
		uiLayers.append(sprite);
		startMusic();

		mode = 6;

		System.gc();
	}

	// Builds one parallax layer: 0 is the sky, 1 the middle ground, 2 the foreground.
	private LayerManager createLayers(int layerIndex)
	{
		LayerManager manager;
		LayerManager result;
		Image image;
		int count;
		Image overlay;
		TiledLayer tiles;
		int index;
		Sprite sprite;
		// Levels 1 to 4 have per-theme variants of layers 1 and 2. From level 5 on, every stage
		// uses one plain tiled strip per layer.
		if(level < 5)
		{
			manager = new LayerManager();
			switch(layerIndex)
			{
				// Two sky copies 380 pixels apart let updateScroll wrap the sky window every 380
				// pixels, keeping its x between 20 and 399.
				case 0:
				{
					manager.append(new Sprite(StageLoader.stageImages[0]));
					(sprite = new Sprite(StageLoader.stageImages[0])).setPosition(380, 0);
					manager.append(sprite);
					break;
				}
				case 1:
				{
					// Mode 4 builds the next level's layers before level is incremented, so level
					// % 4 == 1 during mode 4 picks the same variant that level % 4 == 2 picks in
					// normal play.
					if(level % 4 == 2 && mode != 4 || level % 4 == 1 && mode == 4)
					{
						image = StageLoader.stageImages[1];
						overlay = StageLoader.stageImages[3];
						// Fills at least 800 pixels with pairs of tiles plus one spare pair, so a
						// modulo-wrapped 320-wide window never runs past the content. With a
						// 100-pixel tile, ceil(800 / 200) + 1 = 5 pairs, which is 10 cells or 1000
						// pixels.
						count = (int)Math.ceil(800.0D / (image.getWidth() << 1)) + 1;
						tiles = new TiledLayer(count << 1, 1, image, image.getWidth(), image.getHeight());

						for(index = 0; index < count << 1; ++index)
						{
							tiles.setCell(index, 0, 1);
						}

						for(index = 0; index < count; ++index)
						{
							(sprite = new Sprite(overlay)).setPosition(33 + (image.getWidth() << 1) * index, 112);
							manager.append(sprite);
						}

						// Bottom-aligns the strip on the 240-pixel-high screen.
						tiles.setPosition(0, 240 - image.getHeight());
						// All content sits at x 0 or more, so a window at x -320 shows nothing
						// until updateScroll moves it.
						manager.setViewWindow(-320, 0, 320, 240);
						manager.append(tiles);
					}
					else if(level % 4 == 0 && mode != 4 || level % 4 == 3 && mode == 4)
					{
						image = StageLoader.stageImages[1];
						overlay = StageLoader.stageImages[3];
						count = (int)Math.ceil(800.0D / (image.getWidth() << 1)) + 1;
						tiles = new TiledLayer(count << 1, 1, image, image.getWidth(), image.getHeight());

						for(index = 0; index < count << 1; ++index)
						{
							tiles.setCell(index, 0, 1);
						}

						for(index = 0; index < count; ++index)
						{
							(sprite = new Sprite(overlay)).setPosition(33 + (image.getWidth() << 1) * index, 122);
							manager.append(sprite);
						}

						tiles.setPosition(0, 240 - image.getHeight());
						manager.setViewWindow(-320, 0, 320, 240);
						manager.append(tiles);
					}
					else
					{
						image = StageLoader.stageImages[1];
						count = (int)Math.ceil(800.0D / image.getWidth()) + 1;
						tiles = new TiledLayer(count, 1, image, image.getWidth(), image.getHeight());

						for(index = 0; index < count; ++index)
						{
							tiles.setCell(index, 0, 1);
						}

						tiles.setPosition(0, 240 - image.getHeight());
						manager.setViewWindow(-320, 0, 320, 240);
						manager.append(tiles);
					}
					break;
				}
				case 2:
				{
					// Same mode 4 offset as the middle layer: in mode 4, level % 4 == 3 means the
					// next level has level % 4 == 0.
					if(level % 4 == 0 && mode != 4 || level % 4 == 3 && mode == 4)
					{
						image = StageLoader.stageImages[2];
						overlay = StageLoader.stageImages[4];
						// Each period is one base image followed by one overlay. Base images sit
						// at y 179 and overlays at y 63.
						count = (int)Math.ceil(800.0D / (image.getWidth() + overlay.getWidth())) + 1;

						for(index = 0; index < count; ++index)
						{
							(sprite = new Sprite(image)).setPosition((image.getWidth() + overlay.getWidth()) * index, 179);
							manager.append(sprite);
							(sprite = new Sprite(overlay)).setPosition(image.getWidth() + (image.getWidth() + overlay.getWidth()) * index, 63);
							manager.append(sprite);
						}

						manager.setViewWindow(-320, 0, 320, 240);
					}
					else
					{
						image = StageLoader.stageImages[2];
						count = (int)Math.ceil(800.0D / image.getWidth()) + 1;
						tiles = new TiledLayer(count, 1, image, image.getWidth(), image.getHeight());

						for(index = 0; index < count; ++index)
						{
							tiles.setCell(index, 0, 1);
						}

						tiles.setPosition(0, 240 - image.getHeight());
						manager.setViewWindow(-320, 0, 320, 240);
						manager.append(tiles);
					}
				}
			}
			result = manager;
		}
		else
		{
			manager = new LayerManager();
			switch(layerIndex)
			{
				case 0:
				{
					manager.append(new Sprite(StageLoader.stageImages[0]));
					(sprite = new Sprite(StageLoader.stageImages[0])).setPosition(380, 0);
					manager.append(sprite);
					break;
				}
				case 1:
				{
					image = StageLoader.stageImages[1];
					count = (int)Math.ceil(800.0D / image.getWidth()) + 1;
					tiles = new TiledLayer(count, 1, image, image.getWidth(), image.getHeight());

					for(index = 0; index < count; ++index)
					{
						tiles.setCell(index, 0, 1);
					}

					tiles.setPosition(0, 240 - image.getHeight());
					manager.setViewWindow(-320, 0, 320, 240);
					manager.append(tiles);
					break;
				}
				case 2:
				{
					image = StageLoader.stageImages[2];
					count = (int)Math.ceil(800.0D / image.getWidth()) + 1;
					tiles = new TiledLayer(count, 1, image, image.getWidth(), image.getHeight());

					for(index = 0; index < count; ++index)
					{
						tiles.setCell(index, 0, 1);
					}

					tiles.setPosition(0, 240 - image.getHeight());
					manager.setViewWindow(-320, 0, 320, 240);
					manager.append(tiles);
				}
			}
			result = manager;
		}
		return result;
	}

	/**
	 * While mode is below 7 and the player reports ready, the player adds new particles to flyers
	 * and worldLayers. Each particle is then updated and dropped once it is 20 pixels past the
	 * right edge of the 320-pixel view.
	 */
	private void updateFlyers()
	{
		if(mode < 7 && player.isType3Ready())
		{
			player.emitParticles(flyers, worldLayers);
		}

		for(int index = 0; index < flyers.size(); ++index)
		{
			Particle particle;
			(particle = (Particle)flyers.elementAt(index)).update();
			if(particle.getX() > scrollX + 340)
			{
				worldLayers.remove(particle.getSprite());
				// The index is stepped back so the element that slides into the removed slot is
				// not skipped.
				flyers.removeElementAt(index--);
			}
		}

	}

	// In mode 4 the old and the next level's parallax layers scroll side by side until the switch.
	private void updateScroll()
	{
		// Parallax rates are 1/2, 3/4 and 7/8 of scrollX, each wrapped by its period. For example,
		// scrollX 1000 with a 200-pixel middle period and offset 0 gives a middle window of 750 %
		// 200 = 150.
		if(mode != 4)
		{
			backLayer.setViewWindow(scrollX / 2 % 380 + 20, 0, 320, 240);
			midLayer.setViewWindow((scrollX * 3 / 4 - layerOffsets[1]) % midTileWidth, 0, 320, 240);
			frontLayer.setViewWindow((scrollX * 7 / 8 - layerOffsets[2]) % frontTileWidth, 0, 320, 240);
		}
		else
		{
			// In mode 4, phaseCounter counts down by half the player speed each frame, which
			// matches the sky's half-speed parallax.
			int step = player.getSpeed() / 2;
			phaseCounter -= step;
			// True only on the one frame on which phaseCounter crosses zero. At that moment the
			// new sky copies fill the window, and they are moved to x 0 and 380 after the old
			// copies at indices 2 and 3 are removed.
			if(phaseCounter <= 0 && phaseCounter + step > 0)
			{
				Layer layer = backLayer.getLayerAt(3);
				backLayer.remove(layer);
				Layer other = backLayer.getLayerAt(2);
				backLayer.remove(other);
				(layer = backLayer.getLayerAt(0)).setPosition(0, 0);
				(other = backLayer.getLayerAt(1)).setPosition(380, 0);
				// level is raised here rather than in update(), so the HUD and pickTileWidth
				// switch at the moment the new layers take over.
				++level;
				// Re-bases the offset so that (scrollX * 3 / 4 - offset) equals the window the
				// incoming layer was already showing, which is (A - L) % old width.
				layerOffsets[1] = scrollX * 3 / 4 - (scrollX * 3 / 4 - layerOffsets[1]) % midTileWidth;
				midLayer = extraLayers[0];
				midTileWidth = pickTileWidth(1);
				layerOffsets[2] = scrollX * 7 / 8 - (scrollX * 7 / 8 - layerOffsets[2]) % frontTileWidth;
				frontLayer = extraLayers[1];
				frontTileWidth = pickTileWidth(2);
				restartMusic();
			}
			else if(phaseCounter <= -340 && phaseCounter + step > -340)
			{
				// The second crossing, 340 below zero, ends the transition. The boss distance for
				// the new level is measured from the scrollX stored here.
				layerOffsets[0] = scrollX;
				extraLayers[0] = null;
				mode = 0;
				System.gc();
			}

			// While phaseCounter is positive, the sky window is 780 - phaseCounter, which mode 3
			// chose so the first frame matches the normal sky window exactly.
			if(phaseCounter > 0)
			{
				backLayer.setViewWindow(780 - phaseCounter, 0, 320, 240);
			}
			else
			{
				backLayer.setViewWindow(scrollX / 2 % 380 + 20, 0, 320, 240);
			}

			// The old layer's window is pushed right by span, its full content width, and the
			// incoming layer's window sits at shift. Both move together, so the new layer's
			// content begins where the old content ends.
			if(phaseCounter <= 340 && phaseCounter > 0)
			{
				int offset = (scrollX * 3 / 4 + phaseCounter * 3 / 2 - layerOffsets[1]) % midTileWidth;
				// span is the width createLayers gave a plain strip: (ceil(800 / w) + 1) * w.
				int span = ((int)Math.ceil(800.0D / midTileWidth) + 1) * midTileWidth;
				int shift = offset - phaseCounter * 3 / 2;
				midLayer.setViewWindow(span + shift, 0, 320, 240);
				extraLayers[0].setViewWindow(shift, 0, 320, 240);
				offset = (scrollX * 7 / 8 + phaseCounter * 7 / 4 - layerOffsets[2]) % frontTileWidth;
				span = ((int)Math.ceil(800.0D / frontTileWidth) + 1) * frontTileWidth;
				shift = offset - phaseCounter * 7 / 4;
				frontLayer.setViewWindow(span + shift, 0, 320, 240);
				extraLayers[1].setViewWindow(shift, 0, 320, 240);
			}
			else
			{
				midLayer.setViewWindow((scrollX * 3 / 4 - layerOffsets[1]) % midTileWidth, 0, 320, 240);
				frontLayer.setViewWindow((scrollX * 7 / 8 - layerOffsets[2]) % frontTileWidth, 0, 320, 240);
			}
		}

		// The world view moves at full scroll speed, so sprites placed at scrollX + 340 enter 20
		// pixels beyond the right edge.
		worldLayers.setViewWindow(scrollX, 0, 320, 240);
	}

	/**
	 * Returns the wrap period for layer 1 (middle) or for any other index (front).
	 */
	private int pickTileWidth(int layerIndex)
	{
		int width;
		if(layerIndex == 1)
		{
			// Levels 1 to 4 use indices 0 to 3, and every higher level uses index 4. For example,
			// level 7 reads index 4.
			width = StageLoader.midTileWidths[level > 4 ? 4 : level - 1];
		}
		else
		{
			width = StageLoader.frontTileWidths[level > 4 ? 4 : level - 1];
		}

		return width;
	}

	/**
	 * Handles the collectibles held in bullets. They are pruned from the front only, then updated,
	 * picked up or pulled by the magnet.
	 */
	private void updateBullets()
	{
		// Stops at the first item that is still in view, so items further back stay until the ones
		// before them leave. An item is dropped once its x + 20 falls behind scrollX.
		while(0 < bullets.size() && ((unnamed.Collectible)bullets.elementAt(0)).getX() + 20 < scrollX)
		{
			worldLayers.remove(((unnamed.Collectible)bullets.elementAt(0)).getSprite());
			bullets.removeElementAt(0);
		}

		// Items marked collected, such as those scattered after a hit, are skipped here and only
		// removed once they scroll off.
		for(int index = 0; index < bullets.size(); ++index)
		{
			unnamed.Collectible collectible;
			if(!(collectible = (unnamed.Collectible)bullets.elementAt(index)).isCollected())
			{
				collectible.update();
				if(collectible.collidesWith(player, true))
				{
					bullets.removeElementAt(index--);
					unnamed.Collectible replaced;
					// addItem may return an item that was pushed out of the player's slots. Only
					// that item's sprite and glow are taken out of the world.
					if((replaced = player.addItem(collectible)) != null)
					{
						worldLayers.remove(replaced.getSprite());
						worldLayers.remove(replaced.getGlow());
					}

					// Picking something up during the boss fight (mode 2) ends the type-2 effect.
					if(player.isType2Active() && mode == 2)
					{
						player.clearType2();
					}
				}
				else if(player.isType4Active())
				{
					// Pull nearby items towards the player, at most 5 pixels per axis.
					int dx = player.getX() - collectible.getX();
					int dy = player.getY() - collectible.getY();
					// 22500 is 150 squared, so only items within 150 pixels are pulled. Each axis
					// moves at most 5 pixels per frame: dx = -3 moves -3, and dx = 40 moves 5.
					if(dx * dx + dy * dy < 22500)
					{
						int stepX = 1;
						if(dx < 0)
						{
							stepX = -1;
						}

						if(Math.abs(dx) < 5)
						{
							stepX *= Math.abs(dx);
						}
						else
						{
							stepX *= 5;
						}

						int stepY = 1;
						if(dy < 0)
						{
							stepY = -1;
						}

						if(Math.abs(dy) < 5)
						{
							stepY *= Math.abs(dy);
						}
						else
						{
							stepY *= 5;
						}

						collectible.move(stepX, stepY);
						collectible.moveGlow(stepX, stepY);
					}
				}
			}
		}

	}

	/**
	 * Prunes, updates and resolves collisions for enemies. It also spawns enemy shots and resolves
	 * particle hits, which award 50 points.
	 */
	private void updateEnemies()
	{
		// Outside mode 2, only the leading run of blocking enemies that are fully off the left
		// edge is pruned, because the loop breaks at the first enemy that fails the test. In mode
		// 2 the whole list is scanned.
		for(int index = 0; index < enemies.size(); ++index)
		{
			Enemy enemy;
			if((enemy = (Enemy)enemies.elementAt(index)).isBlocking() && enemy.getX() + enemy.getWidth() < scrollX)
			{
				worldLayers.remove(enemy.getSprite());
				if(enemy.hasAttachment())
				{
					worldLayers.remove(enemy.getAttachment());
				}

				enemies.removeElementAt(index--);
			}
			else if(mode != 2)
			{
				break;
			}
		}

		int index;
		int inner;
		for(index = 0; index < enemies.size(); ++index)
		{
			Enemy enemy;
			(enemy = (Enemy)enemies.elementAt(index)).update();
			// On contact, a player holding items loses all three slots, and the items are dropped
			// back as collected entries. With no items, the run ends.
			if(!player.isInvulnerable() && enemy.collidesWith(player, true))
			{
				if(player.hasItems())
				{
					unnamed.Collectible[] items = player.takeItems();

					for(inner = 0; inner < 3; ++inner)
					{
						if(items[inner] != null)
						{
							items[inner].collect();
							bullets.addElement(items[inner]);
						}
					}
				}
				else
				{
					// The switch to mode 7 followed by update() builds the retry menu at once. The
					// rest of this frame's updates still run after update() returns.
					stopMusic();
					mode = 7;
					update();
				}
			}

			if(enemy.isFiring())
			{
				Enemy shot;
				// Kind 14 fires a kind-5 shot that packY aims at the player's y. Every other
				// firing enemy drops a kind-3 shot 10 pixels to its left.
				if(enemy.getKind() == 14)
				{
					(shot = new Enemy(worldLayers, 0, 5)).setPosition(enemy.getX(), enemy.getY() + 10);
					shot.packY(player.getY());
					enemies.addElement(shot);
				}
				else
				{
					(shot = new Enemy(worldLayers, 0, 3)).setPosition(enemy.getX() - 10, enemy.getY() + enemy.getWidth() / 2);
					enemies.addElement(shot);
				}
			}

			for(inner = 0; inner < flyers.size(); ++inner)
			{
				Particle particle;
				if(enemy.collidesWith(particle = (Particle)flyers.elementAt(inner), true))
				{
					worldLayers.remove(particle.getSprite());
					flyers.removeElementAt(inner--);
					// hit() returning false means the enemy is destroyed. Its explosion is centred
					// on the enemy, and the break stops testing further particles against the
					// removed entry.
					if(!enemy.hit())
					{
						explosions.addElement(new unnamed.Explosion(worldLayers, enemy.getX() + enemy.getWidth() / 2, enemy.getY() + enemy.getHeight() / 2));
						worldLayers.remove(enemy.getSprite());
						if(enemy.hasAttachment())
						{
							worldLayers.remove(enemy.getAttachment());
						}

						enemies.removeElementAt(index--);
						player.addTotal(50);
						break;
					}
				}
			}
		}

	}

	/**
	 * Every obstacle is pruned once it is fully behind scrollX, and the rest are updated.
	 * Collisions are then checked only while the player is not invulnerable.
	 */
	private void updateObstacles()
	{
		int index;
		for(index = 0; index < obstacles.size(); ++index)
		{
			unnamed.Obstacle obstacle;
			if((obstacle = (unnamed.Obstacle)obstacles.elementAt(index)).getX() + obstacle.getWidth() < scrollX)
			{
				worldLayers.remove(obstacle.getSprite());
				obstacles.removeElementAt(index--);
			}
			else
			{
				obstacle.update();
			}
		}

		if(!player.isInvulnerable())
		{
			for(index = 0; index < obstacles.size(); ++index)
			{
				unnamed.Obstacle obstacle;
				if((obstacle = (unnamed.Obstacle)obstacles.elementAt(index)).collidesWith(player, true))
				{
					// Landing on top of a platform obstacle instead of crashing into it.
					if(obstacle.getState() == 1 && player.getX() + 15 > obstacle.getX() && player.getY() + player.getHeight() - 9 < obstacle.getY() && player.getTilt() >= 0)
					{
						// Sets the player's bottom 3 pixels below the obstacle's top. For example,
						// obstacle y 150, player y 118 and height 30 give a move of 150 + 3 - 118
						// - 30 = 5, so the bottom ends at 153.
						player.move(0, obstacle.getY() + 3 - player.getY() - player.getHeight());
						player.resetTilt();
					}
					else if(player.hasItems())
					{
						unnamed.Collectible[] items = player.takeItems();

						for(int item = 0; item < 3; ++item)
						{
							if(items[item] != null)
							{
								items[item].collect();
								bullets.addElement(items[item]);
							}
						}
					}
					else
					{
						stopMusic();
						mode = 7;
						update();
					}
				}
			}
		}

	}

	/**
	 * Only removes finished explosions. Nothing here advances them.
	 */
	private void updateExplosions()
	{
		for(int index = 0; index < explosions.size(); ++index)
		{
			unnamed.Explosion explosion;
			if((explosion = (unnamed.Explosion)explosions.elementAt(index)).isFinished())
			{
				worldLayers.remove(explosion.getSprite());
				explosions.removeElementAt(index--);
			}
		}

	}

	/**
	 * Mode 10. On the first frame it rearranges the existing menuLayers into a name-entry screen.
	 * On later frames it edits WitchCanvas.playerName and cycles phaseCounter through three
	 * choices: 0 submits, 1 skips, 2 clears.
	 */
	private void updateNameEntry()
	{
		// -1 marks the first frame. Each branch leaves phaseCounter in the 0 to 2 range as the
		// highlighted choice.
		if(phaseCounter == -1)
		{
			phaseCounter = 0;

			// Counts the decimal digits of level. The loop below removes that many sprites from
			// just before the last layer, which in updateMenu's layout is where the level digits
			// sit.
			int levelDigits = 0;
			for(int rest = level; rest != 0; rest /= 10)
			{
				++levelDigits;
			}

			Sprite layer;
			for(int index = 0; index < levelDigits; ++index)
			{
				layer = (Sprite)menuLayers.getLayerAt(menuLayers.getSize() - 2);
				menuLayers.remove(layer);
			}

			(layer = (Sprite)menuLayers.getLayerAt(3)).setImage(StageLoader.hudImages[28], 207, 34);
			layer.setPosition(57, 9);

			(layer = (Sprite)menuLayers.getLayerAt(4)).setImage(StageLoader.hudImages[29], 125, 22);
			layer.setPosition(97, 83);

			(layer = (Sprite)menuLayers.getLayerAt(1)).setImage(StageLoader.hudImages[31], 43, 18);
			layer.setPosition(80, 112);

			// A total of 0 counts zero digits, so no sprite is moved.
			int scoreDigits = 0;

			int index;
			for(index = player.getTotal(); index != 0; index /= 10)
			{
				++scoreDigits;
			}

			// Moves the score digits, which now end just before the last layer, up 70 pixels.
			for(index = 0; index < scoreDigits; ++index)
			{
				Sprite digit = (Sprite)menuLayers.getLayerAt(menuLayers.getSize() - 2 - index);
				digit.move(0, -70);
			}

			(layer = (Sprite)menuLayers.getLayerAt(5)).setPosition(136, 34);
			(layer = (Sprite)menuLayers.getLayerAt(0)).move(0, 30);

			Image nameImage;
			// Draws a 114x21 box with a border, a black inside and the name in white at (3, 1).
			Graphics graphics = (nameImage = Image.createImage(114, 21)).getGraphics();

			graphics.setColor(218, 206, 150);
			graphics.drawRect(0, 0, 114, 21);
			graphics.setColor(0);
			graphics.fillRect(1, 1, 112, 19);
			graphics.setColor(255, 255, 255);
			graphics.drawString(WitchCanvas.playerName, 3, 1, 0);
			// Stored in hudImages[35] so later frames can redraw the name into the same image.
			StageLoader.hudImages[35] = nameImage;
			(layer = new Sprite(StageLoader.hudImages[35])).setPosition(125, 107);
			// Inserting at index 0 shifts every earlier index up by one, so from here on the
			// hit-tested choices are layers 1, 3 and 2.
			menuLayers.insert(layer, 0);
			WitchCanvas.keys = -5;
		}
		else
		{
			boolean nameChanged = false;
			boolean selectionChanged = false;
			// Uses the raw last key code rather than the game-key bitmask. Every edit below needs
			// a key that differs from prevKeys, so holding a key acts once.
			WitchCanvas.keys = WitchCanvas.lastKey;
			if(WitchCanvas.keys != WitchCanvas.prevKeys)
			{
				// ASCII '0' to '9' append their digit value.
				if(WitchCanvas.keys > 47 && WitchCanvas.keys < 58)
				{
					WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(WitchCanvas.keys - 48).toString();
					nameChanged = true;
				}
				else if(WitchCanvas.keys > 97 && WitchCanvas.keys < 122)
				{
					// Letter keys that carry digits on QWERTY keypads enter those digits.
					switch(WitchCanvas.keys)
					{
						case 98:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(8).toString();
							nameChanged = true;
							break;
						}
						case 102:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(4).toString();
							nameChanged = true;
							break;
						}
						case 103:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(5).toString();
							nameChanged = true;
							break;
						}
						case 104:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(6).toString();
							nameChanged = true;
							break;
						}
						case 109:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(0).toString();
							nameChanged = true;
							break;
						}
						case 110:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(9).toString();
							nameChanged = true;
							break;
						}
						case 114:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(1).toString();
							nameChanged = true;
							break;
						}
						case 116:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(2).toString();
							nameChanged = true;
							break;
						}
						case 118:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(7).toString();
							nameChanged = true;
							break;
						}
						case 121:
						{
							WitchCanvas.playerName = (new StringBuffer()).append(WitchCanvas.playerName).append(3).toString();
							nameChanged = true;
						}
					}
				}
				else if(WitchCanvas.keys == 8 && WitchCanvas.playerName.length() > 0)
				{
					// Code 8, backspace, drops the last character and does nothing on an empty
					// name.
					WitchCanvas.playerName = WitchCanvas.playerName.substring(0, WitchCanvas.playerName.length() - 1);
					nameChanged = true;
				}
				else if(WitchCanvas.keys != -1 && WitchCanvas.keys != -4)
				{
					// Codes -2, -3 and 35 step the selection forward with wrap from 2 to 0. The
					// else below handles -1 and -4, stepping back with wrap from 0 to 2.
					if(WitchCanvas.keys == -2 || WitchCanvas.keys == -3 || WitchCanvas.keys == 35)
					{
						++phaseCounter;
						if(phaseCounter > 2)
						{
							phaseCounter = 0;
						}

						selectionChanged = true;
					}
				}
				else
				{
					--phaseCounter;
					if(phaseCounter < 0)
					{
						phaseCounter = 2;
					}

					selectionChanged = true;
				}
			}

			Sprite errorSprite;
			boolean submitted;
			// A choice activates on a fresh press of -5 or 42, or on a pointer hit on the layer of
			// the currently highlighted choice.
			if(WitchCanvas.keys != WitchCanvas.prevKeys && (WitchCanvas.keys == -5 || WitchCanvas.keys == 42) || phaseCounter == 0 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(1), true) || phaseCounter == 1 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(3), true) || phaseCounter == 2 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(2), true))
			{
				switch(phaseCounter)
				{
					case 0:
					{
						try
						{
							// An empty name is never submitted. It shows the same error sprite as
							// a failed or throwing submission.
							if(!"".equals(WitchCanvas.playerName))
							{
								submitted = WitchCanvas.submitScore(true);
							}
							else
							{
								submitted = false;
							}

							if(submitted)
							{
								WitchCanvas.startGame();
								WitchCanvas.keys = WitchCanvas.KEY_FIRE;
								release();
								break;
							}

							(errorSprite = new Sprite(StageLoader.hudImages[32])).setPosition(122, 142);
							// Each failure inserts another error sprite at index 4.
							menuLayers.insert(errorSprite, 4);
							break;
						}
						catch(IOException e)
						{
							e.printStackTrace();
							(errorSprite = new Sprite(StageLoader.hudImages[32])).setPosition(122, 142);
							menuLayers.insert(errorSprite, 4);
							break;
						}
					}
					case 1:
					{
						// Choice 1 leaves without submitting. KEY_FIRE is stored in keys before
						// release, as in choice 0.
						WitchCanvas.startGame();
						WitchCanvas.keys = WitchCanvas.KEY_FIRE;
						release();
						break;
					}
					case 2:
					{
						// Choice 2 clears the name, and the redraw below blanks the box.
						WitchCanvas.playerName = "";
						nameChanged = true;
					}
				}
			}
			else if(phaseCounter != 0 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(1), true))
			{
				phaseCounter = 0;
				selectionChanged = true;
			}
			else if(phaseCounter != 1 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(3), true))
			{
				phaseCounter = 1;
				selectionChanged = true;
			}
			else if(phaseCounter != 2 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(2), true))
			{
				phaseCounter = 2;
				selectionChanged = true;
			}

			if(nameChanged)
			{
				// Redrawing the border and filling the inside black first covers the old text
				// before the new name is drawn.
				Graphics graphics = StageLoader.hudImages[35].getGraphics();

				graphics.setColor(218, 206, 150);
				graphics.drawRect(0, 0, 114, 21);
				graphics.setColor(0);
				graphics.fillRect(1, 1, 112, 19);
				graphics.setColor(255, 255, 255);
				graphics.drawString(WitchCanvas.playerName, 3, 1, 0);
			}

			if(selectionChanged)
			{
				switch(phaseCounter)
				{
					case 0:
					{
						((Sprite)menuLayers.getLayerAt(2)).setImage(StageLoader.hudImages[31], 43, 18);
						((Sprite)menuLayers.getLayerAt(3)).setImage(StageLoader.hudImages[20], 80, 29);
						break;
					}
					case 1:
					{
						((Sprite)menuLayers.getLayerAt(2)).setImage(StageLoader.hudImages[31], 43, 18);
						((Sprite)menuLayers.getLayerAt(3)).setImage(StageLoader.hudImages[19], 81, 33);
						break;
					}
					case 2:
					{
						((Sprite)menuLayers.getLayerAt(2)).setImage(StageLoader.hudImages[30], 43, 18);
						((Sprite)menuLayers.getLayerAt(3)).setImage(StageLoader.hudImages[20], 80, 29);
					}
				}
			}

			// The stage keeps scrolling 4 pixels per frame behind the menu. Only particles,
			// parallax, enemies and explosions move, not obstacles or collectibles.
			scrollX += 4;
			updateFlyers();
			updateScroll();
			updateEnemies();
			updateExplosions();
		}

	}

	/**
	 * Mode 7, the retry menu. The first call saves the records and builds the screen, and later
	 * calls handle two choices: 0 rebuilds the level, 1 leaves through WitchCanvas.startGame.
	 */
	private void updateMenu()
	{
		// menuLayers is null only on the first frame after the player is hit, since restartLevel
		// clears it again.
		if(menuLayers == null)
		{
			if(player.getTotal() > WitchCanvas.highScore)
			{
				WitchCanvas.highScore = player.getTotal();
			}

			WitchCanvas.advScore = player.getTotal();
			WitchCanvas.saveRecords();
			phaseCounter = 0;
			// Layers 0 and 1 are the two choices and are re-imaged on selection. They are followed
			// by three static sprites, the score digits at y 126, the level digits at y 69 and a
			// last sprite.
			menuLayers = new LayerManager();

			Sprite sprite;
			(sprite = new Sprite(StageLoader.hudImages[17])).setPosition(82, 157);
			menuLayers.append(sprite);
			(sprite = new Sprite(StageLoader.hudImages[20])).setPosition(122, 187);
			menuLayers.append(sprite);
			(sprite = new Sprite(StageLoader.hudImages[15])).setPosition(101, 6);
			menuLayers.append(sprite);
			(sprite = new Sprite(StageLoader.hudImages[16])).setPosition(99, 45);
			menuLayers.append(sprite);
			(sprite = new Sprite(StageLoader.hudImages[11])).setPosition(139, 104);
			menuLayers.append(sprite);
			Sprite[] digitSprites = digits(player.getTotal());
			int startX = 160 - 5 * digitSprites.length;

			int index;
			for(index = 0; index < digitSprites.length; ++index)
			{
				digitSprites[index].setPosition(startX + index * 10, 126);
				menuLayers.append(digitSprites[index]);
			}

			// The level shown is capped at 5.
			digitSprites = digits(level > 5 ? 5 : level);
			startX = 160 - 5 * digitSprites.length;

			for(index = 0; index < digitSprites.length; ++index)
			{
				digitSprites[index].setPosition(startX + index * 10, 69);
				menuLayers.append(digitSprites[index]);
			}

			(sprite = new Sprite(StageLoader.hudImages[12])).setPosition(55, 3);
			menuLayers.append(sprite);
			player.getSprite().setVisible(false);
		}
		else
		{
			// This branch only navigates. It is skipped, and the choice acted on, by a fresh
			// KEY_FIRE press or a pointer hit on the highlighted choice.
			if((WitchCanvas.keys == WitchCanvas.prevKeys || WitchCanvas.keys != WitchCanvas.KEY_FIRE) && (phaseCounter != 0 || !WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(0), true)) && (phaseCounter != 1 || !WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(1), true)))
			{
				boolean selectionChanged = false;
				// Both up and down wrap through the two choices, so either key toggles the
				// selection.
				if(WitchCanvas.keys != WitchCanvas.prevKeys && (WitchCanvas.keys & WitchCanvas.downKeyMask()) != 0)
				{
					++phaseCounter;
					if(phaseCounter > 1)
					{
						phaseCounter = 0;
					}

					selectionChanged = true;
				}

				if(WitchCanvas.keys != WitchCanvas.prevKeys && (WitchCanvas.keys & WitchCanvas.upKeyMask()) != 0)
				{
					--phaseCounter;
					if(phaseCounter < 0)
					{
						phaseCounter = 1;
					}

					selectionChanged = true;
				}

				// A pointer hit on the other choice only highlights it. The activating hit is
				// caught by the test above.
				if(phaseCounter != 0 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(0), true))
				{
					phaseCounter = 0;
					selectionChanged = true;
				}
				else if(phaseCounter != 1 && WitchCanvas.hitSprite((Sprite)menuLayers.getLayerAt(1), true))
				{
					phaseCounter = 1;
					selectionChanged = true;
				}

				if(selectionChanged)
				{
					// Choice 0 highlighted uses images 17 and 20, and choice 1 uses 18 and 19. So
					// 17 and 19 are the highlighted forms, and 18 and 20 the plain ones.
					switch(phaseCounter)
					{
						case 0:
						{
							((Sprite)menuLayers.getLayerAt(0)).setImage(StageLoader.hudImages[17], 175, 35);
							((Sprite)menuLayers.getLayerAt(1)).setImage(StageLoader.hudImages[20], 80, 29);
							break;
						}
						case 1:
						{
							((Sprite)menuLayers.getLayerAt(0)).setImage(StageLoader.hudImages[18], 175, 35);
							((Sprite)menuLayers.getLayerAt(1)).setImage(StageLoader.hudImages[19], 81, 33);
						}
					}
				}
			}
			else if(phaseCounter == 0)
			{
				restartLevel();
			}
			else if(phaseCounter == 1)
			{
				WitchCanvas.startGame();
				release();
			}

			scrollX += 4;
			updateFlyers();
			updateScroll();
			updateEnemies();
			updateExplosions();
		}

	}

	/**
	 * Steps the screen one frame. Modes 0 to 5 share one gameplay path that ends with a fixed
	 * update order: collectibles, enemies, obstacles, explosions, then the HUD.
	 */
	public final void update()
	{
		GameScreen screen = this;
		int speed;
		// While selected is non-negative in modes 0 to 6, handleInput runs instead of any game
		// logic for the frame.
		if(selected >= 0 && mode >= 0 && mode < 7)
		{
			handleInput();
		}
		else
		{
			switch(mode)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				// The player moves right by speed and scrollX advances by the same amount, so the
				// player keeps a fixed screen x.
				speed = player.getSpeed();
				// computeMove gets true while the up key or fire is held or the pointer is on the
				// screen.
				player.move(speed, player.computeMove((WitchCanvas.keys & WitchCanvas.upKeyMask()) != 0 || (WitchCanvas.keys & WitchCanvas.KEY_FIRE) != 0 || WitchCanvas.pointerOnScreen()));
				scrollX += speed;
				player.update();
				player.checkBounds();
				// Scores 10 only when scrollX is an exact multiple of 120, and never during the
				// boss. At speed 4 from 0 that is every 30 frames, and a speed that does not
				// divide 120 scores less often.
				if(scrollX % 120 == 0 && mode != 2)
				{
					player.addTotal(10);
				}

				updateFlyers();
				updateScroll();

				// Time for the boss fight.
				if(mode < 2 && (screen.level > 4 && ++screen.phaseCounter > 750 || screen.level < 5 && screen.scrollX - screen.layerOffsets[0] > WitchCanvas.bossTimer))
				{
					// In levels above 4, phaseCounter counts frames in modes 0 and 1 and the boss
					// comes after 750. Levels 1 to 4 wait until the distance since layerOffsets[0]
					// exceeds WitchCanvas.bossTimer. Mode 5 never reaches the boss from here.
					screen.mode = 2;
					screen.phaseCounter = 0;
					System.gc();
				}

				// Mode 0 is normal play. Both delays count down every frame, but spawn rolls
				// happen only when enemyTimer runs out.
				if(screen.mode == 0)
				{
					--screen.enemyDelay;
					--screen.spawnDelay;
					// The post-decrement means a reload of 16 gives a roll every 18 frames, and a
					// reload of 40 every 42.
					if(screen.enemyTimer-- < 0)
					{
						screen.enemyTimer = screen.level > 4 ? 40 : 16;
						// The chance is 0.4 plus 0.1 per step of (level - 1) % 7: level 1 gives
						// 0.4, level 3 gives 0.6, level 7 gives 1.0, and level 8 is back to 0.4.
						if(random.nextFloat() < 0.4D + (screen.level - 1) % 7 * 0.1D)
						{
							// Levels above 4 spawn only enemies, and only once enemyDelay has run
							// out.
							if(screen.level > 4)
							{
								if(screen.enemyDelay <= 0)
								{
									// New entities appear at scrollX + 340, 20 pixels beyond the
									// right edge.
									screen.enemies.addElement(new Enemy(screen.worldLayers, screen.scrollX + 340, 0));
									screen.computeSpeedX();
								}
							}
							else if(screen.spawnDelay > 0 && screen.enemyDelay <= 0)
							{
								screen.enemies.addElement(new Enemy(screen.worldLayers, screen.scrollX + 340, 0));
								screen.computeSpeedX();
							}
							else if(screen.spawnDelay <= 0 && screen.enemyDelay > 0)
							{
								unnamed.Obstacle obstacle;
								Enemy guard;
								// With only spawnDelay expired, it picks an obstacle type 50/50.
								// When both delays are still running, nothing spawns.
								switch(random.nextInt(2))
								{
									case 0:
									{
										obstacle = new unnamed.Obstacle(screen.worldLayers, screen.scrollX + 340, 1, screen.level);
										screen.obstacles.addElement(obstacle);
										// A type-1 obstacle in state 3 gets a kind-8 enemy at the
										// same x. A type-0 obstacle in state 2 gets a kind-4 enemy
										// 3 pixels left of it and 16 pixels above its top.
										if(obstacle.getState() == 3)
										{
											guard = new Enemy(screen.worldLayers, screen.scrollX + 340, 8);
											screen.enemies.addElement(guard);
										}
										break;
									}
									case 1:
									{
										obstacle = new unnamed.Obstacle(screen.worldLayers, screen.scrollX + 340, 0, screen.level);
										screen.obstacles.addElement(obstacle);
										if(obstacle.getState() == 2)
										{
											(guard = new Enemy(screen.worldLayers, 0, 4)).setPosition(screen.scrollX + 337, obstacle.getY() - 16);
											screen.enemies.addElement(guard);
										}
									}
								}

								screen.computeSpeedY();
							}
							else if(screen.spawnDelay <= 0 && screen.enemyDelay <= 0)
							{
								float roll;
								unnamed.Obstacle obstacle;
								Enemy guard;
								// With both delays expired: 20% enemy, 40% type-1 obstacle, 40%
								// type-0 obstacle.
								if((roll = random.nextFloat()) < 0.2D)
								{
									screen.enemies.addElement(new Enemy(screen.worldLayers, screen.scrollX + 340, 0));
									screen.computeSpeedX();
								}
								else if(roll < 0.6D)
								{
									obstacle = new unnamed.Obstacle(screen.worldLayers, screen.scrollX + 340, 1, screen.level);
									screen.obstacles.addElement(obstacle);
									screen.computeSpeedY();
									if(obstacle.getState() == 3)
									{
										guard = new Enemy(screen.worldLayers, screen.scrollX + 340, 8);
										screen.enemies.addElement(guard);
									}
								}
								else
								{
									obstacle = new unnamed.Obstacle(screen.worldLayers, screen.scrollX + 340, 0, screen.level);
									screen.obstacles.addElement(obstacle);
									screen.computeSpeedY();
									if(obstacle.getState() == 2)
									{
										(guard = new Enemy(screen.worldLayers, 0, 4)).setPosition(screen.scrollX + 337, obstacle.getY() - 16);
										screen.enemies.addElement(guard);
									}
								}
							}
						}
						else if(!screen.player.isType2Active() && screen.enemyDelay <= 0 && random.nextFloat() < 0.005D)
						{
							// A failed roll has a 0.5% chance to start a mode 1 wave, but only
							// when the type-2 effect is off and enemyDelay has run out.
							screen.mode = 1;
							screen.phaseCounter = 0;
						}
					}
				}

				// Mode 1 wave in levels 1 to 4. It spawns kinds 1 and 2 once, then waits for the
				// whole enemies list to empty, including anything spawned earlier.
				if(screen.level < 5 && screen.mode == 1)
				{
					if(screen.phaseCounter == 0)
					{
						screen.enemies.addElement(new Enemy(screen.worldLayers, screen.scrollX, 1));
						screen.enemies.addElement(new Enemy(screen.worldLayers, screen.scrollX, 2));
						screen.phaseCounter = 1;
					}
					else if(screen.enemies.isEmpty())
					{
						screen.mode = 0;
						screen.phaseCounter = 0;
					}
				}

				// Mode 2 boss fight. phaseCounter is 0 while waiting for the field to clear and 1
				// once the boss is in play.
				if(screen.mode == 2)
				{
					Runner boss;
					if(screen.phaseCounter == 0 && screen.enemies.isEmpty())
					{
						// The boss starts 340 pixels past the right edge, and its variant (level -
						// 1) % 4 + 1 is 1 to 4.
						boss = new Runner(screen.worldLayers, screen.scrollX + 640, (screen.level - 1) % 4 + 1);
						// Levels 5 to 8 add hit points on top of the variant's own.
						switch(screen.level)
						{
							case 5:
							{
								boss.addHitPoints(15);
								break;
							}
							case 6:
							{
								boss.addHitPoints(8);
								break;
							}
							case 7:
							{
								boss.addHitPoints(17);
								break;
							}
							case 8:
							{
								boss.addHitPoints(15);
							}
						}

						screen.enemies.addElement(boss);
						// The boss fight always supplies one kind-3 collectible.
						screen.bullets.addElement(new unnamed.Collectible(screen.worldLayers, screen.scrollX + 340, 3));
						screen.phaseCounter = 1;
						screen.player.clearType2();
					}
					else if(screen.phaseCounter == 1)
					{
						// An empty list means the boss and all its spawns are gone.
						if(screen.enemies.isEmpty())
						{
							// Levels 1 to 4 request the next level's assets and wait in mode 3.
							if(screen.level < 5)
							{
								assets.setState(screen.level + 1);
								screen.mode = 3;
							}
							else if(screen.level++ < 8)
							{
								// The post-increment compares the old level: 5, 6 and 7 continue
								// as 6, 7 and 8 with a swapped enemy image. Level 8 fails the test
								// but still becomes 9 before the results screen.
								StageLoader.enemyImages[0] = StageLoader.objectImages[(screen.level - 1) % 4];
								screen.phaseCounter = 0;
								screen.mode = 0;
							}
							else
							{
								screen.stopMusic();
								screen.mode = 8;
								screen.update();
							}
						}
						else if(((Enemy)screen.enemies.elementAt(0)).getKind() > 20)
						{
							// The boss's frameCount above 10000 and 20000 marks its attack phases.
							boss = (Runner)screen.enemies.elementAt(0);
							Enemy shot;
							// level % 4 picks the boss pattern: 0 for levels 4 and 8, 1 for 1 and
							// 5, 2 for 2 and 6, 3 for 3 and 7.
							switch(screen.level % 4)
							{
								case 0:
								{
									// Below 10000 it rolls every third count after 37. Under 5% it
									// jumps into the 10000 range and spawns a kind-9 enemy at
									// scrollX + 180. From 5% to 10% it jumps into the 20000 range.
									if(boss.frameCount > 37)
									{
										if(boss.frameCount < 10000)
										{
											if(boss.frameCount % 3 == 0)
											{
												float roll;
												if((roll = random.nextFloat()) < 0.05D)
												{
													boss.frameCount += 9999;
													boss.frameDelay = 4;
													if(boss.isAnimating())
													{
														boss.getSprite().setFrameSequence(new int[]{16, 17, 18, 19, 23, 19, 23, 19, 18, 17, 16, 0});
													}
													else
													{
														boss.getSprite().setFrameSequence(new int[]{4, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 0});
													}

													screen.enemies.addElement(new Enemy(screen.worldLayers, screen.scrollX + 180, 9));
												}
												else if(roll < 0.1D)
												{
													boss.frameCount += 19998;
													if(boss.isAnimating())
													{
														boss.getSprite().setFrameSequence(new int[]{20, 21, 20, 21, 20, 21, 20, 21, 0});
													}
													else
													{
														boss.getSprite().setFrameSequence(new int[]{8, 8, 8, 8, 8, 8, 8, 8, 0});
													}

													boss.frameDelay = 4;
												}
											}
										}
										else if(boss.frameCount < 20000)
										{
											// getFrame is the index within the current sequence,
											// so 11 is the last entry of the 12-entry sequence and
											// 8 the last of the 9-entry one.
											if(boss.getSprite().getFrame() == 11)
											{
												// Subtracting 10041 drops below 37. For example,
												// 10050 becomes 9, so no roll happens again until
												// frameCount exceeds 37.
												boss.frameCount -= 10041;
												boss.frameDelay = 3;
												if(boss.isAnimating())
												{
													boss.getSprite().setFrameSequence(new int[]{12, 13});
													boss.getSprite().nextFrame();
												}
												else
												{
													boss.getSprite().setFrameSequence(new int[]{0, 1, 2, 3});
												}
											}
										}
										else if(boss.getSprite().getFrame() == 8)
										{
											boss.frameCount -= 20030;
											boss.frameDelay = 3;
											if(boss.isAnimating())
											{
												boss.getSprite().setFrameSequence(new int[]{12, 13});
											}
											else
											{
												boss.getSprite().setFrameSequence(new int[]{0, 1, 2, 3});
											}
										}
										else if(boss.frameCount % 8 == 0)
										{
											(shot = new Enemy(screen.worldLayers, 0, 3)).setPosition(screen.scrollX + 200, boss.getY() + 68);
											// In the 20000 range, every eighth count fires two
											// kind-3 shots from scrollX + 200, at boss y + 20 and
											// y + 68.
											screen.enemies.addElement(shot);
											(shot = new Enemy(screen.worldLayers, 0, 3)).setPosition(screen.scrollX + 200, boss.getY() + 20);
											screen.enemies.addElement(shot);
										}
									}
									break;
								}
								case 1:
								{
									// Each strike sends a kind-5 shot from scrollX + 210, y 125,
									// aimed at the player's y.
									if(boss.isStriking())
									{
										(shot = new Enemy(screen.worldLayers, 0, 5)).setPosition(screen.scrollX + 210, 125);
										shot.packY(screen.player.getY());
										screen.enemies.addElement(shot);
									}
									break;
								}
								case 2:
								{
									// More than four entries means a chain spawned below is alive.
									// Entries 1 to 4 are then the chain and are pinned 94 pixels
									// apart to the boss's y each frame.
									if(screen.enemies.size() > 4)
									{
										Enemy head = (Enemy)screen.enemies.elementAt(1);
										Enemy segment1 = (Enemy)screen.enemies.elementAt(2);
										Enemy segment2 = (Enemy)screen.enemies.elementAt(3);
										Enemy segment3 = (Enemy)screen.enemies.elementAt(4);
										// Once the head shows frame 3, its sequence is frozen
										// there and the three segments become visible.
										if(head.getKind() == 7)
										{
											head.getSprite().setVisible(true);
											head.setPosition(screen.scrollX + 239, boss.getY() + 14 - 19);
											segment1.setPosition(screen.scrollX + 145, boss.getY() + 14 - 10);
											segment2.setPosition(screen.scrollX + 51, boss.getY() + 14 - 10);
											segment3.setPosition(screen.scrollX - 43, boss.getY() + 14 - 10);
											if(head.getSprite().getFrame() == 3)
											{
												head.frameDelay = 0;
												head.getSprite().setFrameSequence(new int[]{3});
												segment1.getSprite().setVisible(true);
												segment2.getSprite().setVisible(true);
												segment3.getSprite().setVisible(true);
											}
											else if(segment1.frameCount > 60)
											{
												// The chain is removed as a whole once the first
												// segment's frameCount passes 60.
												screen.worldLayers.remove(head.getSprite());
												screen.worldLayers.remove(segment1.getSprite());
												screen.worldLayers.remove(segment2.getSprite());
												screen.worldLayers.remove(segment3.getSprite());
												screen.enemies.removeElement(head);
												screen.enemies.removeElement(segment1);
												screen.enemies.removeElement(segment2);
												screen.enemies.removeElement(segment3);
											}
										}
										else
										{
											segment1.getSprite().setFrame(0);
										}
									}
									else if(boss.isStriking())
									{
										// Each strike has a 30% chance of spawning a hidden head
										// and three segments. Otherwise it fires a single kind-3
										// shot from scrollX + 260.
										if(random.nextFloat() < 0.3D)
										{
											Enemy part;
											(part = new Enemy(screen.worldLayers, 0, 6)).setPosition(screen.scrollX + 239, boss.getY() + 14 - 19);
											part.getSprite().setVisible(false);
											screen.enemies.addElement(part);
											(part = new Enemy(screen.worldLayers, 0, 7)).setPosition(screen.scrollX + 145, boss.getY() + 14 - 10);
											part.getSprite().setVisible(false);
											screen.enemies.addElement(part);
											(part = new Enemy(screen.worldLayers, 0, 7)).setPosition(screen.scrollX + 51, boss.getY() + 14 - 10);
											part.getSprite().setVisible(false);
											screen.enemies.addElement(part);
											(part = new Enemy(screen.worldLayers, 0, 7)).setPosition(screen.scrollX - 43, boss.getY() + 14 - 10);
											part.getSprite().setVisible(false);
											screen.enemies.addElement(part);
										}
										else
										{
											shot = new Enemy(screen.worldLayers, 0, 3);
											shot.setPosition(screen.scrollX + 260, boss.getY() + 7);
											screen.enemies.addElement(shot);
										}
									}
									break;
								}
								case 3:
								{
									// Same threshold and step as pattern 0, with a 10% chance to
									// start a charge.
									if(boss.frameCount > 37)
									{
										if(boss.frameCount < 10000)
										{
											if(boss.frameCount % 3 == 0)
											{
												if(random.nextFloat() < 0.1D)
												{
													boss.frameCount += 9999;
													if(boss.isAnimating())
													{
														boss.getSprite().setFrameSequence(new int[]{20, 21, 20, 21, 20, 21});
													}
													else
													{
														boss.getSprite().setFrameSequence(new int[]{8, 9, 8, 9, 8, 9});
													}
												}
											}
										}
										else if(boss.frameCount < 20000)
										{
											// Index 5 is the last of the six-entry sequence. The
											// jump to the 20000 range starts the dash with a
											// two-entry sequence.
											if(boss.getSprite().getFrame() == 5)
											{
												boss.frameCount += 9999;
												if(boss.isAnimating())
												{
													boss.getSprite().setFrameSequence(new int[]{17, 18});
												}
												else
												{
													boss.getSprite().setFrameSequence(new int[]{5, 5});
												}
											}
										}
										else if(boss.getSprite().getFrameSequenceLength() == 2)
										{
											// With a two-entry sequence, the boss steps left 16
											// pixels a frame until it is exactly 16 pixels from
											// the left of the view. It then switches to a
											// four-entry sequence and heads back.
											if(boss.getX() - screen.scrollX == 16)
											{
												if(boss.isAnimating())
												{
													boss.getSprite().setFrameSequence(new int[]{17, 18, 17, 18});
												}
												else
												{
													boss.getSprite().setFrameSequence(new int[]{5, 5, 5, 5});
												}

												boss.move(16, 0);
											}
											else
											{
												boss.move(-16, 0);
											}
										}
										else if(boss.getX() - screen.scrollX == 208)
										{
											// At screen x 208 the dash ends. Subtracting 20036
											// returns frameCount below 10000.
											boss.frameCount -= 20036;
											if(boss.isAnimating())
											{
												boss.getSprite().setFrameSequence(new int[]{12, 13});
											}
											else
											{
												boss.getSprite().setFrameSequence(new int[]{0, 1, 2, 3});
											}
										}
										else
										{
											boss.move(16, 0);
										}
									}
								}
							}
						}
						else if(screen.level % 4 == 2)
						{
							// When the first entry is not the boss, any leftover chain parts
							// (kinds 7 and 8) are removed.
							for(int index = 0; index < screen.enemies.size(); ++index)
							{
								Enemy part;
								if((part = (Enemy)screen.enemies.elementAt(index)).getKind() == 7 || part.getKind() == 8)
								{
									screen.worldLayers.remove(part.getSprite());
									screen.enemies.removeElementAt(index--);
								}
							}
						}
					}
				}

				// Mode 3 waits for the loader, then starts the mode 4 transition.
				if(screen.mode == 3 && assets.isLoaderDone())
				{
					screen.mode = 4;
					// Sets phaseCounter to 780 minus the current sky window. For example, scrollX
					// 1000 gives a window of 500 % 380 + 20 = 140, so phaseCounter is 640 and
					// updateScroll's 780 - phaseCounter shows the same sky on the first frame.
					screen.phaseCounter = -screen.scrollX / 2 % 380 - 20 + 780;
					Sprite sky;
					(sky = new Sprite(StageLoader.stageImages[0])).setPosition(760, 0);
					// Both new sky copies are inserted at index 0. The old copies end up at
					// indices 2 and 3, which updateScroll removes at the swap.
					screen.backLayer.insert(sky, 0);
					(sky = new Sprite(StageLoader.stageImages[0])).setPosition(1140, 0);
					screen.backLayer.insert(sky, 0);
					// level still holds the old value here, and mode is already 4, so createLayers
					// picks the next level's variants.
					screen.extraLayers[0] = screen.createLayers(1);
					screen.extraLayers[1] = screen.createLayers(2);
				}

				// Mode 5 is level 1's scripted opening: 1200 empty pixels, obstacles up to 2400,
				// four enemies up to 3600, then a mode 1 wave.
				if(screen.mode == 5 && screen.scrollX >= 1200)
				{
					if(screen.scrollX < 2400)
					{
						// Once spawnDelay is below 0, each frame has a 6% chance of an obstacle,
						// followed by a 32-frame gap.
						--screen.spawnDelay;
						if(screen.spawnDelay < 0)
						{
							if(random.nextFloat() < 0.06D)
							{
								switch(random.nextInt(2))
								{
									case 0:
									{
										screen.obstacles.addElement(new unnamed.Obstacle(screen.worldLayers, screen.scrollX + 340, 1, screen.level));
										screen.spawnDelay = 32;
										break;
									}
									case 1:
									{
										unnamed.Obstacle obstacle = new unnamed.Obstacle(screen.worldLayers, screen.scrollX + 340, 0, screen.level);
										screen.obstacles.addElement(obstacle);
										screen.spawnDelay = 32;
									}
								}
							}
						}
					}
					else if(screen.scrollX < 3600)
					{
						// Enemies spawn only when scrollX lands exactly on these values, which
						// depends on the speed steps.
						if(screen.scrollX == 2400 || screen.scrollX == 2700 || screen.scrollX == 3000 || screen.scrollX == 3300)
						{
							screen.enemies.addElement(new Enemy(screen.worldLayers, screen.scrollX + 340, 0));
						}
					}
					else if(!screen.player.isType2Active())
					{
						// The wave waits for the type-2 effect to end. Mode 1 then returns to mode
						// 0.
						screen.mode = 1;
						screen.phaseCounter = 0;
					}
				}

				// Outside the transition, each frame after shotCooldown expires has a 1% chance to
				// drop a collectible. It is kind 3 in the boss fight and kind -1 otherwise.
				if(screen.mode != 4)
				{
					--screen.shotCooldown;
					if(screen.shotCooldown <= 0)
					{
						if(random.nextFloat() < 0.01D)
						{
							if(screen.mode == 2)
							{
								screen.bullets.addElement(new unnamed.Collectible(screen.worldLayers, screen.scrollX + 340, 3));
							}
							else
							{
								screen.bullets.addElement(new unnamed.Collectible(screen.worldLayers, screen.scrollX + 340, -1));
							}

							screen.computeSpawnRate();
						}
					}
				}

				// Collision handlers in these calls can switch to mode 7 and call update() again
				// before this frame finishes.
				updateBullets();
				updateEnemies();
				updateObstacles();
				updateExplosions();
				updateHud();
				return;
				case 6:
				// Intro: the player waits 30 frames, then walks 4 pixels a frame for 40 frames
				// (160 pixels) without scrolling. On frame 70 it switches to mode 5 for level 1,
				// or mode 0 otherwise, and runs that mode's first frame at once.
				if(++phaseCounter == 70)
				{
					mode = level == 1 ? 5 : 0;
					phaseCounter = 0;
					update();
					return;
				}

				if(phaseCounter >= 30)
				{
					player.move(4, 0);
					player.update();
				}
				break;
				case 7:
				updateMenu();
				return;
				case 8:
				updateGameOver();
				return;
				case 9:
				// Mode 9 shows hudImages[33] and requests asset state -4 on the first frame. It
				// leaves for the main menu only after more than 150 frames and a finished loader.
				if(++phaseCounter > 150)
				{
					if(assets.isLoaderDone())
					{
						WitchCanvas.state = WitchCanvas.STATE_MENU_MAIN;
						release();
					}
				}
				else if(phaseCounter == 1)
				{
					menuLayers = new LayerManager();
					menuLayers.append(new Sprite(StageLoader.hudImages[33]));
					assets.setState(-4);
				}
				break;
				case 10:
				updateNameEntry();
			}

		}
	}

	/**
	 * Levels 1 to 4 show the level as the frame of digits[1]. Above 4, the sprite at hudLayers
	 * index 7 is re-imaged and both level digits are hidden.
	 */
	private void updateHud()
	{
		if(level < 5)
		{
			digits[1].setFrame(level);
		}
		else
		{
			((Sprite)hudLayers.getLayerAt(7)).setImage(StageLoader.objectImages[4], 87, 22);
			digits[0].setVisible(false);
			digits[1].setVisible(false);
		}

		updateScoreDisplay();
	}

	/**
	 * Mode 8 results screen, built once like the retry menu but with no choices. A fresh KEY_FIRE
	 * press moves to mode 9.
	 */
	private void updateGameOver()
	{
		if(menuLayers == null)
		{
			if(player.getTotal() > WitchCanvas.highScore)
			{
				WitchCanvas.highScore = player.getTotal();
			}

			WitchCanvas.advScore = player.getTotal();
			WitchCanvas.saveRecords();
			phaseCounter = 0;
			menuLayers = new LayerManager();

			Sprite[] digitSprites = digits(player.getTotal());
			int startX = 160 - 5 * digitSprites.length;

			int index;
			for(index = 0; index < digitSprites.length; ++index)
			{
				digitSprites[index].setPosition(startX + index * 10, 126);
				menuLayers.append(digitSprites[index]);
			}

			Sprite sprite;
			(sprite = new Sprite(StageLoader.hudImages[15])).setPosition(101, 6);
			menuLayers.append(sprite);
			(sprite = new Sprite(StageLoader.hudImages[34])).setPosition(93, 45);
			menuLayers.append(sprite);
			(sprite = new Sprite(StageLoader.hudImages[11])).setPosition(139, 104);
			menuLayers.append(sprite);
			(sprite = new Sprite(StageLoader.hudImages[12])).setPosition(55, 3);
			menuLayers.append(sprite);
			(sprite = new Sprite(StageLoader.hudImages[17])).setPosition(74, 157);
			// Inserted at index 0 after the others, ahead of the score digits appended first.
			menuLayers.insert(sprite, 0);
			player.getSprite().setVisible(false);
		}
		else
		{
			if(WitchCanvas.keys != WitchCanvas.prevKeys && WitchCanvas.keys == WitchCanvas.KEY_FIRE)
			{
				phaseCounter = 0;
				mode = 9;
			}

			// Like the menus, the background keeps scrolling 4 pixels per frame while the screen
			// waits for input.
			scrollX += 4;
			updateFlyers();
			updateScroll();
			updateEnemies();
			updateExplosions();
		}

	}
}
