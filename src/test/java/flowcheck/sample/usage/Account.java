package flowcheck.sample.usage;

import java.util.Map;

/**
 * Sample class for the report, save and load, DOT export and reflection.
 */
public class Account {
	public static final int LIMIT = 100;
	int balance;
	Map<String, ?> tags;

	public Account() {
	}

	public Account(int balance) {
		this.balance = balance;
	}

	public int getBalance() {
		return balance;
	}

	public void deposit(int amount) {
		balance = balance + amount;
	}

	public static int twice(int x) {
		return x * 2;
	}

	public static class Entry {
		String note = "open";
	}
}
