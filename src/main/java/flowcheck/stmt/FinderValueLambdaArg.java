/*
 * Value node identified by an index and a depth, both fixed at construction; index 1 at depth 0
 * prints as lambda_arg$1_0.
 */
package flowcheck.stmt;

public class FinderValueLambdaArg extends FinderValue{
	private static final long serialVersionUID = 7580373897885725751L;
	protected int index;
	protected int depth;
	public FinderValueLambdaArg(FinderMethodValues owner, int index, int depth) {
		super(owner);
		this.index = index;
		this.depth = depth;
	}
	public int getIndex() {
		return index;
	}
	public int getDepth() {
		return depth;
	}

	public String toString() {
		return "lambda_arg$" + index + "_" + depth;
	}
}
