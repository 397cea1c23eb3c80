/*
 * Checks that hiding the game mid-flight pauses it: continue and back show, scrolling halts, FIRE
 * resumes it with nothing selected, and after a second hide, DOWN then FIRE returns to the main
 * menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.WitchCanvas;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class PauseTest {
	protected GameScreen play(boolean sound) {
		return adventure(sound);
	}

	protected String resumeButton() {
		return "/assets/persist/b_continue_on.png";
	}

	@Test
	public void hiddenTheGamePausesAndShowsContinueOrBack() {
		final GameScreen s = quietFlight(play(false));
		hideAndShow();
		waitFor("continue and back", () -> shows(resumeButton(), 90, 180) && shows("/assets/persist/b_back_off.png", 130, 210));
		int x = scrollX(s);
		// Scrolling must hold still across 300 ms, so the hidden game advanced no frame.
		pause(300);
		assertEquals("the game waits", x, scrollX(s));
		key(Canvas.FIRE);
		waitFor("the game to go on", () -> scrollX(s) > x && s.selected == -1);
		hideAndShow();
		key(Canvas.DOWN);
		waitFor("back selected", () -> shows("/assets/persist/b_back_on.png", 200, 237));
		key(Canvas.FIRE);
		waitFor("the main menu", () -> WitchCanvas.state == 0);
	}
}
