/*
 * Checks the Endless intro on a main.GameScene. The panel shows the best stage and the last
 * Endless score, stage 1 runs its scripted start with one stage digit, and obstacles come once the
 * scroll reaches 1200.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.WitchCanvas;

import static org.junit.Assert.*;
import static main.Phone.*;

public class EndlessIntroTest {
	@Test
	public void theBestAndLastResultsShowThenStageOneStartsWithItsScriptedRun() {
		startAtMenu(false);
		WitchCanvas.bestStage = 42;
		WitchCanvas.endScore = 7;
		key(Canvas.FIRE);
		// DOWN on the mode screen moves from Adventure to Endless.
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		waitFor("the intro", () -> screen() != null && screen().mode == 6);
		final GameScreen s = screen();
		assertTrue(s instanceof main.GameScene);
		waitFor("the results panel", () -> shows("/assets/persist/paper2.png", 60, 200));
		// The best, 42, has two digits and starts at x 151; the last, 7, has one digit and starts
		// at x 156.
		assertTrue("two digits of the best", shows("/assets/persist/charset.png", 151, 95));
		assertFalse("one digit of the last", shows("/assets/persist/charset.png", 151, 150));
		assertTrue(shows("/assets/persist/charset.png", 156, 150));
		waitFor("the scripted first stage", () -> s.mode == 5 && s.player.getX() >= 60);
		assertEquals(1, s.level);
		assertFalse("one stage digit", s.digits[0].isVisible());
		Play.shield(s);
		// The scroll is set 4 px short of 1200, one frame at the normal 4 px per frame.
		betweenFrames(() -> set(s, "scrollX", Integer.valueOf(1196)));
		waitFor("its obstacles from 1200 on", () -> !s.obstacles.isEmpty());
	}
}
