package example;

/**
 * A counter, the code that the example's test checks.
 */
public class Counter {
	private int count;

	public int getCount() {
		return count;
	}

	public void increment() {
		count = count + 1;
	}
}
