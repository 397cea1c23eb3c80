/*
 * Ends an Adventure game with a hit while carrying nothing, then checks the saved high and
 * Adventure scores. It checks that Continue replays the reached level from a zero total and that
 * Back leaves for the menu. record reads one stored score and is shared with EndlessGameOverTest.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import main.WitchCanvas;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class GameOverTest {
	static int record(int id) throws Exception {
		byte[] b = RecordStore.openRecordStore("sexywitch", false).getRecord(id);
		// Joins the four bytes big-endian, masking the lower three so a byte above 127 is not
		// sign-extended: 0, 0, 4, -46 gives 1024 + 210 = 1234.
		return b[0] << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	@Test
	public void aHitWithNoItemsEndsTheGameThenContinueReplaysTheStageAndBackLeaves() throws Exception {
		final GameScreen s = quietFlight(adventure(false));
		// Level 3 makes Continue's replay point visible, since it must be stage 3 and not stage 1.
		betweenFrames(() -> {
			s.level = 3;
			s.player.total = 4321;
		});
		hitEmptyHanded(s);
		int total = s.player.getTotal();
		assertTrue(total >= 4321);
		assertTrue("the stage reached", shows("/assets/persist/charset.png", 160, 75));
		assertEquals(total, WitchCanvas.highScore);
		assertEquals(total, WitchCanvas.advScore);
		assertEquals(total, record(1));
		assertEquals(total, record(2));
		key(Canvas.DOWN);
		waitFor("back selected", () -> shows("/assets/persist/b_back_on.png", 200, 218));
		key(Canvas.UP);
		waitFor("continue selected", () -> shows("/assets/persist/b_continue_on.png", 90, 160));
		key(Canvas.FIRE);
		waitFor("the stage again", () -> s.mode == 6 && s.level == 3 && s.player.getTotal() == 0);
		// The four-digit high score starts at x 141 on the intro panel.
		waitFor("the saved high score in the intro", () -> shows("/assets/persist/charset.png", 141, 95));
		waitFor("stage 3 again", () -> s.mode == 0 && s.digits[1].getFrame() == 3);
		GameScreen.random = QUIET;
		hitEmptyHanded(s);
		assertEquals(total, WitchCanvas.highScore);
		// The second, smaller total leaves highScore at the first total, but record 2 takes it.
		assertEquals(s.player.getTotal(), record(2));
		tap(160, 200);
		waitFor("a tap to select back", () -> shows("/assets/persist/b_back_on.png", 200, 218));
		tap(160, 200);
		waitFor("the main menu", () -> WitchCanvas.state == 0);
	}
}
