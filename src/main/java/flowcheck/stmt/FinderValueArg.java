/*
 * Value node that refers to one argument of a method declaration and prints as arg(...) around
 * that argument's string form.
 */
package flowcheck.stmt;

import flowcheck.decl.FinderMethodDecl;

import java.io.Serializable;

public class FinderValueArg extends FinderValue  implements Serializable {
	private static final long serialVersionUID = 3035193477689489586L;
	protected FinderMethodDecl.FinderArgument argument;

	public FinderValueArg(FinderMethodValues owner, FinderMethodDecl.FinderArgument argument) {
		super(owner);
		this.argument = argument;
	}
	public FinderMethodDecl.FinderArgument getArgument() {
		return argument;
	}

	@Override
	public String toString() {
		return "arg(" + argument + ")";
	}
}
