package unnamed;

import org.junit.BeforeClass;

import static unnamed.Play.*;

/* The same scenery change in the Endless mode, which has its own copy of it. */
public class EndlessRapidSceneryChangeTest extends RapidSceneryChangeTest {
	@BeforeClass
	public static void fly() {
		s = quietFlight(endless(false));
	}
}
