/*
 * Checks that picking up the rapid cat mid scenery change still raises the stage, and that the
 * next stage reaches its boss and keeps scrolling.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import main.WitchCanvas;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class RapidSceneryChangeTest {
	static GameScreen s;

	@BeforeClass
	public static void fly() {
		s = quietFlight(adventure(false));
	}

	/* The rapid cat's larger steps pass over the marks of the scenery change: it still ends in the next stage. */
	@Test
	public void aRapidCatDuringTheSceneryChangeStillBringsTheNextStage() {
		shield(s);
		final int level = s.level;
		bossGone(s, level);
		waitFor("the next scenery", () -> s.mode == 4);
		betweenFrames(() -> {
			s.phaseCounter = 100;
			s.player.addItem(new Collectible(s.worldLayers, 0, 2));
		});
		// Speed 12 confirms the picked-up item took effect before the scenery change ends.
		assertEquals(12, s.player.getSpeed());
		waitFor("stage " + (level + 1), () -> s.level == level + 1);
		waitFor("the normal game", () -> s.mode == 0);
		WitchCanvas.bossTimer = 0;
		waitFor("the next stage's boss", () -> s.mode == 2 && !s.enemies.isEmpty() && ((Enemy) s.enemies.firstElement()).getKind() > 20);
		final int x = scrollX(s);
		// Scroll passing 40 beyond the sample shows the game keeps running with the boss present.
		waitFor("the game to play on", () -> scrollX(s) > x + 40);
	}
}
