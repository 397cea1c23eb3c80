/*
 * Writes the four score records and the name record into the store while the sound question waits.
 * It then answers by taps and checks that the menu's statics hold the saved values.
 */
package main;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;
import static main.Phone.*;

public class StoredRecordsTest {
	@Test
	public void tapsAnswerYesAndTheSavedRecordsAreRead() throws Exception {
		start();
		waitFor("want sound?", () -> WitchCanvas.state == 7);
		RecordStore store = RecordStore.openRecordStore("sexywitch", true);
		int[] saved = {1234, 567, 89, 10};
		for (int i = 0; i < 4; i++)
			store.addRecord(new byte[] {0, 0, (byte) (saved[i] >> 8), (byte) saved[i]}, 0, 4);
		// The fifth record holds the player name's bytes.
		store.addRecord("0812".getBytes(), 0, 4);
		store.closeRecordStore();
		// A tap on an unselected answer only moves the cursor, so the state stays 7 until a second
		// tap lands on the selected Yes.
		tap(150, 125);
		waitFor("a tap on No to select it", () -> shows("/assets/screen/hovercat.png", 110, 131));
		assertEquals(7, WitchCanvas.state);
		tap(150, 100);
		waitFor("a tap on Yes to select it", () -> shows("/assets/screen/hovercat.png", 110, 101));
		assertEquals(7, WitchCanvas.state);
		tap(150, 100);
		waitFor("the main menu", () -> WitchCanvas.state == 0);
		assertTrue("Yes turns the sound on", WitchCanvas.soundOn);
		assertEquals(1234, WitchCanvas.highScore);
		assertEquals(567, WitchCanvas.advScore);
		assertEquals(89, WitchCanvas.bestStage);
		assertEquals(10, WitchCanvas.endScore);
		assertEquals("0812", WitchCanvas.playerName);
	}
}
