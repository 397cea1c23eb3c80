package unnamed;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class i extends Actor {

    public i(LayerManager addTo, int spawnX, int spawnY) {
        frameCount = 0;
        sprite = new Sprite(main.GameScene.assets.frames[21]);
        sprite.setPosition(spawnX, spawnY);
        addTo.insert(sprite, 0);
    }

    public final void update() {
        super.update();
        sprite.move(16, 0);
    }
}
