/*
 * Checks basic flight on the Adventure screen. UP, FIRE or a held touch raise the witch and she
 * sinks otherwise, the view scrolls while the score rises in the HUD digits, and with sound off no
 * music is loaded. EndlessFlyingTest reruns the tests on Endless.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import main.StageLoader;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class FlyingTest {
	static GameScreen s;

	@BeforeClass
	public static void fly() {
		s = quietFlight(adventure(false));
	}

	/**
	 * A move counts only past 20 px from where the witch is at the call.
	 */
	private static void lifts(String by) {
		final int y = s.player.getY();
		waitFor(by + " lifts the witch", () -> s.player.getY() < y - 20);
	}

	private static void sinks() {
		final int y = s.player.getY();
		waitFor("the witch to sink", () -> s.player.getY() > y + 20);
	}

	@Test
	public void upFireOrAHeldTapLiftTheWitchAndOtherwiseSheSinks() {
		sinks();
		press(Canvas.UP);
		lifts("up");
		release(Canvas.UP);
		sinks();
		press(Canvas.FIRE);
		lifts("fire");
		release(Canvas.FIRE);
		sinks();
		touch(160, 120);
		lifts("a held tap");
		lift(160, 120);
		sinks();
	}

	@Test
	public void theScreenScrollsAndTheScoreGrowsInTheHud() {
		final int x = scrollX(s), total = s.player.getTotal();
		waitFor("the score", () -> s.player.getTotal() >= total + 20);
		assertTrue(scrollX(s) >= x + 120);
		assertEquals("the stage digit", 1, s.digits[1].getFrame());
		// digits[1] shows the stage and digits[5] the score's tens; with digits[6] at 0, a total
		// of 30 shows 3 then 0. digits[2] stays hidden for a small total.
		waitFor("the score digits", () -> s.digits[6].getFrame() == 0 && s.digits[5].getFrame() == s.player.getTotal() / 10 % 10);
		assertTrue(s.digits[5].isVisible());
		assertFalse(s.digits[2].isVisible());
	}

	@Test
	public void withSoundOffNoMusicIsPlayed() {
		assertNull(StageLoader.music);
	}
}
