package unnamed;

import javax.microedition.lcdui.game.Sprite;

/*
 * Base class for all in-game sprites.
 * Wraps a Sprite and provides position, frame, and collision convenience methods.
 */
public class Actor {
	/* The underlying Sprite object managed by this actor */
	Sprite sprite;
	/* Tick counter used to control animation frame speed */
	public int frameCount;
	/**
	 * With frameDelay 3, update advances the frame when frameCount is 0, 3, 6, and so on.
	 */
	public int frameDelay = 3;  // ticks per animation frame (lower = faster, 0 = no animation)

	public final int getX() {
		return sprite.getX();  // returns the sprite's horizontal position
	}

	public final int getY() {
		return sprite.getY();  // returns the sprite's vertical position
	}

	public final int getHeight() {
		return sprite.getHeight();  // returns the sprite's frame height
	}

	public final int getWidth() {
		return sprite.getWidth();
	}

	public final Sprite getSprite() {
		return sprite;
	}

	/*
	 * Checks if this actor's sprite overlaps with another actor's sprite.
	 */
	public boolean collidesWith(Actor other, boolean pixelPerfect) {
		return this.sprite.collidesWith(other.sprite, pixelPerfect);  // rectangle or pixel overlap check
	}

	public final void setPosition(int newX, int newY) {
		this.sprite.setPosition(newX, newY);
	}

	/*
	 * Advances animation by one step every 'frameDelay' ticks.
	 */
	public void update() {
		// frameDelay is tested first because modulo by zero throws ArithmeticException.
		// Short-circuiting also stops frameCount from counting while frameDelay is 0.
		if (frameDelay != 0 && frameCount++ % frameDelay == 0) {
			sprite.nextFrame();
		}
	}

	public void move(int moveDx, int moveDy) {
		this.sprite.move(moveDx, moveDy);
	}
}
