package unnamed;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;


/*
 * A pickup placed at a random height. Its variant is picked at random by
 * weight unless one is given; a glow overlay sprite accompanies it.
 */
public final class Collectible extends Actor {
	/* Item variant 0-4; selects the sprite image */
	int variant;
	int[] trail = new int[10];
	int elapsed = 0;
	int phase = 0;
	/* Set once the item has been collected */
	private boolean collected = false;
	/* The glow overlay Sprite drawn with the item */
	Sprite glow;

	public Collectible(LayerManager layers, int spawnX, int typeHint) {
		this.frameCount = 0;
		if (typeHint < 0) {
			float roll;
			if ((roll = GameScreen.random.nextFloat()) < 0.5) {
				this.variant = 0;
			} else if (roll < 0.65) {
				this.variant = 1;
			} else if (roll < 0.7) {
				this.variant = 2;
			} else if (roll < 0.85) {
				this.variant = 3;
			} else {
				this.variant = 4;
			}
		} else {
			this.variant = typeHint;
		}
		if (this.variant == 0) {
			this.sprite = new Sprite(GameScreen.assets.hudImages[2], 25, 18);
		} else {
			this.sprite = new Sprite(GameScreen.assets.hudImages[this.variant + 2], 25, 18);
		}
		int rng = GameScreen.random.nextInt(222);
		this.sprite.setPosition(spawnX, rng);
		this.glow = new Sprite(GameScreen.assets.hudImages[24], 31, 31);
		this.glow.setPosition(spawnX - 3, rng - 6);
		this.frameDelay = 0;
		layers.insert(this.sprite, 0);
		layers.insert(this.glow, 0);
	}

	// marks item as collected and locks it to frame 2
	public final void collect() {
		this.sprite.setFrameSequence(new int[]{2});
		this.frameDelay = 0;
		this.collected = true;
	}

	/*
	 * Advances the animation, then hides the glow once it shows frame 1
	 * on a tick divisible by 3.
	 */
	public final void update() {
		super.update();
		if (this.glow.getFrame() == 1 && this.frameCount % 3 == 0) {
			this.glow.setVisible(false);
		}
	}

	public final void moveGlow(int deltaX, int deltaY) {
		this.glow.move(deltaX, deltaY);
	}

	public final Sprite getGlow() {
		return this.glow;
	}

	public final void reset() {
		this.sprite.setFrameSequence(new int[]{0});
		this.frameDelay = 0;
		this.variant = 0;
	}

	public final boolean isCollected() {
		return this.collected;
	}
}
