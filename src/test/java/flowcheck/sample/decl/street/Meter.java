package flowcheck.sample.decl.street;

/**
 * A class whose simple name is also used in another package.
 */
public class Meter {
	public static int rate() {
		return 2;
	}
}
