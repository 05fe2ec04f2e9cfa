package flowcheck.sample.decl.billing;

/**
 * A class whose simple name is also used in another package, holding a nested class.
 */
public class Meter {
	public static int rate() {
		return 1;
	}

	static class Entry {
	}
}
