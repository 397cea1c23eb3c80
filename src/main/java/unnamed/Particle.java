package unnamed;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class Particle extends Actor {

    public Particle(LayerManager addTo, int spawnX, int spawnY) {
        frameCount = 0;
        sprite = new Sprite(main.GameScene.assets.hudImages[21]);
        sprite.setPosition(spawnX, spawnY);
        // Index 0 is the front-most layer in a LayerManager, so the particle draws over everything
        // already inserted.
        addTo.insert(sprite, 0);
    }

    public final void update() {
        super.update();
        // After the base update, the sprite shifts 16 pixels right on every call.
        sprite.move(16, 0);
    }
}
