/*
 * Plays a first start through the splash (state -1) and the sound question (state 7), where DOWN
 * moves the cursor to No and FIRE confirms it. It then checks that the game created the record
 * store with five records, and that the four score records each hold four zero bytes.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;
import static main.Phone.*;

public class FirstRunTest {
	@Test
	public void splashThenSoundQuestionThenTheStoreIsCreatedWithZeros() throws Exception {
		start();
		waitFor("the splash screen", () -> WitchCanvas.state == -1 && shows("/assets/screen/agate-splash.png", 160, 120));
		waitFor("want sound?", () -> shows("/assets/screen/wantsound.png", 160, 60));
		assertEquals(7, WitchCanvas.state);
		key(Canvas.DOWN);
		waitFor("the cursor on No", () -> shows("/assets/screen/hovercat.png", 110, 131));
		key(Canvas.FIRE);
		waitFor("the main menu", () -> WitchCanvas.state == 0 && shows("/assets/screen/title.png", 200, 50));
		assertFalse("No turns the sound off", WitchCanvas.soundOn);
		// Passing false means the open fails if the game did not create the store itself.
		RecordStore store = RecordStore.openRecordStore("sexywitch", false);
		assertEquals(5, store.getNumRecords());
		for (int id = 1; id <= 4; id++)
			assertArrayEquals(new byte[4], store.getRecord(id));
		assertEquals(0, WitchCanvas.highScore);
		assertEquals("", WitchCanvas.playerName);
	}
}
