/*
 * Runs Endless from stage 1 to 99 by beating bosses and jumping levels. It checks that the skies
 * cycle through the stage art, that the HUD shows one or two stage digits, and that the boss after
 * stage 99 ends on the result panel.
 */
package unnamed;

import org.junit.Test;

import main.WitchCanvas;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class EndlessStagesTest {
	/**
	 * Clears the boss at the given level, scrolls into the next stage and waits for that stage's
	 * sky colour.
	 */
	private static void after(final GameScreen s, final int level, final String sky) {
		bossGone(s, level);
		nextStage(s);
		waitFor("its sky", () -> shows(sky, 160, 60));
	}

	@Test
	public void bossAfterBossTheStagesCycleAndCountUpToNinetyNine() {
		final GameScreen s = quietFlight(endless(false));
		shield(s);
		WitchCanvas.bossTimer = 0;
		betweenFrames(() -> s.mode = 0);
		BossTest.beat(s, 21);
		// A far timer lets the next stage settle in mode 0 before any boss comes.
		WitchCanvas.bossTimer = 9000;
		nextStage(s);
		waitFor("its sky", () -> shows("/assets/stage2/bg2_0.png", 160, 60));
		waitFor("the normal game", () -> s.mode == 0);
		assertFalse(s.digits[0].isVisible());
		assertEquals(2, s.digits[1].getFrame());
		// Stage 13 uses the stage 1 sky and stage 99 the stage 3 sky, consistent with a cycle of
		// three.
		after(s, 12, "/assets/stage1/bg1_0.png");
		// At stage 13 the tens digit becomes visible, with digits 1 and 3.
		waitFor("two digits", () -> s.digits[0].isVisible() && s.digits[0].getFrame() == 1 && s.digits[1].getFrame() == 3);
		after(s, 98, "/assets/stage3/bg3_0.png");
		WitchCanvas.bossTimer = 0;
		BossTest.beat(s, 23);
		waitFor("the result panel after stage 99", () -> s.mode == 7 && shows("/assets/persist/result.png", 150, 15));
		assertTrue("two digits of the stage", shows("/assets/persist/charset.png", 151, 75));
	}
}
