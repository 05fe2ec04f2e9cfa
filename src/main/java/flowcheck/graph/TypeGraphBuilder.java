/*
 * Collects one node per class declaration in the scanned trees and attaches each method
 * declaration to the innermost class that encloses it. visitClass keeps the class's node on
 * typeStack while its subtree is scanned, so visitMethod always finds the nearest enclosing class
 * at the end of the stack. Methods reached with an empty stack are not recorded. build returns the
 * map from each class tree to its node.
 */
package flowcheck.graph;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TypeGraphBuilder extends TreeScanner<Void, Void> {
	LinkedList<TypeGraphNodeClass> typeStack = new LinkedList<>();
	/**
	 * Identity keys: two distinct class trees stay separate entries even if they compare equal.
	 */
	Map<ClassTree, TypeGraphNodeClass> nodes = new IdentityHashMap<>();

	public Map<ClassTree, TypeGraphNodeClass> build(Iterable<? extends Tree> ns) {
		scan(ns, null);
		return nodes;
	}

	@Override
	public Void visitClass(ClassTree node, Void p) {
		TypeGraphNodeClass n = new TypeGraphNodeClass(node);
		nodes.put(node, n);
		typeStack.addLast(n);
		try {
			return super.visitClass(node, p);
		} finally {
			// Popped in finally so the stack stays balanced even if scanning the class body
			// throws.
			typeStack.removeLast();
		}
	}
	@Override
	public Void visitMethod(MethodTree node, Void p) {
		if (!typeStack.isEmpty()) {
			typeStack.getLast().addMethod(node);
		}
		return super.visitMethod(node, p);
	}

	public static class TypeGraphNodeClass {
		ClassTree node;
		/**
		 * Holds the shared immutable empty list until the first method arrives, so getMethods on a
		 * class without methods returns that list.
		 */
		List<TypeGraphNodeMethod> methods = Collections.emptyList();

		public TypeGraphNodeClass(ClassTree node) {
			this.node = node;
		}

		public void addMethod(MethodTree node) {
			// The shared empty list cannot be added to, so the first addition replaces it with an
			// ArrayList.
			if (methods.isEmpty()) {
				methods = new ArrayList<>();
			}
			methods.add(new TypeGraphNodeMethod(node));
		}
		public List<TypeGraphNodeMethod> getMethods() {
			return methods;
		}
	}
	public static class TypeGraphNodeMethod {
		MethodTree method;
		public TypeGraphNodeMethod(MethodTree method) {
			this.method = method;
		}
	}
}
