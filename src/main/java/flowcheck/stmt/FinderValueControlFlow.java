package flowcheck.stmt;

/**
 * Made by cflow: its source is looked for at any node that runs before the matched one.
 */
public class FinderValueControlFlow extends FinderValue {
	private static final long serialVersionUID = 5190370682465291047L;

	public FinderValueControlFlow(FinderMethodValues owner) {
		super(owner);
	}
	@Override
	public String toString() {
		return "cflow";
	}
}
