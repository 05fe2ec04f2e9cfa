/*
 * Sample methods for the data-flow checks, each built around one shape. The shapes include
 * constant and widened returns, a field write, calls, a conditional, lambdas and method
 * references, switch expressions and loops.
 */
package flowcheck.sample.flow;

import java.util.List;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.ToIntBiFunction;

/**
 * Sample code for the data-flow checks.
 */
public class Flow {
	int count;
	String name;

	public int echo(int a, int b) {
		return a;
	}

	public long answer() {
		return 42;
	}

	public double ratio() {
		// A float literal widened to double, so the result is the float nearest 0.1, not the
		// double 0.1.
		return 0.1f;
	}

	public void setCount(int c) {
		this.count = c;
	}

	public String call(String s) {
		return s.concat("x");
	}

	public Flow make() {
		return new Flow();
	}

	public int pick(boolean b, int x) {
		int y = b ? x : 7;
		return y;
	}

	public int guarded(int x) {
		check(x);
		return count;
	}

	void check(int x) {
	}

	public IntUnaryOperator adder() {
		return v -> v + 1;
	}

	public IntUnaryOperator twice() {
		return Flow::doubled;
	}

	static int doubled(int n) {
		return n * 2;
	}

	public double rate(int t) {
		return switch (t) {
			case 1 -> 0.75;
			default -> 0.125;
		};
	}

	public Function<Flow, String> label() {
		// Unbound reference: the Flow passed to apply becomes the receiver of plainLabel.
		return Flow::plainLabel;
	}

	String plainLabel() {
		return name + "?";
	}

	public int total(List<Holder> items) {
		int t = 0;
		for (Holder it : items) {
			t += it.value;
		}
		return t;
	}

	public int drain(int n) {
		// The body runs before the test. Example: drain(8) counts 7 and 6, continuing both times,
		// then returns 5.
		do {
			n--;
			if (n > 5)
				continue;
			return n;
		} while (n > 0);
		return 0;
	}

	interface Pricer {
		String toString();

		int price(int x);
	}

	public Pricer pricer() {
		return Flow::doubled;
	}

	public ToIntBiFunction<Tier, Integer> scale() {
		// Unbound reference: the Tier argument is the receiver, and the Integer is unboxed to k.
		return Tier::scaled;
	}

	enum Tier {
		GOLD;

		int scaled(int k) {
			return k * 4;
		}
	}
}
