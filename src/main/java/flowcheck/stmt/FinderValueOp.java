/*
 * Value node for an operation or call selected by a name predicate. FinderValue.call creates it
 * with the receiver and arguments as sources, and it prints as op(...) around the predicate.
 */
package flowcheck.stmt;

import flowcheck.decl.FinderTypeDecl;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class FinderValueOp extends FinderValue {
	private static final long serialVersionUID = -6010364796334237663L;
	protected FinderTypeDecl.NamePredicate name;
	public FinderValueOp(FinderMethodValues owner, String name) {
		// Compiles the name as a regular expression, so the op constants of FinderValue can be
		// passed directly.
		this(owner, new FinderTypeDecl.NameRegex(Pattern.compile(name)));
	}
	public FinderValueOp(FinderMethodValues owner, FinderTypeDecl.NamePredicate name) {
		super(owner);
		this.name = name;
	}
	public Predicate<String> getName() {
		return name;
	}
	@Override
	public String toString() {
		return "op(" + name + ")";
	}
}
