/*
 * Checks whether a method's code produces expected values. Callers first describe each expected
 * value as a graph of FinderValue objects, made through the factory methods and registered with
 * add. build then lazily makes the method's control-flow graph and a data expression for each flow
 * node; starts and dataFlow hold that shared state, and match needs build to have run first. Each
 * expected value is split into source-to-leaf paths. Each path is matched by walking backward
 * through the flow, and the per-path results are combined into alternative patterns. The best
 * pattern decides success: check throws on failure, report prints the result to stderr, and
 * saveDot writes the graph.
 */
package flowcheck.stmt;

import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import flowcheck.decl.FinderCodeBase;
import flowcheck.decl.FinderFieldDecl;
import flowcheck.decl.FinderMethodDecl;
import flowcheck.decl.FinderMethodDecl.FinderArgument;
import flowcheck.decl.FinderPackage;
import flowcheck.decl.FinderPackage.NamePredicateFieldDecl;
import flowcheck.decl.FinderPackage.NamePredicateMethodDecl;
import flowcheck.decl.FinderPackage.NamePredicateTypeDecl;
import flowcheck.decl.FinderType;
import flowcheck.decl.FinderTypeDecl;
import flowcheck.graph.ControlFlowGraphBuilder;
import flowcheck.graph.ControlFlowGraphBuilder.ControlFlow;
import flowcheck.graph.ControlFlowGraphBuilder.ControlFlowEnd;
import flowcheck.graph.ControlFlowGraphBuilderLambda;
import flowcheck.graph.DataFlowGraphBuilder;
import flowcheck.graph.DataFlowGraphBuilder.DataExpr;
import flowcheck.graph.DataFlowGraphBuilder.DataExprConst;
import flowcheck.graph.DataFlowGraphBuilder.DataExprDef;
import flowcheck.graph.DataFlowGraphBuilder.DataExprDefField;
import flowcheck.graph.DataFlowGraphBuilder.DataExprLambda;
import flowcheck.graph.DataFlowGraphBuilder.DataExprOp;
import flowcheck.graph.DataFlowGraphBuilder.DataExprRef;
import flowcheck.graph.DataFlowGraphBuilder.DataExprRefArg;
import flowcheck.graph.DataFlowGraphBuilder.DataExprRefArgLambda;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static flowcheck.stmt.FinderFailureException.clearCsi;
import static flowcheck.stmt.FinderFailureException.formatBody;

/**
 * Only method and values are serialized; the graph fields are transient, so after deserialization
 * they are null until build or clearBindings sets them again.
 */
public class FinderMethodValues implements Serializable {
    private static final long serialVersionUID = 7271604782019796852L;

    /**
     * The declaration whose syntax tree is analysed; a null node makes check throw and makes build
     * do nothing.
     */
    protected FinderMethodDecl method;
    /**
     * Expected values that check and report go through; add keeps them free of equal duplicates.
     */
    protected List<FinderValue> values = new ArrayList<>();
    /**
     * Start nodes of the control-flow graph; null until build fills it, and build only does so
     * while it is null.
     */
    protected transient List<ControlFlow> starts;
    /**
     * Data expression for each control-flow node; nodes without an expression have no entry, and
     * lookups treat null as "nothing here".
     */
    protected transient Map<ControlFlow, DataExpr> dataFlow;

    public FinderMethodValues(FinderMethodDecl method) {
        this.method = method;
    }

    // value bindings

    public FinderValue add(FinderValue v) {
        // The duplicate test uses FinderValue equality; the argument is returned in both cases, so
        // a call can be written inline.
        if (!values.contains(v)) {
            values.add(v);
        }
        return v;
    }

    public FinderValue valueReturn() {
        return new FinderValueReturn(this);
    }

    public FinderValue valueReturn(FinderValue retValue) {
        return valueReturn().depend(retValue);
    }

    public FinderValue valueThis() {
        return new FinderValueThis(this);
    }

    /**
     * Picks by position in the declared argument list; an index outside that list fails in
     * List.get.
     */
    public FinderValue valueArgument(int i) {
        return new FinderValueArg(this, method.getArguments().get(i));
    }

    /**
     * Argument types are compared by identity, the first argument of that exact type wins, and
     * null means no argument has it.
     */
    public FinderValue valueArgument(FinderType argTypeId) {
        for (FinderArgument arg : method.getArguments()) {
            if (arg.getType() == argTypeId) {
                return new FinderValueArg(this, arg);
            }
        }
        return null;
    }

    public FinderValue valueOp(String op, FinderValue... dependingValues) {
        return new FinderValueOp(this, op).depend(dependingValues);
    }

    public FinderValue valueOp(FinderMethodDecl m, FinderValue... dependingValues) {
        return new FinderValueOp(this, new NamePredicateMethodDecl(m))
                .depend(dependingValues);
    }

    public FinderValue valueNew(String type, FinderValue... dependingValues) {
        return new FinderValueOpType(this, "\\$new", type)
                .depend(dependingValues);
    }

    public FinderValue valueNew(FinderTypeDecl type, FinderValue... dependingValues) {
        return new FinderValueOpType(this, "new", new NamePredicateTypeDecl(type))
                .depend(dependingValues);
    }

    public FinderValue valueConst(Object v) {
        return new FinderValueConst(this, v);
    }

    public FinderValue valueRef(FinderType type, String nameRegex, FinderType... argTypes) {
        return new FinderValueMember(this, nameRegex);
    }

    public FinderValue valueRef(String nameRegex) {
        return new FinderValueMember(this, nameRegex);
    }

    public FinderValue valueRef(FinderFieldDecl f) {
        return new FinderValueMember(this, new NamePredicateFieldDecl(f));
    }

    public FinderValue valueRef(FinderTypeDecl f) {
        return new FinderValueMember(this, new NamePredicateTypeDecl(f));
    }

    public FinderValue valueLambdaMaybe() {
        return new FinderValueLambdaMaybe(this);
    }

    public FinderValue valueOr(FinderValue... values) {
        return new FinderValueSelection(this).depend(values);
    }

    public FinderValue valueAny() {
        return new FinderValueAny(this);
    }

    public FinderValue valueLambdaArg(int index, int depth) {
        return new FinderValueLambdaArg(this, index, depth);
    }

    // dataflow analysis

    public void clearBindings() {
        // Clearing starts forces the next build to make the control-flow graph again, while the
        // data-flow map instance is kept and emptied rather than replaced.
        this.starts = null;
        if (this.dataFlow == null) {
            this.dataFlow = new HashMap<>();
        }
        this.dataFlow.clear();
    }

    public Map<ControlFlow, DataExpr> getDataFlow() { return this.dataFlow; }

    public List<ControlFlow> getStarts() {
        return starts;
    }

    public List<FinderValue> getValuesForChecking() {
        return values;
    }

    /**
     * A method without a syntax tree fails at once, before any graph is built; otherwise the first
     * value whose best pattern is not fully matched throws with that pattern and the graphs for
     * formatting.
     */
    public void check() {
        if (method.getNode() == null) {
            throw new FinderFailureException(method);
        }
        build();
        for (FinderValue startValue : getValuesForChecking()) {
            List<List<FinderValueMatcher>> ms = enumerateMatchPatterns(match(startValue));
            MatchResult mr;
            if ((mr = checkValue(ms)).isUnmatched()) {
                throw new FinderFailureException(method, mr.matches, starts, dataFlow);
            }
        }
    }

    /**
     * Same steps as one pass of check, but the result is returned instead of thrown, and build
     * runs first so match can use starts.
     */
    public MatchResult checkValue(FinderValue startValue) {
        build();
        List<List<FinderValueMatcher>> ms = enumerateMatchPatterns(match(startValue));
        return checkValue(ms);
    }

    /**
     * Patterns with no matchers are dropped, and the first fully matched one wins, else the one
     * with the fewest unmatched matchers. With none left, the default result has unmatched -1,
     * which counts as unmatched because only 0 means matched.
     */
    private MatchResult checkValue(List<List<FinderValueMatcher>> ms) {
        List<MatchResult> mr = ms.stream()
                .filter(s -> !s.isEmpty())
                .map(MatchResult::new)
                .collect(Collectors.toList());
        return mr.stream().filter(MatchResult::isMatched)
                .findFirst()
                .or(() -> mr.stream().min(Comparator.comparing(MatchResult::getUnmatched)))
                .orElseGet(MatchResult::new);
    }

    /**
     * Outcome for one pattern: unmatched counts matchers that still have steps left, so a pattern
     * of three matchers with one stuck partway has unmatched 1.
     */
    public static class MatchResult {
        public List<FinderValueMatcher> matches;
        public int unmatched;
        public MatchResult() {
            this.matches = Collections.emptyList();
            this.unmatched = -1;
        }
        public MatchResult(List<FinderValueMatcher> matches) {
            this.matches = matches;
            this.unmatched = (int) matches.stream().filter(FinderValueMatcher::hasRemaining).count();
        }
        public int getUnmatched() {
            return unmatched;
        }
        public boolean isMatched() {
            return unmatched == 0;
        }
        public boolean isUnmatched() {
            return !isMatched();
        }
        public String toString() {
            return "unmatched:" + unmatched + ": " + matches;
        }
    }

    /**
     * A null entry follows each value's matchers, separating values in the one list handed to
     * formatDeclBody; without starts no matching is tried, since match needs the flow graph.
     */
    public void report() {
        build();
        List<FinderValueMatcher> ms = new ArrayList<>();
        if (starts != null) {
            for (FinderValue startValue : getValuesForChecking()) {
                ms.addAll(checkValue(startValue).matches);
                ms.add(null);
            }
        }
        System.err.println("-----------");
        System.err.println(FinderFailureException.formatDeclHeader(method));
        System.err.println(FinderFailureException.formatDeclBody(ms));
        if (starts != null) {
            System.err.println(FinderFailureException.formatBody(starts, dataFlow));
        }
    }

    /**
     * Safe to call repeatedly: the graphs are built only once, until clearBindings resets starts.
     */
    public void build() {
        if (this.dataFlow == null) {
            this.dataFlow = new HashMap<>();
        }
        if (this.starts == null && method.getNode() != null) {
            // The code base comes from the owner type's owning package; a missing link anywhere
            // gives an empty Optional, so the builders get null.
            FinderCodeBase code = Optional.ofNullable(method.getOwner())
                    .map(FinderType::getOwner)
                    .map(FinderPackage::getCodeBase)
                    .orElse(null);
            ControlFlowGraphBuilder b = new ControlFlowGraphBuilder()
                    .build(method.getNode());
            this.starts = b.getStartNodes();
            // The lambda builder runs on the start nodes before any data flow is computed, so the
            // data-flow builders see what it adds.
            ControlFlowGraphBuilderLambda lb = new ControlFlowGraphBuilderLambda(code);
            lb.build(this.starts);
            for (ControlFlow f : b.getStartNodes()) {
                // With several start nodes, putIfAbsent keeps the expression from the earliest
                // start for a node that more than one builder reports.
                new DataFlowGraphBuilder(code).build(f)
                        .forEach(this.dataFlow::putIfAbsent);
            }
        }
    }

    public void saveDot(String path) {
        saveDot(path, FinderMethodValues::toDotLabel);
    }

    /**
     * Label layout is kinds, then tree kind with a colon, then " END:" for end nodes, then the
     * expression or " -"; an end node with no kinds, no tree and no expression gives " END: -".
     */
    public static String toDotLabel(ControlFlow cf, DataExpr e) {
        StringBuilder buf = new StringBuilder();
        if (!cf.getKinds().isEmpty()) {
            buf.append(cf.getKinds()).append(" ");
        }
        if (cf.getNode() != null) {
            buf.append(cf.getNode().getKind()).append(":");
        }
        if (cf instanceof ControlFlowEnd) {
            buf.append(" END:");
        }
        if (e == null) {
            buf.append(" -");
        } else {
            buf.append(" ").append(clearCsi(formatBody(e)));
        }
        return buf.toString();
    }

    public void saveDot(String path,
                        BiFunction<ControlFlow, DataExpr, String> p) {
        // The owner is bound before build, so build can find the code base through the owner
        // chain.
        if (this.method.getOwner() != null) {
            this.method.getOwner().bindOwner();
        }
        build();
        // Each node's label function gets the node and its data expression, which is null where
        // dataFlow has no entry.
        ControlFlowGraphBuilder.printDot(path, getStarts(), cf ->
                p.apply(cf, dataFlow.get(cf))
        );
    }

    // check by values

    public static List<FinderValuePath> enumeratePath(FinderValue v) {
        // Every returned path begins with the start value, unless that value is a selection, and
        // ends at a value with no sources.
        return enumeratePaths(v, new FinderValuePath());
    }

    /**
     * Walks from a value towards its sources depth-first. A value with one source extends the same
     * path without copying. Several sources fork a copy per source, so A with leaf sources B and C
     * gives [A,B] and [A,C]. A selection is not put in the path: each alternative continues in its
     * own copy that carries the shared selection record, so valueOr(B,C) gives [B] and [C] marked
     * as exclusive.
     */
    static List<FinderValuePath> enumeratePaths(FinderValue v, FinderValuePath path) {
        if (v instanceof FinderValueSelection) {
            FinderValuePathSelection s = path.addSelection(v);
            // The early return means a selection's own sources are never walked again below; the
            // copy is taken after addSelection, so every alternative path lists the selection.
            return v.getSources().stream()
                    .flatMap(selection -> s.put(selection, enumeratePaths(selection, path.copy())).stream())
                    .collect(Collectors.toList());
        } else {
            path.add(v);
        }
        if (v.getSources().isEmpty()) {
            return Collections.singletonList(path.finish());
        } else {
            if (v.getSources().size() == 1) {
                FinderValue next = v.getSources().get(0);
                return enumeratePaths(next, path);
            } else {
                return v.getSources().stream()
                        .flatMap(s -> enumeratePaths(s, path.copy()).stream())
                        .collect(Collectors.toList());
            }
        }
    }

    /**
     * One source chain of an expected value, plus the selections it passed through; equality and
     * hash use only the values, not the selections.
     */
    public static class FinderValuePath {
        /**
         * Starts as the shared empty list; addSelection swaps in an ArrayList before the first
         * add, because adding to the empty list would throw.
         */
        List<FinderValuePathSelection> selections = Collections.emptyList();
        List<FinderValue> path;

        public FinderValuePath(List<FinderValue> path) { this.path = path; }

        public FinderValuePath() { this.path = new ArrayList<>(); }

        public void add(FinderValue v) {
            path.add(v);
        }

        /**
         * Only trims spare capacity once a path is complete; contents are unchanged and the same
         * object is returned.
         */
        public FinderValuePath finish() {
            if(this.selections instanceof ArrayList) {
                ((ArrayList)this.selections).trimToSize();
            }
            if(this.path instanceof ArrayList) {
                ((ArrayList)this.path).trimToSize();
            }
            return this;
        }

        public FinderValuePath copy() {
            FinderValuePath p = new FinderValuePath();
            // A non-empty selection list is copied, so selections added later on one fork never
            // show up on another.
            if (this.selections.isEmpty()) {
                p.selections = this.selections;
            } else {
                p.selections = new ArrayList<>(this.selections);
            }
            p.path = new ArrayList<>(this.path);
            return p;
        }

        public FinderValuePathSelection addSelection(FinderValue v) {
            FinderValuePathSelection s = new FinderValuePathSelection(v);
            if (selections.isEmpty()) {
                selections = new ArrayList<>(2);
            }
            selections.add(s);
            return s;
        }

        public int size() { return path.size(); }

        public FinderValue get(int i) { return path.get(i); }

        public List<FinderValue> getPath() { return path; }

        public String toString() { return path.toString(); }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FinderValuePath that = (FinderValuePath) o;
            return Objects.equals(path, that.path);
        }
        public int hashCode() {
            return Objects.hash(path);
        }

        public List<FinderValuePathSelection> getSelections() { return selections; }
    }

    /**
     * One record per selection met while walking; it keeps each alternative's paths. It has no
     * equals override, so contains checks on selection lists find this exact instance.
     */
    public static class FinderValuePathSelection {
        FinderValue selection;
        Map<FinderValue, List<FinderValuePath>> selections = new HashMap<>(2);

        public FinderValuePathSelection(FinderValue selection) {
            this.selection = selection;
        }

        public List<FinderValuePath> put(FinderValue v,
                                         List<FinderValuePath> paths) {
            selections.put(v, paths);
            return paths;
        }

        public String toString() {
            return "selection(" + selection + ")";
        }
    }

    // match with codes

    public List<List<FinderValueMatcher>> enumerateMatchPatterns(Map<FinderValueMatcher, List<FinderValueMatcher>> ms) {
        // Entries keep the insertion order of the map from match, that is path order; an empty
        // pattern, where every path was left out, is dropped.
        return enumerateMatchPatterns(new ArrayList<>(ms.entrySet()), new ArrayList<>())
                .stream().filter(l -> !l.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Builds every allowed combination of one candidate per path. A path whose first selection is
     * already used by a chosen path is left out, because alternatives exclude each other.
     * Otherwise the code branches both with and without it. For valueOr(B,C) with paths PB and PC,
     * skipping PB yields [] and [PC], and taking PB then drops PC, giving [PB]; the empty one is
     * removed later.
     */
    List<List<FinderValueMatcher>> enumerateMatchPatterns(List<Map.Entry<FinderValueMatcher, List<FinderValueMatcher>>> remaining,
                                                          List<FinderValueMatcher> pattern) {
        if (remaining.isEmpty()) {
            return Collections.singletonList(pattern);
        }
        Map.Entry<FinderValueMatcher, List<FinderValueMatcher>> current = remaining.get(0);
        List<Map.Entry<FinderValueMatcher, List<FinderValueMatcher>>> next = remaining.subList(1, remaining.size());
        if (!current.getKey().getPath().getSelections().isEmpty()) {
            FinderValuePathSelection sel = current.getKey().getPath().getSelections().get(0);
            if (pattern.stream().anyMatch(p -> p.getPath()
                    .getSelections().contains(sel))) {
                // same selection from different path
                return enumerateMatchPatterns(next, pattern);
            } else {
                List<List<FinderValueMatcher>> rs = new ArrayList<>();
                rs.addAll(enumerateMatchPatterns(next, pattern));
                rs.addAll(enumerateMatchPatterns(current, next, new ArrayList<>(pattern)));
                return rs;
            }
        } else {
            return enumerateMatchPatterns(current, next, pattern);
        }
    }

    /**
     * Each candidate for the path forks its own pattern, unless its non-empty matched expression
     * list equals that of a matcher already chosen, so two paths cannot claim the same
     * expressions. With no candidates, or all of them refused, the path's unstarted matcher stands
     * in as an unmatched placeholder.
     */
    List<List<FinderValueMatcher>> enumerateMatchPatterns(Map.Entry<FinderValueMatcher, List<FinderValueMatcher>> current,
                                                          List<Map.Entry<FinderValueMatcher, List<FinderValueMatcher>>> next,
                                                          List<FinderValueMatcher> pattern) {
        if (current.getValue().isEmpty()) {
            pattern.add(current.getKey());
            return enumerateMatchPatterns(next, pattern);
        } else {
            List<List<FinderValueMatcher>> rs = new ArrayList<>();
            boolean none = true;
            for (FinderValueMatcher m : current.getValue()) {
                if (pattern.stream().anyMatch(prePat -> !prePat.getMatchedPath().isEmpty() &&
                        prePat.getMatchedPath().equals(m.getMatchedPath()))) {
                    // ignored
                } else {
                    none = false;
                    List<FinderValueMatcher> ps = new ArrayList<>(pattern.size() + 1);
                    ps.addAll(pattern);
                    ps.add(m);
                    rs.addAll(enumerateMatchPatterns(next, ps));
                }
            }
            if (none) {
                pattern.add(current.getKey());
                return enumerateMatchPatterns(next, pattern);
            }
            return rs;
        }
    }

    public Map<FinderValueMatcher, List<FinderValueMatcher>> match(FinderValue startValue) {
        List<FinderValuePath> paths = enumeratePath(startValue);
        Map<FinderValueMatcher, List<FinderValueMatcher>> results = new LinkedHashMap<>(paths.size());
        // Every path starts as a fresh matcher at step 0 with an empty candidate list, and results
        // keeps path order.
        paths.forEach(p -> results.put(new FinderValueMatcher(p), new ArrayList<>()));
        // Starts from the end node paired with the first start node, so build must have filled
        // starts; each node with an expression is tried as the first step of every path, with a
        // fresh visited set.
        ControlFlowGraphBuilder.flowBackward(starts.get(0).getPairEnd(), cf -> {
            DataExpr e = dataFlow.get(cf);
            if (e != null) {
                results.forEach((start, matched) -> {
                    matched.addAll(match(cf, e, start, new HashSet<>()));
                });
            }
            return false;
        });
        // Each path keeps its deduplicated full matches, or else its one furthest partial match,
        // or else nothing.
        results.replaceAll((start, matched) -> filterUnmatched(matched));
        return results;
    }

    /**
     * Copy-on-write: an existing set is never changed, so sibling search branches do not see each
     * other's visited nodes.
     */
    private Set<ControlFlow> add(Set<ControlFlow> visited, ControlFlow f) {
        if (visited.contains(f)) {
            return visited;
        }
        Set<ControlFlow> fs = new HashSet<>(visited);
        fs.add(f);
        return fs;
    }

    /**
     * The matcher points at the current step and e is an expression at node f. Some step kinds are
     * handled before ordinary matching: a lambda-maybe step, a control-flow step and an assignment
     * step. Otherwise, when e satisfies the step, the matcher advances, and the rest of e, its
     * variable sources and its argument subexpressions, is searched with the advanced matcher.
     * Example path [return, op foo, arg x]: a return op matches step 0, the call foo(x) among its
     * arguments matches step 1, and the reference x inside it completes the path.
     */
    List<FinderValueMatcher> match(ControlFlow f, DataExpr e, FinderValueMatcher m, Set<ControlFlow> visited) {
        List<FinderValueMatcher> results = new ArrayList<>();
        // Optional lambda step: a real lambda consumes it and both its body and the lambda
        // expression itself are searched; any other expression consumes it with an empty
        // placeholder lambda and keeps matching e.
        if (m.get() instanceof FinderValueLambdaMaybe) {
            if (e instanceof DataExprLambda) {
                FinderValueMatcher next = m.next(e);
                results.addAll(findLambda(f, (DataExprLambda) e, next, add(visited, f)));
                results.addAll(match(f, e, next, add(visited, f)));
                return matchExit(results, next);
            } else {
                results.addAll(match(f, e, m.next(new DataExprLambda()), add(visited, f)));
            }
        } else if (m.get() instanceof FinderValueControlFlow) {
            // The step consumes e, and matching goes on from every node reached backward from f
            // except f itself, each with a fresh visited set.
            FinderValueMatcher next = m.next(e);
            ControlFlowGraphBuilder.flowBackward(f, cf -> {
                DataExpr cfE = dataFlow.get(cf);
                if (cf != f && cfE != null) {
                    results.addAll(match(cf, cfE, next, new HashSet<>()));
                }
                return false;
            });
            return matchExit(results, next);
        } else if (m.get() instanceof FinderValueAssignment) {
            // The step consumes e, and matching continues in its last argument only; an expression
            // without arguments leaves the advanced matcher as the result.
            FinderValueMatcher next = m.next(e);
            int args = e.getArguments().size();
            if (args > 0) {
                results.addAll(match(f, e.getArguments().get(args - 1), next, visited));
            }
            return matchExit(results, next);
        }
        if (matchExpr(e, m.get())) {
            FinderValueMatcher next = m.next(e);
            if (!next.hasRemaining()) {
                return Collections.singletonList(next);
            }
            // A control-flow or assignment step right after a match is applied to the same
            // expression and node at once, not to a subexpression.
            m = next;
            if (m.get() instanceof FinderValueControlFlow) {
                return match(f, e, m, visited);
            } else if (m.get() instanceof FinderValueAssignment) {
                return match(f, e, m, visited);
            }
        }
        // A reference is followed to the expressions that defined the variable earlier in the
        // flow, and f joins the visited set.
        if (e instanceof DataExprRef) {
            results.addAll(findVar(f, (DataExprRef) e, m, add(visited, f)));
        }
        for (DataExpr arg : e.getArguments()) {
            results.addAll(match(f, arg, m, add(visited, f)));
        }
        return matchExit(results, m);
    }

    List<FinderValueMatcher> findVar(ControlFlow f,
                                     DataExprRef arg,
                                     FinderValueMatcher next,
                                     Set<ControlFlow> visited) {
        List<FinderValueMatcher> results = new ArrayList<>();
        String var = DataFlowGraphBuilder.toName(arg);
        // this and super are never followed to definitions, so they only match through their own
        // expression.
        if (var.equals("this") || var.equals("super")) {
            return results;
        } else {
            Map<ControlFlow, DataExpr> varSrc = findVarSources(f, var, visited);
            if (!varSrc.isEmpty()) {
                varSrc.entrySet().stream()
                        .map(srcEntry -> match(srcEntry.getKey(), srcEntry.getValue(), next, add(visited, f)))
                        .forEach(results::addAll);
            }
        }
        return results;
    }

    /**
     * Walks backward from each predecessor of f. Visited nodes are not examined. Each node whose
     * expression defines var contributes the defined value, or the definition itself when it has
     * no value. The map is keyed by node, so each node gives at most one source.
     */
    Map<ControlFlow, DataExpr> findVarSources(ControlFlow f, String var, Set<ControlFlow> visited) {
        Map<ControlFlow, DataExpr> varSrc = new HashMap<>();
        for (ControlFlow pre : f.getIncomings()) {
            ControlFlowGraphBuilder.flowBackward(pre, cf -> {
                if (visited.contains(cf)) {
                    return true;
                }
                DataExpr nextExpr = dataFlow.get(cf);
                DataExprDef varDef = null;
                if (nextExpr != null) {
                    varDef = nextExpr.findDef(var);
                }
                if (varDef != null) {
                    varSrc.put(cf, varDef.getValue() == null ? varDef : varDef.getValue());
                }
                return false;
            });
        }
        return varSrc;
    }

    List<FinderValueMatcher> findLambda(ControlFlow f, DataExprLambda e,
                                        FinderValueMatcher next, Set<ControlFlow> visited) {
        List<FinderValueMatcher> results = new ArrayList<>();
        Tree lambda = e.getNode();
        // The lambda's body ends in an end node among f's incoming nodes; it is found by the
        // identity of the lambda's tree, and only the first such node is used.
        ControlFlowEnd lambdaEnd = f.getIncomings().stream()
                .filter(ControlFlowEnd.class::isInstance)
                .map(ControlFlowEnd.class::cast)
                .filter(c -> c.getStart().getNode() == lambda)
                .findFirst().orElse(null);
        if (lambdaEnd != null) {
            // Matches expressions inside the lambda body, walking backward from its end and not
            // examining its start node.
            ControlFlowGraphBuilder.flowBackward(lambdaEnd, cf -> {
                if (cf.equals(lambdaEnd.getStart())) {
                    return true;
                }
                DataExpr ne = dataFlow.get(cf);
                if (ne != null) {
                    results.addAll(match(cf, ne, next, add(visited, f)));
                }
                return false;
            });
        }
        return results;
    }

    /**
     * Empty results mean nothing deeper matched, so the matcher as it stands is returned and its
     * progress so far is kept.
     */
    List<FinderValueMatcher> matchExit(List<FinderValueMatcher> results, FinderValueMatcher next) {
        if (results.isEmpty()) {
            return Collections.singletonList(next);
        } else {
            return filterUnmatched(results);
        }
    }

    /**
     * Full matches win, one per distinct matched expression list; with none, only the partial
     * match with the highest step index is kept, and empty input gives an empty list.
     */
    List<FinderValueMatcher> filterUnmatched(List<FinderValueMatcher> results) {
        List<FinderValueMatcher> unmatched = new ArrayList<>();
        List<FinderValueMatcher> matched = new ArrayList<>();
        for (FinderValueMatcher e : results) {
            if (e.hasRemaining()) {
                unmatched.add(e);
            } else if (matched.stream().noneMatch(m -> m.getMatchedPath().equals(e.getMatchedPath()))) {
                matched.add(e);
            }
        }
        if (!matched.isEmpty()) {
            return matched;
        }
        return unmatched.stream()
                .max(Comparator.comparingLong(FinderValueMatcher::getIndex))
                .map(Collections::singletonList).orElse(Collections.emptyList());
    }

    /**
     * Cursor over one path. index is the next step to satisfy, and matchedPath holds one
     * expression per step already taken, so its size equals index. next returns a new matcher and
     * leaves this one unchanged.
     */
    public static class FinderValueMatcher {
        int index;
        FinderValuePath path;
        List<DataExpr> matchedPath;

        public FinderValueMatcher(FinderValuePath path) {
            this(0, path, Collections.emptyList());
        }
        public FinderValueMatcher(int index, FinderValuePath path, List<DataExpr> matchedPath) {
            this.index = index;
            this.path = path;
            this.matchedPath = matchedPath;
        }
        /**
         * Valid only while hasRemaining is true; at the end of the path, List.get fails.
         */
        public FinderValue get() {
            return path.get(index);
        }
        public boolean hasRemaining() {
            return index < path.size();
        }
        public FinderValueMatcher next(DataExpr currentMatchedExpr) {
            List<DataExpr> ms = new ArrayList<>(matchedPath.size() + 1);
            ms.addAll(matchedPath);
            ms.add(currentMatchedExpr);
            return new FinderValueMatcher(index + 1, path, ms);
        }
        public List<DataExpr> getMatchedPath() {
            if (matchedPath == null) {
                return Collections.emptyList();
            }
            return matchedPath;
        }
        public int getIndex() { return index; }
        public List<FinderValue> getPathList() {
            return path.getPath();
        }
        public FinderValuePath getPath() { return this.path; }
        /**
         * Each step prints as value:expression, or value:? when not yet matched, with the current
         * step in brackets; path [A,B] at index 1 prints "A:e1 [B:?] : Fail", and it ends with OK
         * once every step is taken.
         */
        public String toString() {
            StringBuilder buf = new StringBuilder();
            List<DataExpr> mp = getMatchedPath();
            int n = 0;
            for (FinderValue fv : path.getPath()) {
                if (n == index) {
                    buf.append("[");
                }
                buf.append(fv);
                buf.append(":");
                if (n < mp.size()) {
                    buf.append(mp.get(n));
                } else {
                    buf.append("?");
                }
                if (n == index) {
                    buf.append("]");
                }
                n++;
                if (n < path.size()) {
                    buf.append(" <- ");
                }
            }
            if (n <= index) {
                buf.append(" : OK");
            } else {
                buf.append(" : Fail");
            }
            return buf.toString();
        }
    }

    /**
     * Captures the member name after a leading "$::", so "$::length" yields "length".
     */
    static Pattern opPatternMemberRef = Pattern.compile("\\$::(.*)");

    /**
     * Each value kind accepts only certain expression kinds, and any other pair gives false. The
     * this check calls e directly, so e must not be null for it.
     */
    public boolean matchExpr(DataExpr e, FinderValue v) {
        if (v instanceof FinderValueAny) {
            return e != null;
        } else if (v instanceof FinderValueMember) {
            FinderValueMember fv = (FinderValueMember) v;
            // A member read is matched against an op name, and a member assignment against the
            // defined field's name.
            if (!fv.isAssignment()) {
                if (e instanceof DataExprOp) {
                    String op = ((DataExprOp) e).getOp();
                    return fv.getName().test(op);
                }
            } else {
                if (e instanceof DataExprDefField) {
                    String fn = ((DataExprDefField) e).getName();
                    return fv.getName().test(fn);
                }
            }
        } else if (v instanceof FinderValueReturn) {
            if (e instanceof DataExprOp) {
                String op = ((DataExprOp) e).getOp();
                return op.equals("$return");
            }
        } else if (v instanceof FinderValueThis) {
            return e.isThisOrSuper();
        } else if (v instanceof FinderValueOp) {
            FinderValueOp fv = (FinderValueOp) v;
            if (e instanceof DataExprOp) {
                String op = ((DataExprOp) e).getOp();
                if (fv.getName().test(op)) {
                    return true;
                }
                Matcher m = opPatternMemberRef.matcher(op);
                // An op that fails the name test directly is tried again as a member reference,
                // using only the captured member name.
                return m.matches() && fv.getName().test(m.group(1));
            }
        } else if (v instanceof FinderValueArg) {
            FinderValueArg fv = (FinderValueArg) v;
            VariableTree node = fv.getArgument().getNode();
            if (e instanceof DataExprRefArg) {
                String var = ((DataExprRefArg) e).getVar();
                // Arguments are compared by name, both as a reference to the argument and as a
                // definition of a variable of that name.
                return node.getName().toString().equals(var);
            }
            if (e instanceof DataExprDef) {
                DataExprDef def = (DataExprDef) e;
                String var = def.getVar();
                return node.getName().toString().equals(var);
            }
        } else if (v instanceof FinderValueConst) {
            FinderValueConst fv = (FinderValueConst) v;
            if (e instanceof DataExprConst) {
                Object fc = fv.getValue(),
                        ec = ((DataExprConst) e).getValue();
                // Boxed numbers of different types are compared by value. When either side is
                // double or float they are equal within 1e-6, so 0.1 and 0.1f match. When either
                // is long, long values are compared, so 3 and 3L match. Other pairs, such as an
                // Integer and a Short, fall to Objects.equals, which is false for different types.
                if (fc instanceof Number &&
                        ec instanceof Number) {
                    if (fc instanceof Double ||
                            fc instanceof Float ||
                            ec instanceof Double ||
                            ec instanceof Float) {
                        return Math.abs(((Number) fc).doubleValue() - ((Number) ec).doubleValue()) < 1e-6;
                    } else if (fc instanceof Long ||
                            ec instanceof Long) {
                        return ((Number) fc).longValue() == ((Number) ec).longValue();
                    }
                }
                return Objects.equals(fc, ec);
            }
        } else if (v instanceof FinderValueLambdaArg) {
            FinderValueLambdaArg la = (FinderValueLambdaArg) v;
            if (e instanceof DataExprRefArgLambda) {
                DataExprRefArgLambda ea = (DataExprRefArgLambda) e;
                // -1 in depth or index is a wildcard; any other value must equal the lambda
                // argument's own depth or index.
                return (la.getDepth() == -1 || ea.getDepth() == la.getDepth()) &&
                        (la.getIndex() == -1 || ea.getIndex() == la.getIndex());
            }
        }
        return false;
    }
}
