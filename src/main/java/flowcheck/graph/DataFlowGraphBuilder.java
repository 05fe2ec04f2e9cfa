/*
 * Converts the javac syntax tree attached to each control-flow node into a small expression model,
 * DataExpr and its subclasses, and collects the results in a map keyed by node. build walks the
 * graph from a start node with a BindingProcessor, which tracks the method-reference parameter
 * binding in force and passes each node's tree, with that binding, to this scanner through
 * ControlFlowGraphBuilder.visitNode. Each visit method returns one expression: operators become
 * ops named by their Java symbol or a "$" keyword, identifiers become references chosen by the
 * binder's element kind, and assignments become definitions. forEachValues carries a for-each
 * loop's iterated expression from the loop node to its variable's node, so the loop node must be
 * visited first.
 */
package flowcheck.graph;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.ArrayTypeTree;
import com.sun.source.tree.AssertTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.InstanceOfTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ParameterizedTypeTree;
import com.sun.source.tree.PrimitiveTypeTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WildcardTree;
import com.sun.source.tree.YieldTree;
import com.sun.source.util.TreeScanner;

import flowcheck.decl.FinderBindType;
import flowcheck.decl.FinderCodeBase;
import flowcheck.decl.FinderCodeBase.TreeInfo;
import flowcheck.graph.ControlFlowGraphBuilder.ControlFlow;
import flowcheck.graph.ControlFlowGraphBuilder.ControlFlowKind;
import flowcheck.graph.ControlFlowGraphBuilder.FlowProcessor;
import flowcheck.graph.ControlFlowGraphBuilderLambda.ControlFlowKindParameterBinding;
import flowcheck.stmt.FinderFailureException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.ElementKind;

/**
 * Turns the tree of each control flow node into a data expression. The parameter is the binding
 * of the method reference whose graph the node belongs to, or null.
 */
public class DataFlowGraphBuilder
		extends
		TreeScanner<DataFlowGraphBuilder.DataExpr, ControlFlowKindParameterBinding> {
	/**
	 * Java operator of each binary and unary tree kind; postfix ones start with "_ ".
	 */
	static Map<Tree.Kind, String> operators = new EnumMap<>(Tree.Kind.class);
	static {
		// Each entry is a Tree.Kind constant name, one space, then the operator text; the split
		// below stops at the first space, so "POSTFIX_INCREMENT _ ++" maps POSTFIX_INCREMENT to "_
		// ++". Every binary and unary kind that visitBinary and visitUnary can meet has an entry
		// here.
		for (String o : new String[] {"MULTIPLY *", "DIVIDE /", "REMAINDER %", "PLUS +", "MINUS -",
				"LEFT_SHIFT <<", "RIGHT_SHIFT >>", "UNSIGNED_RIGHT_SHIFT >>>", "LESS_THAN <",
				"GREATER_THAN >", "LESS_THAN_EQUAL <=", "GREATER_THAN_EQUAL >=", "EQUAL_TO ==",
				"NOT_EQUAL_TO !=", "AND &", "XOR ^", "OR |", "CONDITIONAL_AND &&", "CONDITIONAL_OR ||",
				"UNARY_PLUS +", "UNARY_MINUS -", "BITWISE_COMPLEMENT ~", "LOGICAL_COMPLEMENT !",
				"PREFIX_INCREMENT ++", "PREFIX_DECREMENT --", "POSTFIX_INCREMENT _ ++",
				"POSTFIX_DECREMENT _ --"}) {
			String[] kindOp = o.split(" ", 2);
			// Tree.Kind.valueOf throws IllegalArgumentException for a misspelled name, and that
			// exception would fail initialization of the whole class.
			operators.put(Tree.Kind.valueOf(kindOp[0]), kindOp[1]);
		}
	}

	/**
	 * When null, visitIdentifier makes every identifier a type reference and does no lookup.
	 */
	protected FinderCodeBase code;
	/**
	 * The iterated expression of each for-each loop variable, read when the graph reaches the loop
	 * node, which comes before its variable's node.
	 */
	protected Map<Tree, DataExpr> forEachValues = new HashMap<>();

	/**
	 * @param code the code base whose bindings resolve identifiers, or null for type trees only
	 */
	public DataFlowGraphBuilder(FinderCodeBase code) {
		this.code = code;
	}

	/**
	 * Maps every node reachable from start, spliced lambda and method graphs included, to its
	 * expression. Nodes without one are left out.
	 */
	public Map<ControlFlow, DataExpr> build(ControlFlow start) {
		// The first processor carries no binding; a binding comes into force only once a node
		// carries a ControlFlowKindParameterBinding.
		Map<ControlFlow, DataExpr> dataFlow = new HashMap<>();
		ControlFlowGraphBuilder.traverse(start, new BindingProcessor(dataFlow, null));
		return dataFlow;
	}

	/**
	 * Reads nodes under the binding in force. A start node that carries a binding puts it in
	 * force, and each branch goes on with its own copy.
	 */
	class BindingProcessor implements FlowProcessor {
		/**
		 * Every copy made in next shares this map, so all branches write into the one result.
		 */
		Map<ControlFlow, DataExpr> dataFlow;
		/**
		 * Replaced in place when a node carries a new binding; copies already handed to other
		 * branches keep the binding they were made with.
		 */
		ControlFlowKindParameterBinding binding;

		BindingProcessor(Map<ControlFlow, DataExpr> dataFlow, ControlFlowKindParameterBinding binding) {
			this.dataFlow = dataFlow;
			this.binding = binding;
		}
		@Override
		public boolean test(ControlFlow cf) {
			// When a node carries several binding kinds, the last one in getKinds order wins.
			for (ControlFlowKind k : cf.getKinds()) {
				if (k instanceof ControlFlowKindParameterBinding) {
					binding = (ControlFlowKindParameterBinding) k;
				}
			}
			// A null result, such as visitForLoop gives, is not stored, which is how nodes without
			// an expression are left out of the map.
			DataExpr e = ControlFlowGraphBuilder.visitNode(DataFlowGraphBuilder.this, cf, binding);
			if (e != null) {
				dataFlow.put(cf, e);
			}
			return false;
		}
		@Override
		public FlowProcessor next(ControlFlow current, ControlFlow sub) {
			// Each successor gets its own processor holding the binding current at this moment, so
			// a binding picked up later on one branch does not reach a sibling branch.
			return new BindingProcessor(dataFlow, binding);
		}
	}

	/**
	 * assign names local definitions with this, so a definition takes the plain name of its target
	 * reference.
	 */
	public static String toName(DataExprRef ref) {
		return ref.getVar();
	}

	/**
	 * Null lists and null elements are skipped, so the result can be shorter than the input: a
	 * bare return gives $return with no arguments, and an assert without detail gives $assert with
	 * one.
	 */
	protected List<DataExpr> scanList(List<? extends Tree> trees, ControlFlowKindParameterBinding p) {
		List<DataExpr> es = new ArrayList<>();
		if (trees != null) {
			for (Tree t : trees) {
				if (t != null) {
					es.add(scan(t, p));
				}
			}
		}
		return es;
	}

	/**
	 * Arguments keep the order in which the trees are given, with null trees dropped.
	 */
	protected DataExprOp op(String op, ControlFlowKindParameterBinding p, Tree... trees) {
		return new DataExprOp(op, scanList(Arrays.asList(trees), p));
	}

	/**
	 * A field target gives a field definition, a variable a local one, and anything else, such as
	 * an array element, the op "=".
	 */
	protected DataExpr assign(DataExpr target, DataExpr value) {
		// For this.count = v the target is DataExprMember(count, this), giving
		// DataExprDefField(count, this, v); for x = v the target is a reference and the result is
		// DataExprDef(x, v). A parameter target also becomes a DataExprDef, because DataExprRefArg
		// is a DataExprRef.
		if (target instanceof DataExprMember) {
			return new DataExprDefField(((DataExprMember) target).getOp(), target.getArguments().get(0), value);
		} else if (target instanceof DataExprRef) {
			return new DataExprDef(toName((DataExprRef) target), value);
		}
		return new DataExprOp("=", Arrays.asList(target, value));
	}

	/**
	 * The receiver that the source leaves unwritten: under a binding that maps this, the same
	 * argument that this gives.
	 */
	protected DataExpr receiverNone(ControlFlowKindParameterBinding p) {
		// Only a non-negative p.get("this") counts as a mapping; otherwise, or with no binding,
		// the implicit receiver is a DataExprRefNone.
		return p != null && p.get("this") >= 0 ? new DataExprRefArgLambda("this", p.get("this"), 0)
				: new DataExprRefNone();
	}

	@Override
	public DataExpr visitVariable(VariableTree node, ControlFlowKindParameterBinding p) {
		// A declaration without an initializer takes the value that visitEnhancedForLoop stored
		// for it; an ordinary uninitialized local finds nothing there and becomes a definition
		// with a null value.
		return new DataExprDef(node.getName().toString(),
				node.getInitializer() == null ? forEachValues.get(node) : scan(node.getInitializer(), p));
	}

	@Override
	public DataExpr visitReturn(ReturnTree node, ControlFlowKindParameterBinding p) {
		return op("$return", p, node.getExpression());
	}

	@Override
	public DataExpr visitThrow(ThrowTree node, ControlFlowKindParameterBinding p) {
		return op("$throw", p, node.getExpression());
	}

	@Override
	public DataExpr visitAssert(AssertTree node, ControlFlowKindParameterBinding p) {
		// The detail message is added only when present, so the op has one or two arguments.
		return op("$assert", p, node.getCondition(), node.getDetail());
	}

	@Override
	public DataExpr visitSwitch(SwitchTree node, ControlFlowKindParameterBinding p) {
		// Only the selector is scanned; the case bodies do not become part of this expression.
		return scan(node.getExpression(), p);
	}

	@Override
	public DataExpr visitCase(CaseTree node, ControlFlowKindParameterBinding p) {
		// A default case has no label expression, and scanning null gives null, so that node is
		// not stored.
		return scan(node.getExpression(), p);
	}

	/**
	 * The op "$switch" with the selector and each case's value: an expression body gives itself,
	 * and a block or statements give the value of each of their own yields.
	 */
	@Override
	public DataExpr visitSwitchExpression(SwitchExpressionTree node, ControlFlowKindParameterBinding p) {
		// scanList returns a new ArrayList, so this list can receive the case values. For example,
		// switch (k) { case 1 -> a; default -> { yield b; } } gives $switch(k, a, b).
		List<DataExpr> args = scanList(Collections.singletonList(node.getExpression()), p);
		for (CaseTree c : node.getCases()) {
			if (c.getBody() instanceof ExpressionTree) {
				args.add(scan(c.getBody(), p));
			} else {
				// Collects the yields of a block body, or of the statement list when the body is
				// null as in a colon-style case; the visitSwitchExpression override stops at a
				// nested switch expression, so its yields are not taken for this one.
				new TreeScanner<Void, Void>() {
					@Override
					public Void visitYield(YieldTree y, Void v) {
						args.add(DataFlowGraphBuilder.this.scan(y.getValue(), p));
						return null;
					}
					@Override
					public Void visitSwitchExpression(SwitchExpressionTree s, Void v) {
						return null;
					}
				}.scan(c.getBody() == null ? c.getStatements() : Collections.singletonList(c.getBody()), null);
			}
		}
		return new DataExprOp("$switch", args);
	}

	@Override
	public DataExpr visitEnhancedForLoop(EnhancedForLoopTree node, ControlFlowKindParameterBinding p) {
		// The loop node's expression is the iterated value itself, and it is also recorded under
		// the variable tree for visitVariable to pick up.
		DataExpr e = scan(node.getExpression(), p);
		forEachValues.put(node.getVariable(), e);
		return e;
	}

	@Override
	public DataExpr visitForLoop(ForLoopTree node, ControlFlowKindParameterBinding p) {
		// A classic for loop header gives no expression, so its node is left out of the map.
		return null;
	}

	@Override
	public DataExpr visitLiteral(LiteralTree node, ControlFlowKindParameterBinding p) {
		// Keeps the literal's boxed value, so 42L stays a Long and a null literal gives a constant
		// holding null.
		return new DataExprConst(node.getValue());
	}

	/**
	 * The binder's scope walk never gives a field, so an identifier without an element is a field
	 * read.
	 */
	@Override
	public DataExpr visitIdentifier(IdentifierTree node, ControlFlowKindParameterBinding p) {
		String name = node.getName().toString();
		// With no code base nothing can be looked up, so every name is taken for a type.
		if (code == null) {
			return new DataExprRefType(name);
		}
		// A name mapped by the method-reference binding is checked before anything else and always
		// gets depth 0.
		if (p != null && p.get(name) >= 0) {
			return new DataExprRefArgLambda(name, p.get(name), 0);
		}
		// this and super are handled before the lookup, so they never turn into member reads.
		if (name.equals("this") || name.equals("super")) {
			return new DataExprRef(name);
		}
		// When the tree info has a lambda context, the name's position comes from that context and
		// its depth from the same tree info.
		TreeInfo info = code.getTreeInfo(node);
		if (info.lambdaContext != null) {
			return new DataExprRefArgLambda(name, info.lambdaContext.index(name), info.lambdaDepth);
		}
		// An unresolved name and a field both become a member read on the implicit receiver, which
		// is the bound argument when the binding maps this.
		if (info.element == null || info.element.getKind() == ElementKind.FIELD) {
			return new DataExprMember(name, receiverNone(p));
		}
		ElementKind k = info.element.getKind();
		// Parameters, classes, interfaces and type variables get their own reference kinds; any
		// other element, such as a local variable, becomes a plain DataExprRef.
		if (k == ElementKind.PARAMETER) {
			return new DataExprRefArg(name);
		} else if (k.isClass() || k.isInterface() || k == ElementKind.TYPE_PARAMETER) {
			return new DataExprRefType(name);
		}
		return new DataExprRef(name);
	}

	@Override
	public DataExpr visitMemberSelect(MemberSelectTree node, ControlFlowKindParameterBinding p) {
		// this.count becomes DataExprMember(count, DataExprRef(this)), the same shape that an
		// unqualified field name gets from visitIdentifier.
		return new DataExprMember(node.getIdentifier().toString(), scan(node.getExpression(), p));
	}

	@Override
	public DataExpr visitMethodInvocation(MethodInvocationTree node, ControlFlowKindParameterBinding p) {
		List<DataExpr> args = new ArrayList<>();
		String name;
		// For s.concat(x) the op is concat and the arguments are [s, x]; for an unqualified f(x)
		// the first argument is the implicit receiver from receiverNone, so the receiver always
		// takes slot 0.
		if (node.getMethodSelect() instanceof MemberSelectTree) {
			MemberSelectTree select = (MemberSelectTree) node.getMethodSelect();
			name = select.getIdentifier().toString();
			args.add(scan(select.getExpression(), p));
		} else {
			name = node.getMethodSelect().toString();
			args.add(receiverNone(p));
		}
		args.addAll(scanList(node.getArguments(), p));
		return new DataExprCall(name, args);
	}

	@Override
	public DataExpr visitNewClass(NewClassTree node, ControlFlowKindParameterBinding p) {
		// The op is "$new." followed by the class's type name, and only the constructor arguments
		// become arguments.
		return new DataExprOp("$new." + FinderBindType.toTypeName(node.getIdentifier()),
				scanList(node.getArguments(), p));
	}

	@Override
	public DataExpr visitNewArray(NewArrayTree node, ControlFlowKindParameterBinding p) {
		// Dimensions come before initializers in one list; a bare initializer such as {1, 2} has
		// no element type and gives the op "$new[]." with nothing after the dot.
		List<DataExpr> args = scanList(node.getDimensions(), p);
		args.addAll(scanList(node.getInitializers(), p));
		return new DataExprOp("$new[]." + (node.getType() == null ? "" : FinderBindType.toTypeName(node.getType())),
				args);
	}

	@Override
	public DataExpr visitBinary(BinaryTree node, ControlFlowKindParameterBinding p) {
		// The op is the Java symbol from operators, so a < b gives the op "<" with arguments a and
		// b.
		return op(operators.get(node.getKind()), p, node.getLeftOperand(), node.getRightOperand());
	}

	@Override
	public DataExpr visitUnary(UnaryTree node, ControlFlowKindParameterBinding p) {
		// i++ gives the op "_ ++" and ++i gives "++"; neither becomes a definition of i.
		return op(operators.get(node.getKind()), p, node.getExpression());
	}

	@Override
	public DataExpr visitAssignment(AssignmentTree node, ControlFlowKindParameterBinding p) {
		return assign(scan(node.getVariable(), p), scan(node.getExpression(), p));
	}

	@Override
	public DataExpr visitCompoundAssignment(CompoundAssignmentTree node, ControlFlowKindParameterBinding p) {
		DataExpr target = scan(node.getVariable(), p);
		// The kind name without "_ASSIGNMENT" names the plain operator: PLUS_ASSIGNMENT gives PLUS
		// and so "+". Thus x += 2 becomes the definition of x as +(x, 2), with the same target
		// expression used both as the target and as the first operand.
		String op = operators.get(Tree.Kind.valueOf(node.getKind().name().replace("_ASSIGNMENT", "")));
		return assign(target, new DataExprOp(op, Arrays.asList(target, scan(node.getExpression(), p))));
	}

	@Override
	public DataExpr visitConditionalExpression(ConditionalExpressionTree node, ControlFlowKindParameterBinding p) {
		// Arguments are condition, then true branch, then false branch, so b ? x : 7 gives $if(b,
		// x, 7).
		return op("$if", p, node.getCondition(), node.getTrueExpression(), node.getFalseExpression());
	}

	@Override
	public DataExpr visitTypeCast(TypeCastTree node, ControlFlowKindParameterBinding p) {
		// The target type's name is folded into the op, and the cast operand is the only argument.
		return op("$cast." + FinderBindType.toTypeName(node.getType()), p, node.getExpression());
	}

	@Override
	public DataExpr visitInstanceOf(InstanceOfTree node, ControlFlowKindParameterBinding p) {
		return op("$instanceof." + FinderBindType.toTypeName(node.getType()), p, node.getExpression());
	}

	@Override
	public DataExpr visitArrayAccess(ArrayAccessTree node, ControlFlowKindParameterBinding p) {
		// The array expression comes first, then the index.
		return op("$[]", p, node.getExpression(), node.getIndex());
	}

	@Override
	public DataExpr visitMemberReference(MemberReferenceTree node, ControlFlowKindParameterBinding p) {
		// The referenced name is folded into the op; the qualifier is the only argument.
		return op("$::" + node.getName(), p, node.getQualifierExpression());
	}

	@Override
	public DataExpr visitLambdaExpression(LambdaExpressionTree node, ControlFlowKindParameterBinding p) {
		// The body is not scanned here; the expression only keeps the lambda's tree and has no
		// arguments.
		return new DataExprLambda(node);
	}

	@Override
	public DataExpr visitPrimitiveType(PrimitiveTypeTree node, ControlFlowKindParameterBinding p) {
		return new DataExprRefType(FinderBindType.toTypeName(node));
	}

	@Override
	public DataExpr visitArrayType(ArrayTypeTree node, ControlFlowKindParameterBinding p) {
		return new DataExprRefType(FinderBindType.toTypeName(node));
	}

	@Override
	public DataExpr visitParameterizedType(ParameterizedTypeTree node, ControlFlowKindParameterBinding p) {
		// Each type argument is scanned with the same visitor and kept as a parameter, in order.
		return new DataExprRefTypeParameterized(FinderBindType.toTypeName(node), scanList(node.getTypeArguments(), p));
	}

	@Override
	public DataExpr visitWildcard(WildcardTree node, ControlFlowKindParameterBinding p) {
		// An unbounded wildcard has no bound to keep; a bounded one records whether it is a super
		// bound and scans its bound.
		if (node.getKind() == Tree.Kind.UNBOUNDED_WILDCARD) {
			return new DataExprRefType("?");
		}
		return new DataExprRefTypeParameter("?", node.getKind() == Tree.Kind.SUPER_WILDCARD,
				scanList(Collections.singletonList(node.getBound()), p));
	}

	/**
	 * A data expression with its argument expressions.
	 */
	public static class DataExpr {
		/**
		 * Child expressions; findDef walks them, so a subclass must pass its operands up through
		 * the constructor.
		 */
		protected List<DataExpr> arguments;

		public DataExpr(List<DataExpr> arguments) {
			this.arguments = arguments;
		}
		public List<DataExpr> getArguments() {
			return arguments;
		}
		/**
		 * @return the definition of var by this expression or by one nested in its arguments, or null
		 */
		public DataExprDef findDef(String var) {
			// Depth-first, left to right: the first definition found is returned, even when later
			// arguments also define var.
			for (DataExpr arg : getArguments()) {
				DataExprDef def = arg.findDef(var);
				if (def != null) {
					return def;
				}
			}
			return null;
		}
		public boolean isThisOrSuper() {
			return false;
		}
		@Override
		public String toString() {
			// clearCsi removes the escape sequences from the formatted body, leaving plain text.
			return FinderFailureException.clearCsi(FinderFailureException.formatBody(this));
		}
	}

	public static class DataExprConst extends DataExpr {
		protected Object value;

		public DataExprConst(Object value) {
			super(Collections.emptyList());
			this.value = value;
		}
		public Object getValue() {
			return value;
		}
	}

	/**
	 * A local variable's definition; the value is null for a declaration without one.
	 */
	public static class DataExprDef extends DataExpr {
		protected String var;
		protected DataExpr value;

		public DataExprDef(String var, DataExpr value) {
			// A null value gives no arguments, so walks over the arguments skip it.
			super(value == null ? Collections.emptyList() : Collections.singletonList(value));
			this.var = var;
			this.value = value;
		}
		public String getVar() {
			return var;
		}
		public DataExpr getValue() {
			return value;
		}
		@Override
		public DataExprDef findDef(String var) {
			// Checks its own name before its value, so for x = (x = 1) the outer definition is
			// returned.
			return this.var.equals(var) ? this : super.findDef(var);
		}
	}

	/**
	 * An assignment to a field, with the receiver and the value as arguments.
	 */
	public static class DataExprDefField extends DataExpr {
		protected String name;

		public DataExprDefField(String name, DataExpr receiver, DataExpr value) {
			// Receiver first, value second, the order in which assign passes them.
			super(Arrays.asList(receiver, value));
			this.name = name;
		}
		public String getName() {
			return name;
		}
	}

	public static class DataExprOp extends DataExpr {
		protected String op;

		public DataExprOp(String op, List<DataExpr> arguments) {
			super(arguments);
			this.op = op;
		}
		public String getOp() {
			return op;
		}
	}

	/**
	 * A method call: the op is the method name, the receiver comes before the call arguments.
	 */
	public static class DataExprCall extends DataExprOp {
		public DataExprCall(String name, List<DataExpr> arguments) {
			super(name, arguments);
		}
	}

	/**
	 * A field read: the op is the field name, the only argument the receiver.
	 */
	public static class DataExprMember extends DataExprOp {
		public DataExprMember(String name, DataExpr receiver) {
			super(name, Collections.singletonList(receiver));
		}
	}

	/**
	 * A lambda expression; a null node stands for a skipped lambda step.
	 */
	public static class DataExprLambda extends DataExprOp {
		protected Tree node;

		public DataExprLambda() {
			this(null);
		}
		public DataExprLambda(Tree node) {
			super("$lambda", Collections.emptyList());
			this.node = node;
		}
		public Tree getNode() {
			return node;
		}
	}

	public static class DataExprRef extends DataExpr {
		protected String var;

		public DataExprRef(String var) {
			super(Collections.emptyList());
			this.var = var;
		}
		public String getVar() {
			return var;
		}
		@Override
		public boolean isThisOrSuper() {
			// DataExprRefNone uses the name this, so an implicit receiver also counts as this.
			return var.equals("this") || var.equals("super");
		}
	}

	/**
	 * A parameter of the method.
	 */
	public static class DataExprRefArg extends DataExprRef {
		public DataExprRefArg(String var) {
			super(var);
		}
	}

	/**
	 * A variable of an enclosing lambda, or a parameter of a referenced method, by its position.
	 */
	public static class DataExprRefArgLambda extends DataExprRef {
		/**
		 * Position of the variable, from the lambda context's index or from the binding's get.
		 */
		protected int index;
		/**
		 * Lambda nesting depth from the tree info; 0 for names mapped by a method-reference
		 * binding.
		 */
		protected int depth;

		public DataExprRefArgLambda(String var, int index, int depth) {
			super(var);
			this.index = index;
			this.depth = depth;
		}
		public int getIndex() {
			return index;
		}
		public int getDepth() {
			return depth;
		}
	}

	/**
	 * The receiver that the source leaves unwritten; it counts as this.
	 */
	public static class DataExprRefNone extends DataExprRef {
		public DataExprRefNone() {
			// The name this makes isThisOrSuper true, so an implicit receiver is treated like an
			// explicit this.
			super("this");
		}
	}

	public static class DataExprRefType extends DataExprRef {
		public DataExprRefType(String var) {
			super(var);
		}
	}

	/**
	 * A wildcard with its bounds.
	 */
	public static class DataExprRefTypeParameter extends DataExprRefType {
		protected boolean isSuper;
		protected List<DataExpr> bounds;

		public DataExprRefTypeParameter(String var, boolean isSuper, List<DataExpr> bounds) {
			super(var);
			this.isSuper = isSuper;
			this.bounds = bounds;
		}
		public boolean isSuper() {
			return isSuper;
		}
		public List<DataExpr> getBounds() {
			return bounds;
		}
	}

	public static class DataExprRefTypeParameterized extends DataExprRefType {
		protected List<DataExpr> parameters;

		public DataExprRefTypeParameterized(String var, List<DataExpr> parameters) {
			super(var);
			this.parameters = parameters;
		}
		public List<DataExpr> getParameters() {
			return parameters;
		}
	}
}
