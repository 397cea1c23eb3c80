package unnamed;

/* The same in the Endless mode, which has its own copy of it. */
public class EndlessPauseTest extends PauseTest {
	protected GameScreen play(boolean sound) {
		return Play.endless(sound);
	}

	/* The Endless art set has the play again button where Adventure has continue. */
	protected String resumeButton() {
		return "/assets/persist/b_playagain_on.png";
	}
}
