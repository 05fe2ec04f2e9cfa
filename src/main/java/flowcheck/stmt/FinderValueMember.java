/*
 * Value node for a member access selected by a name predicate. FinderValue.ref creates it with the
 * accessed value as its source, and it prints as m(...) around the predicate.
 */
package flowcheck.stmt;

import flowcheck.decl.FinderTypeDecl;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class FinderValueMember extends FinderValue  {
	private static final long serialVersionUID = 8624375686191142474L;

	protected FinderTypeDecl.NamePredicate name;

	public FinderValueMember(FinderMethodValues owner, FinderTypeDecl.NamePredicate name) {
		super(owner);
		this.name = name;
	}


	/**
	 * The string is compiled as a regular expression at construction, so a malformed pattern
	 * throws PatternSyntaxException here.
	 */
	public FinderValueMember(FinderMethodValues owner, String name) {
		this(owner, new FinderTypeDecl.NameRegex(Pattern.compile(name)));
	}
	public Predicate<String> getName() {
		return name;
	}
	@Override
	public String toString() {
		return "m(" + name + ")";
	}
}
