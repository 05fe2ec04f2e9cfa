/*
 * Value node that FinderValue.assign places in a target's sources with the assigned value as its
 * own source; it prints as = followed by its sources joined by commas, for example =x.
 */
package flowcheck.stmt;

import java.util.stream.Collectors;

/**
 * value for assignment
 */
public class FinderValueAssignment extends FinderValue {
	private static final long serialVersionUID = 1341807702964275994L;

	public FinderValueAssignment(FinderMethodValues owner) {
		super(owner);
	}

	@Override
	public String toString() {
		return "=" + getSources().stream().map(Object::toString).collect(Collectors.joining(","));
	}
}
