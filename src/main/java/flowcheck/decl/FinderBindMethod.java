/*
 * Binds finder method declarations to source method trees, and finds the reflective Method or
 * Constructor that matches a source declaration. match checks the name, then modifiers and return
 * type, then the arguments, either position by position or in two passes: ordered arguments first,
 * then free arguments on the parameters that are left. The decl's node is set to the candidate
 * before the checks and restored on any failure. Argument nodes are written only after every check
 * passes. Type tests go through the shared FinderBindVisitor.
 */
package flowcheck.decl;

import com.sun.source.tree.MethodTree;
import com.sun.source.tree.VariableTree;

import flowcheck.decl.FinderMethodDecl.FinderArgument;
import flowcheck.decl.FinderMethodDecl.FinderArgumentFree;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FinderBindMethod {

	FinderBindVisitor visitor;

	public FinderBindMethod(FinderBindVisitor visitor) {
		this.visitor = visitor;
	}

	public boolean match(MethodTree node, FinderMethodDecl decl) {
		String name = node.getName().toString();
		// A successful match is not undone later, so when several methods pass, the one visited
		// last stays bound to the decl.
		if (decl.getName().test(name)) {
			MethodTree prev = decl.getNode();
			decl.setNode(node);
			if (!visitor.matchModifiers(node.getModifiers().getFlags(), decl.getModifierOnSet(),
					decl.getModifierOffSet())) {
				decl.setNode(prev);
				return false;
			}
			if (!visitor.matchType(node.getReturnType(), decl.getReturnType())) {
				decl.setNode(prev);
				return false;
			}
			List<FinderArgument> args = decl.getArguments();
			Map<FinderArgument, VariableTree> bindings = new HashMap<>();
			if (decl.isExactArguments()) {
				if (!matchMethodArgumentsExact(node, args, bindings)) {
					decl.setNode(prev);
					return false;
				}
			} else {
				List<VariableTree> unmatched = new ArrayList<>();
				if (!matchMethodArgumentsOrdered(node, args, unmatched, bindings)) {
					decl.setNode(prev);
					return false;
				}
				if (!matchMethodArgumentsUnordered(node, args, unmatched, bindings)) {
					decl.setNode(prev);
					return false;
				}
			}
			// Applied only here, so a candidate rejected by a later check leaves each argument's
			// previous node in place.
			bindings.forEach(FinderArgument::setNode);
			return true;
		}
		return false;
	}

	public boolean matchMethodArgumentsExact(MethodTree node, List<FinderArgument> args,
			Map<FinderArgument, VariableTree> binding) {
		// Needs one argument per parameter with pairwise matching types; partial bindings left in
		// the map on a mismatch are dropped because match discards the map on false.
		if (args.size() != node.getParameters().size())
			return false;
		int i = 0;
		for (FinderArgument arg : args) {
			VariableTree paramNode = node.getParameters().get(i);
			if (!visitor.matchType(paramNode.getType(), arg.getType()))
				return false;
			binding.put(arg, paramNode);
			i++;
		}
		return true;
	}

	public boolean matchMethodArgumentsOrdered(MethodTree node, List<FinderArgument> args, List<VariableTree> unmatched,
			Map<FinderArgument, VariableTree> binding) {
		// Greedy in-order scan: each parameter binds to the next ordered argument if the types
		// match, and otherwise goes to unmatched. For ordered args [int, String] and parameters
		// (String a, int b, String c), a is skipped, b binds int and c binds String, leaving [a]
		// for the free pass.
		List<FinderArgument> orderedArgs = args.stream()
				.filter(c -> !FinderArgumentFree.class.isInstance(c))
				.collect(Collectors.toList());
		Iterator<FinderArgument> remaining = orderedArgs.iterator();
		if (remaining.hasNext()) {
			FinderArgument next = remaining.next();
			for (VariableTree paramNode : node.getParameters()) {
				if (next == null) {
					unmatched.add(paramNode);
					continue;
				}
				if (!visitor.matchType(paramNode.getType(), next.getType())) {
					unmatched.add(paramNode);
					continue;
				}
				binding.put(next, paramNode);
				if (!remaining.hasNext()) {
					next = null;
					continue;
				}
				next = remaining.next();
			}
			// An ordered argument still pending means the parameters ran out before the sequence
			// was complete.
			if (next != null)
				return false;
			return true;
		}
		// With no ordered arguments, every parameter is left for the free pass.
		unmatched.addAll(node.getParameters());
		return true;
	}

	public boolean matchMethodArgumentsUnordered(MethodTree node, List<FinderArgument> args,
			List<VariableTree> remaining, Map<FinderArgument, VariableTree> binding) {
		List<FinderArgument> freeArgs = args.stream()
				.filter(FinderArgumentFree.class::isInstance)
				.collect(Collectors.toList());
		// Each leftover parameter takes the first free argument whose type matches, and both are
		// removed, so the caller's list ends up holding only unclaimed parameters. Success needs
		// every free argument bound, but extra parameters are allowed.
		Iterator<VariableTree> iterNode = remaining.iterator();
		while (iterNode.hasNext()) {
			VariableTree nextNode = iterNode.next();
			Iterator<FinderArgument> iter = freeArgs.iterator();
			while (iter.hasNext()) {
				FinderArgument next = iter.next();
				if (visitor.matchType(nextNode.getType(), next.getType())) {
					binding.put(next, nextNode);
					iter.remove();
					iterNode.remove();
					break;
				}
			}
		}
		return freeArgs.isEmpty();
	}

	public Method findMethod(MethodTree mDecl, Class<?> cls) {
		// Public methods, including inherited ones, are searched before the class's own declared
		// methods; if neither has a match, orElseThrow throws NoSuchElementException.
		return Arrays.stream(cls.getMethods())
				.filter(m -> matchMethod(mDecl, m))
				.findFirst()
				.or(() -> Arrays.stream(cls.getDeclaredMethods())
						.filter(m -> matchMethod(mDecl, m))
						.findFirst())
				.orElseThrow();
	}

	public boolean matchMethod(MethodTree mDecl, Method m) {
		String name = mDecl.getName().toString();
		if (!name.equals(m.getName()))
			return false;
		return matchParameters(mDecl, m);
	}

	public boolean matchParameters(MethodTree mDecl, Executable e) {
		// Compares by position with the class-based match, which drops source type arguments.
		if (mDecl.getParameters().size() != e.getParameterCount())
			return false;
		List<? extends VariableTree> params = mDecl.getParameters();
		List<Class<?>> mArgs = Arrays.asList(e.getParameterTypes());
		for (int i = 0; i < params.size(); i++) {
			VariableTree param = params.get(i);
			Class<?> cls = mArgs.get(i);
			if (!visitor.getBindType().matchTypeClass(param.getType(), cls))
				return false;
		}
		return true;
	}

	public Constructor<?> findConstructor(MethodTree mDecl, Class<?> cls) {
		return Arrays.stream(cls.getConstructors())
				.filter(c -> matchConstructor(mDecl, c))
				.findFirst()
				.or(() -> Arrays.stream(cls.getDeclaredConstructors())
						.filter(c -> matchConstructor(mDecl, c))
						.findFirst())
				.orElseThrow();
	}

	public boolean matchConstructor(MethodTree mDecl, Constructor<?> c) {
		// A source tree with no return type is taken as a constructor declaration.
		if (mDecl.getReturnType() != null)
			return false;
		return matchParameters(mDecl, c);
	}

}
