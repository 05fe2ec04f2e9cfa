package flowcheck.sample.flow;

/**
 * Sample with several getter candidates for one field.
 */
public class Holder {
	int value;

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
}
