/*
 * Covers the boss fight that starts once the scroll passes WitchCanvas.bossTimer. It also provides
 * beat, which the boss stage and Endless stage tests use to finish any boss.
 */
package unnamed;

import org.junit.Test;

import main.WitchCanvas;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class BossTest {
	/* Beats the boss in front of the witch: one more fireball hit is its last. */
	static void beat(final GameScreen s, final int kind) {
		// Waits until the fight is in its first phase, the front enemy is the wanted kind, and
		// that enemy has been out more than 40 frames.
		waitFor("the boss of kind " + kind, () -> s.mode == 2 && s.phaseCounter == 1 && !s.enemies.isEmpty()
				&& ((Enemy) s.enemies.firstElement()).getKind() == kind && ((Enemy) s.enemies.firstElement()).frameCount > 40);
		final Enemy boss = (Enemy) s.enemies.firstElement();
		final int total = s.player.getTotal();
		betweenFrames(() -> {
			// With its ttl at 1 and a fireball Particle placed at its mid height, the boss
			// explodes; both changes go in between frames so the loop never sees just one of them.
			boss.ttl = 1;
			s.flyers.addElement(new Particle(s.worldLayers, boss.getX() + 10, boss.getY() + boss.getHeight() / 2));
		});
		waitFor("the boss to explode", () -> !s.enemies.contains(boss) && !s.explosions.isEmpty());
		assertTrue(s.player.getTotal() >= total + 50);
	}

	@Test
	public void afterTheDistanceTheBossComesAndWhenBeatenTheNextStageScrollsIn() {
		final GameScreen s = quietFlight(adventure(false));
		shield(s);
		// The boss is put 400 px of scroll ahead. Mode 0 returns to the normal game, which must
		// not bring the boss within half a second but must bring it after the scroll passes the
		// timer.
		WitchCanvas.bossTimer = scrollX(s) + 400;
		betweenFrames(() -> s.mode = 0);
		pause(500);
		assertEquals("not before the distance", 0, s.mode);
		waitFor("the boss fight", () -> s.mode == 2);
		assertTrue(scrollX(s) > WitchCanvas.bossTimer);
		waitFor("a fireball cat for the fight", () -> {
			for (Object item : s.bullets.toArray())
				if (((Collectible) item).variant == 3)
					return true;
			return false;
		});
		beat(s, 21);
		nextStage(s);
		waitFor("stage 2 in the HUD", () -> s.digits[1].getFrame() == 2);
		waitFor("the new sky", () -> shows("/assets/stage2/bg2_0.png", 160, 60));
		waitFor("the normal game", () -> s.mode == 0);
		// A timer of 0 is already behind the scroll, so the second boss, kind 22, comes without
		// more flying.
		WitchCanvas.bossTimer = 0;
		waitFor("the second boss", () -> s.mode == 2);
		beat(s, 22);
	}
}
