/*
 * Describes a pattern for matching a method or constructor: a name predicate, bitmasks of
 * modifiers that must be set or cleared, a return type and an argument list. The fluent setters
 * change this object and return it. A matched declaration can be attached as a javac MethodTree,
 * which toMethod and toConstructor resolve to a reflective member through FinderBindVisitor and
 * then cache, and invoke calls it. The value builders (valueThis, valueOp and the rest) all
 * forward to the FinderMethodValues created in the constructor. check and report make sure the
 * owner's package trees are bound before they delegate.
 */
package flowcheck.decl;

import com.sun.source.tree.MethodTree;
import com.sun.source.tree.VariableTree;

import flowcheck.stmt.FinderFailureException;
import flowcheck.stmt.FinderMethodValues;
import flowcheck.stmt.FinderValue;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

@SuppressWarnings("serial")
public class FinderMethodDecl implements FinderMethod, Serializable {
	private static final long serialVersionUID = -4018102619837964234L;
	protected FinderType owner;
	protected FinderTypeDecl.NamePredicate name;
	/**
	 * Flags from java.lang.reflect.Modifier that a matching method must have; modifierOff holds
	 * the flags it must not have.
	 */
	protected int modifierOn;
	protected int modifierOff;
	protected FinderType returnType;
	protected boolean exactArguments = false;
	protected List<FinderArgument> arguments = new ArrayList<>();
	/**
	 * The javac tree and the two reflective handles are transient, so after deserialization they
	 * are null, and toMethod or toConstructor throw FinderFailureException until setNode supplies
	 * a tree again.
	 */
	protected transient MethodTree node;
	protected transient Method methodRef;
	protected transient Constructor<?> constructorRef;
	protected FinderMethodValues values;
	protected String inspectionName;
	
	public FinderMethodDecl(FinderType owner, String nameRegex) {
		// The string is compiled as a regex, so an invalid pattern throws PatternSyntaxException
		// here.
		this(owner, new FinderTypeDecl.NameRegex(Pattern.compile(nameRegex)));
	}
	
	public FinderMethodDecl(FinderType owner, FinderTypeDecl.NamePredicate name) {
		this.owner = owner;
		this.name = name;
		// The return type defaults to the owner package's wildcard type, so owner must be non-null
		// for this constructor even though check and report test it for null.
		this.returnType = owner.getOwner().typeAny();
		this.values = new FinderMethodValues(this);
		this.inspectionName = "";
	}
	
	public FinderMethodDecl(FinderType owner, MethodTree node) {
		this(owner, node.getName().toString());
		this.node = node;
	}
	public FinderType getOwner() {
		return owner;
	}
	
	public Predicate<String> getName() {
		return name;
	}
	
	public int getModifierOff() {
		return modifierOff;
	}
	
	public int getModifierOn() {
		return modifierOn;
	}
	public FinderMethodDecl modifierStatic() {
		// Clearing the flag from the off-mask keeps the two masks from both demanding and
		// forbidding STATIC; modifier() and modifierOff() do not do this clearing.
		this.modifierOn |= Modifier.STATIC;
		this.modifierOff &= ~Modifier.STATIC;
		return this;
	}
	
	public Set<Integer> getModifierOnSet() {
		return FinderTypeDecl.getModifierSet(modifierOn);
	}
	
	public Set<Integer> getModifierOffSet() {
		return FinderTypeDecl.getModifierSet(modifierOff);
	}
	
	public List<FinderArgument> getArguments() {
		return arguments;
	}

	public boolean isExactArguments() {
		return exactArguments;
	}

	public FinderType getReturnType() {
		return returnType;
	}

	public void setNode(MethodTree node) {
		this.node = node;
	}

	public MethodTree getNode() {
		return node;
	}
	public Method toMethod() {
		// The resolved Method is cached, so the bind lookup runs at most once while it succeeds;
		// without a cached result a tree is required.
		if (this.methodRef != null) {
			return this.methodRef;
		}
		if (this.node != null) {
			var cls = owner.toClass();
			this.methodRef = new FinderBindVisitor(owner.getOwner()).getBindMethod().findMethod(this.node, cls);
			return this.methodRef;
		} else {
			throw new FinderFailureException(this);
		}
	}
	
	public Object invoke(Object... args) {
		// The method path is taken unless a constructor is already cached, or a tree is bound
		// whose return type is null (javac reports null for constructors) and no Method is cached
		// yet.
		if (this.constructorRef == null && (this.methodRef != null || this.node == null || this.node.getReturnType() != null)) {
			var m = toMethod();
			try {
				m.setAccessible(true);
				if (Modifier.isStatic(m.getModifiers())) {
					return m.invoke(null, args);
				} else {
					// For an instance method the first argument is the receiver, e.g. invoke(obj,
					// 1, 2) calls obj.m(1, 2); with no arguments the index error is caught below
					// and wrapped.
					var t = args[0];
					args = Arrays.copyOfRange(args, 1, args.length);
					return m.invoke(t, args);
				}
			} catch (Exception ex) {
				// Every reflective failure, including an InvocationTargetException thrown by the
				// target itself, comes out as an unchecked RuntimeException.
				throw new RuntimeException(ex);
			}
		} else {
			return invokeConstructor(args);
		}
	}
	
	public Constructor<?> toConstructor() {
		// Cached in the same way as toMethod, and also resolved from the bound tree only.
		if (this.constructorRef != null) {
			return this.constructorRef;
		}
		if (this.node != null) {
			var cls = owner.toClass();
			this.constructorRef = new FinderBindVisitor(owner.getOwner()).getBindMethod().findConstructor(this.node, cls);
			return this.constructorRef;
		} else {
			throw new FinderFailureException(this);
		}
	}
	
	public Object invokeConstructor(Object... args) {
		var cons = toConstructor();
		try {
			cons.setAccessible(true);
			return cons.newInstance(args);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public String getInspectionName() {
		// inspectionName(null) can store null, so getters and toString never see it and treat it
		// as empty.
		if (this.inspectionName == null) {
			return "";
		}
		return this.inspectionName;
	}
	
	public FinderMethodDecl inspectionName(String name) {
		this.inspectionName = name;
		return this;
	}
	
	@Override
	public String toString() {
		// Yields e.g. "method(<name pattern>)", or "method(<name pattern>, label)" once an
		// inspection name is set.
		return "method(" + name + (getInspectionName().isEmpty() ? "" : ", " + getInspectionName()) + ")";
	}
	
	/**
	 * An argument matched in sequence, with no fixed index; the tree is transient and so is lost
	 * on serialization.
	 */
	public static class FinderArgument implements Serializable {
		private static final long serialVersionUID = -4341145875937586437L;
		protected FinderType type;
		protected transient VariableTree node;
		
		public FinderArgument(FinderType type) {
			this.type = type;
		}
		
		public FinderType getType() {
			return this.type;
		}
		
		public void setNode(VariableTree node) {
			this.node = node;
		}
		
		public VariableTree getNode() {
			return this.node;
		}
	
		@Override
		public String toString() {
			return "" + type;
		}
	}
	
	/**
	 * Marks an argument whose position in the parameter list does not matter.
	 */
	public static class FinderArgumentFree extends FinderArgument {
		private static final long serialVersionUID = 2153961907405857132L;

		public FinderArgumentFree(FinderType type) {
			super(type);
		}
	}
	
	/**
	 * An argument pinned to a zero-based parameter index, printed as "type $index".
	 */
	public static class FinderArgumentExact extends FinderArgument {
		private static final long serialVersionUID = -5896849768619414362L;
		protected int position;
		
		public FinderArgumentExact(FinderType type, int position) {
			super(type);
			this.position = position;
		}
		
		public int getPosition() {
			return this.position;
		}
		
		@Override
		public String toString() {
			return super.toString() + " $" + this.position;
		}
	}
	
	public FinderMethodDecl nameNot(String nameRegex) {
		return nameAnd(new FinderTypeDecl.NameRegexNot(Pattern.compile(nameRegex)));
	}
	
	public FinderMethodDecl nameAnd(FinderTypeDecl.NamePredicate namePat) {
		// An existing conjunction is extended rather than nested, so repeated calls stay one flat
		// NameAnd.
		if (this.name instanceof FinderTypeDecl.NameAnd) {
			this.name = ((FinderTypeDecl.NameAnd) this.name).add(namePat);
		} else {
			this.name = new FinderTypeDecl.NameAnd(this.name, namePat);
		}
		return this;
	}
	
	public FinderMethodDecl modifier(int... modifiers) {
		// Flags are OR-ed in and never cleared here, so several calls accumulate.
		for (var m : modifiers) {
			this.modifierOn |= m;
		}
		return this;
	}
	
	public FinderMethodDecl modifierOff(int...  modifiers) {
		for (var m : modifiers) {
			this.modifierOff |= m;
		}
		return this;
	}
	
	public FinderMethodDecl arguments(FinderType... args) {
		// Only the first call on an empty list makes exact positional arguments. E.g. arguments(A,
		// B) gives [A $0, B $1] with exactArguments true. A later arguments(C) appends a plain C
		// and leaves exactArguments unchanged.
		if (this.arguments.isEmpty()) {
			this.exactArguments = true;
			IntStream.range(0, args.length).mapToObj(i -> new FinderArgumentExact(args[i], i)).forEach(this.arguments::add);
		} else {
			Arrays.stream(args).map(FinderArgument::new).forEach(this.arguments::add);
		}
		return this;
	}

	public FinderMethodDecl argumentsUnordered(FinderType... args) {
		return arguments(FinderArgumentFree::new, args);
	}
	
	public FinderMethodDecl argumentsOrdered(FinderType... args) {
		return arguments(FinderArgument::new, args);
	}
	
	public FinderMethodDecl arguments(Function<FinderType, FinderArgument> maker, FinderType... args) {
		// Any mix with ordered or unordered arguments turns exact matching off. Existing exact
		// entries become plain ordered ones without their index, and the new ones are made by
		// maker.
		this.exactArguments = false;
		var fs = this.arguments;
		// A new list replaces the old one, so a list obtained earlier from getArguments no longer
		// reflects later changes.
		this.arguments = new ArrayList<>(fs.size() + args.length);
		fs.stream().map(a -> a instanceof FinderArgumentExact ? new FinderArgument(a.getType()) : a).forEach(this.arguments::add);
		Arrays.stream(args).map(maker).forEach(this.arguments::add);
		return this;
	}
	
	public FinderMethodDecl ret(FinderType ret) {
		this.returnType = ret;
		return this;
	}
	
	public FinderArgument getArgument(FinderType t) {
		// Returns the first argument whose type equals t and throws NoSuchElementException if none
		// does.
		return this.arguments.stream().filter(a -> a.getType().equals(t)).findFirst().orElseThrow();
	}
	
	public FinderArgument getArgument(int n) {
		return this.arguments.get(n);
	}
	
	public FinderValue valueReturn() {
		return this.values.valueReturn();
	}
	
	public FinderValue valueReturn(FinderValue retValue) {
		return this.values.valueReturn(retValue);
	}
	
	public FinderValue valueThis() {
		return this.values.valueThis();
	}
	
	public FinderValue valueArgument(int i) {
		return this.values.valueArgument(i);
	}
	
	public FinderValue valueArgument(FinderType argTypeId) {
		return this.values.valueArgument(argTypeId);
	}
	
	public FinderValue valueNew(String type, FinderValue... dependingValues) {
		return this.values.valueNew(type, dependingValues);
	}
	
	public FinderValue valueNew(FinderTypeDecl type, FinderValue... dependingValues) {
		return this.values.valueNew(type, dependingValues);
	}
	
	public FinderValue valueOp(String op, FinderValue... dependingValues) {
		return this.values.valueOp(op, dependingValues);
	}
	
	public FinderValue valueOp(FinderMethodDecl m, FinderValue... dependingValues) {
		return this.values.valueOp(m, dependingValues);
	}
	
	public FinderValue valueConst(Object v) {
		return this.values.valueConst(v);
	}
	public FinderValue valueRef(FinderType t, String nameRegex, FinderType... argTypes) {
		return this.values.valueRef(t, nameRegex, argTypes);
	}
	
	public FinderValue valueRef(String nameRegex) {
		return this.values.valueRef(nameRegex);
	}
	
	public FinderValue valueRef(FinderFieldDecl fld) {
		return this.values.valueRef(fld);
	}

	public FinderValue valueRef(FinderTypeDecl f) {
		return this.values.valueRef(f);
	}

	public FinderValue valueLambdaMaybe() {
		return this.values.valueLambdaMaybe();
	}
	
	public FinderValue valueOr(FinderValue... vs) {
		return this.values.valueOr(vs);
	}
	
	public FinderValue valueAny() {
		return this.values.valueAny();
	}
	
	public FinderValue valueLambdaArg(int index, int depth) {
		return this.values.valueLambdaArg(index, depth);
	}
	
	/**
	 * The package is bound lazily here, because the value checks need the source trees of the
	 * owner's package.
	 */
	public void check() {
		if (this.owner != null) {
			this.owner.bindOwner();
		}
		this.values.check();
	}
	
	/**
	 * Same lazy binding as check, before the values are reported.
	 */
	public void report() {
		if (this.owner != null) {
			this.owner.bindOwner();
		}
		this.values.report();
	}
	
	public void saveDot(String f) {
		this.values.saveDot(f);
	}
	
	public void build() {
		this.values.build();
	}
	
	public FinderMethodValues getValues() {
		return this.values;
	}
	
	public void clearBindings() {
		this.values.clearBindings();
	}
}
