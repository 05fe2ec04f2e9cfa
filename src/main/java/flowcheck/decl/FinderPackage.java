/*
 * Groups type patterns under an optional package name and builds the type and name predicates used
 * to describe code. type(String) and typeAsDecl register what they create in decls or userTypes.
 * The other factories return patterns that are not registered, so check, report and the
 * inspection-name lookups never see them. bindTrees runs FinderBindVisitor over the code base's
 * units and stores a map from types to class trees; hasBindings lets FinderType.bindOwner bind on
 * demand. The nested name predicates compare against a bound tree's exact name when one is
 * present, and otherwise fall back to the declaration's own pattern.
 */
package flowcheck.decl;

import com.sun.source.tree.ClassTree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("serial")
public class FinderPackage implements Serializable {
	private static final long serialVersionUID = -9054476325272818785L;
	/**
	 * The code base and bindings are transient, so after deserialization setCodeBase must restore
	 * the code base, and hasBindings is false until binding runs again.
	 */
	protected transient FinderCodeBase codeBase;
	protected String name; // can be null
	protected List<FinderTypeDecl> decls;
	protected List<FinderTypeClass> userTypes;
	protected transient Map<FinderType, ClassTree> bindings;
	
	public FinderPackage(FinderCodeBase codeBase) {
		this(codeBase, null);
	}
	
	public FinderPackage(FinderCodeBase codeBase, String name) {
		this.decls = new ArrayList<>();
		this.userTypes = new ArrayList<>();
		this.codeBase = codeBase;
		this.name = name;
	}
	
	public void setCodeBase(FinderCodeBase codeBase) {
		this.codeBase = codeBase;
	}
	
	public String getName() {
		if (this.name == null) {
			// An unnamed package gets a label from its identity hash, which differs for each
			// instance and each run.
			return "package-" + Integer.toHexString(System.identityHashCode(this));
		}
		return this.name;
	}
	
	public List<FinderTypeDecl> getDecls() {
		return decls;
	}
	
	public List<FinderTypeClass> getUserTypes() {
		return userTypes;
	}
	
	public FinderTypeDecl type(String nameRegex) {
		var d = new FinderTypeDecl(this, nameRegex);
		this.decls.add(d);
		return d;
	}
	
	/**
	 * Creates the same pattern as type(String) but leaves it out of decls, so check and report
	 * skip it.
	 */
	public FinderTypeDecl typeAsLib(String nameRegex) {
		var d = new FinderTypeDecl(this, nameRegex);
		return d;
	}

	public FinderTypeClass typeAsDecl(Class<?> userType) {
		// Registered in userTypes, unlike type(Class) below, which only builds the pattern.
		var c = new FinderTypeClass(this, userType);
		this.userTypes.add(c);
		return c;
	}
	
	public FinderTypeAny typeAny() {
		return new FinderTypeAny(this);
	}
	
	public FinderTypeClass type(Class<?> type) {
		return new FinderTypeClass(this, type);
	}

	public FinderTypeParameterized type(String nameRegex, FinderType... parameters) {
		return type(typeAsLib(nameRegex), parameters);
	}
	
	public FinderTypeParameterized type(Class<?> type, FinderType... parameters) {
		return type(type(type), parameters);
	}
	
	public FinderTypeParameterized type(FinderType type, FinderType... parameters) {
		return new FinderTypeParameterized(this, type, parameters);
	}
	
	public FinderType typeVoid() {
		return new FinderTypeClass(this, Void.TYPE);
	}
	
	public FinderType typeInt() {
		// Matches either the primitive or its boxed class; typeLong, typeBool, typeFloat and
		// typeDouble follow the same scheme.
		return new FinderTypeClass(this, Integer.TYPE).or(Integer.class);
	}
	
	public FinderType typeLong() {
		return new FinderTypeClass(this, Long.TYPE).or(Long.class);
	}
	
	public FinderType typeBool() {
		return new FinderTypeClass(this, Boolean.TYPE).or(Boolean.class);
	}
	
	public FinderType typeFloat() {
		return new FinderTypeClass(this, Float.TYPE).or(Float.class);
	}
	
	public FinderType typeDouble() {
		return new FinderTypeClass(this, Double.TYPE).or(Double.class);
	}
	
	public FinderType typeString() {
		return new FinderTypeClass(this, String.class);
	}

	public FinderCodeBase getCodeBase() {
		return this.codeBase;
	}
	
	public boolean hasBindings() {
		return this.bindings != null;
	}
	
	public void setBindings(Map<FinderType, ClassTree> bindings) {
		this.bindings = bindings;
	}
	
	public FinderPackage bindTrees() {
		// Requires a non-null code base; replacing bindings discards any map set earlier by
		// setBindings.
		this.bindings = new FinderBindVisitor(this).bind(this.codeBase.getUnits());
		return this;
	}
	
	public FinderPackage bindTreesWithProject() {
		if (this.codeBase == null) {
			// The project is parsed only when no code base was given, so an existing code base is
			// kept.
			this.codeBase = FinderCodeBase.parseProject();
		}
		return bindTrees();
	}
	
	public void report() {
		getDecls().forEach(FinderTypeDecl::report);
	}
	
	public void check() {
		getDecls().forEach(FinderTypeDecl::check);
	}
	
	public FinderTypeDecl findTypeByInspectionName(String inspectionName) {
		// Only registered declarations are searched, in insertion order; the first match wins and
		// null means none.
		return getDecls().stream().filter(f -> f.getInspectionName().equals(inspectionName)).findFirst().orElse(null);
	}
	
	public FinderMethodDecl findMethodByInspectionName(String inspectionName) {
		return getDecls().stream().flatMap(f -> f.getMethods().stream()).filter(m -> m.getInspectionName().equals(inspectionName)).findFirst().orElse(null);
	}
	
	public FinderFieldDecl findFieldByInspectionName(String inspectionName) {
		return getDecls().stream().flatMap(f -> f.getFields().stream()).filter(m -> m.getInspectionName().equals(inspectionName)).findFirst().orElse(null);
	}
	
	public FinderTypeDecl.NamePredicate name(String regex) {
		return new FinderTypeDecl.NameRegex(Pattern.compile(regex));
	}
	
	public FinderTypeDecl.NamePredicate nameQuote(String s) {
		// Quoting makes the string match literally, e.g. "a.b" no longer matches "axb".
		return name(Pattern.quote(s));
	}
	
	public FinderTypeDecl.NamePredicate nameAnd(FinderTypeDecl.NamePredicate... names) {
		return new FinderTypeDecl.NameAnd(names);
	}
	
	public FinderTypeDecl.NamePredicate nameNot(String... regex) {
		// Each regex is negated and the results are AND-ed, so a name passes only if it matches
		// none of the patterns.
		return new FinderTypeDecl.NameAnd(Stream.of(regex).map(n -> new FinderTypeDecl.NameRegexNot(Pattern.compile(n))).collect(Collectors.toList()));
	}
	
	public FinderTypeDecl.NamePredicate name(FinderMethodDecl m) {
		return new NamePredicateMethodDecl(m);
	}
	
	public FinderTypeDecl.NamePredicate name(FinderFieldDecl f) {
		return new NamePredicateFieldDecl(f);
	}

	public FinderTypeDecl.NamePredicate name(FinderTypeDecl t) {
		return new NamePredicateTypeDecl(t);
	}
	
	public static class NamePredicateMethodDecl implements FinderTypeDecl.NamePredicate {
		private static final long serialVersionUID = -3450312787354211057L;
		protected FinderMethodDecl decl;
		
		public NamePredicateMethodDecl(FinderMethodDecl d) {
			this.decl = d;
		}
		
		@Override
		public boolean test(String s) {
			// Once the method declaration is bound to a tree, only its exact name matches; before
			// that the declaration's pattern decides.
			if (this.decl.getNode() != null && this.decl.getNode().getName() != null) {
				var name = this.decl.getNode().getName().toString();
				return name.equals(s);
			} else {
				return this.decl.getName().test(s);
			}
		}
		
		@Override
		public String toString() {
			return "name(" + decl + ")";
		}
	}
	
	public static class NamePredicateFieldDecl implements FinderTypeDecl.NamePredicate {
		private static final long serialVersionUID = -6055878662725038784L;
		protected FinderFieldDecl decl;
		
		public NamePredicateFieldDecl(FinderFieldDecl d) {
			this.decl = d;
		}
		
		@Override
		public boolean test(String s) {
			// Tries the bound field name first, then the bound getter's name, and then the
			// pattern. E.g. for field "count" with bound getter "getCount", test("getCount") fails
			// the field check and returns true from the getter check. If the getter is unbound,
			// the pattern decides.
			if (this.decl.getNode() != null && this.decl.getNode().getName() != null) {
				var name = this.decl.getNode().getName().toString();
				if (!name.equals(s)) {
					if (this.decl.getGetter() != null && this.decl.getGetter().getNode() != null) {
						name = this.decl.getGetter().getNode().getName().toString();
						return name.equals(s);
					} else {
						return this.decl.getName().test(s);
					}
				} else {
					return true;
				}
			} else {
				return this.decl.getName().test(s);
			}
		}
		
		@Override
		public String toString() {
			return "name(" + decl + ")";
		}
	}
	
	public static class NamePredicateTypeDecl implements FinderTypeDecl.NamePredicate {
		private static final long serialVersionUID = 5081225861326503892L;
		protected FinderTypeDecl decl;
		
		public NamePredicateTypeDecl(FinderTypeDecl d) {
			this.decl = d;
		}
		
		@Override
		public boolean test(String s) {
			// Compares against the bound class's simple name, not its qualified one.
			if (this.decl.getNode() != null && this.decl.getNode().getSimpleName() != null) {
				var name = this.decl.getNode().getSimpleName().toString();
				return name.equals(s);
			} else {
				return this.decl.getName().test(s);
			}
		}
		
		@Override
		public String toString() {
			return "name(" + decl + ")";
		}
	}
}
