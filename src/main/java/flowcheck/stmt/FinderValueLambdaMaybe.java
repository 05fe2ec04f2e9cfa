/*
 * Value node created by FinderValue.lambdaMaybe with the receiver as its source; it prints as
 * lambda().
 */
package flowcheck.stmt;

public class FinderValueLambdaMaybe extends FinderValue {
	private static final long serialVersionUID = 1163604688061153540L;

	public FinderValueLambdaMaybe(FinderMethodValues owner) {
		super(owner);
	}
	@Override
	public String toString() {
		return "lambda()";
	}
}
