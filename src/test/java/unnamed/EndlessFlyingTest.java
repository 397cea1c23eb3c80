package unnamed;

import org.junit.BeforeClass;

import static unnamed.Play.*;

/* The same play in the Endless mode, which has its own copy of it. */
public class EndlessFlyingTest extends FlyingTest {
	@BeforeClass
	public static void fly() {
		// It hides FlyingTest's setup, so its tests fly in Endless.
		s = quietFlight(endless(false));
	}
}
