/*
 * Builds one obstacle sprite chosen at random from the shared GameScreen assets, places it, tags
 * it with a state code and adds it to the given LayerManager. A heightTier of 0 draws from
 * obstacleImages with the bottom edge at y 240; any other tier draws from objectImages anchored at
 * y 0. getState returns the code chosen here.
 */
package unnamed;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;


/*
 * Two kinds of obstacle: one standing on the ground and one hanging from the
 * top of the screen. The angleStep param maps to one of four steps via (angleStep-1)%4+1.
 */
public final class Obstacle extends Actor {
	/* Special-case marker: 0 = plain, 1-3 = set for certain steps and image types */
	private int state;

	public Obstacle(LayerManager layers, int baseX, int heightTier, int angleStep) {
		this.frameCount = 0;
		// For example, angleStep 6 gives 5%4+1 = 2, while angleStep 0 gives 0, since Java's %
		// keeps the sign of -1.
		int difficulty = (angleStep - 1) % 4 + 1;  // maps 1-N to a repeating 1-4 scale

		if (heightTier == 0) {
			int typeIdx = GameScreen.random.nextInt(GameScreen.assets.obstacleImages.length);
			if (GameScreen.assets.objectLimits[typeIdx] > 0) {
				// A positive entry is the frame width, so the image is cut into frames of full
				// image height.
				this.sprite = new Sprite(GameScreen.assets.obstacleImages[typeIdx], GameScreen.assets.objectLimits[typeIdx], GameScreen.assets.obstacleImages[typeIdx].getHeight());
			} else {
				this.sprite = new Sprite(GameScreen.assets.obstacleImages[typeIdx]);
			}
			int jitter;
			if ((jitter = GameScreen.assets.objectStarts[typeIdx]) > 0) {
				// Positive jitter raises the sprite: with height 40 and jitter 10, y lands in 191
				// to 200.
				this.sprite.setPosition(baseX, 240 - this.sprite.getHeight() - GameScreen.random.nextInt(jitter));
			} else if (jitter < 0) {
				this.sprite.setPosition(baseX, 240 - this.sprite.getHeight() + GameScreen.random.nextInt(-jitter));
			} else {
				this.sprite.setPosition(baseX, 240 - this.sprite.getHeight());
			}
			if (difficulty == 2 && typeIdx == 0) {
				this.state = 2;
			} else {
				this.state = 0;
			}
		} else {
			int typeIdx = GameScreen.random.nextInt(GameScreen.assets.objectImages.length);
			if (GameScreen.assets.objectDelays[typeIdx] > 0) {
				this.sprite = new Sprite(GameScreen.assets.objectImages[typeIdx], GameScreen.assets.objectDelays[typeIdx], GameScreen.assets.objectImages[typeIdx].getHeight());
			} else {
				this.sprite = new Sprite(GameScreen.assets.objectImages[typeIdx]);
			}
			int jitter;
			if ((jitter = GameScreen.assets.objectOffsets[typeIdx]) > 0) {
				this.sprite.setPosition(baseX, 0 + GameScreen.random.nextInt(jitter));
			} else if (jitter < 0) {
				this.sprite.setPosition(baseX, 0 - GameScreen.random.nextInt(-jitter));
			} else {
				this.sprite.setPosition(baseX, 0);
			}
			// Type checks index the objectImages table, not obstacleImages.
			if (difficulty == 1 || (difficulty == 4 && (typeIdx == 3 || typeIdx == 4 || typeIdx == 5))) {
				this.state = 1;
			} else if (difficulty == 4 && typeIdx == 0) {
				// This replaces baseX, pinning the sprite to the top-left corner.
				this.sprite.setPosition(0, 0);
				this.state = 3;
			} else {
				this.state = 0;
			}
		}
		// Index 0 puts the sprite in front of every layer already present.
		layers.insert(this.sprite, 0);
	}

	public final int getState() {
		return this.state;
	}
}
