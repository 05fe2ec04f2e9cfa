/*
 * Locates the getter method for a field and stores it on the field. bind scans the owning type's
 * tree with GetterVisitor. Its visitMethod turns each qualifying method it reaches into a
 * candidate with a GetterLikelihood score, and its reduce keeps the better-scored candidate as
 * TreeScanner merges results. A method qualifies when it has no parameters, its return type
 * matches the field's type, its static modifier matches the field's, and its values do not report
 * the pattern returning this.field as unmatched. When no method qualifies, the stored getter is
 * null.
 */
package flowcheck.stmt;

import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import flowcheck.decl.FinderBindType;
import flowcheck.decl.FinderBindVisitor;
import flowcheck.decl.FinderFieldDecl;
import flowcheck.decl.FinderMethodDecl;
import flowcheck.decl.FinderTypeDecl;
import flowcheck.graph.ControlFlowGraphBuilder;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.lang.model.element.Modifier;

public class FinderBindProperty  {
	FinderFieldDecl field;

	public FinderBindProperty(FinderFieldDecl field) {
		this.field = field;
	}

	public FinderFieldDecl getField() {
		return field;
	}

	public void bind() {
		if (field.getNode() != null) {
			// The owner must be a type declaration; the cast throws otherwise.
			FinderTypeDecl d = (FinderTypeDecl) field.getOwner();
			FinderMethodDecl getter = new GetterVisitor().scan(d.getNode(), this);
			field.setGetter(getter);
		}
	}

	public static class GetterVisitor extends TreeScanner<FinderMethodDecl, FinderBindProperty> {
		FinderBindType bindType = new FinderBindVisitor(null).getBindType();
		Map<MethodTree, GetterLikelihood> likelihoods = new IdentityHashMap<>();
		@Override
		public FinderMethodDecl visitMethod(MethodTree node, FinderBindProperty finderProperty) {
			if (node.getParameters().isEmpty()) {
				Tree methodType = node.getReturnType();
				FinderFieldDecl fld = finderProperty.getField();
				if (methodType != null && bindType.matchType(methodType, fld.getType()) && fld.getNode().getModifiers().getFlags().contains(Modifier.STATIC) == node.getModifiers().getFlags().contains(Modifier.STATIC) ) {
					FinderMethodDecl d = new FinderMethodDecl(fld.getOwner(), node);
					// Builds the value pattern return this.<field> and rejects the method when its
					// values report that pattern as unmatched.
					if (d.getValues().checkValue(d.valueReturn(d.valueThis().ref(fld))).isUnmatched()) {
						return null;
					}
					GetterLikelihood l = new GetterLikelihood();
					l.publicMethod = node.getModifiers().getFlags().contains(Modifier.PUBLIC);
					String mName = node.getName().toString();
					String fName = fld.getNode().getName().toString();
					l.namePrefix = mName.startsWith("get");
					// Case-insensitive containment: for field count, both getCount and countItems
					// qualify.
					l.nameProperty = mName.toLowerCase().contains(fName.toLowerCase());
					likelihoods.put(node, l);
					// Counts the nodes reachable from the method's first control-flow start node;
					// on equal points the method with fewer nodes wins.
					ControlFlowGraphBuilder.traverse(new ControlFlowGraphBuilder().build(node).getStartNodes().get(0), (cf) -> {
						l.elements++;
					});
					return d;
				}
			}
			return null;
		}

		@Override
		public FinderMethodDecl reduce(FinderMethodDecl r1, FinderMethodDecl r2) {
			if (r1 == null) {
				return r2;
			}
			if (r2 == null) {
				return r1;
			}
			// take more likely
			int lc = likelihoods.get(r1.getNode()).compareTo(likelihoods.get(r2.getNode()));
			if (lc < 0) {
				return r2;
			}
			return r1;
		}
	}
	public static class GetterLikelihood implements Comparable<GetterLikelihood>{
		public boolean publicMethod;
		public boolean namePrefix;
		public boolean nameProperty;
		public int elements;
		@Override
		public int compareTo(GetterLikelihood o) {
			int pc = Integer.compare(points(), o.points());
			if (pc == 0) {
				// Negated so fewer elements compare greater: with equal points, 3 elements beats
				// 7.
				return -Integer.compare(elements, o.elements);
			}
			return pc;
		}
		int points() {
			// Weights are public 1, get prefix 5, field name in the method name 10. For field
			// name, a public getName scores 16 and a private name() scores 10, so the name match
			// alone outweighs prefix and visibility together.
			return (publicMethod ? 1 : 0) + (namePrefix ? 5 : 0) + (nameProperty ? 10 : 0);
		}
	}

}
