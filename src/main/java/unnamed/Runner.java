/*
 * Adds to Enemy a per-kind movement script and a temporary alternate animation, both keyed on
 * frameCount. hit starts a 33-tick timer, swaps in the alternate frame set for the kind and its
 * current phase, and returns Enemy's hit result; update runs Enemy's update, restores the normal
 * set when the timer runs out, then moves the sprite. Kind 22 uses the same step formula in all
 * three places, so its alternate and normal sets stay paired.
 */
package unnamed;

import javax.microedition.lcdui.game.LayerManager;

/*
 * Enemy of kinds 21-24. It enters moving left, then turns and moves right
 * along a path that depends on its kind.
 */
public final class Runner extends Enemy {
	/* Ticks left in the alternate frame set started by hit(); -1 = not started */
	private int animTimer = -1;

	public Runner(LayerManager layers, int spawnX, int spawnY) {
		// The enemy is placed 20 pixels below the requested y.
		super(layers, spawnX, spawnY + 20);
	}

	public final void addHitPoints(int hitPoints) {
		this.ttl += hitPoints;
	}

	public final boolean isAnimating() {
		// True until update has run 33 times after hit; while idle, animTimer keeps falling below
		// zero.
		return this.animTimer > 0;
	}

	/*
	 * Starts a 33-tick alternate frame set chosen by kind and movement phase.
	 */
	public final boolean hit() {
		// Each hit restarts the count, so repeated hits extend the alternate set instead of
		// stacking.
		this.animTimer = 33;
		if (this.kind == 21) {
			if (this.frameCount >= 38) {
				// After the turn, frameCount is pulled back to 38, restarting the right-moving
				// phase that update and isStriking count from.
				this.frameCount = 38;
				this.sprite.setFrameSequence(new int[]{3, 4});
			}
		} else if (this.kind == 22) {
			if (this.frameCount >= 32) {
				// (frameCount - 32) % 72 / 6 picks one of 12 six-tick steps; frameCount 59 gives
				// 27 / 6 = step 4, the 12, 13 set.
				switch ((this.frameCount - 32) % 72 / 6) {
				case 0:
				case 1:
				case 2:
				case 10:
				case 11:
					this.sprite.setFrameSequence(new int[]{20, 21});
					break;
				case 3:
				case 9:
					this.sprite.setFrameSequence(new int[]{4, 5});
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					this.sprite.setFrameSequence(new int[]{12, 13});
					break;
				}
			}
		} else if (this.kind == 23) {
			if (this.frameCount < 10000) {
				this.sprite.setFrameSequence(new int[]{12, 13});
			} else if (this.frameCount < 20000) {
				// setFrameSequence returns to the first entry, so the index is saved and put back
				// to keep the animation in step.
				int frame = this.sprite.getFrame();
				this.sprite.setFrameSequence(new int[]{20, 21, 20, 21, 20, 21});
				this.sprite.setFrame(frame);
			} else if (this.sprite.getFrameSequenceLength() == 2) {
				this.sprite.setFrameSequence(new int[]{17, 18});
			} else {
				this.sprite.setFrameSequence(new int[]{17, 18, 17, 18});
			}
		} else if (this.kind == 24) {
			if (this.frameCount < 10000) {
				this.sprite.setFrameSequence(new int[]{12, 13});
			} else if (this.frameCount < 20000) {
				int frame = this.sprite.getFrame();
				this.sprite.setFrameSequence(new int[]{16, 17, 18, 19, 23, 19, 23, 19, 18, 17, 16, 0});
				this.sprite.setFrame(frame);
			} else {
				int frame = this.sprite.getFrame();
				this.sprite.setFrameSequence(new int[]{20, 21, 20, 21, 20, 21, 20, 21, 0});
				this.sprite.setFrame(frame);
			}
		}
		return super.hit();
	}

	public final void update() {
		super.update();
		// The pre-decrement reaches 0 once per hit, on the 33rd update after it, and swaps back to
		// the normal counterpart of the set hit chose (kind 22: 20, 21 to 16, 17; 4, 5 to 0-3; 12,
		// 13 to 8, 9). Kind 24 has no branch, so its hit set stays.
		if (--this.animTimer == 0) {
			if (this.kind == 21) {
				this.sprite.setFrameSequence(new int[]{0, 1, 2});
			} else if (this.kind == 22) {
				switch ((this.frameCount - 32) % 72 / 6) {
				case 0:
				case 1:
				case 2:
				case 10:
				case 11:
					this.sprite.setFrameSequence(new int[]{16, 17});
					break;
				case 3:
				case 9:
					this.sprite.setFrameSequence(new int[]{0, 1, 2, 3});
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					this.sprite.setFrameSequence(new int[]{8, 9});
					break;
				}
			} else if (this.kind == 23) {
				if (this.frameCount < 10000) {
					this.sprite.setFrameSequence(new int[]{0, 1, 2, 3});
				} else if (this.frameCount < 20000) {
					int frame = this.sprite.getFrame();
					this.sprite.setFrameSequence(new int[]{8, 9, 8, 9, 8, 9});
					this.sprite.setFrame(frame);
				} else if (this.sprite.getFrameSequenceLength() == 2) {
					this.sprite.setFrameSequence(new int[]{5, 5});
				} else {
					this.sprite.setFrameSequence(new int[]{5, 5, 5, 5});
				}
			}
		}
		switch (this.kind) {
		case 21:
			if (this.frameCount < 38) {
				this.sprite.move(-8, 0);
				return;
			} else {
				this.sprite.move(4, 0);
				return;
			}
		case 22:
			/*
			 * After tick 32, moves right while bobbing vertically in a
			 * 12-step cycle of 6 ticks per step.
			 */
			if (this.frameCount < 32) {
				this.sprite.move(-8, 0);
				return;
			} else if (this.frameCount == 32) {
				this.sprite.move(4, 6);
				if (this.animTimer > 0) {
					this.sprite.setFrameSequence(new int[]{20, 21});
					return;
				} else {
					this.sprite.setFrameSequence(new int[]{16, 17});
					return;
				}
			} else {
				int step = (this.frameCount - 32) % 72 / 6;
				if (step < 7) {
					// 3 - step << 1 parses as (3 - step) << 1, so dy runs 6, 4, 2, 0, -2, -4, -6
					// for steps 0-6 and -4, -2, 0, 2, 4 for steps 7-11; the per-tick sums cancel,
					// so each 72-tick cycle ends at its starting height.
					this.sprite.move(4, 3 - step << 1);
				} else if (step < 12) {
					this.sprite.move(4, step - 9 << 1);
				}
				if (this.animTimer > 0) {
					switch (step) {
					case 3:
					case 9:
						this.sprite.setFrameSequence(new int[]{4, 5});
						return;
					case 4:
						this.sprite.setFrameSequence(new int[]{12, 13});
						return;
					case 10:
						this.sprite.setFrameSequence(new int[]{20, 21});
						return;
					default:
						return;
					}
				} else {
					switch (step) {
					case 3:
					case 9:
						this.sprite.setFrameSequence(new int[]{0, 1, 2, 3});
						return;
					case 4:
						this.sprite.setFrameSequence(new int[]{8, 9});
						return;
					case 10:
						this.sprite.setFrameSequence(new int[]{16, 17});
						return;
					default:
						return;
					}
				}
			}
		case 23:
			if (this.frameCount < 37) {
				this.sprite.move(-8, 0);
				return;
			} else if (this.frameCount < 10000) {
				// Nine-tick steps in a 108-tick cycle; dy runs 3 down to -3, then -2 up to 2,
				// cancelling over each cycle, until frameCount reaches 10000 and the path turns
				// straight right.
				int step = (this.frameCount - 37) % 108 / 9;
				if (step < 7) {
					this.sprite.move(4, 3 - step);
					return;
				} else if (step < 12) {
					this.sprite.move(4, step - 9);
					return;
				} else {
					return;
				}
			} else {
				this.sprite.move(4, 0);
				return;
			}
		case 24:
			if (this.frameCount < 37) {
				this.sprite.move(-8, 0);
				return;
			} else {
				this.sprite.move(4, 0);
				return;
			}
		default:
			return;
		}
	}

	/*
	 * Returns true on striking ticks after tick 38.
	 * kind 21: every 22 ticks; kind 22: every 26 ticks; other kinds never.
	 */
	public final boolean isStriking() {
		return this.frameCount > 38 && ((this.kind == 21 && this.frameCount % 22 == 0)
				|| (this.kind == 22 && this.frameCount % 26 == 0));
	}
}
