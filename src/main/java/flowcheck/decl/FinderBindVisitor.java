/*
 * Walks compiler trees to bind finder declarations and user types to the classes, methods and
 * fields that satisfy them. bind scans every compilation unit with one shared map from finder type
 * to matched class, then binds properties for each declared field. During the scan, currentPackage
 * holds the unit's package, declStack the enclosing classes and methods, and classMatchedStack the
 * finder types each enclosing class matched. Methods and fields are tried only against finders
 * matched by their innermost class.
 */
package flowcheck.decl;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.PackageTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import flowcheck.stmt.FinderBindProperty;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.element.Modifier;

public class FinderBindVisitor extends TreeScanner<Void, Map<FinderType, ClassTree>> {

	FinderPackage pack;
	CompilationUnitTree compilationUnit;
	String currentPackage = "";
	/**
	 * Enclosing class and method trees, outermost first; a method on top means a variable is not a
	 * field.
	 */
	LinkedList<Tree> declStack = new LinkedList<>();
	/**
	 * One entry per enclosing class, holding the finder types that class matched, kept in step
	 * with the class entries of declStack.
	 */
	LinkedList<List<FinderType>> classMatchedStack = new LinkedList<>();

	FinderBindMethod bindMethod;
	FinderBindType bindType;

	public FinderBindVisitor(FinderPackage pack) {
		this.pack = pack;
		bindMethod = new FinderBindMethod(this);
		bindType = new FinderBindType(this);
	}
	
	public FinderBindMethod getBindMethod() {
		return bindMethod;
	}
	
	public FinderBindType getBindType() {
		return bindType;
	}

	public Map<FinderType, ClassTree> bind(Path path) {
		return bind(new FinderCodeBase(path).getUnits());
	}

	public Map<FinderType, ClassTree> bind(Iterable<? extends CompilationUnitTree> trees) {
		Map<FinderType, ClassTree> binds = new HashMap<>();
		for (CompilationUnitTree t : trees)
			t.accept(this, binds);
		// Runs only after every unit has been scanned, once field nodes have been bound.
		pack.getDecls().stream()
				.flatMap(d -> d.getFields().stream())
				.forEach(fld -> new FinderBindProperty(fld).bind());
		return binds;
	}

	@Override
	public Void visitCompilationUnit(CompilationUnitTree node, Map<FinderType, ClassTree> finderTypeClassTreeMap) {
		compilationUnit = node;
		// A unit with no package declaration is in the default package.
		currentPackage = "";
		return super.visitCompilationUnit(node, finderTypeClassTreeMap);
	}

	@Override
	public Void visitPackage(PackageTree node, Map<FinderType, ClassTree> finderTypeClassTreeMap) {
		currentPackage = node.getPackageName().toString();
		return super.visitPackage(node, finderTypeClassTreeMap);
	}

	@Override
	public Void visitClass(ClassTree node, Map<FinderType, ClassTree> finderTypeClassTreeMap) {
		List<FinderType> matched = new ArrayList<>();
		// Matching runs before this class is pushed, so the enclosing-type check reads the outer
		// class's matches and the recorded enclosing nodes exclude the class itself.
		matched.addAll(matchAllDecls(node, finderTypeClassTreeMap));
		matched.addAll(matchAllUserTypes(node, finderTypeClassTreeMap));
		classMatchedStack.addLast(matched);
		declStack.addLast(node);
		try {
			return super.visitClass(node, finderTypeClassTreeMap);
		} finally {
			declStack.removeLast();
			classMatchedStack.removeLast();
		}
	}

	public List<FinderType> matchAllDecls(ClassTree node, Map<FinderType, ClassTree> finderTypeClassTreeMap) {
		List<FinderType> ts = new ArrayList<>();
		for (FinderTypeDecl p : pack.getDecls()) {
			if (match(node, p)) {
				// A later matching class replaces the entry, so each finder type maps to the last
				// class it matched.
				finderTypeClassTreeMap.put(p, node);
				ts.add(p);
			}
		}
		return ts;
	}

	public List<FinderType> matchAllUserTypes(ClassTree node, Map<FinderType, ClassTree> finderTypeClassTreeMap) {
		List<FinderType> ts = new ArrayList<>();
		for (FinderTypeClass p : pack.getUserTypes()) {
			if (matchUserType(node, p)) {
				finderTypeClassTreeMap.put(p, node);
				ts.add(p);
			}
		}
		return ts;
	}

	public boolean match(ClassTree node, FinderTypeDecl t) {
		String name = node.getSimpleName().toString();
		if (t.getName().test(name)) {
			ClassTree prev = t.getNode();
			t.setNode(node);
			if (!matchModifiers(node.getModifiers().getFlags(), t.getModifierOnSet(), t.getModifierOffSet())) {
				t.setNode(prev);
				return false;
			}
			// Every required supertype must appear in the extends or implements clause, and no
			// excluded one may.
			if (!t.getSuperTypes().stream().allMatch(p -> matchSuper(node, p))) {
				t.setNode(prev);
				return false;
			}
			if (t.getSuperTypesNot().stream().anyMatch(p -> matchSuper(node, p))) {
				t.setNode(prev);
				return false;
			}
			// The innermost enclosing class must have been matched by the enclosing finder, when
			// there is one.
			if (t.getEnclosingType() != null && (classMatchedStack.isEmpty()
					|| !classMatchedStack.getLast().contains(t.getEnclosingType()))) {
				t.setNode(prev);
				return false;
			}
			if(t.getPackageName() != null && !currentPackage.equals(t.getPackageName())) {
				t.setNode(prev);
				return false;
			}
			// Records the package and outer classes of the accepted class; a later match
			// overwrites these along with the node.
			t.setNodePackageName(currentPackage);
			t.setEnclosingNodes(declStack
					.stream()
					.filter(c -> c instanceof ClassTree)
					.map(ClassTree.class::cast)
					.collect(Collectors.toList()));
			
			return true;
		}
		return false;
	}

	public boolean matchModifiers(Set<Modifier> codeMod, Set<Integer> on, Set<Integer> off) {
		// Every flag in on must be present and none in off, each first translated by toModifier.
		if (!on.stream().allMatch(m -> codeMod.contains(toModifier(m))))
			return false;
		if (off.stream().anyMatch(m -> codeMod.contains(toModifier(m))))
			return false;
		return true;
	}

	public static Modifier toModifier(int mod) {
		// Checks bits in a fixed order and returns the first one present, so PUBLIC|STATIC maps to
		// PUBLIC alone, and 0 or an unlisted bit gives null.
		if (java.lang.reflect.Modifier.isPublic(mod))
			return Modifier.PUBLIC;
		if (java.lang.reflect.Modifier.isProtected(mod))
			return Modifier.PROTECTED;
		if (java.lang.reflect.Modifier.isPrivate(mod))
			return Modifier.PRIVATE;
		if (java.lang.reflect.Modifier.isAbstract(mod))
			return Modifier.ABSTRACT;
		if (java.lang.reflect.Modifier.isStatic(mod))
			return Modifier.STATIC;
		if (java.lang.reflect.Modifier.isFinal(mod))
			return Modifier.FINAL;
		if (java.lang.reflect.Modifier.isTransient(mod))
			return Modifier.TRANSIENT;
		if (java.lang.reflect.Modifier.isVolatile(mod))
			return Modifier.VOLATILE;
		if (java.lang.reflect.Modifier.isSynchronized(mod))
			return Modifier.SYNCHRONIZED;
		if (java.lang.reflect.Modifier.isNative(mod))
			return Modifier.NATIVE;
		if (java.lang.reflect.Modifier.isStrict(mod))
			return Modifier.STRICTFP;
		return null;
	}

	public boolean matchSuper(ClassTree node, FinderType t) {
		Tree superType = node.getExtendsClause();
		// With no extends clause the tree is null, which declared-type, class and parameterized
		// patterns all reject.
		return bindType.matchType(superType, t)
				|| node.getImplementsClause().stream().anyMatch(p -> bindType.matchType(p, t));
	}

	public boolean matchType(Tree type, FinderType t) {
		return bindType.matchType(type, t);
	}

	public boolean matchUserType(ClassTree node, FinderTypeClass c) {
		// Compares package plus simple name, so a nested class Inner in package p is compared as
		// p.Inner.
		String cName = c.getCanonicalName();
		String name = node.getSimpleName().toString();
		if(currentPackage.isEmpty())
			return name.equals(cName);
		return (currentPackage + "." + name).equals(cName);
	}

	@Override
	public Void visitMethod(MethodTree node, Map<FinderType, ClassTree> finderTypeClassTreeMap) {
		// Only finder declarations matched by the innermost class carry method patterns to try.
		List<FinderType> ts = classMatchedStack.getLast();
		for (FinderType t : ts) {
			if (t instanceof FinderTypeDecl) {
				for (FinderMethodDecl md : ((FinderTypeDecl) t).getMethods()) {
					bindMethod.match(node, md);
				}
			}
		}
		// Pushing the method makes variables in its body fail the field test in visitVariable.
		declStack.addLast(node);
		try {
			return super.visitMethod(node, finderTypeClassTreeMap);
		} finally {
			declStack.removeLast();
		}
	}

	@Override
	public Void visitVariable(VariableTree node, Map<FinderType, ClassTree> finderTypeClassTreeMap) {
		// fields
		if (!declStack.isEmpty() && declStack.getLast() instanceof ClassTree
				&& ((ClassTree) declStack.getLast()).getMembers().contains(node)) {
			List<FinderType> ts = classMatchedStack.getLast();
			for (FinderType t : ts)
				if (t instanceof FinderTypeDecl) {
					for (FinderFieldDecl fld : ((FinderTypeDecl) t).getFields()) {
						matchField(node, fld);
					}
				}
		}

		return super.visitVariable(node, finderTypeClassTreeMap);
	}

	public boolean matchField(VariableTree node, FinderFieldDecl decl) {
		String name = node.getName().toString();
		// Same tentative binding as for methods: the node is set first and restored on any failed
		// check, so the last matching field wins.
		if (decl.getName().test(name)) {
			VariableTree prev = decl.getNode();
			decl.setNode(node);
			if (!matchModifiers(node.getModifiers().getFlags(), decl.getModifierOnSet(), decl.getModifierOffSet())) {
				decl.setNode(prev);
				return false;
			}
			if (!matchType(node.getType(), decl.getType())) {
				decl.setNode(prev);
				return false;
			}
			return true;
		}
		return false;
	}

}
