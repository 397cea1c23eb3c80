/*
 * Tests how enemies come and act on the Adventure screen: at random in the normal game, as
 * shooters firing at the witch, and as a wave of two flyers. One shielded flight is shared, and
 * each test starts with no enemies; EndlessEnemiesTest reruns the tests on Endless.
 */
package unnamed;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class EnemiesTest {
	/**
	 * Set once per class by fly; EndlessEnemiesTest's fly has the same name, so under JUnit 4 it
	 * shadows this one and only the Endless flight is set up there.
	 */
	static GameScreen s;

	@BeforeClass
	public static void fly() {
		s = quietFlight(adventure(false));
		shield(s);
	}

	@Before
	public void noEnemiesAround() {
		// Each sprite and attachment also leaves worldLayers, so removed enemies are no longer
		// drawn.
		betweenFrames(() -> {
			for (Object enemy : s.enemies.toArray()) {
				s.worldLayers.remove(((Enemy) enemy).getSprite());
				if (((Enemy) enemy).hasAttachment())
					s.worldLayers.remove(((Enemy) enemy).getAttachment());
			}
			s.enemies.removeAllElements();
		});
	}

	/**
	 * Records the enemies present at the call, then waits for one of the kind that is new; if
	 * several appear in one poll, the last one found is returned.
	 */
	private static Enemy next(final int kind) {
		final Set old = new HashSet(s.enemies);
		final Enemy[] found = new Enemy[1];
		waitFor("an enemy of kind " + kind, () -> {
			for (Object enemy : s.enemies.toArray())
				if (((Enemy) enemy).getKind() == kind && !old.contains(enemy))
					found[0] = (Enemy) enemy;
			return found[0] != null;
		});
		return found[0];
	}

	/* Frames between two enemies coming by chance in the normal game at a stage. */
	private static int enemyGap(final int level) {
		// Enemies already on screen count as seen, so only new spawns are timed.
		final Set seen = new HashSet(s.enemies);
		betweenFrames(() -> {
			s.level = level;
			s.mode = 0;
			// Every nextFloat roll returns 0.1, so the gap between spawns depends only on the
			// stage.
			GameScreen.random = new Random() {
				public float nextFloat() {
					return 0.1f;
				}
			};
		});
		int first = spawnFrame(seen);
		int gap = spawnFrame(seen) - first;
		// Restores Play's QUIET random for the other tests.
		GameScreen.random = QUIET;
		return gap;
	}

	private static int spawnFrame(final Set seen) {
		waitFor("an enemy by chance", () -> {
			boolean spawned = false;
			for (Object enemy : s.enemies.toArray())
				spawned |= ((Enemy) enemy).getKind() > 10 && ((Enemy) enemy).getKind() < 17 && seen.add(enemy);
			return spawned;
		});
		// The witch's frameCount serves as the clock, so the gap is in frames.
		return s.player.frameCount;
	}

	@Test
	public void enemiesAndObstaclesComeByChanceAndEnemiesMoreOftenAtHigherStages() {
		int obstacles = s.obstacles.size();
		int gap = enemyGap(1);
		assertTrue(gap + " frames at stage 1", gap >= 48 && gap <= 62);
		assertTrue("obstacles between them", s.obstacles.size() > obstacles);
		gap = enemyGap(3);
		assertTrue(gap + " frames at stage 3", gap <= 30);
	}

	@Test
	public void shootersFireAtTheWitch() {
		near(s, () -> {
			// A kind 14 enemy placed by Play.near at offsets 200 and -100 must fire a kind 9 shot
			// that falls more than 30 px.
			Enemy trap = new Enemy(s.worldLayers, 0, 0);
			trap.kind = 14;
			return trap;
		}, 200, -100, s.enemies);
		final Enemy shot = next(9);
		final int start = shot.getY();
		waitFor("the shot aimed down at the witch", () -> shot.getY() > start + 30);
		near(s, () -> {
			Enemy goblin = new Enemy(s.worldLayers, 0, 0);
			goblin.kind = 16;
			goblin.frameCount = 20;
			return goblin;
		}, 200, -100, s.enemies);
		next(10);
	}

	@Test
	public void aWaveOfTwoFlyersEndsWhenTheyAreGone() {
		betweenFrames(() -> {
			// Mode 1 with phaseCounter 0 starts a wave. By phaseCounter 1 the last two enemies are
			// kinds 17 and 18, the second carrying an attachment.
			s.mode = 1;
			s.phaseCounter = 0;
		});
		waitFor("the wave", () -> s.phaseCounter == 1);
		assertEquals(17, ((Enemy) s.enemies.elementAt(s.enemies.size() - 2)).getKind());
		assertEquals(18, ((Enemy) s.enemies.lastElement()).getKind());
		assertTrue(((Enemy) s.enemies.lastElement()).hasAttachment());
		// The wait allows 20 s instead of the default 10; mode 0 returns with the enemy list
		// empty.
		waitFor("the wave to pass", 20000, () -> s.mode == 0);
		assertTrue(s.enemies.isEmpty());
	}
}
