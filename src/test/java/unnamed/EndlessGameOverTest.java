/*
 * Ends an Endless game with a hit while carrying nothing. bestStage, endScore and records 3 and 4
 * must then hold the total. Play again restarts at level 1 from a zero total, and a second
 * game-over leaves bestStage alone while record 4 takes the new total. Back, by taps, returns to
 * the menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.WitchCanvas;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class EndlessGameOverTest {
	@Test
	public void theResultsAreSavedThenPlayAgainStartsOverAndBackLeaves() throws Exception {
		final GameScreen s = quietFlight(endless(false));
		// Level and total change between frames so the loop never sees just one of them.
		betweenFrames(() -> {
			s.level = 3;
			s.player.total = 4321;
		});
		hitEmptyHanded(s);
		int total = s.player.getTotal();
		assertTrue("the stage reached", shows("/assets/persist/charset.png", 160, 75));
		assertEquals(total, WitchCanvas.bestStage);
		assertEquals(total, WitchCanvas.endScore);
		assertEquals(total, GameOverTest.record(3));
		assertEquals(total, GameOverTest.record(4));
		key(Canvas.DOWN);
		waitFor("back selected", () -> shows("/assets/persist/b_back_on.png", 200, 218));
		key(Canvas.UP);
		waitFor("play again selected", () -> shows("/assets/persist/b_playagain_on.png", 90, 160));
		key(Canvas.FIRE);
		waitFor("stage 1 again", () -> s.mode == 6 && s.level == 1 && s.player.getTotal() == 0);
		// The four-digit best starts at x 141, 5 px left of where a three-digit number starts.
		waitFor("the saved best in the intro", () -> shows("/assets/persist/charset.png", 141, 95));
		quietFlight(s);
		hitEmptyHanded(s);
		assertEquals(total, WitchCanvas.bestStage);
		assertEquals(s.player.getTotal(), GameOverTest.record(4));
		// On the result screen the first tap selects Back and the second one follows it.
		tap(160, 200);
		waitFor("a tap to select back", () -> shows("/assets/persist/b_back_on.png", 200, 218));
		tap(160, 200);
		waitFor("the main menu", () -> WitchCanvas.state == 0);
	}
}
