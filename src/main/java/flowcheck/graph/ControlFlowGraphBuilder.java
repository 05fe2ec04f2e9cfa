/*
 * Builds control flow graphs from javac source trees. Scanning uses a TreeScanner whose argument
 * is the node control arrives from and whose result is the node control leaves by, or null when a
 * statement such as return, break, continue or throw does not fall through. While its children are
 * scanned, each compound statement keeps its flow node on an enclosing stack and gets a paired end
 * node where its exits meet. Jump statements search that stack outward for a loop, switch, label,
 * try or exit target and add an edge into it. A try sends jumps from its body to its own exit
 * first, then adds nodes after its finally block that carry them onward. Each method and lambda
 * becomes a start node in startNodes, and static helpers walk the graph forward or backward, scan
 * the tree part a node stands for, or print the graph in Graphviz DOT format.
 */
package flowcheck.graph;

import com.sun.source.tree.AssertTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.BreakTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.CatchTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ContinueTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EmptyStatementTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LabeledStatementTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ModuleTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.util.TreeScanner;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.lang.model.element.Name;

/**
 * State in startNodes and the stack builds up across build calls, so each call adds start nodes to
 * the same list.
 */
public class ControlFlowGraphBuilder
        extends TreeScanner<ControlFlowGraphBuilder.ControlFlow, ControlFlowGraphBuilder.ControlFlow> {
    /**
     * Entry nodes of every method and lambda graph scanned so far, in scan order.
     */
    List<ControlFlow> startNodes = new ArrayList<>();
    /**
     * Flow nodes of the constructs currently being scanned, innermost last; jump statements search
     * it from the end, so every push and its matching pop must bracket the child scans.
     */
    LinkedList<ControlFlow> stack = new LinkedList<>();

    /**
     * Scans with a null predecessor, since a method starts a new graph; the result is read through
     * getStartNodes afterwards.
     */
    public ControlFlowGraphBuilder build(MethodTree tree) {
        tree.accept(this, null);
        return this;
    }

    public List<ControlFlow> getStartNodes() {
        return startNodes;
    }

    public void pushEnclosing(ControlFlow cf) {
        stack.addLast(cf);
    }

    /**
     * Removes the innermost frame. When that frame is not cf it only reports on standard error,
     * without throwing, and the removed frame stays removed.
     */
    public void popEnclosing(ControlFlow cf) {
        ControlFlow rm = stack.removeLast();
        if (rm != cf) {
            System.err.println("Something wrong: " + rm + " != " + cf);
            new RuntimeException().printStackTrace();
        }
    }

    public ControlFlow enclosing(Predicate<Tree> p) {
        return enclosing(p, false);
    }

    /**
     * Frames without a tree never match, such as the condition node of a for loop that has no
     * condition.
     */
    public ControlFlow enclosing(Predicate<Tree> p, boolean ignoreTop) {
        return enclosingCflow(cf -> cf.getNode() != null && p.test(cf.getNode()), ignoreTop);
    }

    /**
     * Walks from the innermost frame outward and returns the first match, or null if none. With
     * ignoreTop the innermost frame is skipped, which lets visitTry look past its own frame.
     */
    public ControlFlow enclosingCflow(Predicate<ControlFlow> p, boolean ignoreTop) {
        boolean top = true;
        for (Iterator<ControlFlow> iter = stack.descendingIterator(); iter.hasNext(); ) {
            ControlFlow cf = iter.next();
            if ((!top || !ignoreTop) && p.test(cf)) {
                return cf;
            }
            top = false;
        }
        return null;
    }

    /**
     * The iterator starts at the last occurrence of from, so its first next() returns from and
     * previous() moves outward. If from is not on the stack, lastIndexOf yields -1 and
     * listIterator throws IndexOutOfBoundsException.
     */
    public ListIterator<ControlFlow> enclosingIterator(ControlFlow from) {
        return stack.listIterator(stack.lastIndexOf(from));
    }

    /**
     * Each element is scanned with the previous element's exit as its predecessor, and
     * TreeScanner's default reduce keeps its first argument, so r ends as the last element's exit.
     * An empty or null list returns p unchanged, and a null result, such as after a return, leaves
     * the next element with no predecessor.
     */
    @Override
    public ControlFlow scan(Iterable<? extends Tree> nodes, ControlFlow p) {
        ControlFlow r = p;
        if (nodes != null) {
            boolean first = true;
            for (Tree node : nodes) {
                r = first ?
                        scan(node, r) :
                        reduce(scan(node, r), r);
                first = false;
            }
        }

        return r;
    }

    /**
     * Ignores the incoming flow, because every method starts a new graph in startNodes. Its end
     * node joins the body's fall-through and, being marked exit-target, receives returns and
     * throws that no nearer exit target takes.
     */
    @Override
    public ControlFlow visitMethod(MethodTree node, ControlFlow controlFlow) {
        ControlFlow cf = new ControlFlow(node);
        ControlFlow end = cf.createPairEnd().withKind(controlFlowKindExitTarget).withKind(new ControlFlowKind("method-end"));
        startNodes.add(cf);
        pushEnclosing(cf);
        try {
            // Parameters become variable nodes chained from the method node, and the body follows
            // the last one.
            ControlFlow r = scan(node.getParameters(), cf);

            end.addIncoming(scan(node.getBody(), r));
            // Returns null so the class scan does not link its members through this method.
            return null;
        } finally {
            popEnclosing(cf);
        }
    }

    @Override
    public ControlFlow visitExpressionStatement(ExpressionStatementTree node, ControlFlow controlFlow) {
        return next(controlFlow, node);
    }

    /**
     * The block node precedes its first statement; an empty block returns the block node itself as
     * its exit.
     */
    @Override
    public ControlFlow visitBlock(BlockTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        try {
            pushEnclosing(cf);
            return scan(node.getStatements(), cf);
        } finally {
            popEnclosing(cf);
        }
    }

    /**
     * The if node stands for the condition. Both branches start from it and meet at the if-end
     * node, which is returned even when neither branch falls through.
     */
    @Override
    public ControlFlow visitIf(IfTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        ControlFlow join = cf.createPairEnd().withKind(new ControlFlowKind("if-end"));
        pushEnclosing(cf);
        try {
            ControlFlow thenStmt = scan(node.getThenStatement(), cf);

            // A missing else scans null and yields null, which addIncoming ignores.
            ControlFlow elseStmt = scan(node.getElseStatement(), cf);

            join.addIncoming(thenStmt);
            join.addIncoming(elseStmt);
            // With a branch absent, the false path goes straight from the condition to the join.
            if (node.getElseStatement() == null || node.getThenStatement() == null) {
                join.addIncoming(cf);
            }
        } finally {
            popEnclosing(cf);
        }
        return join;
    }

    /**
     * Pushed before the body, so a loop directly inside sees this label at the stack top in
     * setupLabelLoop, and labeled breaks find the label-end node.
     */
    @Override
    public ControlFlow visitLabeledStatement(LabeledStatementTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        ControlFlow labelExit = cf.createPairEnd().withKind(new ControlFlowKind("label-end"));
        pushEnclosing(cf);
        try {
            labelExit.addIncoming(scan(node.getStatement(), cf));
            return labelExit;
        } finally {
            popEnclosing(cf);
        }
    }

    @Override
    public ControlFlow visitEmptyStatement(EmptyStatementTree node, ControlFlow controlFlow) {
        return next(controlFlow, node);
    }

    @Override
    public ControlFlow visitVariable(VariableTree node, ControlFlow controlFlow) {
        return next(controlFlow, node);
    }

    /**
     * Each case starts from the switch node rather than from the previous case, and the
     * fall-through exit of every case joins at switch-end. Cases ending in break yield null here
     * and reach switch-end through connectEnclosingBreakTarget instead.
     */
    @Override
    public ControlFlow visitSwitch(SwitchTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        ControlFlow jump = cf.createPairEnd().withKind(new ControlFlowKind("switch-end"));
        pushEnclosing(cf);
        try {
            List<ControlFlow> fs = new ArrayList<>();
            for (CaseTree c : node.getCases()) {
                fs.add(scan(c, cf));
            }
            fs.forEach(jump::addIncoming);
        } finally {
            popEnclosing(cf);
        }

        return jump;
    }

    /**
     * A case with no statements, or a null statement list, returns the case node itself.
     */
    @Override
    public ControlFlow visitCase(CaseTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        pushEnclosing(cf);
        try {
            return scan(node.getStatements(), cf);
        } finally {
            popEnclosing(cf);
        }
    }

    @Override
    public ControlFlow visitDoWhileLoop(DoWhileLoopTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        // The condition node is made first, as it is the continue target. Called before pushing
        // cf, so the stack top is a surrounding labeled statement if there is one.
        ControlFlow cond = new ControlFlow(node.getCondition());
        setupLabelLoop(cond, false);
        // The end node belongs to the loop node. An unlabeled break tests frame trees, matches the
        // loop tree rather than the condition expression, and lands here.
        ControlFlow jump = cf.createPairEnd().withKind(new ControlFlowKind("do-while-end"));
        pushEnclosing(cf);
        // cond is pushed above cf, so continue statements in the body find it as the innermost
        // continue target.
        pushEnclosing(cond);
        try {
            // The condition node follows the body and each continue, loops back to cf and also
            // leaves to jump. When neither reaches it, it has no predecessor.
            cond.addIncoming(scan(node.getStatement(), cf));
            cf.addIncoming(cond);
            jump.addIncoming(cond);
            return jump;
        } finally {
            popEnclosing(cond);
            popEnclosing(cf);
        }
    }

    /**
     * Marks contTarget as the target of continue statements. If the innermost frame is a labeled
     * statement, it gets a continue-target kind carrying that label; ignoreTop makes it check the
     * next frame instead, skipping the loop's own. Otherwise it gets the unlabeled kind. Both
     * share the name continue-target, so an unlabeled continue matches either. With an empty
     * stack, or with ignoreTop and one frame, nothing is marked.
     */
    public void setupLabelLoop(ControlFlow contTarget, boolean ignoreTop) {
        Iterator<ControlFlow> i = stack.descendingIterator();
        if (i.hasNext()) {
            ControlFlow prev = i.next();
            if (ignoreTop) {
                if (!i.hasNext()) {
                    return;
                }
                prev = i.next();
            }
            if (prev.getNode() instanceof LabeledStatementTree) {
                Name lbl = ((LabeledStatementTree) prev.getNode()).getLabel();
                if (lbl != null) {
                    contTarget.withKind(new ControlFlowKindBreakLabel(controlFlowKindContinueTargetName, lbl));
                }
                else {
                    contTarget.withKind(controlFlowKindContinueTargetNoLabel);
                }
            }
            else {
                contTarget.withKind(controlFlowKindContinueTargetNoLabel);
            }
        }
    }

    /**
     * The while node stands for the condition. It is the continue target, the body loops back to
     * it, and the while-end node is entered from it when the condition fails.
     */
    @Override
    public ControlFlow visitWhileLoop(WhileLoopTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        // Called before cf is pushed, so the stack top is a directly surrounding label if there is
        // one.
        setupLabelLoop(cf, false);
        ControlFlow jump = cf.createPairEnd().withKind(new ControlFlowKind("while-end"));
        pushEnclosing(cf);
        try {
            ControlFlow r = scan(node.getStatement(), cf);
            cf.addIncoming(r);
            jump.addIncoming(cf);
            return jump;
        } finally {
            popEnclosing(cf);
        }
    }

    /**
     * The for node precedes the initializers. The node after them stands for the condition, with a
     * null tree when there is none, and acts as the loop head.
     */
    @Override
    public ControlFlow visitForLoop(ForLoopTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        ControlFlow jump = cf.createPairEnd().withKind(new ControlFlowKind("for-end"));
        pushEnclosing(cf);
        try {

            // Example: for (int i = 0; i < n; i++) body gives for, then int i = 0, then i < n,
            // then body, then i++ and back to i < n, with i < n also leading to for-end.
            ControlFlow c = next(scan(node.getInitializer(), cf), node.getCondition());
            // ignoreTop skips cf, which is already pushed, so a label around the for statement is
            // seen.
            setupLabelLoop(c, true);
            pushEnclosing(c);
            try {
                // The update is chained after the body's exit; when the body does not fall
                // through, the update nodes get no predecessor.
                c.addIncoming(scan(node.getUpdate(), scan(node.getStatement(), c)));
            } finally {
                popEnclosing(c);
            }

            // Normal exit is from the condition node. Unlabeled breaks reach for-end through cf,
            // because the condition frame's tree is not a loop.
            jump.addIncoming(c);
            return jump;
        } finally {
            popEnclosing(cf);
        }
    }

    /**
     * The loop node is the head. The loop variable node follows it and is the continue target, the
     * body returns to the loop node, and for-each-end is entered from the loop node.
     */
    @Override
    public ControlFlow visitEnhancedForLoop(EnhancedForLoopTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        ControlFlow jump = cf.createPairEnd().withKind(new ControlFlowKind("for-each-end"));
        pushEnclosing(cf);
        try {
            ControlFlow var = next(cf, node.getVariable());
            setupLabelLoop(var, true);
            pushEnclosing(var);
            try {
                cf.addIncoming(scan(node.getStatement(), var));
            } finally {
                popEnclosing(var);
            }

            jump.addIncoming(cf);
            return jump;
        } finally {
            popEnclosing(cf);
        }
    }

    /**
     * The synchronized node stands for the lock expression in visitNode and precedes the block,
     * whose exit is returned.
     */
    @Override
    public ControlFlow visitSynchronized(SynchronizedTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        pushEnclosing(cf);
        try {
            return scan(node.getBlock(), cf);
        } finally {
            popEnclosing(cf);
        }
    }

    @Override
    public ControlFlow visitAssert(AssertTree node, ControlFlow controlFlow) {
        return next(controlFlow, node);
    }

    /**
     * Connects to the innermost frame whose pair end is an exit target: the method end, a lambda
     * end or a try-exit, from which visitTry later carries it past the finally block. Returns null
     * since nothing follows a return.
     */
    @Override
    public ControlFlow visitReturn(ReturnTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node).withKind(controlFlowKindExit);
        enclosingCflow(this::isExitTarget, false).getPairEnd().addIncoming(cf);
        return null;
    }

    @Override
    public ControlFlow visitThrow(ThrowTree node, ControlFlow controlFlow) {
        // Marked both exit and exit-throw, so visitTry can pick throws out of try-exit and send
        // them to its catch clauses.
        ControlFlow cf = next(controlFlow, node).withKind(controlFlowKindExit).withKind(controlFlowKindExitThrow);
        enclosingCflow(this::isExitTarget, false).getPairEnd().addIncoming(cf);
        return null;
    }

    /**
     * Method, lambda and try frames have such pair ends. The frame pushed while a finally block is
     * scanned does not, so exits from a finally block go to the next exit target outward.
     */
    public boolean isExitTarget(ControlFlow cf) {
        return cf.hasPairEnd() && cf.getPairEnd().getKinds().contains(controlFlowKindExitTarget);
    }

    @Override
    public ControlFlow visitContinue(ContinueTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);

        Name lbl = node.getLabel();
        connectEnclosingContinueTarget(false, cf, lbl);

        return null;
    }

    /**
     * Finds the innermost frame that is a try or a matching continue target. A labeled continue
     * matches only a target carrying the same label, while an unlabeled one matches any continue
     * target. When a try comes first, cf goes to the try's pair end, and visitTry adds the onward
     * edge after the finally block. It passes ignoreTop as true for that edge to skip the try's
     * own frame.
     */
    public void connectEnclosingContinueTarget(boolean ignoreTop, ControlFlow cf, Name lbl) {
        ControlFlow enc;
        if (lbl != null) {
            // Only the labeled form tags cf here; bypassFinallyBreak reads this kind to recognise
            // the continue.
            cf.withKind(new ControlFlowKindBreakLabel(controlFlowKindContinueName, lbl));
            enc = enclosingCflow(s -> s.getNode() instanceof TryTree ||
                                    s.getKinds().stream().anyMatch(k ->
                                            k.getName().equals(controlFlowKindContinueTargetName) &&
                                                    k instanceof ControlFlowKindBreakLabel &&
                                                    lbl.equals(((ControlFlowKindBreakLabel) k).getTargetLabel())),
                    ignoreTop);
        }
        else {
            enc = enclosingCflow(s -> s.getNode() instanceof TryTree ||
                                    s.getKinds().stream().anyMatch(k -> k.getName().equals(controlFlowKindContinueTargetName)),
                    ignoreTop);
        }
        if (enc != null && enc.getNode() instanceof TryTree) {
            enc = enc.getPairEnd();
        }
        // The contains check keeps a single edge when bypassFinallyBreak connects the same node
        // again for another break or continue.
        if (enc != null && !enc.getIncomings().contains(cf)) {
            enc.addIncoming(cf);
        }
    }

    /**
     * Returns null since control leaves through the connected target, not to the next statement.
     */
    @Override
    public ControlFlow visitBreak(BreakTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);

        Name lbl = node.getLabel();
        connectEnclosingBreakTarget(false, cf, lbl);

        return null;
    }

    /**
     * A labeled break goes to the innermost try or labeled statement with that label, and an
     * unlabeled one to the innermost loop, switch or try. The edge enters that frame's pair end,
     * and with no match no edge is added. The search tests frame trees, so the condition and
     * variable frames of loops never match.
     */
    public void connectEnclosingBreakTarget(boolean ignoreTop, ControlFlow cf, Name lbl) {
        ControlFlow enc;
        if (lbl != null) {
            // This break kind, labeled or not, is what bypassFinallyBreak looks for among a try
            // exit's predecessors.
            cf.withKind(new ControlFlowKindBreakLabel(controlFlowKindBreakName, lbl));
            enc = enclosing(s -> s instanceof TryTree ||
                            s instanceof LabeledStatementTree &&
                                    lbl.equals(((LabeledStatementTree) s).getLabel()),
                    ignoreTop);
        }
        else {
            cf.withKind(controlFlowKindBreakNoLabel);
            enc = enclosing(this::isLoopOrSwitch, ignoreTop);
        }
        if (enc != null && !enc.getPairEnd().getIncomings().contains(cf)) {
            enc.getPairEnd().addIncoming(cf);
        }

    }

    /**
     * Members are scanned with the class node as predecessor, but methods start their own graphs.
     * The incoming flow is returned unchanged, so a local class declaration adds nothing to the
     * statement chain.
     */
    @Override
    public ControlFlow visitClass(ClassTree node, ControlFlow controlFlow) {
        ControlFlow cf = new ControlFlow(node);

        pushEnclosing(cf);

        try {
            super.visitClass(node, cf);
            return controlFlow;
        } finally {
            popEnclosing(cf);
        }
    }

    /**
     * One graph node, usually for a tree. Edges are kept in both directions, and the pair end,
     * once created, is where a compound construct's exits meet.
     */
    public static class ControlFlow {
        /**
         * Starts as the shared immutable empty set and is replaced by a HashSet on the first
         * withKind, so kinds must be added only through withKind.
         */
        Set<ControlFlowKind> kinds = Collections.emptySet();
        /**
         * Both lists stay null until the first edge and may hold the same node twice; callers
         * check contains where that matters.
         */
        List<ControlFlow> incomings;
        List<ControlFlow> outgoings;
        Tree node;
        ControlFlow pairEnd;

        public ControlFlow(Tree node) {
            this.node = node;
        }

        public ControlFlow withKind(ControlFlowKind kind) {
            if (kinds.isEmpty()) {
                kinds = new HashSet<>();
            }
            kinds.add(kind);
            return this;
        }

        public Set<ControlFlowKind> getKinds() {
            return kinds;
        }

        public void setPairEnd(ControlFlow pairEnd) {
            this.pairEnd = pairEnd;
        }

        public boolean hasPairEnd() {
            return pairEnd != null;
        }

        public ControlFlow getPairEnd() {
            return pairEnd;
        }

        /**
         * A second call returns the existing end, so callers can add kinds to it right away.
         */
        public ControlFlow createPairEnd() {
            if (pairEnd == null) {
                pairEnd = new ControlFlowEnd(this);
            }
            return pairEnd;
        }

        /**
         * Updates both sides so incomings and outgoings stay mirrored; a null predecessor, from a
         * statement that does not fall through, adds nothing.
         */
        public void addIncoming(ControlFlow c) {
            if (c != null) {
                getIncomingForAdding().add(c);
                c.getOutgoingForAdding().add(this);
            }
        }

        private List<ControlFlow> getIncomingForAdding() {
            if (incomings == null) {
                incomings = new ArrayList<>(3);
            }
            return incomings;
        }

        private List<ControlFlow> getOutgoingForAdding() {
            if (outgoings == null) {
                outgoings = new ArrayList<>(3);
            }
            return outgoings;
        }

        public void addOutgoing(ControlFlow c) {
            if (c != null) {
                getOutgoingForAdding().add(c);
                c.getIncomingForAdding().add(this);
            }
        }

        /**
         * Returns an immutable empty list before the first edge, so nothing may be added through
         * the returned list.
         */
        public List<ControlFlow> getIncomings() {
            if (incomings == null) {
                return Collections.emptyList();
            }
            return incomings;
        }

        public List<ControlFlow> getOutgoings() {
            if (outgoings == null) {
                return Collections.emptyList();
            }
            return outgoings;
        }

        /**
         * Removes one occurrence from each side, as visitTry does when it moves throw edges from
         * try-exit to the catch clauses.
         */
        public void removeIncoming(ControlFlow f) {
            if (f == null) {
                return;
            }
            if (incomings != null) {
                incomings.remove(f);
            }
            if (f.outgoings != null) {
                f.outgoings.remove(this);
            }
        }

        public Tree getNode() {
            return node;
        }

        @Override
        public String toString() {
            return toStringTree(node);
        }

        /**
         * Compound statements print only their kind, plus the label or case expression, because
         * their source text would include nested statements. Jumps, expression statements,
         * variables, assertions and non-statement trees print their source. A pair end has no tree
         * and prints its kinds followed by -, for example [<if-end>] -.
         */
        private String toStringTree(Tree node) {
            String kindStr = kinds.isEmpty() ? "" : (kinds + " ");
            if (node != null) {
                if ((node instanceof StatementTree ||
                        node instanceof MethodTree ||
                        node instanceof ModuleTree ||
                        node instanceof CompilationUnitTree || node instanceof CaseTree) &&
                        !(node instanceof ReturnTree ||
                                node instanceof BreakTree ||
                                node instanceof ContinueTree ||
                                node instanceof AssertTree ||
                                node instanceof ThrowTree ||
                                node instanceof ExpressionStatementTree ||
                                node instanceof VariableTree)) {
                    if (node instanceof CaseTree) {
                        CaseTree ct = (CaseTree) node;
                        return (kindStr + node.getKind() + ": (" + toStringTree(ct.getExpression()) + ")");
                    }
                    else if (node instanceof LabeledStatementTree) {
                        LabeledStatementTree ls = (LabeledStatementTree) node;
                        return (kindStr + node.getKind() + ": " + ls.getLabel());
                    }
                    else {
                        return kindStr + node.getKind();
                    }
                }
                else {
                    return kindStr + node.getKind() + ": " + node.toString();
                }
            }
            return kindStr + "-";
        }

    }

    /**
     * Pair end node: it has no tree, and start links back to the node that created it.
     */
    public static class ControlFlowEnd extends ControlFlow {

        protected ControlFlow start;

        public ControlFlowEnd(ControlFlow start) {
            super(null);
            this.start = start;
        }

        public ControlFlow getStart() {
            return start;
        }
    }

    /**
     * Shared kinds are compared through equals by class and name, so a separately created kind
     * with the same name also matches in contains.
     */
    public static ControlFlowKind controlFlowKindExit = new ControlFlowKind("exit");
    public static ControlFlowKind controlFlowKindExitTarget = new ControlFlowKind("exit-target");
    public static ControlFlowKind controlFlowKindExitThrow = new ControlFlowKind("exit-throw");

    /**
     * Both the plain and the labeled continue target kinds use this name, which the continue
     * search compares by name instead of using equals.
     */
    public static String controlFlowKindContinueTargetName = "continue-target";
    public static ControlFlowKind controlFlowKindContinueTargetNoLabel = new ControlFlowKind(controlFlowKindContinueTargetName);
    public static String controlFlowKindContinueName = "continue";
    public static ControlFlowKind controlFlowKindContinueNoLabel = new ControlFlowKind(controlFlowKindContinueName);

    public static String controlFlowKindBreakName = "break";
    public static ControlFlowKind controlFlowKindBreakNoLabel = new ControlFlowKind(controlFlowKindBreakName);

    public static ControlFlowKind controlFlowKindLambdaEnter = new ControlFlowKind("lambda-enter");
    public static ControlFlowKind controlFlowKindLambdaExit = new ControlFlowKind("lambda-exit");
    public static ControlFlowKind controlFlowKindLambdaMethodEnter = new ControlFlowKind("lambda-method-enter");
    public static ControlFlowKind controlFlowKindLambdaMethodExit = new ControlFlowKind("lambda-method-exit");

    /**
     * A tag on a flow node. Equality requires the same class and name, so a plain kind never
     * equals a labeled kind with the same name.
     */
    public static class ControlFlowKind {
        protected String name = "";

        public ControlFlowKind(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // An empty name prints as nothing, and any other name as <name>.
            return name.isEmpty() ? "" : ("<" + name + ">");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ControlFlowKind that = (ControlFlowKind) o;
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }

    /**
     * Kind carrying a label, used with the break, continue and continue-target names; two are
     * equal only when class, name and label all match.
     */
    public static class ControlFlowKindBreakLabel extends ControlFlowKind {
        protected Name targetLabel;

        public ControlFlowKindBreakLabel(String name, Name targetLabel) {
            super(name);
            this.targetLabel = targetLabel;
        }

        public Name getTargetLabel() {
            return targetLabel;
        }

        @Override
        public String toString() {
            return ("<" + name + ": " + targetLabel + ">");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }
            ControlFlowKindBreakLabel that = (ControlFlowKindBreakLabel) o;
            return Objects.equals(targetLabel, that.targetLabel);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), targetLabel);
        }
    }

    /**
     * Creates a node for node linked after controlFlow. With a null controlFlow the new node has
     * no predecessor, and node itself may be null, as for catch-end and the finally bypass nodes.
     */
    public ControlFlow next(ControlFlow controlFlow, Tree node) {
        ControlFlow cf = new ControlFlow(node);
        cf.addIncoming(controlFlow);
        return cf;
    }

    /**
     * Includes try, so an unlabeled break inside a try first reaches that try's exit and is
     * carried outward after its finally block.
     */
    public boolean isLoopOrSwitch(Tree node) {
        return node instanceof SwitchTree ||
                isLoop(node) ||
                node instanceof TryTree;
    }

    public boolean isLoop(Tree node) {
        return node instanceof ForLoopTree ||
                node instanceof WhileLoopTree ||
                node instanceof DoWhileLoopTree ||
                node instanceof EnhancedForLoopTree;
    }

    /**
     * Any failure to open or write the file is rethrown wrapped in a RuntimeException.
     */
    public static void printDot(String path, List<ControlFlow> startNodes, Function<ControlFlow, String> toList) {
        try {
            try (PrintWriter p = new PrintWriter(Files.newBufferedWriter(Paths.get(path)))) {
                printDot(p, startNodes, toList);
            }
        } catch (Exception ie) {
            throw new RuntimeException(ie);
        }
    }

    public static void printDot(String path, List<ControlFlow> startNodes) {
        printDot(path, startNodes, ControlFlow::toString);
    }

    public void printDot(PrintWriter out) {
        printDot(out, startNodes);
    }

    public static void printDot(PrintWriter out, List<ControlFlow> startNodes) {
        printDot(out, startNodes, ControlFlow::toString);
    }

    /**
     * Names every node reachable forward from the start nodes, then writes one boxed entry per
     * node and one line per outgoing edge. Every successor of a reached node is also reached, so
     * every edge target has a name. Nodes with no path from a start node are left out, and line
     * order follows the HashMap.
     */
    public static void printDot(PrintWriter out, List<ControlFlow> startNodes, Function<ControlFlow, String> toLabel) {
        Map<ControlFlow, String> ns = new HashMap<>();
        for (ControlFlow s : startNodes) {
            printDotSetUpNodes(s, ns);
        }
        out.println("digraph {");
        for (Map.Entry<ControlFlow, String> e : ns.entrySet()) {
            out.println(" " + e.getValue() + " [label=\"" + printDotEscape(toLabel.apply(e.getKey())) + "\",shape=box,fontname=\"Menlo\"];");
        }
        for (Map.Entry<ControlFlow, String> e : ns.entrySet()) {
            ControlFlow from = e.getKey();
            for (ControlFlow to : e.getKey().getOutgoings()) {
                out.println(" " + e.getValue() + " -> " + ns.get(to) + ";");
            }
        }
        out.println("}");
    }

    /**
     * Backslash-escapes tab, newline, both quote characters and the backslash itself, so the label
     * stays inside its double quotes.
     */
    private static String printDotEscape(String str) {
        StringBuilder buf = new StringBuilder();
        for (char c : str.toCharArray()) {
            switch (c) {
                case '\t':
                    buf.append("\\t");
                    break;
                case '\n':
                    buf.append("\\n");
                    break;
                case '\"':
                    buf.append("\\\"");
                    break;
                case '\'':
                    buf.append("\\'");
                    break;
                case '\\':
                    buf.append("\\\\");
                    break;
                default:
                    buf.append(c);
                    break;
            }
        }
        return buf.toString();
    }

    /**
     * Follows single-successor chains in a loop and recurses only at branches, so recursion depth
     * grows with branching rather than chain length. A node already named ends the walk, which
     * also stops it at loop back edges. Names are n0, n1 and so on, in discovery order.
     */
    public static void printDotSetUpNodes(ControlFlow cf, Map<ControlFlow, String> nodeToName) {
        while (cf != null) {
            String name = nodeToName.get(cf);
            if (name != null) {
                break;
            }

            name = "n" + nodeToName.size();
            nodeToName.put(cf, name);
            if (cf.getOutgoings().size() == 1) {
                cf = cf.getOutgoings().get(0);
            }
            else {
                for (ControlFlow outgoing : cf.getOutgoings()) {
                    printDotSetUpNodes(outgoing, nodeToName);
                }
                break;
            }
        }
    }

    /**
     * Scans only the tree part a flow node stands for. Container nodes, whose contents have their
     * own flow nodes, yield null. An if or while gives its condition and a synchronized its lock
     * expression, and any other node is scanned whole.
     */
    public static <R, P> R visitNode(TreeScanner<R, P> visitor, ControlFlow cflow, P p) {
        Tree node = cflow.getNode();
        if (node instanceof BlockTree ||
                node instanceof ClassTree ||
                node instanceof MethodTree ||
                node instanceof CompilationUnitTree ||
                node instanceof LambdaExpressionTree ||
                node instanceof LabeledStatementTree ||
                node instanceof DoWhileLoopTree ||
                node instanceof TryTree ||
                node instanceof CatchTree) {
            return null;
        }
        if (node instanceof IfTree) {
            return visitor.scan(((IfTree) node).getCondition(), p);
        }
        if (node instanceof WhileLoopTree) {
            return visitor.scan(((WhileLoopTree) node).getCondition(), p);
        }
        if (node instanceof SynchronizedTree) {
            return visitor.scan(((SynchronizedTree) node).getExpression(), p);
        }

        return visitor.scan(node, p);
    }

    /**
     * Visits each node reachable forward from cflow once and never stops early.
     */
    public static void traverse(ControlFlow cflow, Consumer<ControlFlow> processor) {
        traverse(cflow, cf -> {
            processor.accept(cf);
            return false;
        });
    }

    public static void traverse(ControlFlow cflow, FlowProcessor processor) {
        traverse(cflow, processor, new HashSet<>());
    }

    /**
     * A node is marked visited only after processor.test returns false, so a node that stopped one
     * path is tested again if another path reaches it. visited is shared by all branches, so a
     * node passed once is never tested again, and at a branch processor.next supplies the
     * processor for each successor.
     */
    static void traverse(ControlFlow cflow, FlowProcessor processor, Set<ControlFlow> visited) {
        while (cflow != null) {
            if (visited.contains(cflow) || processor.test(cflow)) {
                return;
            }
            visited.add(cflow);
            if (cflow.getOutgoings().size() == 1) {
                cflow = cflow.getOutgoings().get(0);
            }
            else if (cflow.getOutgoings().size() > 1) {
                for (ControlFlow sub : cflow.getOutgoings()) {
                    traverse(sub, processor.next(cflow, sub), visited);
                }
                return;
            }
            else {
                return;
            }
        }
    }

    public static void flowBackward(ControlFlow cflow, FlowProcessor processor) {
        flowBackward(cflow, processor, new HashSet<>());
    }

    /**
     * Unlike traverse, each predecessor branch gets its own copy of visited. A node shared by
     * several backward paths is therefore tested once per path, while the copy still holds the
     * current path and stops at cycles.
     */
    static void flowBackward(ControlFlow cflow, FlowProcessor processor, Set<ControlFlow> visited) {
        while (cflow != null) {
            if (visited.contains(cflow) || processor.test(cflow)) {
                return;
            }
            visited.add(cflow);
            if (cflow.getIncomings().size() == 1) {
                cflow = cflow.getIncomings().get(0);
            }
            else if (cflow.getIncomings().size() > 1) {
                for (ControlFlow sub : cflow.getIncomings()) {
                    flowBackward(sub, processor.next(cflow, sub), new HashSet<>(visited));
                }
                return;
            }
            else {
                return;
            }
        }
    }

    /**
     * test returns true to stop following the current path. next can hand each branch a different
     * processor and by default reuses this one.
     */
    @FunctionalInterface
    public interface FlowProcessor {
        /**
         * @return true if flow should stop, otherwise continue
         */
        boolean test(ControlFlow sub);

        default FlowProcessor next(ControlFlow current, ControlFlow sub) {
            return this;
        }
    }

    /**
     * For every break or continue that reached incomingTarget, a try's exit node, adds or reuses
     * one node after finallyExit. It connects that node to the target outside this try, keeping
     * the label from the kind, and ignoreTop skips the try frame on top of the stack while
     * visitTry runs. The same node may carry both finally-exit-break and finally-exit-continue; it
     * is returned so visitTry's second call reuses it.
     */
    private ControlFlow bypassFinallyBreak(ControlFlow incomingTarget, ControlFlow finallyExit, ControlFlow finallyExitBreak) {
        for (ControlFlow maybeBreak : incomingTarget.getIncomings()) {
            for (ControlFlowKind k : maybeBreak.getKinds()) {
                if (k.getName().equals(controlFlowKindBreakName)) {
                    if (finallyExitBreak == null) {
                        finallyExitBreak = next(finallyExit, null);
                    }
                    finallyExitBreak.withKind(new ControlFlowKind("finally-exit-break"));
                    Name lbl = null;
                    if (k instanceof ControlFlowKindBreakLabel) {
                        lbl = ((ControlFlowKindBreakLabel) k).getTargetLabel();
                    }
                    connectEnclosingBreakTarget(true, finallyExitBreak, lbl);
                }
                else if (k.getName().equals(controlFlowKindContinueName)) {
                    if (finallyExitBreak == null) {
                        finallyExitBreak = next(finallyExit, null);
                    }
                    finallyExitBreak.withKind(new ControlFlowKind("finally-exit-continue"));
                    Name lbl = null;
                    if (k instanceof ControlFlowKindBreakLabel) {
                        lbl = ((ControlFlowKindBreakLabel) k).getTargetLabel();
                    }
                    connectEnclosingContinueTarget(true, finallyExitBreak, lbl);
                }
            }

        }
        return finallyExitBreak;
    }

    /**
     * If any exit target of the try has a return or throw predecessor, adds a finally-exit-return
     * node after finallyExit, also marked exit-throw when a throw is among them, and connects it
     * to the next exit target outward. Returns that node, or finallyExit unchanged when none is
     * needed.
     */
    private ControlFlow bypassFinallyReturnOrThrow(ControlFlow finallyExit, List<ControlFlow> incomingTarget) {
        if (!containsKind(controlFlowKindExit, incomingTarget).isEmpty()) {
            finallyExit = next(finallyExit, null).withKind(controlFlowKindExit).withKind(new ControlFlowKind("finally-exit-return"));
            if (!containsKind(controlFlowKindExitThrow, incomingTarget).isEmpty()) {
                finallyExit.withKind(controlFlowKindExitThrow);
            }
            // ignoreTop skips this try's own frame, which is innermost while visitTry runs.
            enclosingCflow(this::isExitTarget, true).getPairEnd().addIncoming(finallyExit);
        }
        return finallyExit;
    }

    /**
     * The try-exit node is an exit target, so returns and throws in the block and catch clauses
     * land on it first. Breaks and continues land there too, through isLoopOrSwitch and the label
     * search. After the finally block, the bypass helpers add the onward edges.
     */
    @Override
    public ControlFlow visitTry(TryTree node, ControlFlow controlFlow) {
        ControlFlow cf = next(controlFlow, node);
        ControlFlow exitEnter = cf.createPairEnd().withKind(controlFlowKindExitTarget).withKind(new ControlFlowKind("try-exit"));

        pushEnclosing(cf);

        try {

            ControlFlow startTry = cf;
            // Resources are chained as variable nodes ahead of the block.
            if (node.getResources() != null) {
                startTry = scan(node.getResources(), cf);
            }
            ControlFlow blockExitRaw = scan(node.getBlock(), startTry);

            // blockExitRaw is null when the block cannot complete normally. blockExit then falls
            // back to the last resource or the try node, so catch clauses still have a
            // predecessor.
            ControlFlow blockExit = blockExitRaw;
            if (blockExit == null) {
                if (startTry == null) {
                    blockExit = cf;
                }
                else {
                    blockExit = startTry;
                }
            }

            List<ControlFlow> exitTargets = new ArrayList<>();
            exitTargets.add(exitEnter);

            if (node.getCatches() == null || node.getCatches().isEmpty()) {
                exitEnter.addIncoming(blockExitRaw);
            }
            else {
                // With catches, the block's normal exit reaches try-exit through catch-end, which
                // every catch's fall-through also joins.
                ControlFlow catchEnd = next(blockExit, null).withKind(new ControlFlowKind("catch-end"));
                List<ControlFlow> throwCfs = new ArrayList<>();
                // Throw edges are moved off try-exit before the catches are scanned, so throws
                // inside a catch clause stay on try-exit. The list is copied because
                // removeIncoming changes the list being read.
                for (ControlFlow src : new ArrayList<>(exitEnter.getIncomings())) {
                    if (src.getKinds().contains(controlFlowKindExitThrow)) {
                        exitEnter.removeIncoming(src);
                        throwCfs.add(src);
                    }
                }

                for (CatchTree ct : node.getCatches()) {
                    // Each catch starts after the block's exit and after every moved throw, so a
                    // throw in the block reaches every catch clause.
                    ControlFlow catchStart = next(blockExit, ct);
                    throwCfs.forEach(catchStart::addIncoming);
                    // The catch start joins the exit targets that bypassFinallyReturnOrThrow
                    // searches for return and throw predecessors.
                    exitTargets.add(catchStart);
                    ControlFlow catchExit = scan(ct, catchStart);
                    catchEnd.addIncoming(catchExit);
                }
                exitEnter.addIncoming(catchEnd);
            }

            ControlFlow tryExit = null;
            ControlFlow finallyExit = exitEnter;
            if (node.getFinallyBlock() != null) {
                // the try is swapped out of the enclosing stack while its finally block is scanned
                ControlFlow noFinallyTry = new ControlFlow(node);
                noFinallyTry.withKind(new ControlFlowKind("try-no-finally"));
                // Its pair end has no exit-target kind, so returns inside finally connect to the
                // next exit target outward. Its TryTree node still catches break and continue,
                // which then land on tryExit.
                tryExit = noFinallyTry.createPairEnd();
                tryExit.withKind(new ControlFlowKind("try-no-finally-exit"));
                popEnclosing(cf);
                pushEnclosing(noFinallyTry);
                try {
                    // The finally block starts at try-exit, so every path leaving the block or a
                    // catch passes through it.
                    finallyExit = scan(node.getFinallyBlock(), exitEnter);
                } finally {
                    popEnclosing(noFinallyTry);
                    // cf is put back so the pop in this method's own finally clause finds it.
                    pushEnclosing(cf);
                }
                tryExit.addIncoming(finallyExit);
            }
            // Breaks and continues from the block and catches are carried on past the finally
            // block.
            ControlFlow finallyExitBreak = bypassFinallyBreak(exitEnter, finallyExit, null);

            finallyExit = bypassFinallyReturnOrThrow(finallyExit, exitTargets);

            if (tryExit == null) {
                // Without a finally block, the result is try-exit itself, or the
                // finally-exit-return node after it when a return or throw reached the try.
                return finallyExit;
            }


            // Breaks and continues inside the finally block landed on tryExit; they reuse the same
            // onward node.
            bypassFinallyBreak(tryExit, finallyExit, finallyExitBreak);

            return tryExit;
        } finally {
            popEnclosing(cf);
        }
    }

    /**
     * Collects predecessors of any target that carry k; contains uses equals, so only kinds of the
     * same class and name match.
     */
    private Set<ControlFlow> containsKind(ControlFlowKind k, List<ControlFlow> incomingTargets) {
        return incomingTargets.stream().flatMap(i -> i.getIncomings().stream()).filter(in -> in.getKinds().contains(k)).collect(Collectors.toSet());
    }


    /**
     * Chains the exception parameter, then the catch block, after the catch start node; a missing
     * part is skipped and the flow passes through.
     */
    @Override
    public ControlFlow visitCatch(CatchTree node, ControlFlow controlFlow) {
        if (node.getParameter() != null) {
            controlFlow = scan(node.getParameter(), controlFlow);
        }
        if (node.getBlock() != null) {
            controlFlow = scan(node.getBlock(), controlFlow);
        }
        return controlFlow;
    }

    /**
     * A lambda gets its own graph in startNodes, with an exit-target end, so returns inside it
     * stop there instead of at the surrounding method. An expression body is a single node between
     * the parameters and the end, while a block body is scanned. The end node is returned to
     * whatever scan reached the lambda.
     */
    @Override
    public ControlFlow visitLambdaExpression(LambdaExpressionTree node, ControlFlow controlFlow) {
        ControlFlow lambdaCf = new ControlFlow(node).withKind(controlFlowKindLambdaEnter);
        startNodes.add(lambdaCf);
        ControlFlow end = lambdaCf.createPairEnd().withKind(controlFlowKindExitTarget).withKind(controlFlowKindLambdaExit);
        pushEnclosing(lambdaCf);
        try {
            ControlFlow paramCf = scan(node.getParameters(), lambdaCf);
            if (node.getBodyKind().equals(LambdaExpressionTree.BodyKind.EXPRESSION)) {
                end.addIncoming(next(paramCf, node.getBody()));
            }
            else {
                end.addIncoming(scan(node.getBody(), paramCf));
            }
            return end;
        } finally {
            popEnclosing(lambdaCf);
        }
    }

}
