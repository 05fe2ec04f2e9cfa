/*
 * Value node that adds no state of its own and prints as *.
 */
package flowcheck.stmt;

public class FinderValueAny extends FinderValue  {
	private static final long serialVersionUID = -7032004599206843927L;

	public FinderValueAny(FinderMethodValues owner) {
		super(owner);
	}
	@Override
	public String toString() {
		return "*";
	}
}
