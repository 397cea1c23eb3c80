package unnamed;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;


/*
 * Single non-repeating animation centred on a given point.
 */
public final class Explosion extends Actor {
	public Explosion(LayerManager layers, int originX, int originY) {
		this.frameCount = 0;
		this.sprite = new Sprite(GameScreen.assets.hudImages[22], 64, 59);
		this.sprite.setPosition(originX - 32, originY - 29);
		layers.insert(this.sprite, 0);
	}

	/*
	 * Advances every third tick; returns true once the animation
	 * has cycled back to frame 0.
	 */
	public final boolean isFinished() {
		if (this.frameCount++ % 3 == 0) {
			this.sprite.nextFrame();
			if (this.sprite.getFrame() == 0) {
				return true;
			}
			return false;
		}
		return false;
	}
}
