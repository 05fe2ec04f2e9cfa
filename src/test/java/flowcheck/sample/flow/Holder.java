package flowcheck.sample.flow;

/**
 * Sample with several getter candidates for one field, and a static field with its getter.
 */
public class Holder {
	int value;
	static int visitors;

	public int getValueOrZero() {
		return 0;
	}

	int fetch() {
		return value;
	}

	public int getValue() {
		return this.value;
	}

	public int value() {
		return value;
	}

	int level() {
		return switch (value) {
			case 0 -> 1;
			default -> {
				yield 2;
			}
		};
	}

	public static int getVisitors() {
		return visitors;
	}
}
