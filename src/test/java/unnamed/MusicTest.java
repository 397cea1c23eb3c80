/*
 * With sound on, follows StageLoader.music through one game. The music is started in play,
 * PREFETCHED while paused and started again on FIRE, replaced by stage 2's player, and PREFETCHED
 * after game over. EndlessMusicTest reruns the test through play().
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import main.StageLoader;

import static org.junit.Assert.*;
import static main.Phone.*;
import static unnamed.Play.*;

public class MusicTest {
	protected GameScreen play(boolean sound) {
		return adventure(sound);
	}

	@Test
	public void withSoundOnTheStageMusicPlaysStopsOnPauseAndGameOverAndChangesWithTheStage() {
		final GameScreen s = quietFlight(play(true));
		final Player first = StageLoader.music;
		assertEquals(Player.STARTED, first.getState());
		// In the MIDP media API a stopped player falls back from STARTED to PREFETCHED.
		hideAndShow();
		assertEquals(Player.PREFETCHED, first.getState());
		key(Canvas.FIRE);
		waitFor("the music again", () -> first.getState() == Player.STARTED);
		bossGone(s, 1);
		waitFor("the next stage's music to load", () -> s.mode == 4 && StageLoader.music != first);
		// While mode 4 loads the next stage the old music keeps playing, and it is closed only
		// after the switch.
		assertEquals(Player.STARTED, first.getState());
		nextStage(s);
		waitFor("stage 2's music", () -> StageLoader.music.getState() == Player.STARTED && first.getState() == Player.CLOSED);
		hitEmptyHanded(s);
		assertEquals(Player.PREFETCHED, StageLoader.music.getState());
	}
}
