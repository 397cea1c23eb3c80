/*
 * Builds and animates one enemy or scenery piece per instance, with the constructor's mode
 * choosing a kind, an image from the shared GameScene assets, a start position and a ttl. The new
 * sprite is inserted at index 0 of the given LayerManager. Each frame, update() runs the base
 * Actor step and then moves the sprite by a per-kind pattern. Callers use hit() to spend ttl, and
 * isFiring(), isBlocking() and collidesWith() to query an enemy. Kinds 17 and 18 turn themselves
 * into kind 19 partway through their path, and kind 9 reuses ttl to hold two packed y values set
 * by packY().
 */
package unnamed;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class Enemy extends Actor {

    /**
     * Selects both the movement branch in update() and the rules in isFiring, isBlocking and
     * collidesWith; kind 19 is never set by the constructor, only by update().
     */
    int kind;
    /**
     * Hits left before hit() reports false; kind 9 instead stores packed coordinates here, and
     * kinds given Integer.MAX_VALUE practically never run out.
     */
    int ttl;
    /**
     * Second sprite, created only for modes 1 and 2 (kinds 17 and 18); it stays null for every
     * other mode.
     */
    private Sprite attachment;

    /**
     * Modes 0 to 9 and 21 to 24 are handled; any other mode leaves sprite null and inserts
     * nothing. Mode 0 picks a random kind from 11 to 16, and each other mode maps to one fixed
     * kind.
     */
    public Enemy(LayerManager addTo, int spawnX, int mode) {

        int r;

        this.frameCount = 0;

        if (mode == 0) {
            // nextInt(6) gives 0 to 5, so each of kinds 11 to 16 has a one-in-six chance, with r 0
            // giving 11 and r 5 giving 16.
            r = main.GameScene.random.nextInt(6);

            if (r <= 0) {
                kind = 11;
                sprite = new Sprite(main.GameScene.assets.enemyImages[kind - 10], 43, 24);
                // nextInt(219) places the top edge anywhere from y 0 to 218.
                sprite.setPosition(spawnX, main.GameScene.random.nextInt(219));
                ttl = 2;
            } else {
                if (r < 2) {
                    kind = 12;
                    sprite = new Sprite(main.GameScene.assets.enemyImages[kind - 10]);
                    sprite.setPosition(spawnX, main.GameScene.random.nextInt(219));
                    ttl = 1;
                    // A random start frame staggers the 108-frame bobbing cycle so enemies of this
                    // kind spawned together do not move in step.
                    this.frameCount = main.GameScene.random.nextInt(108);
                } else if (r < 3) {
                    kind = 13;
                    sprite = new Sprite(main.GameScene.assets.enemyImages[kind - 10], 43, 21);
                    sprite.setPosition(spawnX, main.GameScene.random.nextInt(219));
                    ttl = 1;
                } else if (r < 4) {
                    kind = 14;
                    sprite = new Sprite(main.GameScene.assets.enemyImages[kind - 10], 83, 49);
                    // Bottom-aligned: with 49-pixel frames the top edge lands at 225 - 49 = 176.
                    sprite.setPosition(spawnX, 225 - sprite.getHeight());
                    ttl = 4;
                } else if (r < 5) {
                    kind = 15;
                    sprite = new Sprite(main.GameScene.assets.enemyImages[kind - 10], 44, 22);
                    sprite.setPosition(spawnX, main.GameScene.random.nextInt(219));
                    ttl = 1;
                    this.frameCount = main.GameScene.random.nextInt(72);
                } else if (r < 6) {
                    kind = 16;
                    sprite = new Sprite(main.GameScene.assets.enemyImages[kind - 10], 48, 40);
                    sprite.setPosition(spawnX, main.GameScene.random.nextInt(219));
                    ttl = 2;
                    this.frameCount = main.GameScene.random.nextInt(108);
                }
            }

            // Index 0 inserts the sprite at the front of the LayerManager's layers.
            addTo.insert(sprite, 0);

        } else if (mode == 1) {
            kind = 17;
            sprite = new Sprite(main.GameScene.assets.enemyImages[kind - 10], 43, 35);
            ttl = 3;
            // r is 0 to 68, keeping this kind near the top. The sprite starts 680 pixels left of
            // spawnX while the attachment marks spawnX itself at r + 5.
            r = main.GameScene.random.nextInt(69);
            sprite.setTransform(Sprite.TRANS_MIRROR);
            sprite.setPosition(spawnX - 680, r);
            addTo.insert(sprite, 0);
            attachment = new Sprite(main.GameScene.assets.hudImages[7]);
            attachment.setPosition(spawnX, r + 5);
            addTo.insert(attachment, 0);
        } else if (mode == 2) {
            kind = 18;
            sprite = new Sprite(main.GameScene.assets.enemyImages[kind - 10], 43, 35);
            ttl = 3;
            // r runs from 151 to 219, the bottom band mirroring mode 1's top band.
            r = 219 - main.GameScene.random.nextInt(69);
            sprite.setTransform(Sprite.TRANS_MIRROR);
            sprite.setPosition(spawnX - 680, r);
            addTo.insert(sprite, 0);
            attachment = new Sprite(main.GameScene.assets.hudImages[7]);
            attachment.setPosition(spawnX, r + 5);
            addTo.insert(attachment, 0);
        } else if (mode == 3) {
            kind = 10;
            ttl = Integer.MAX_VALUE;
            sprite = new Sprite(main.GameScene.assets.hudImages[1]);
            sprite.setTransform(Sprite.TRANS_MIRROR);
            addTo.insert(sprite, 0);
        } else if (mode == 4) {
            kind = 6;
            ttl = Integer.MAX_VALUE;
            sprite = new Sprite(main.GameScene.assets.enemyImages[9], 29, 32);
            addTo.insert(sprite, 0);
        } else if (mode == 8) {
            this.frameDelay = 0;
            kind = 5;
            ttl = Integer.MAX_VALUE;
            sprite = new Sprite(main.GameScene.assets.enemyImages[10], 108, 186);
            sprite.setPosition(spawnX, -80);
            addTo.insert(sprite, 0);
        } else if (mode == 5) {
            // ttl is not set here and stays 0 until packY() stores the packed start and target y.
            kind = 9;
            sprite = new Sprite(main.GameScene.assets.hudImages[25]);
            addTo.insert(sprite, 0);
        } else if (mode == 6) {
            this.frameDelay = 6;
            kind = 7;
            ttl = Integer.MAX_VALUE;
            sprite = new Sprite(main.GameScene.assets.enemyImages[11], 28, 39);
            sprite.setTransform(Sprite.TRANS_MIRROR);
            addTo.insert(sprite, 0);
        } else if (mode == 7) {
            kind = 8;
            ttl = Integer.MAX_VALUE;
            sprite = new Sprite(main.GameScene.assets.enemyImages[12], 94, 21);
            sprite.setTransform(Sprite.TRANS_MIRROR);
            addTo.insert(sprite, 0);
        } else if (mode == 9) {
            kind = 4;
            ttl = Integer.MAX_VALUE;
            sprite = new Sprite(main.GameScene.assets.enemyImages[13]);
            sprite.setPosition(spawnX, 90);
            // Stays hidden until update() reaches frameCount 13.
            sprite.setVisible(false);
            addTo.insert(sprite, 0);
        } else if (mode == 21) {
            kind = 21;
            sprite = new Sprite(main.GameScene.assets.enemyImages[0], 143, 125);
            ttl = 20;
            sprite.setPosition(spawnX, 42);
            sprite.setFrameSequence(new int[]{0, 1, 2});
            addTo.insert(sprite, 0);
        } else if (mode == 22) {
            kind = 22;
            sprite = new Sprite(main.GameScene.assets.enemyImages[0], 37, 37);
            ttl = 14;
            sprite.setPosition(spawnX, 104);
            addTo.insert(sprite, 0);
        } else if (mode == 23) {
            kind = 23;
            sprite = new Sprite(main.GameScene.assets.enemyImages[0], 107, 74);
            ttl = 20;
            sprite.setPosition(spawnX, 74);
            sprite.setFrameSequence(new int[]{0, 1, 2, 3});
            addTo.insert(sprite, 0);
        } else if (mode == 24) {
            kind = 24;
            sprite = new Sprite(main.GameScene.assets.enemyImages[0], 90, 92);
            ttl = 25;
            sprite.setPosition(spawnX, 74);
            sprite.setFrameSequence(new int[]{0, 1, 2, 3});
            addTo.insert(sprite, 0);
        }
    }

    // packs the start y (high byte) and target y (low byte) into ttl
    public final void packY(int targetY) {
        // Shift binds looser than +, so this is ((y + 6) << 8) | (targetY + 13); for y 50 and
        // targetY 100 it is 56 * 256 | 113 = 14449. Both sums must lie within 0 to 255 to decode
        // intact in update().
        ttl = sprite.getY() + 6 << 8 | targetY + 13;
    }

    public final int getKind() {
        return kind;
    }

    public final Sprite getAttachment() {
        return attachment;
    }

    public final boolean hasAttachment() {
        return attachment != null;
    }

    /**
     * Kind 14 fires once every 32 frames; kind 16 fires twice per 108-frame bob, at frames 27 and
     * 81.
     */
    public final boolean isFiring() {
        return (this.kind == 14 && this.frameCount % 32 == 0)
                ||
                (this.kind == 16 && (this.frameCount % 108 == 27 || this.frameCount % 108 == 81));
    }

    /**
     * Kinds 7, 8, 17 and 18 report false; kind 19, which 17 and 18 become, reports true.
     */
    public final boolean isBlocking() {
        return this.kind != 7 && this.kind != 8 && this.kind != 17 && this.kind != 18;
    }

    /**
     * Pre-decrements, so an enemy with ttl 2 survives its first hit (ttl 1) and the second returns
     * false; a ttl of 0 also gives false at once.
     */
    public boolean hit() {
        if (--ttl > 0) {
            return true;
        }
        return false;
    }

    /**
     * Filled on the first collidesWith call and then reused, so Class.forName runs once per class
     * load.
     */
    private static Class cachedClass;

    public final boolean collidesWith(Actor any, boolean close) {
        Class any_instanceOf = any.getClass();

        if (cachedClass == null) {
            cachedClass = loadClass("unnamed.Particle");
        }

        // The test is exact class equality, so only instances of Particle itself, not subclasses,
        // pass through enemies of kinds 4 to 10.
        if (any_instanceOf == cachedClass && this.kind < 11) {
            return false;
        }

        return super.collidesWith(any, close);
    }

    @Override
    public void update() {
        super.update();
        int r;
        int d;
        int step;
        switch (kind) {

            // Hidden for 13 frames while drifting right 4 per frame (52 px), then left 24 for 7
            // frames (-168) and right 32 for 7 frames (+224), then parked off screen at x -100.
            case 4:
                if (frameCount == 13) {
                    sprite.setVisible(true);
                }

                if (frameCount < 13) {
                    sprite.move(4, 0);
                } else if (frameCount < 20) {
                    sprite.move(-24, 0);
                } else if (frameCount < 27) {
                    sprite.move(32, 0);
                } else {
                    sprite.setPosition(-100, 0);
                }
                break;

            case 5:
                int phase;
                // phase is read before frameCount is incremented. Over each 70 frames it rises 3 *
                // 8, falls 13 * 8 and rises 10 * 8, so -24 + 104 - 80 returns the sprite to its
                // start height.
                if ((phase = frameCount++ % 70) >= 40) {
                    if (phase < 43) {
                        sprite.move(0, -8);
                    } else if (phase < 56) {
                        sprite.move(0, 8);
                    } else if (phase >= 58 && phase < 68) {
                        sprite.move(0, -8);
                    }
                }

                // Advances the image three times per cycle, at the turn from falling to resting,
                // at the start of the second rise and at the cycle's last frame.
                if (phase == 55 || phase == 58 || phase == 69) {
                    sprite.nextFrame();
                }
                break;

            // Shows frame 0 for 50 frames and frame 1 for 2 frames, then switches to frame 2 and
            // climbs 8 pixels per frame from then on.
            case 6:
                if (frameCount < 50) {
                    sprite.setFrame(0);
                } else if (frameCount < 52) {
                    sprite.setFrame(1);
                } else {
                    sprite.setFrame(2);
                    sprite.move(0, -8);
                }
                break;

            case 11:
                sprite.move(-3, 0);
                break;

            case 9:
                // Unpacks what packY() stored: the high byte is the start y and the low byte the
                // target y.
                r = ttl >>> 8 & 255;
                d = ttl & 255;

                sprite.move(-3, 0);

                // Recomputed from the start y each frame, so y reaches the target near frameCount
                // 57. For start 56 and target 113 at frameCount 34: 56 + 57 * 102 / 170 = 56 + 34
                // = 90.
                r += (d - r) * (frameCount * 3) / 170;
                sprite.setPosition(sprite.getX(), r);
                break;

            case 10:
                sprite.move(-3, 0);
                break;

            case 12:
                // r steps through 0 to 11, each held for 9 frames; vertical steps 3, 2, 1, 0, -1,
                // -2, -3 then -2, -1, 0, 1, 2 sum to zero, so the bob ends where it began.
                if ((r = frameCount % 108 / 9) < 7) {
                    sprite.move(0, 3 - r);
                } else if (r < 12) {
                    sprite.move(0, r - 9);
                }
                break;

            case 13:
                sprite.move(-8, 0);
                break;

            case 14:
                break;

            case 15:
                // Shift binds looser than -, so the step is (3 - r) * 2: 6 down to -6, then -4 up
                // to 4, net zero over 72 frames while drifting left 3 per frame.
                if ((r = frameCount % 72 / 6) < 7) {
                    sprite.move(-3, 3 - r << 1);
                } else if (r < 12) {
                    sprite.move(-3, r - 9 << 1);
                }
                break;

            case 16:
                if ((r = frameCount % 108 / 9) < 7) {
                    sprite.move(0, 3 - r);
                } else if (r < 12) {
                    sprite.move(0, r - 9);
                }
                break;

            case 17:
            case 18:
                // Turn phase from frameCount 108: horizontal speed falls from 12 by one per frame,
                // and the vertical step rises to 12 at step 12 and back to 0 by step 24. The image
                // is unmirrored at step 11, one frame before horizontal motion reverses.
                if (frameCount > 107) {
                    step = frameCount - 108;
                    int end = 12 - step;
                    d = step;
                    if (step == 11) {
                        sprite.setTransform(0);
                    }

                    if (step > 24) {
                        d = 0;
                    } else if (step > 12) {
                        d = 24 - step;
                    }

                    // Reached at step 24; kind changes before the move test below, so that frame
                    // moves nothing and case 19 takes over next frame.
                    if (end <= -12) {
                        end = -12;
                        kind = 19;
                    }

                    if (kind == 17) {
                        sprite.move(end, d);
                    } else if (kind == 18) {
                        sprite.move(end, -d);
                    }
                } else if (frameCount > 77) {
                    // From frameCount 78 the attachment is hidden while the sprite keeps moving
                    // right 12 per frame.
                    sprite.move(12, 0);
                    attachment.setVisible(false);
                } else {
                    // For the first 78 frames the sprite moves right 12 per frame and the
                    // attachment 4 per frame, so the sprite closes the 680-pixel gap.
                    sprite.move(12, 0);
                    attachment.move(4, 0);
                }
                break;

            case 19:
                // Final state of kinds 17 and 18: a straight exit to the left at 12 pixels per
                // frame.
                sprite.move(-12, 0);
        }

    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked-exception handling.
     */
    private static Class loadClass(String arg) {
        Class loaded;
        try {
            loaded = Class.forName(arg);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

        return loaded;
    }
}
