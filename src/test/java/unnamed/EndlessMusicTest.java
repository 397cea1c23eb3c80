package unnamed;

/* The same in the Endless mode, which has its own copy of it. */
public class EndlessMusicTest extends MusicTest {
	protected GameScreen play(boolean sound) {
		return Play.endless(sound);
	}
}
