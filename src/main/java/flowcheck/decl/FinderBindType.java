/*
 * Decides whether a source type tree satisfies a finder type pattern, and renders type trees as
 * names for name tests. matchType dispatches on the pattern kind and recurses through alternatives
 * and type arguments. Patterns naming a Java class go to matchTypeClass, which compares the tree's
 * shape against a Class: primitives by kind, simple names by a suffix of the class name, arrays by
 * component, and bounds or alternatives by any member. toTypeName supplies the strings that
 * declared-type name predicates test.
 */
package flowcheck.decl;

import com.sun.source.tree.ArrayTypeTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IntersectionTypeTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.ParameterizedTypeTree;
import com.sun.source.tree.PrimitiveTypeTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeParameterTree;
import com.sun.source.tree.UnionTypeTree;
import com.sun.source.tree.WildcardTree;

import java.util.List;
import java.util.stream.IntStream;

import javax.lang.model.element.Name;
import javax.lang.model.type.TypeKind;

public class FinderBindType {

	FinderBindVisitor visitor;

	public FinderBindType(FinderBindVisitor visitor) {
		this.visitor = visitor;
	}

	public boolean matchType(Tree typeTree, FinderType t) {
		// The name predicate sees the erased source name, so List<String> is tested as List; a
		// null tree, such as a missing extends clause, never matches.
		if (t instanceof FinderTypeDecl) {
			if (typeTree == null)
				return false;
			FinderTypeDecl td = (FinderTypeDecl) t;
			String typeStr = toTypeName(typeTree);
			if (td.getName().test(typeStr)) {
				return true;
			}
		} else if (t instanceof FinderTypeClass) {
			return matchTypeClass(typeTree, (FinderTypeClass) t);
		} else if (t instanceof FinderTypeAny) {
			// Matches without looking at the tree, even a null one.
			return true;
		} else if (t instanceof FinderTypeOr) {
			return ((FinderTypeOr) t).getTypes().stream().anyMatch(mt -> matchType(typeTree, mt));
		} else if (t instanceof FinderTypeParameterized) {
			FinderTypeParameterized fp = (FinderTypeParameterized) t;
			if (typeTree instanceof ParameterizedTypeTree) {
				ParameterizedTypeTree pt = (ParameterizedTypeTree) typeTree;
				// Needs the same number of type arguments, a matching raw type, and each argument
				// matching the pattern at the same index; a raw source type never matches.
				return pt.getTypeArguments().size() == fp.getParameters().size() &&
						matchType(pt.getType(), fp.getType()) &&
						IntStream.range(0, pt.getTypeArguments().size())
								.allMatch(i -> matchType(pt.getTypeArguments().get(i), fp.getParameters().get(i)));
			}else
				return false;
		}
		return false;
	}

	public boolean matchTypeClass(Tree typeTree, FinderTypeClass cls) {
		return matchTypeClass(typeTree, cls.toClass());
	}

	public boolean matchTypeClass(Tree typeTree, Class<?> cls) {
		if (typeTree instanceof ParameterizedTypeTree) {
			return matchTypeClass(((ParameterizedTypeTree) typeTree).getType(), cls);
		}
		if (typeTree instanceof PrimitiveTypeTree) {
			TypeKind tk = ((PrimitiveTypeTree) typeTree).getPrimitiveTypeKind();
			// A primitive tree matches only the identical primitive class, and void matches only
			// void.class; a boxed class never matches.
			if (tk.isPrimitive()) {
				if (cls.isPrimitive()) {
					switch (tk) {
					case BOOLEAN:
						return cls.equals(boolean.class);
					case BYTE:
						return cls.equals(byte.class);
					case SHORT:
						return cls.equals(short.class);
					case INT:
						return cls.equals(int.class);
					case LONG:
						return cls.equals(long.class);
					case CHAR:
						return cls.equals(char.class);
					case FLOAT:
						return cls.equals(float.class);
					case DOUBLE:
						return cls.equals(double.class);
					default:
						break;
					}
				}
			} else if (tk.equals(TypeKind.VOID))
				return cls.equals(void.class);
		} else if (typeTree instanceof IdentifierTree) {
			Name name = ((IdentifierTree) typeTree).getName();
			String clsName = cls.getCanonicalName();
			// getCanonicalName is null for local and anonymous classes, so the binary name is used
			// instead.
			if(clsName == null) clsName = cls.getName();
			// A class name without a dot must equal the identifier exactly; otherwise a simple
			// identifier matches by suffix after a dot, so List matches java.util.List but not
			// java.util.ArrayList.
			if(!clsName.contains("."))
				return clsName.equals(name.toString());
			String nameStr = name.toString();
			if(!nameStr.contains("."))
				return clsName.endsWith("." + nameStr);
		} else if (typeTree instanceof ArrayTypeTree) {
			if (cls.isArray())
				return matchTypeClass(((ArrayTypeTree) typeTree).getType(), cls.getComponentType());
			return false;
		} else if (typeTree instanceof MemberSelectTree) {
			// The dotted source text is compared as a suffix of the canonical name, so both
			// java.util.List and util.List match java.util.List.
			String str = typeTree.toString();
			return cls.getCanonicalName().endsWith(str);
		} else if (typeTree instanceof WildcardTree) {
			Tree bound = ((WildcardTree) typeTree).getBound();
			// An unbounded wildcard is treated as Object; a bounded one is compared through its
			// bound.
			if (bound == null)
				return cls.equals(Object.class);
			return matchTypeClass(bound, cls);
		} else if (typeTree instanceof TypeParameterTree) {
			// For type parameters, intersections and unions, one matching bound or alternative is
			// enough, and an empty list stands for Object.
			List<? extends Tree> ts = ((TypeParameterTree) typeTree).getBounds();
			if (ts == null || ts.isEmpty())
				return cls.equals(Object.class);
			return ts.stream().anyMatch(t -> matchTypeClass(t, cls));
		} else if (typeTree instanceof IntersectionTypeTree) {
			List<? extends Tree> ts = ((IntersectionTypeTree) typeTree).getBounds();
			if (ts == null || ts.isEmpty())
				return cls.equals(Object.class);
			return ts.stream().anyMatch(t -> matchTypeClass(t, cls));
		} else if (typeTree instanceof UnionTypeTree) {
			List<? extends Tree> ts = ((UnionTypeTree) typeTree).getTypeAlternatives();
			if (ts == null || ts.isEmpty())
				return cls.equals(Object.class);
			return ts.stream().anyMatch(t -> matchTypeClass(t, cls));
		}
		return false;
	}

	public static String toTypeName(Tree typeTree) {
		// Type arguments are dropped and each array level adds [] to the element name, so
		// Map<K,V>[] becomes Map[].
		if (typeTree instanceof ParameterizedTypeTree) {
			return toTypeName(((ParameterizedTypeTree) typeTree).getType());
		}
		if (typeTree instanceof PrimitiveTypeTree) {
			TypeKind tk = ((PrimitiveTypeTree) typeTree).getPrimitiveTypeKind();
			return toPrimitiveTypeString(tk);
		}
		if (typeTree instanceof IdentifierTree) {
			Name name = ((IdentifierTree) typeTree).getName();
			return name.toString();
		}
		if (typeTree instanceof ArrayTypeTree) {
			return toTypeName(((ArrayTypeTree) typeTree).getType()) + "[]";
		}
		if (typeTree instanceof MemberSelectTree) {
			return typeTree.toString();
		}
		return typeTree.toString();
	}

	public static String toPrimitiveTypeString(TypeKind k) {
		String cls;
		switch (k) {
		case BOOLEAN:
			cls = "boolean";
			break;
		case BYTE:
			cls = "byte";
			break;
		case SHORT:
			cls = "short";
			break;
		case INT:
			cls = "int";
			break;
		case LONG:
			cls = "long";
			break;
		case CHAR:
			cls = "char";
			break;
		case FLOAT:
			cls = "float";
			break;
		case DOUBLE:
			cls = "double";
			break;
		case VOID:
			cls = "void";
			break;
		default:
			// Other kinds get a $ prefix, so TypeKind.ERROR gives $ERROR, which can never equal a
			// primitive keyword.
			cls = "$" + k.name();
			break;
		}
		return cls;
	}
}
