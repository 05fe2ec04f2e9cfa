/*
 * Splices lambda bodies and referenced methods into control-flow graphs built by
 * ControlFlowGraphBuilder. build walks each start graph and passes each node that has a tree to
 * visitNode along with this scanner, skipping lambda expression nodes; the visit methods below
 * handle lambdas and member references. Each of those builds a sub-graph for the lambda body or
 * the referenced method and tags its entry and exit nodes. It then links the sub-graph in through
 * afterLambda, where predecessors of the current node gain edges to the sub-graph's start nodes
 * and the sub-graph's end node becomes an extra predecessor. The visited set, copied per instance,
 * keeps a referenced method from being expanded again on the same chain of nested builders.
 */
package flowcheck.graph;

import static flowcheck.graph.ControlFlowGraphBuilder.controlFlowKindLambdaEnter;
import static flowcheck.graph.ControlFlowGraphBuilder.controlFlowKindLambdaExit;
import static flowcheck.graph.ControlFlowGraphBuilder.controlFlowKindLambdaMethodEnter;
import static flowcheck.graph.ControlFlowGraphBuilder.controlFlowKindLambdaMethodExit;
import static flowcheck.graph.ControlFlowGraphBuilder.traverse;
import static flowcheck.graph.ControlFlowGraphBuilder.visitNode;

import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import flowcheck.decl.FinderCodeBase;
import flowcheck.decl.FinderCodeBase.TreeInfo;
import flowcheck.graph.ControlFlowGraphBuilder.ControlFlow;
import flowcheck.graph.ControlFlowGraphBuilder.ControlFlowKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;

public class ControlFlowGraphBuilderLambda
		extends
		TreeScanner<ControlFlow, ControlFlow> {
	protected FinderCodeBase code;
	/**
	 * Methods already expanded along the current chain of nested builders; checked before
	 * recursing into a referenced method, so a method that references itself, directly or through
	 * others, is not expanded without end.
	 */
	protected Set<Element> visited;

	public ControlFlowGraphBuilderLambda(FinderCodeBase code) {
		this(code, new HashSet<>(), null);
	}
	public ControlFlowGraphBuilderLambda(FinderCodeBase code, Set<Element> visited, Element next) {
		this.code = code;
		// Copies the caller's set, so elements added here stay local to this builder and the
		// nested builders it creates.
		this.visited = new HashSet<>(visited);
		if (next != null) {
			this.visited.add(next);
		}
	}
	public void build(List<ControlFlow> start) {
		for (ControlFlow startCf : start) {
			traverse(startCf, cf -> {
				// Nodes without a tree are skipped, and a node whose tree is itself a lambda
				// expression is not visited here.
				if (cf.getNode() != null) {
					if (cf.getNode() instanceof LambdaExpressionTree)
						return;
					visitNode(this, cf, cf);
				}
			});
		}

	}
	@Override
	public ControlFlow visitLambdaExpression(LambdaExpressionTree node, ControlFlow controlFlow) {
		// The lambda body gets its own graph; cf, the value scan returns for the lambda, serves as
		// the sub-graph's end node.
		ControlFlowGraphBuilder subBuilder = new ControlFlowGraphBuilder();
		ControlFlow cf = subBuilder.scan(node, null);
		afterLambda(controlFlow, subBuilder.getStartNodes(), cf, false);
		// Walks the lambda's sub-graph from its first start node, visiting each node so lambdas
		// inside the body are handled the same way; the callback answers true at the end node cf.
		traverse(subBuilder.getStartNodes().get(0), (subCf) -> {
			visitNode(this, subCf, subCf);
			return subCf == cf;
		});
		return null;
	}
	/**
	 * Does nothing when controlFlow is null. Otherwise it tags the start nodes as lambda or
	 * method-reference entry and endNode, when present, as the matching exit. It then adds edges
	 * from every current predecessor of controlFlow to every start node and records endNode as a
	 * predecessor of controlFlow. This method removes no edges, so the direct path into
	 * controlFlow remains alongside the path through the sub-graph.
	 */
	protected void afterLambda(ControlFlow controlFlow, List<ControlFlow> startNodes, ControlFlow endNode, boolean methodRef) {
		if (controlFlow != null) {
			if (methodRef) {
				startNodes.forEach(s -> s.withKind(controlFlowKindLambdaMethodEnter));
				if (endNode != null) {
					endNode.withKind(controlFlowKindLambdaMethodExit);
				}
			} else {
				startNodes.forEach(s -> s.withKind(controlFlowKindLambdaEnter));
				if (endNode != null) {
					endNode.withKind(controlFlowKindLambdaExit);
				}
				
			}
			// Iterates over a copy of the predecessor list, so the loop is unaffected if linking
			// changes that list.
			for (ControlFlow cfIn : new ArrayList<>(controlFlow.getIncomings())) {
				startNodes.forEach(cfIn::addOutgoing);
			}
			controlFlow.addIncoming(endNode);

		}
	}
	public static String controlFlowKindNameParameterBinding = "binding";
	
	/**
	 * A control-flow kind that maps a referenced method's parameter names to argument positions;
	 * get answers -1 for a name with no entry.
	 */
	public static class ControlFlowKindParameterBinding extends ControlFlowKind {
		protected Map<String, Integer> binding = new HashMap<>();
		public ControlFlowKindParameterBinding() {
			super(controlFlowKindNameParameterBinding);
		}
		public void put(String name, int i) {
			binding.put(name, i);
		}
		public int get(String name) {
			Integer n = binding.get(name);
			if (n == null) {
				return -1;
			}
			return n;
		}
	}
	
	@Override
	public ControlFlow visitMemberReference(MemberReferenceTree node, ControlFlow controlFlow) {
		TreeInfo info = code.getTreeInfo(node);
		if (info.methodReference != null) {
			// A reference is expanded only when its target's source tree is a method declaration;
			// otherwise it is only scanned by the superclass.
			Tree methodSource = code.getTrees().getTree(info.methodReference);
			if (methodSource instanceof MethodTree) {
				// build CFG of referenced method
				ControlFlowGraphBuilder subBuilder = new ControlFlowGraphBuilder();
				subBuilder.scan(methodSource, null);
				
				// build and traverse method's control flow lambda expressions
				if (!visited.contains(info.methodReference)) {
					// The nested builder gets a copy of visited plus this method, so expanding
					// lambdas inside the referenced method cannot lead back into it.
					ControlFlowGraphBuilderLambda lb = new ControlFlowGraphBuilderLambda(code, visited, info.methodReference);
					lb.build(subBuilder.getStartNodes());
				}
				
				// map parameter names to binding indices
				if (info.methodReference instanceof ExecutableElement && info.referenceTarget != null) {
					ControlFlowKindParameterBinding binding = new ControlFlowKindParameterBinding();
					
					boolean classMethod = info.methodReference.getModifiers().contains(Modifier.STATIC);
					// javac names constructors <init>, so this detects a constructor reference
					// such as Foo::new.
					boolean constructor = info.methodReference.getSimpleName().toString().equals("<init>");
					// The target being a type (a class, enum or interface) means no receiver is
					// bound, as in String::compareTo. There, "this" is argument 0 and the declared
					// parameter is argument 1. A bound receiver such as s::compareTo puts the
					// parameter at 0.
					boolean noTargetBind = info.referenceTarget.getKind().isClass() || info.referenceTarget.getKind().isInterface();
					
					// instance method referenced through its class: the receiver is passed as first argument
					if (!classMethod && noTargetBind && !constructor) {
						// arg0 is `this` object
						binding.put("this", 0);
						binding.put("super", 0);
						
						// parameters are started from index 1
						int i = 1;
						for (VariableTree arg : ((MethodTree) methodSource).getParameters()) {
							binding.put(arg.getName().toString(), i);
							i++;
						}
					} else {
						// static method, constructor or bound receiver
						int i = 0;
						for (VariableTree arg : ((MethodTree) methodSource).getParameters()) {
							binding.put(arg.getName().toString(), i);
							i++;
						}
					}
					
					// Every start node gets the same binding object as its kind, before
					// afterLambda applies the method-entry kind to them.
					subBuilder.getStartNodes().forEach(s -> s.withKind(binding));
					
					
				}
				// The end node is the pair end of the first start node; get(0) throws if the
				// referenced method's graph has no start node.
				afterLambda(controlFlow, subBuilder.getStartNodes(), subBuilder.getStartNodes().get(0).getPairEnd(), true);
			}
			
		}
		// The superclass scan still visits the reference's own subtrees, such as its qualifier
		// expression.
		return super.visitMemberReference(node, controlFlow);
	}
}
