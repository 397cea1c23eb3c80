/*
 * Plays Adventure past the bosses of levels 3 and 4 into the boss stage. There, bosses of kinds 21
 * to 24 come one after another, and the test then checks the congratulations (mode 8), the ending
 * (mode 9) and the return to the menu with no key press.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import main.WitchCanvas;

import static main.Phone.*;
import static unnamed.Play.*;

public class BossStageTest {
	@Test
	public void stageFiveBringsTheFourBossesThenTheCongratulationsAndTheEnding() {
		final GameScreen s = quietFlight(adventure(false));
		shield(s);
		bossGone(s, 3);
		nextStage(s);
		bossGone(s, 4);
		nextStage(s);
		waitFor("the boss stage in the HUD", () -> shows("/assets/persist/bossstage.png", 10, 10));
		for (int kind = 21; kind <= 24; kind++) {
			// The boss kind maps to a level: kind 21 on level 5 up to kind 24 on level 8.
			final int level = kind - 16;
			waitFor("level " + level, () -> s.level == level && s.mode < 2);
			betweenFrames(() -> s.phaseCounter = 750);
			BossTest.beat(s, kind);
		}
		waitFor("the congratulations", () -> s.mode == 8 && shows("/assets/persist/congrats.png", 100, 50));
		key(Canvas.FIRE);
		waitFor("the ending", () -> s.mode == 9 && shows("/assets/persist/ending.png", 160, 120));
		waitFor("the main menu by itself", () -> WitchCanvas.state == 0 && shows("/assets/screen/title.png", 200, 50));
	}
}
