/*
 * Runs the player: vertical movement with accumulating tilt, up to three carried Collectible
 * items, timed power states and a pickup flash. computeMove() and move() drive motion, and move()
 * also drags each carried item along a delayed copy of the player's vertical moves. addItem()
 * stores pickups through placeItem(), which starts that item's timer, adds to total and triggers
 * the flash. update() counts the timers down and, on expiry, resets the matching items and calls
 * updateState(). All animation changes go through setFrameGroup(), which treats the twelve frame
 * sequences as a 3-by-4 grid.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Player2 extends Actor {

    /**
     * Base value that getSpeed() multiplies while type 2 is active.
     */
    private int baseDelay;
    /**
     * Signed tilt: positive while moving up, capped near 4 upward and near -2 downward.
     */
    private float swing;
    private int invulnerableTimer;
    /**
     * Filled from index 0; only the first slotCount entries are valid.
     */
    private Collectible[] slots;
    private int slotCount;
    /**
     * Each timer is -1 or lower when off; update() decrements types 1 to 3 and acts only on the
     * exact step to 0, while type4Timer is cleared only by addItem or takeItems.
     */
    private int type1Timer;
    private int type2Timer;
    private int type3Timer;
    private int type3Count;
    private int type4Timer;
    /**
     * Incremented by placeItem: 100 for variant 0 and 50 for variants 1 to 4.
     */
    int total;
    /**
     * Index into frameSequences, read as row * 4 + column: the row is the tilt pose (0 level, 1
     * up, 2 down) and the column the power state.
     */
    private int frameGroup;
    private int[][] frameSequences;
    private Sprite flash;

    public Player2(LayerManager addTo) {
        frameCount = 0;
        baseDelay = 4;
        swing = 0.0F;
        invulnerableTimer = -1;
        type1Timer = -1;
        type2Timer = -1;
        type3Timer = -1;
        type3Count = 0;
        type4Timer = -1;
        slots = new Collectible[3];
        slotCount = 0;
        total = 0;
        frameDelay = 3;
        // Java's -4 % 4 is 0, so setFrameGroup(0) computes 0, which differs from -4 and forces the
        // first sequence to be applied.
        frameGroup = -4;
        sprite = new Sprite(main.GameScene.assets.hudImages[0], 37, 37);
        sprite.setPosition(-100, 96);
        flash = new Sprite(main.GameScene.assets.hudImages[8], 51, 52);
        flash.setVisible(false);

        addTo.insert(sprite, 0);
        addTo.insert(flash, 0);

        frameSequences = new int[12][];

        frameSequences[0] = new int[]{0, 1, 2, 3};
        frameSequences[1] = new int[]{4, 5};
        frameSequences[2] = new int[]{8, 9, 10, 11};
        frameSequences[3] = new int[]{36, 37, 38, 39};
        frameSequences[4] = new int[]{12, 13};
        frameSequences[5] = new int[]{16, 17};
        frameSequences[6] = new int[]{20, 21, 22, 23};
        frameSequences[7] = new int[]{40, 41};
        frameSequences[8] = new int[]{24, 25};
        frameSequences[9] = new int[]{28, 29};
        frameSequences[10] = new int[]{32, 33, 34, 35};
        frameSequences[11] = new int[]{44, 45};
        setFrameGroup(0);
    }

    /**
     * Values 0 to 2 replace the row and keep the column; values 3 to 6 keep the row and pick
     * column value - 3. From group 6 (row 1, column 2), set 0 gives 2 and set 4 gives 5. The
     * sequence is reset only when the index changes.
     */
    private void setFrameGroup(int set) {
        int frames;
        if (set < 3) {
            frames = frameGroup % 4 + (set << 2);
        } else {
            frames = (frameGroup / 4 << 2) + (set - 3);
        }

        if (frames != frameGroup) {
            sprite.setFrameSequence(frameSequences[frames]);
            frameGroup = frames;
        }

    }

    /**
     * Returns the vertical step for one frame, negative meaning up. Reversing direction first
     * removes one whole unit of opposite tilt per frame, then tilt grows by 0.2 per frame. For
     * swing 2.4 upward, v = 2 * 2 = 4 and the result is -4.
     */
    public final int computeMove(boolean swingUp) {
        int v;
        if (swingUp) {
            if (swing < 0.0F) {
                ++swing;
            } else if (swing < 4.0F) {
                swing = (float) (swing + 0.2);
            }

            v = (int) Math.floor(swing) << 1;
            if (swing > 2.0F) {
                this.setFrameGroup(1);
            } else {
                this.setFrameGroup(0);
            }
        } else {
            if (swing > 0.0F) {
                --swing;
            } else if (swing > -2.0F) {
                swing = (float) (swing - 0.2);
            }

            // ceil rounds toward zero for negative tilt, so -1.8 gives -1 and a step of 2
            // downward.
            v = (int) Math.ceil(swing) << 1;
            if (swing < -2.0F) {
                this.setFrameGroup(2);
            } else {
                this.setFrameGroup(0);
            }
        }

        // While type 1 is active, the call repeats once with the timer zeroed, so tilt changes
        // twice per frame and the second result is returned; the saved timer is then restored.
        if (this.isType1Active()) {
            int saved = this.type1Timer;
            this.type1Timer = 0;
            int result = this.computeMove(swingUp);
            this.type1Timer = saved;
            return result;
        }

        return -v;
    }

    public final int getTilt() {
        return (int) (-swing);
    }

    public final void resetTilt() {
        swing = 0.0F;
        this.setFrameGroup(0);
    }

    public final int getTotal() {
        return this.total;
    }

    /**
     * Type 2 gives 12 while its timer is above 48, then 8 from 47 down to 24, then 4 below 24,
     * with baseDelay 4.
     */
    public final int getSpeed() {
        if (this.isType2Active()) {
            return this.type2Timer > 48 ? this.baseDelay * 3 : this.baseDelay * (1 + this.type2Timer / 24);
        }

        return this.baseDelay;
    }

    public final void addTotal(int amount) {
        this.total += amount;
    }

    /**
     * Clamps y to 0 to 209 through this.move so carried items shift too, and clears tilt so the
     * player does not keep pressing into the edge.
     */
    public final void checkBounds() {
        if (sprite.getY() < 0) {
            this.move(0, 0 - sprite.getY());
            resetTilt();
        } else if (sprite.getY() > 209) {
            this.move(0, 209 - sprite.getY());
            resetTilt();
        }

    }

    public final boolean hasItems() {
        return this.slotCount > 0;
    }

    /**
     * Returns the old array, whose entries past slotCount may be null, then clears every power
     * state and gives 45 frames of invulnerability.
     */
    public final Collectible[] takeItems() {
        Collectible[] items = slots;
        slots = new Collectible[3];
        slotCount = 0;
        invulnerableTimer = 45;
        type1Timer = -1;
        type2Timer = -1;
        type3Timer = -1;
        type3Count = 0;
        type4Timer = -1;
        this.setFrameGroup(4);
        return items;
    }

    /**
     * Returns what the pickup displaced: null when appended, the replaced item, or newItem itself
     * when nothing fits.
     */
    public final Collectible addItem(Collectible newItem) {
        int slot;
        // A carried variant 4 is replaced first. type4Timer ends only if no variant 4 remains,
        // which cannot happen when newItem is itself variant 4.
        if ((slot = this.findSlot(4)) >= 0) {
            Collectible returned = slots[slot];
            this.placeItem(newItem, slot);
            if (this.findSlot(4) < 0) {
                type4Timer = -1;
            }

            this.updateState();
            return returned;
        } else if (slotCount < 3) {
            this.placeItem(newItem, slotCount++);
            return null;
        } else if ((slot = this.findSlot(0)) >= 0) {
            Collectible returned = slots[slot];
            this.placeItem(newItem, slot);
            return returned;
        } else if ((slot = this.findSlot(newItem.variant)) >= 0) {
            Collectible returned = slots[slot];
            this.placeItem(newItem, slot);
            return returned;
        } else {
            // At this point slots hold only variants 1 to 3, so variant - 1 indexes types safely;
            // the scan stops at the first variant seen twice.
            int r = -1;
            int[] types = new int[3];

            for (int j = 0; j < this.slotCount; ++j) {
                if (++types[this.slots[j].variant - 1] > 1) {
                    r = slots[j].variant;
                    break;
                }
            }

            if ((slot = this.findSlot(r)) >= 0) {
                Collectible returned = slots[slot];
                this.placeItem(newItem, slot);
                return returned;
            } else {
                // Full slots holding one each of variants 1, 2 and 3 leave r at -1, so the pickup
                // is refused.
                return newItem;
            }
        }
    }

    /**
     * Starts the variant's effect, then stores the item and restarts the flash. Variants 1, 3 and
     * 4 switch to column 2 unless column 3 (type 2) is showing.
     */
    private void placeItem(Collectible item, int slot) {
        switch (item.variant) {
            case 0:
                this.addTotal(100);
                break;

            case 1:
                type1Timer = 105;
                this.addTotal(50);
                if (frameGroup % 4 != 3) {
                    this.setFrameGroup(5);
                }
                break;

            case 2:
                type2Timer = 150;
                invulnerableTimer = 150;
                this.addTotal(50);
                this.setFrameGroup(6);
                break;

            case 3:
                type3Timer = Integer.MAX_VALUE;
                ++type3Count;
                this.addTotal(50);
                if (frameGroup % 4 != 3) {
                    this.setFrameGroup(5);
                }
                break;

            case 4:
                type4Timer = Integer.MAX_VALUE;
                this.addTotal(50);
                if (frameGroup % 4 != 3) {
                    this.setFrameGroup(5);
                }
        }

        slots[slot] = item;
        // Slot 0 sits 20 pixels behind the player, slot 2 60 pixels behind, all 10 pixels lower.
        item.setPosition(sprite.getX() - 20 * (slot + 1), sprite.getY() + 10);
        // Phase 3, 6 or 9 sets how far back in move()'s 10-entry trail this item reads.
        item.phase = (slot + 1) * 3;
        item.sprite.setFrameSequence(new int[]{0, 1});
        item.glow.nextFrame();
        item.frameDelay = 3;
        flash.setVisible(true);
        flash.setFrame(0);
        // Restarting frameCount aligns the flash's one-in-three frame stepping in update().
        frameCount = 0;
    }

    /**
     * Scans from the highest filled slot down, so it returns the last slot holding that variant,
     * or -1.
     */
    private int findSlot(int type) {
        int r = -1;

        for (int i = slotCount - 1; i >= 0; --i) {
            if (slots[i].variant == type) {
                r = i;
                break;
            }
        }

        return r;
    }

    public final boolean isInvulnerable() {
        return this.invulnerableTimer > 0;
    }

    public final boolean isType1Active() {
        // Type 2 overrides type 1 while both timers run.
        return this.type1Timer > 0 & !this.isType2Active();
    }

    public final boolean isType2Active() {
        return this.type2Timer > 0;
    }

    public final boolean isType3Ready() {
        // True only on every 12th value of type3Timer, and never while type 2 runs.
        return this.type3Timer > 0 & type2Timer <= 0 && type3Timer % 12 == 0;
    }

    public final boolean isType4Active() {
        return this.type4Timer > 0;
    }

    public final void clearType2() {
        type2Timer = -1;
    }

    @Override
    public void update() {
        super.update();
        if (--type1Timer == 0) {
            for (int j = 0; j < slotCount; ++j) {
                if (slots[j].variant == 1) {
                    slots[j].reset();
                }
            }

            this.updateState();
        }

        --type2Timer;
        // placeItem starts type2Timer and invulnerableTimer at 150, so both reach 0 on the same
        // frame and the type 2 items are reset then; an invulnerable spell from takeItems ends
        // without reset.
        if (--invulnerableTimer == 0) {
            if (type2Timer == 0) {
                for (int i = 0; i < this.slotCount; ++i) {
                    if (this.slots[i].variant == 2) {
                        this.slots[i].reset();
                    }
                }
            }

            this.updateState();
        }

        if (--type3Timer == 0) {
            for (int i = 0; i < this.slotCount; ++i) {
                if (this.slots[i].variant == 3) {
                    this.slots[i].reset();
                }
            }

            this.updateState();
        }

        for (int j = 0; j < slotCount; ++j) {
            slots[j].update();
        }

        // The flash tracks the player 8 pixels up-left, steps one frame when frameCount % 3 == 2,
        // and hides once its frames wrap to 0.
        if (flash.isVisible()) {
            flash.setPosition(sprite.getX() - 8, sprite.getY() - 8);
            if (frameCount % 3 == 2) {
                flash.nextFrame();
                if (flash.getFrame() == 0) {
                    flash.setVisible(false);
                }
            }
        }

    }

    public final void move(int x, int y) {
        super.move(x, y);

        // carried items follow the player's vertical moves with a per-slot delay
        for (int i = 0; i < slotCount; ++i) {
            Collectible stored = slots[i];
            stored.trail[stored.elapsed] = y;
            if (++stored.elapsed >= 10) {
                stored.elapsed = 0;
            }

            // The read index is phase - 1 writes behind the current one, so slot 0 (phase 3)
            // repeats the vertical move from two calls earlier and slot 2 (phase 9) from eight.
            int phase = stored.elapsed - stored.phase;
            if (phase < 0) {
                phase += 10;
            }

            stored.move(x, stored.trail[phase]);
            // Zeroing each read entry keeps a recorded move from being replayed after the 10-entry
            // ring wraps.
            stored.trail[phase] = 0;
        }

    }

    /**
     * Column 0 when no power is active; column 2 when type 2 is off but another runs; while type 2
     * runs the column is left unchanged.
     */
    private void updateState() {
        if (type1Timer <= 0 && type2Timer <= 0 && type3Timer <= 0 && type4Timer <= 0) {
            this.setFrameGroup(3);
        } else if (type2Timer <= 0 && (type1Timer > 0 || type3Timer > 0 || type4Timer > 0)) {
            this.setFrameGroup(5);
        }

    }

    /**
     * One, two or three particles by type3Count, spawned 20 pixels ahead. The vertical centre uses
     * width / 2, equal to height / 2 for the 37-by-37 frames.
     */
    public final void emitParticles(Vector projectiles, LayerManager render) {
        if (type3Count < 2) {
            projectiles.addElement(new Particle(render, sprite.getX() + 20, sprite.getY() + sprite.getWidth() / 2));
        } else if (type3Count < 3) {
            projectiles.addElement(new Particle(render, sprite.getX() + 20, sprite.getY() - 5 + sprite.getWidth() / 2));
            projectiles.addElement(new Particle(render, sprite.getX() + 20, sprite.getY() + 5 + sprite.getWidth() / 2));
        } else {
            projectiles.addElement(new Particle(render, sprite.getX() + 22, sprite.getY() + sprite.getWidth() / 2));
            projectiles.addElement(new Particle(render, sprite.getX() + 20, sprite.getY() - 5 + sprite.getWidth() / 2));
            projectiles.addElement(new Particle(render, sprite.getX() + 20, sprite.getY() + 5 + sprite.getWidth() / 2));
        }

    }
}
