package flowcheck.stmt;

/**
 * Made by valueOr: each source is an alternative, and the paths walk them one at a time.
 */
public class FinderValueSelection extends FinderValue {
	private static final long serialVersionUID = -2284175390267711563L;

	public FinderValueSelection(FinderMethodValues owner) {
		super(owner);
	}
	@Override
	public String toString() {
		return "or" + getSources();
	}
}
