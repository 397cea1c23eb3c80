/*
 * Tests the five cat variants the witch can pick up on the Adventure screen, as well as hits,
 * safety time and landing on platforms. One flight is shared; before each test the witch drops her
 * items and waits at the bottom without protection. EndlessItemsTest reruns the tests on Endless.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class ItemsTest {
	static GameScreen s;

	@BeforeClass
	public static void fly() {
		s = quietFlight(adventure(false));
	}

	@Before
	public void emptyHandedAtTheBottom() {
		betweenFrames(() -> s.player.takeItems());
		// y 209 is where the witch rests at the bottom; waiting for invulnerability to end keeps
		// one test's hit or rapid speed from carrying into the next.
		waitFor("the witch at the bottom, unprotected", () -> s.player.getY() == 209 && !s.player.isInvulnerable());
	}

	private static void pick(final int variant) {
		// Puts a cat of the variant at Play.near offsets 4 and 0, touching the witch, and waits
		// until it leaves bullets.
		final Actor cat = near(s, () -> new Collectible(s.worldLayers, 0, variant), 4, 0, s.bullets);
		waitFor("the cat picked up", () -> !s.bullets.contains(cat));
	}

	@Test
	public void catsArePickedUpOnTouchForPointsAndThreeAreCarried() {
		int total = s.player.getTotal();
		for (int i = 0; i < 4; i++)
			pick(0);
		// Four cats give at least 100 points each, yet only the first three slots of what
		// takeItems returns are checked as filled.
		assertTrue(s.player.getTotal() >= total + 400);
		final Collectible[][] carried = new Collectible[1][];
		betweenFrames(() -> carried[0] = s.player.takeItems());
		for (int i = 0; i < 3; i++)
			assertNotNull(carried[0][i]);
	}

	@Test
	public void slowMotionHalvesTheFrameRate() {
		pick(1);
		assertTrue(s.isSlowMotion());
		long start = System.currentTimeMillis();
		int x = scrollX(s);
		pause(1000);
		int frames = (scrollX(s) - x) / 4;
		// The scroll moves 4 px a frame, so frames = distance / 4; at 64 ms or more per frame,
		// 1000 ms allow at most 1000 / 64 + 1 = 16 frames.
		assertTrue(frames + " frames", frames <= (System.currentTimeMillis() - start) / 64 + 1);
	}

	@Test
	public void rapidSpeedTriplesTheScrollAndProtects() {
		pick(2);
		// The speed of 12 is three times the 4 px frame step, so the scroll only ever moves in
		// steps of 12.
		assertEquals(12, s.player.getSpeed());
		assertTrue(s.player.isInvulnerable());
		int x = scrollX(s);
		pause(300);
		assertEquals(0, (scrollX(s) - x) % 12);
	}

	@Test
	public void fireballsExplodeAnEnemyHitEnoughTimesForPoints() {
		pick(3);
		final Actor pumpkin = near(s, () -> {
			Enemy enemy = new Enemy(s.worldLayers, 0, 0);
			enemy.kind = 11;
			// This kind 11 enemy survives at least one fireball; the witch must not touch it, so
			// her items stay.
			enemy.ttl = 2;
			return enemy;
		}, 200, 6, s.enemies);
		final int total = s.player.getTotal();
		waitFor("fireballs", () -> !s.flyers.isEmpty());
		waitFor("the explosion", () -> !s.enemies.contains(pumpkin));
		assertFalse(s.explosions.isEmpty());
		assertTrue(s.player.getTotal() >= total + 50);
		assertTrue("not touched", s.player.hasItems());
	}

	@Test
	public void theMagnetPullsItemsNear() {
		pick(4);
		final int total = s.player.getTotal();
		final Actor cat = near(s, () -> new Collectible(s.worldLayers, 0, 0), 100, -60, s.bullets);
		waitFor("the cat pulled in", () -> !s.bullets.contains(cat));
		assertTrue(s.player.getTotal() >= total + 100);
	}

	@Test
	public void aHitDropsTheItemsAndGivesAMomentOfSafety() {
		pick(0);
		pick(3);
		// An enemy touching the witch knocks her items away and leaves her invulnerable, and a
		// second one in that time must not reach the end modes of 7 and above.
		near(s, () -> new Enemy(s.worldLayers, 0, 3), 4, 10, s.enemies);
		waitFor("the items dropped", () -> !s.player.hasItems());
		assertTrue(s.player.isInvulnerable());
		near(s, () -> new Enemy(s.worldLayers, 0, 3), 4, 10, s.enemies);
		pause(300);
		assertTrue("no game over while safe", s.mode < 7);
	}

	@Test
	public void theWitchLandsOnAPlatformFromAbove() {
		press(Canvas.UP);
		waitFor("the witch up", () -> s.player.getY() < 100);
		release(Canvas.UP);
		final Obstacle platform = (Obstacle) near(s, () -> new Obstacle(s.worldLayers, 0, 1, 1), 20, 42, s.obstacles);
		assertEquals(1, platform.getState());
		// Landing holds the witch at the platform's y + 3 - 37, so a platform at 150 keeps her at
		// 116.
		waitFor("the witch to land", () -> s.player.getY() == platform.getY() + 3 - 37);
		assertTrue(s.mode < 7);
	}
}
