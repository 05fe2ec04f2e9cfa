package flowcheck.sample.flow;

import java.util.function.IntUnaryOperator;

/**
 * Sample code for the data-flow checks.
 */
public class Flow {
	int count;

	public int echo(int a, int b) {
		return a;
	}

	public long answer() {
		return 42;
	}

	public double ratio() {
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
}
