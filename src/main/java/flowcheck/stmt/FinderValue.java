/*
 * Represents a node in a graph of value patterns owned by a FinderMethodValues. Each value lists
 * the sources it depends on and the values assigned into it. The builder methods create linked
 * nodes and return either the new node (call, ref, lambdaMaybe) or the receiver (depend, assign,
 * cflow), so patterns are written as chains such as valueThis().ref(field). check registers a
 * value with its owner, and mask and unmask spread a flag through the sources and assigns
 * reachable from a value. The op constants are regular-expression fragments for operation names;
 * for example, opNew matches $new.Foo and captures Foo.
 */
package flowcheck.stmt;

import flowcheck.decl.FinderFieldDecl;
import flowcheck.decl.FinderMethodDecl;
import flowcheck.decl.FinderPackage;
import flowcheck.decl.FinderTypeDecl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FinderValue
		implements
		Serializable {
	private static final long serialVersionUID = 3678702753710283780L;
	protected FinderMethodValues owner;
	/**
	 * Both lists stay null until first used; the getters turn null into an empty list.
	 */
	protected List<FinderValue> sources = null;
	protected List<FinderValue> assigns = null;
	protected String message;
	/**
	 * Null means not yet set; propagation from another value's mask or unmask never overwrites a
	 * value that is already set.
	 */
	protected Boolean mask;


	public static final String opNewHead = "\\$new";
	public static final String opNewArrayHead = "\\$new\\[]";
	public static final String opCastHead = "\\$cast";
	public static final String opInstanceofHead = "\\$instanceof";
	public static final String opAssert = "\\$assert";
	public static final String opReturn = "\\$return";
	public static final String opThrow = "\\$throw";

	public static final String opNew = opNewHead + "\\.(.*)";
	public static final String opNewArray = opNewArrayHead + "\\.(.*)";
	public static final String opConditional = "\\$if";
	public static final String opCast = opCastHead + "\\.(.*)";
	public static final String opInstanceof = opInstanceofHead + "\\.(.*)";
	public static final String opArray = "\\$\\[]";
	// member reference
	public static final String opMemberRef = "\\$::(.*)";
	public static final String opLambda = "\\$lambda";

	public static String opTypePattern(String op, String type) {
		// Requires op, optionally followed by more dot-separated text, then a dot and the literal
		// type at the end: opTypePattern(opNewHead, "Foo") matches $new.Foo and $new.a.Foo but not
		// $new.Foo2.
		return op + "(?:\\..+?|)\\.(" + Pattern.quote(type) + ")$";
	}
	public static final String opInc = "(_ |)\\+\\+";
	public static final String opDec = "(_ |)--";
	public static final String opPlus = Pattern.quote("+");
	public static final String opMinus = Pattern.quote("-");

	public static final String opComplement = Pattern.quote("~");
	public static final String opNot = Pattern.quote("!");

	public static final String opMul = Pattern.quote("*");
	public static final String opDiv = Pattern.quote("/");
	public static final String opRem = Pattern.quote("%");

	public static final String opLShift = Pattern.quote("<<");
	public static final String opRShift = Pattern.quote(">>");
	public static final String opUnsignedRShift = Pattern.quote(">>>");

	public static final String opLT = Pattern.quote("<");
	public static final String opGT = Pattern.quote(">");
	public static final String opLTE = Pattern.quote("<=");
	public static final String opGTE = Pattern.quote(">=");
	public static final String opEq = Pattern.quote("==");
	public static final String opNEq = Pattern.quote("!=");

	public static final String opBitAnd = Pattern.quote("&");
	public static final String opBitXor = Pattern.quote("^");
	public static final String opBitOr = Pattern.quote("|");

	public static final String opAnd = Pattern.quote("&&");
	public static final String opOr = Pattern.quote("||");



	public FinderValue(FinderMethodValues owner) {
		this.owner = owner;
	}
	/**
	 * dependency
	 */
	public FinderValue depend(FinderValue... value) {
		// Each argument passes through use() before being recorded; returns the receiver, so
		// further calls chain on it.
		Arrays.stream(value).map(FinderValue::use).forEach(this::dependValue);
		return this;
	}
	protected void dependValue(FinderValue v) {
		if (sources == null) {
			sources = new ArrayList<>(3);
		}
		sources.add(v.use());
	}
	/**
	 * assignment
	 */
	public FinderValue assign(FinderValue assignedValue) {
		if (assigns == null) {
			assigns = new ArrayList<>(3);
		}
		// The assigned value is kept twice: directly in assigns, and wrapped in a
		// FinderValueAssignment node added to sources, so walks over sources also reach it.
		FinderValue v = assignedValue.use();
		FinderValueAssignment assign = new FinderValueAssignment(owner);
		assign.depend(v);
		depend(assign);
		assigns.add(v);
		return this;
	}
	/**
	 * apply
	 */
	public FinderValue call(String nameRegex, FinderValue... value) {
		// The receiver becomes the op's first source and the arguments follow in order:
		// x.call("get", y) gives an op whose sources are x then y.
		List<FinderValue> args = new ArrayList<>();
		args.add(this);
		args.addAll(Arrays.asList(value));
		FinderValueOp op = new FinderValueOp(owner, nameRegex);
		args.forEach(op::dependValue);
		return op;
	}
	/** @see #call(String, FinderValue...) */
	public FinderValue call(FinderMethodDecl m, FinderValue... value) {
		List<FinderValue> args = new ArrayList<>();
		args.add(this);
		args.addAll(Arrays.asList(value));
		// Same shape, but the op name is tested by a predicate built from the method declaration
		// instead of a regex.
		FinderValueOp op = new FinderValueOp(owner, new FinderPackage.NamePredicateMethodDecl(m));
		args.forEach(op::dependValue);
		return op;
	}
	/**
	 * ref
	 */
	public FinderValue ref(String nameRegex) {
		// Returns a member node whose only source is the receiver; the regex is compiled
		// immediately.
		FinderValueMember m = new FinderValueMember(owner, nameRegex);
		m.depend(this);
		return m;
	}
	/** @see #ref(String) */
	public FinderValue ref(FinderFieldDecl fld) {
		FinderValueMember m = new FinderValueMember(owner, new FinderPackage.NamePredicateFieldDecl(fld));
		m.depend(this);
		return m;
	}
	public FinderValue lambdaMaybe() {
		return new FinderValueLambdaMaybe(owner).depend(this);
	}
	public FinderValue cflow(FinderValue next) {
		// Adds a control-flow node depending on next to the receiver's sources and returns the
		// receiver, unlike call and ref.
		FinderValueControlFlow c = new FinderValueControlFlow(owner);
		c.depend(next);
		depend(c);
		return this;
	}
	/**
	 * Gives the value to record wherever this value is used as a dependency; here it is the value
	 * itself.
	 */
	public FinderValue use() {
		return this;
	}
	public List<FinderValue> getSources() {
		if (sources == null) {
			return Collections.emptyList();
		}
		return sources;
	}
	public boolean isAssignment() {
		return !getAssigns().isEmpty();
	}
	public List<FinderValue> getAssigns() {
		if (assigns == null) {
			return Collections.emptyList();
		}
		return assigns;
	}
	/**
	 * check
	 */
	public FinderValue check() {
		return check("");
	}
	public FinderValue check(String message) {
		// A value without an owner only gets its message.
		if (owner != null) {
			owner.add(this);
		}
		this.message = message;
		return this;
	}
	public String getMessage() {
		return message;
	}

	public FinderValue message(String msg) {
		this.message = msg;
		return this;
	}
	/**
	 * check mask
	 */
	public FinderValue mask() {
		mask = true;
		// Sets this value to true outright, then fills in true only where mask is still null
		// across everything reachable through sources and assigns.
		maskIfUndefined(new HashSet<>(), true);
		return this;
	}
	protected void maskIfUndefined(Set<FinderValue> visited, boolean v) {
		// The visited set stops the walk on cycles and on values reached twice.
		if (visited.contains(this)) {
			return;
		}
		visited.add(this);
		// The walk continues through values already set, so their unset sources still get v: if b
		// was unmasked and is a source of a, a.mask() leaves b false but marks b's unset sources
		// true.
		if (this.mask == null) {
			mask = v;
		}
		getSources()
				.forEach(sv -> sv.maskIfUndefined(visited, v));
		getAssigns()
				.forEach(sv -> sv.maskIfUndefined(visited, v));
	}
	public FinderValue unmask() {
		mask = false;
		maskIfUndefined(new HashSet<>(), false);
		return this;
	}
	public boolean isMask() {
		if (mask == null) {
			return false;
		}
		return mask;
	}

	/**
	 * The lazy first group splits at the first dot after $: $new.java.util.List gives op new and
	 * type java.util.List.
	 */
	static Pattern opPredicatePattern = Pattern.compile("\\$(.*?)\\.(.*)");
	/**
	 * Tests an operation name of the form $op.type by checking the two parts with separate
	 * predicates; names not of that form fail.
	 */
	public static class NamePredicateOp implements FinderTypeDecl.NamePredicate {
		protected FinderTypeDecl.NamePredicate op;
		protected FinderTypeDecl.NamePredicate type;
		public NamePredicateOp(FinderTypeDecl.NamePredicate op, FinderTypeDecl.NamePredicate type) {
			this.op = op;
			this.type = type;
		}
		@Override
		public boolean test(String s) {
			Matcher m = opPredicatePattern.matcher(s);
			if (m.matches()) {
				String opValue = m.group(1);
				String typeValue = m.group(2);
				return op.test(opValue) && type.test(typeValue);
			}
			return false;
		}
		public String toString() {
			return "\\$" + op + "." + type;
		}
	}
}
