/*
 * Works the main menu, the about pages and the mode screen with keys and taps. It judges the
 * cursor by which highlighted button art shows at known points. All tests share one game started
 * once at the menu with sound off, and each ends back in state 0.
 */
package main;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static main.Phone.*;

public class MenuTest {
	@BeforeClass
	public static void toTheMenu() {
		startAtMenu(false);
	}

	/**
	 * Polls until the pixel at (x, y) matches the art's colour, with the art path used as the
	 * failure message.
	 */
	private static void seen(final String art, final int x, final int y) {
		waitFor(art, () -> shows(art, x, y));
	}

	@Test
	public void mainMenuMovesWithUpDownAndTapsSelectThenChoose() {
		seen("/assets/screen/b_play_on.png", 170, 133);
		key(Canvas.DOWN);
		seen("/assets/screen/b_about_on.png", 190, 172);
		key(Canvas.UP);
		key(Canvas.UP);
		// Menu order is Play, About, Exit: two UPs from About pass Play and wrap to Exit, and DOWN
		// from Exit wraps back to Play.
		seen("/assets/screen/b_exit_on.png", 190, 201);
		key(Canvas.DOWN);
		seen("/assets/screen/b_play_on.png", 170, 133);
		// A tap on an unselected button only selects it, so the state stays 0; a second tap on the
		// selected button opens the about pages in state 2.
		tap(200, 180);
		seen("/assets/screen/b_about_on.png", 190, 172);
		assertEquals(0, WitchCanvas.state);
		tap(200, 180);
		waitFor("the about pages", () -> WitchCanvas.state == 2);
		key(Canvas.FIRE);
		waitFor("fire back to the menu", () -> WitchCanvas.state == 0);
		seen("/assets/screen/b_play_on.png", 170, 133);
	}

	@Test
	public void aboutPagesTurnWithLeftRightAndTapsAndBackReturns() {
		// Assumes the cursor starts on Play, so DOWN then FIRE opens About.
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		seen("/assets/screen/p1_instruction.png", 150, 100);
		key(Canvas.RIGHT);
		seen("/assets/screen/p2_instruction.png", 150, 100);
		// Two LEFTs from page 2 stop at page 1 instead of wrapping to the credits.
		key(Canvas.LEFT);
		key(Canvas.LEFT);
		seen("/assets/screen/p1_instruction.png", 150, 100);
		// Each tap in the page area turns one page forward, so two taps go from page 1 to page 3.
		tap(150, 100);
		tap(150, 100);
		seen("/assets/screen/p3_instruction.png", 150, 100);
		key(Canvas.RIGHT);
		seen("/assets/screen/p4_about.png", 150, 100);
		// From page 4, two RIGHTs and a tap still end on page 5, so the last page does not wrap
		// either.
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		tap(150, 100);
		seen("/assets/screen/p5_credits.png", 150, 100);
		assertEquals("the credits are the last page", 6, WitchCanvas.state);
		// On the credits, one tap near the bottom returns at once, with no first tap to select.
		tap(150, 215);
		waitFor("the back button", () -> WitchCanvas.state == 0);
	}

	@Test
	public void playShowsTheModesAndBackReturns() {
		key(Canvas.FIRE);
		waitFor("the mode screen", () -> WitchCanvas.state == 8);
		seen("/assets/screen/selectmode.png", 150, 40);
		seen("/assets/screen/b_adv_on.png", 30, 78);
		key(Canvas.DOWN);
		seen("/assets/screen/b_endless_on.png", 30, 137);
		key(Canvas.DOWN);
		seen("/assets/screen/b_back_on.png", 60, 191);
		key(Canvas.FIRE);
		waitFor("back to the menu", () -> WitchCanvas.state == 0);
		// A single tap on Play, already selected after Back, opens the mode screen. There, the
		// first tap on Back only selects it.
		tap(200, 140);
		waitFor("a tap on the selected Play", () -> WitchCanvas.state == 8);
		tap(100, 200);
		seen("/assets/screen/b_back_on.png", 60, 191);
		tap(100, 200);
		waitFor("a tap on the selected Back", () -> WitchCanvas.state == 0);
	}
}
