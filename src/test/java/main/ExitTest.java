/*
 * Chooses Exit from the main menu and checks that the game shuts down: another MIDlet becomes
 * current, the canvas loop flag is off, and StageLoader's sprites, menu art and music are all
 * dropped.
 */
package main;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;
import static main.Phone.*;

public class ExitTest {
	@Test
	public void exitStopsTheLoopDropsTheArtAndDestroysTheMidlet() {
		startAtMenu(false);
		// From Play, one UP wraps the cursor round to Exit.
		key(Canvas.UP);
		press(Canvas.FIRE);
		waitFor("the MIDlet to leave", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertFalse("the loop stops", canvas.running);
		assertNull(StageLoader.sprites);
		assertNull(StageLoader.menuImages);
		assertNull(StageLoader.music);
	}
}
