/*
 * Follows the Adventure intro (mode 6) on a main.GameScreen. First a paper panel shows the high
 * score and the last Adventure score. Then the witch walks in from x -100 until stage 1 begins in
 * its scripted mode 5 and the panel is gone.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.WitchCanvas;

import static org.junit.Assert.*;
import static main.Phone.*;

public class AdventureIntroTest {
	@Test
	public void theScorePanelShowsThenTheWitchWalksInAndStageOneStarts() {
		startAtMenu(false);
		WitchCanvas.highScore = 987;
		WitchCanvas.advScore = 5;
		// FIRE on Play opens the mode screen, and FIRE again picks Adventure, the first choice.
		key(Canvas.FIRE);
		key(Canvas.FIRE);
		waitFor("the intro", () -> screen() != null && screen().mode == 6);
		final GameScreen s = screen();
		assertTrue(s instanceof main.GameScreen);
		waitFor("the score panel", () -> shows("/assets/persist/paper2.png", 60, 200));
		// A number's first digit moves 5 px left per extra digit: 987 has three digits and starts
		// at x 146, while 5 has one and starts only at x 156.
		assertTrue("three digits of the high score", shows("/assets/persist/charset.png", 146, 95));
		assertFalse("one digit of the last score", shows("/assets/persist/charset.png", 146, 150));
		assertTrue(shows("/assets/persist/charset.png", 156, 150));
		assertEquals(-100, s.player.getX());
		waitFor("the witch to walk in", () -> s.phaseCounter > 40 && s.player.getX() > -100);
		waitFor("the scripted first stage", () -> s.mode == 5);
		assertEquals(1, s.level);
		assertTrue(s.player.getX() >= 60);
		assertFalse("the panel is gone", shows("/assets/persist/paper2.png", 60, 200));
	}
}
