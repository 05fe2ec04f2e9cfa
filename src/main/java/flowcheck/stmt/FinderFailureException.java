/*
 * Builds the colored terminal message text that reports why a search pattern (a type, method,
 * field or set of data-flow path matchers) found no match in the analysed source. Each constructor
 * composes a header from the declaration formatters and, for data-flow failures, a per-path
 * listing from formatDeclBody and optionally a rendering of the method body from formatBody. The
 * path listing pairs each pattern value of a FinderValueMatcher with the data expression matched
 * at the same position and marks where matching stopped. The body rendering walks the control-flow
 * graph and turns each node's DataExpr back into Java-like text. All styling goes through
 * ConsoleString: shared style prototypes are copied with new text by str(...), and toString emits
 * ANSI escape sequences.
 */
package flowcheck.stmt;

import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import flowcheck.decl.FinderBindVisitor;
import flowcheck.decl.FinderFieldDecl;
import flowcheck.decl.FinderMethod;
import flowcheck.decl.FinderMethodDecl;
import flowcheck.decl.FinderType;
import flowcheck.decl.FinderTypeAny;
import flowcheck.decl.FinderTypeClass;
import flowcheck.decl.FinderTypeDecl;
import flowcheck.decl.FinderTypeOr;
import flowcheck.decl.FinderTypeParameterized;
import flowcheck.graph.ControlFlowGraphBuilder;
import flowcheck.graph.ControlFlowGraphBuilder.ControlFlow;
import flowcheck.graph.DataFlowGraphBuilder;
import flowcheck.graph.DataFlowGraphBuilder.DataExpr;
import flowcheck.graph.DataFlowGraphBuilder.DataExprCall;
import flowcheck.graph.DataFlowGraphBuilder.DataExprConst;
import flowcheck.graph.DataFlowGraphBuilder.DataExprDef;
import flowcheck.graph.DataFlowGraphBuilder.DataExprDefField;
import flowcheck.graph.DataFlowGraphBuilder.DataExprLambda;
import flowcheck.graph.DataFlowGraphBuilder.DataExprMember;
import flowcheck.graph.DataFlowGraphBuilder.DataExprOp;
import flowcheck.graph.DataFlowGraphBuilder.DataExprRef;
import flowcheck.graph.DataFlowGraphBuilder.DataExprRefNone;
import flowcheck.graph.DataFlowGraphBuilder.DataExprRefType;
import flowcheck.graph.DataFlowGraphBuilder.DataExprRefTypeParameter;
import flowcheck.graph.DataFlowGraphBuilder.DataExprRefTypeParameterized;
import flowcheck.stmt.FinderMethodValues.FinderValueMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Unchecked exception whose message is the whole rendered report, escape codes included; clearCsi
 * can strip them for plain-text output.
 */
public class FinderFailureException extends RuntimeException {
    /**
     * Style prototypes with empty text; callers derive styled text with styleX.str(text), which
     * clones the prototype and keeps its attributes. Calling bold() or color() on one of these
     * shared fields would instead change it in place for every later message.
     */
    public static ConsoleString styleHead = str("").bold();
    /**
     * color(1,1,2) selects palette index 16 + 36*1 + 6*1 + 2 = 60.
     */
    public static ConsoleString styleFindType = str("").color(1,1,2);
    public static ConsoleString styleFindAny = str("").color(2,2,3);
    public static ConsoleString styleFindKeyword = str("").color(2,0,4);
    public static ConsoleString styleFindArg = str("").color(0,1,3);
    public static ConsoleString styleFindField = str("").color(2,2,3);
    public static ConsoleString styleFindOpSym = str("").color(1,3,4);
    public static ConsoleString styleFindSym = str("").color(3,3,3);
    /**
     * color(5,0,0) selects palette index 16 + 180 = 196, the reddest entry of the color cube; the
     * same style also marks unbound names and the failure point in the path listing.
     */
    public static ConsoleString styleFindFail = str("").color(5,0,0);
    public static ConsoleString styleFindOk = str("").color(0,4,1);
    public static ConsoleString styleComment = str("").color(1,3,1);
    public static ConsoleString styleConst = str("").color(1,3,0);
    public static ConsoleString styleDataSym = str("").color(2,2,2);
    public static ConsoleString styleDataLocal = str("").color(1,0,0);
    public static ConsoleString styleDataField = str("").color(3,1,0);
    public static ConsoleString styleDataOpSym = str("").color(0,1,4);
    public static ConsoleString styleDataKeyword = str("").color(1,0,3);
    
    /**
     * Message for a type pattern: a failure heading followed by the kind keyword and name from
     * formatDeclType.
     */
    public FinderFailureException(FinderTypeDecl type) {
        super(styleFindFail.str("Un-matched type declaration: \n") + 
            formatDeclType(type));
    }
    
    /**
     * Method failures are reported as "owner type : method signature" so the reader can see which
     * type the method was searched in.
     */
    public FinderFailureException(FinderMethodDecl method) {
        super(styleFindFail.str("Un-matched method declaration: \n") + 
            formatDeclType(method.getOwner()) + " : " + 
            formatDeclMethod(method));
    }
    
    /**
     * Data-flow failure without the body listing: declaration header plus one line per path
     * matcher.
     */
    public FinderFailureException(FinderMethodDecl m, List<FinderValueMatcher> ms) {
        super(styleFindFail.str("Un-matched data-flow: \n") + 
            format(m, ms) + 
            "\n");
    }

    /**
     * Same as the two-argument data-flow form, but also appends the method body rebuilt from the
     * control-flow start nodes and their data expressions.
     */
    public FinderFailureException(FinderMethodDecl m, 
        List<FinderValueMatcher> ms,
        List<ControlFlow> starts, 
        Map<ControlFlow, DataExpr> dataFlow) 
    {
        super(styleFindFail.str("Un-matched data-flow: \n") + 
            format(m, ms) + 
            "\n" +
            formatBody(starts, dataFlow));
    }
    
    /**
     * Field failures use the same "owner : member" layout as method failures.
     */
    public FinderFailureException(FinderFieldDecl fld) {
        super(styleFindFail.str("Un-matched field declaration: \n") + 
            formatDeclType(fld.getOwner()) + " : " + 
            formatDeclField(fld));
    }
    
    /**
     * Produces the declaration line, a newline, then the path listing; shared by the data-flow
     * constructors.
     */
    public static String format(
        final FinderMethodDecl m, 
        final List<FinderValueMatcher> ms)
    {
        return formatDeclHeader(m) 
            + "\n" 
            + formatDeclBody(ms);
    }

    /**
     * Header for a bare type; the overloads differ only in which declaration formatter follows the
     * common "Declaration:" label.
     */
    public static String formatDeclHeader(FinderType t) {
        return styleHead.str("  Declaration: ")
            + formatDeclType(t);
    }

    public static String formatDeclHeader(FinderMethodDecl m) {
        return styleHead.str("  Declaration: ")
            + formatDeclType(m.getOwner()) + " : " + formatDeclMethod(m);
    }
    
    /**
     * Uses a wider indent than the declaration header so a getter line sits under the declaration
     * as a sub-entry.
     */
    public static String formatGetter(FinderMethodDecl m) {
        return styleHead.str("       Getter:     ")
            + formatDeclMethod(m);
    }
    
    public static String formatDeclHeader(FinderFieldDecl f) {
        return styleHead.str("  Declaration: ")
            + formatDeclType(f.getOwner()) + " : " + formatDeclField(f);
    }

    /**
     * Null entries in ms are skipped in the counts but still take up a blank line, so the listing
     * keeps their places. size counts non-null matchers and count counts the ones with nothing
     * remaining. With three non-null matchers of which one has remaining values, the head reads
     * [2/3] in the failure style; it shows in the OK style only when every one completed.
     */
    public static String formatDeclBody(List<FinderValueMatcher> ms) {
        int size = (int)ms.stream().filter(Objects::nonNull).count();
        long count = 
            size - ms.stream().filter(Objects::nonNull).filter(FinderValueMatcher::hasRemaining).count();
        String head = 
            styleHead.str("  Data-flow paths: ")
            + "[" 
            + (count != size ? 
                styleFindFail.str(count) : 
                styleFindOk.str(count)) 
            + "/" + str(size) + "] \n";
        // i numbers only non-null matchers, so a null entry does not consume a number.
        int i = 0;
        StringBuilder buf = new StringBuilder();
        buf.append(head);
        for(FinderValueMatcher m : ms)
            if (m != null) {
                buf.append(formatMatch(i, m))
                    .append("\n");
                // Only failing matchers get the explanatory comment line taken from the pattern's
                // messages.
                if (m.hasRemaining())
                    buf.append(formatMatchMessage(m));
                i++;
            } else 
                buf.append(" ")
                    .append("\n");
        return buf.toString();
    }
    
    /**
     * Long form of a type, with a kind keyword, used in headers; formatArgType is the short form
     * used inside signatures. Unknown FinderType kinds fall back to their toString.
     */
    public static String formatDeclType(FinderType type) {
        if (type instanceof FinderTypeClass) {
            Class cls = type.toClass();
            String kind = "";
            // Annotation types are also interfaces under reflection, so the interface test must
            // exclude them or every annotation would print as "interface".
            if (cls.isInterface() && !cls.isAnnotation())
                kind = "interface";
            else if (cls.isEnum())
                kind = "enum";
            else if (cls.isAnnotation())
                kind = "@interface";
            else
                kind = "class";
            return styleFindKeyword.str(kind)
                + " "
                + styleFindType.str(cls.getSimpleName());
        } else if (type instanceof FinderTypeAny) {
            return styleFindAny.str("*").toString();
        } else if (type instanceof FinderTypeDecl) {
            FinderTypeDecl td = (FinderTypeDecl)type;
            // With a source tree node the real simple name is shown; without one only the
            // pattern's own name is available and it is printed in the failure style.
            if (td.getNode() != null) {
                return styleFindKeyword.str("class")
                    + " "
                    + styleFindType.str(td.getNode().getSimpleName());
            } else {
                return styleFindKeyword.str("class")
                    + " "
                    + styleFindFail.str(td.getName());
            }
        } else if (type instanceof FinderTypeOr) {
            // Alternatives are joined with "|", each rendered in short form, e.g.
            // "String|Integer".
            FinderTypeOr or = (FinderTypeOr)type;
            return or.getTypes().stream()
                .map(FinderFailureException::formatArgType)
                .collect(Collectors.joining(
                    styleFindOpSym.str("|").toString()));
        } else if (type instanceof FinderTypeParameterized) {
            // Renders the base type in long form and its parameters in short form, giving text
            // such as "class List<String>".
            FinderTypeParameterized tp = (FinderTypeParameterized)type;
            return formatDeclType(tp.getType()) + 
                styleDataSym.str("<") +
                tp.getParameters().stream()
                    .map(FinderFailureException::formatArgType)
                    .collect(Collectors.joining(
                        styleDataSym.str(", ").toString())) +
                styleDataSym.str(">");
        } else {
            return Objects.toString(type);
        }
    }
    
    /**
     * Two renderings: from the method's source tree when it has one, otherwise from the pattern's
     * required modifiers, return type, name and argument patterns, with the name in the failure
     * style. Anything that is not a FinderMethodDecl falls back to toString.
     */
    public static String formatDeclMethod(FinderMethod m) {
        if (m instanceof FinderMethodDecl) {
            FinderMethodDecl md = (FinderMethodDecl)m;
            if (md.getNode() != null) {
                MethodTree tree = md.getNode();
                String mod = "";
                // Either part of the modifier chain may be absent; the trailing space is appended
                // even when the flag set is empty, so mod is then a single space.
                if (tree.getModifiers() != null && 
                    tree.getModifiers().getFlags() != null)
                {
                    mod = 
                        tree.getModifiers().getFlags().stream()
                            .map(Object::toString)
                            .collect(Collectors.joining(" ")) +
                        " ";
                }
                // A null return type (as for constructors in the compiler tree API) prints nothing
                // instead of a type and its following space.
                return styleFindKeyword.str(mod) 
                    + (tree.getReturnType() == null ? 
                        "" : 
                        formatDeclMethodType(tree.getReturnType()) + " ")
                    + styleFindOpSym.str(tree.getName())
                    + styleFindSym.str("(")
                    + tree.getParameters().stream()
                        .map(p -> 
                            formatDeclMethodType(p.getType()) + " " + styleFindArg.str(p.getName()))
                        .collect(Collectors.joining(
                            styleFindSym.str(", ").toString()))
                    + styleFindSym.str(")");
            } else {
                // toModifier may map a pattern modifier to null; those are dropped so no "null"
                // word appears in the signature.
                return styleFindKeyword.str(md.getModifierOnSet().stream()
                        .map(FinderBindVisitor::toModifier)
                        .filter(Objects::nonNull)
                        .map(Object::toString)
                        .collect(Collectors.joining(" "))) + " "
                    + formatArgType(md.getReturnType()) + " "
                    + styleFindFail.str(md.getName())
                    + styleFindSym.str("(")
                    + md.getArguments().stream()
                        .map(FinderFailureException::format)
                        .collect(Collectors.joining(
                            styleFindSym.str(",").toString()))
                    + styleFindSym.str(")");
            }
        } else {
            return Objects.toString(m);
        }
    }
    
    /**
     * Rebuilds a source type tree as a DataExpr with a data-flow builder given null, then prints
     * that expression, so declared types share the body renderer's formatting.
     */
    public static String formatDeclMethodType(Tree type) {
        return formatBody(new DataFlowGraphBuilder(null).scan(type, null));
    }
    
    /**
     * Mirrors formatDeclMethod: a source tree node gives the real modifiers, type and name;
     * otherwise the pattern's modifiers, type and name are used, with the name in the failure
     * style.
     */
    public static String formatDeclField(FinderFieldDecl fld) {
        if (fld.getNode() != null) {
            VariableTree tree = fld.getNode();
            String mod = "";
            if (tree.getModifiers() != null && 
                tree.getModifiers().getFlags() != null)
            {
                mod = 
                    tree.getModifiers().getFlags().stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(" ")) +
                    " ";
            }
            return styleFindKeyword.str(mod) 
                + (tree.getType() == null ? 
                    "" : 
                    formatDeclMethodType(tree.getType()) + " ")
                + styleFindField.str(tree.getName());
                
        } else {
            return styleFindKeyword.str(fld.getModifierOnSet().stream()
                    .map(FinderBindVisitor::toModifier)
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.joining(" "))) + " "
                + formatArgType(fld.getType()) + " "
                + styleFindFail.str(fld.getName());
        }
    }

    /**
     * One line per matcher. Pattern values are printed left to right joined by " <- ", each
     * followed by ":" and the data expression matched at the same position. The value at
     * getIndex(), where matching stopped, is wrapped in failure-styled brackets. Example: a
     * three-value path with index 1 brackets the second value; positions past the matched path
     * show "?", and the line ends with "Fail".
     */
    public static String formatMatch(int i, FinderValueMatcher m) {
        StringBuilder buf = new StringBuilder();
        if (m == null)
            return " ";
        // Produces a right-aligned number such as "  0: ", later restyled to show success or
        // failure.
        ConsoleString num = str(String.format("%3d: ", i));
        buf.append("    - ");
        // str(Object) takes only the text of num, so the result carries the fail or OK style
        // alone.
        if (m.hasRemaining())
            num = styleFindFail.str(num);
        else
            num = styleFindOk.str(num);
        buf.append(num);
        List<DataExpr> mp = m.getMatchedPath();
        int index = m.getIndex();
        int n = 0;
        for (FinderValue fv : m.getPathList()) {
            if (n == index)
                buf.append(styleFindFail.str("["));
            // A mask value with no matched expression at its position prints "???" instead of its
            // pattern text.
            if (fv.isMask() && n >= mp.size())
                buf.append(styleFindFail.str("???"));
            else
                buf.append(formatMatch(fv));
            // Control-flow and assignment markers have no matched expression of their own, so they
            // get no ":" pairing and no closing bracket.
            if (!(fv instanceof FinderValueControlFlow) && !(fv instanceof FinderValueAssignment)) {
                buf.append(styleFindSym.str(":"));
                if (n < mp.size())
                    buf.append(formatMatch(mp.get(n)));
                else
                    buf.append(styleFindFail.str("?"));
                if (n == index)
                    buf.append(styleFindFail.str("]"));
            }
            n++;
            if (n < m.getPathList().size())
                buf.append(styleFindSym.str(" <- "));
        }
        // n ends equal to the path length, so the path counts as complete when index is at or
        // beyond it; a three-value path with index 3 prints "OK".
        if (n <= index)
            buf.append(styleFindSym.str(" : "))
                .append(styleFindOk.str("OK"));
        else
            buf.append(styleFindSym.str(" : "))
                .append(styleFindFail.str("Fail"));
        return buf.toString();
    }

    /**
     * Short label for one pattern value in the path listing; value kinds not listed fall back to
     * toString.
     */
    public static String formatMatch(FinderValue v) {
        if (v instanceof FinderValueMember)
            return styleFindField.str(((FinderValueMember)v).getName()).toString() + 
                (v.isAssignment() ? "=..." : "");
        else if (v instanceof FinderValueReturn)
            return styleFindKeyword.str("return").toString();
        else if (v instanceof FinderValueThis)
            return styleFindKeyword.str("this").toString();
        else if (v instanceof FinderValueOp) {
            FinderValueOp o = (FinderValueOp)v;
            // The typed-op check must come before the generic op branch because a
            // FinderValueOpType is also a FinderValueOp.
            if (v instanceof FinderValueOpType) {
                FinderValueOpType ot = (FinderValueOpType)v;
                String op;
                // The op is compared to the escaped text \$new, so a constructor pattern reads as
                // "new Type" while other typed ops read as "op.Type".
                if (ot.getOp().equals("\\$new"))
                    op = styleFindKeyword.str("new ").toString();
                else
                    op = styleFindOpSym.str(ot.getOp() + ".").toString();
                return op + styleFindType.str(ot.getType());
            } else if (o.getName().test("$[]"))
                return styleFindOpSym.str("[").toString() + 
                    styleFindSym.str(".") +
                    styleFindOpSym.str("]");
            else
                return styleFindOpSym.str(o.getName()).toString();
        } else if (v instanceof FinderValueArg)
            return format(((FinderValueArg)v).getArgument());
        else if (v instanceof FinderValueConst)
            return formatConst(((FinderValueConst)v).getValue());
        else if (v instanceof FinderValueLambdaMaybe)
            return styleFindKeyword.str("lambda").toString();
        else if (v instanceof FinderValueAny)
            return styleFindKeyword.str("*").toString();
        else if (v instanceof FinderValueControlFlow)
            return styleFindSym.str("~cflow~").toString();
        else if (v instanceof FinderValueAssignment)
            return styleFindSym.str("=").toString();
        else
            return Objects.toString(v);
    }

    /**
     * Uses the source parameter name when the argument has a tree node; otherwise an
     * exact-position pattern prints as "$0", "$1" and so on, and any other argument pattern prints
     * "$arg", both in the failure style.
     */
    public static String format(FinderMethodDecl.FinderArgument arg) {
        String type = formatArgType(arg.getType());
        if (arg.getNode() != null) {
            String name = arg.getNode().getName().toString();
            return type + " " + styleFindArg.str(name);
        } else if (arg instanceof FinderMethodDecl.FinderArgumentExact) {
            int pos = ((FinderMethodDecl.FinderArgumentExact)arg).getPosition();
            return type + " " + styleFindFail.str("$" + pos);
        } else
            return type + " " + styleFindFail.str("$arg");
    }

    /**
     * Short type form without kind keyword, for argument, return and field types; "|" is styled as
     * a keyword here rather than as an operator symbol as in formatDeclType.
     */
    public static String formatArgType(FinderType type) {
        if (type instanceof FinderTypeClass)
            return styleFindType.str(type.toClass().getSimpleName()).toString();
        else if (type instanceof FinderTypeAny)
            return styleFindAny.str("*").toString();
        else if (type instanceof FinderTypeDecl) {
            FinderTypeDecl td = (FinderTypeDecl)type;
            if (td.getNode() != null)
                return styleFindType.str(td.getNode().getSimpleName().toString()).toString();
            else
                return styleFindType.str(td.getName()).toString();
        } else if (type instanceof FinderTypeOr) {
            FinderTypeOr or = (FinderTypeOr)type;
            return or.getTypes().stream()
                .map(FinderFailureException::formatArgType)
                .collect(Collectors.joining(
                    styleFindKeyword.str("|").toString()));
        } else if (type instanceof FinderTypeParameterized) {
            FinderTypeParameterized tp = (FinderTypeParameterized)type;
            return formatArgType(tp.getType()) + 
                styleFindSym.str("<") +
                tp.getParameters().stream()
                    .map(FinderFailureException::formatArgType)
                    .collect(Collectors.joining(
                        styleFindSym.str(", ").toString())) +
                styleFindSym.str(">");
        } else {
            return Objects.toString(type);
        }
    }

    /**
     * Compact label for a matched data expression in the path listing: a definition shows as
     * "x=...", and special ops (names beginning with $) are shown by their keyword or the type
     * carried after the prefix.
     */
    public static String formatMatch(DataExpr e) {
        if (e instanceof DataExprDef)
            return styleDataLocal.str(((DataExprDef)e).getVar()).toString() + "=...";
        else if (e instanceof DataExprOp) {
            DataExprOp oe = (DataExprOp)e;
            String type;
            String op = oe.getOp();
            // The regex matches the literal op text "$[]", an array access, shown as "[.]".
            if (op.matches("\\$\\[]"))
                return styleDataOpSym.str("[").toString() + 
                    styleDataSym.str(".") + 
                    styleDataOpSym.str("]");
            else if (op.matches("\\$return"))
                return styleDataKeyword.str("return").toString();
            else if (op.matches("\\$throw"))
                return styleDataKeyword.str("throw").toString();
            else if (op.matches("\\$lambda")) {
                // A lambda expression without a tree node is shown as "(skip)" instead of
                // "lambda".
                if (e instanceof DataExprLambda && ((DataExprLambda)e).getNode() == null)
                    return styleDataSym.str("(skip)").toString();
                else
                    return styleDataKeyword.str("lambda").toString();
            }
            else if ((type = formatBodyOpPattern(oe, opPatternNew)) != null)
                return styleDataKeyword.str("new ").toString() + styleDataOpSym.str(type);
            else if ((type = formatBodyOpPattern(oe, opPatternInstanceof)) != null)
                return styleDataKeyword.str("instanceof ").toString() + styleDataOpSym.str(type);
            else if ((type = formatBodyOpPattern(oe, opPatternMemberRef)) != null)
                return styleDataSym.str("...") + 
                    "::" +
                    styleDataOpSym.str(type);
            else if ((type = formatBodyOpPattern(oe, opPatternCast)) != null)
                return styleDataOpSym.str("(").toString() + 
                    styleDataOpSym.str(type) +
                    styleDataOpSym.str(")");
            else
                return styleDataOpSym.str(op).toString();
        } else if (e instanceof DataExprDefField)
            return styleDataField.str(((DataExprDefField)e).getName()).toString() + "=...";
        else if (e instanceof DataExprRef)
            return styleDataLocal.str(((DataExprRef)e).getVar()).toString();
        else if (e instanceof DataExprConst)
            return formatConst(((DataExprConst)e).getValue());
        else
            return Objects.toString(e);
    }

    /**
     * Strings are quoted and escape quote, newline, tab and backslash, so the text a"b prints as
     * "a\"b" on one line; any other value prints through its toString.
     */
    public static String formatConst(Object v) {
        if (v instanceof String) {
            StringBuilder buf = new StringBuilder();
            buf.append("\"");
            for(char c : ((String)v).toCharArray())
                if (c == '"')
                    buf.append("\\\"");
                else if (c == '\n')
                    buf.append("\\n");
                else if (c == '\t')
                    buf.append("\\t");
                else if (c == '\\')
                    buf.append("\\\\");
                else
                    buf.append(c);
            buf.append("\"");
            return styleConst.str(buf.toString()).toString();
        } else
            return styleConst.str(v).toString();
    }

    /**
     * Searches backward from the failure index for the nearest pattern value that carries a
     * non-empty message. Each line of that message is prefixed with an indented "//" so it reads
     * as a comment under the path line. Returns an empty string when no value up to the index has
     * one.
     */
    public static String formatMatchMessage(FinderValueMatcher m) {
        for(int i = m.getIndex(); i >= 0; i--) {
            FinderValue v = m.getPathList().get(i);
            if (v.getMessage() != null && !v.getMessage().isEmpty()) {
                String msg = v.getMessage();
                String indent = "             //";
                return styleComment.str(indent + 
                    Stream.of(msg.split("\n"))
                        .collect(Collectors.joining("\n" + indent))) 
                    .toString() + "\n";
            }
        }
        return "";
    }
    
    /**
     * Walks the control-flow graph from the first start node only, and nodes without a data
     * expression add no line. Each expression becomes one statement ending in ";". An empty start
     * list yields "?".
     */
    public static String formatBody(
        List<ControlFlow> starts, 
        Map<ControlFlow, DataExpr> dataFlow) 
    {
        if (!starts.isEmpty()) {
            List<String> lines = new ArrayList<>();
            ControlFlowGraphBuilder.traverse(starts.get(0), cf -> {
                DataExpr e = dataFlow.get(cf);
                if (e != null)
                    lines.add(formatBody(e) + styleDataSym.str(";"));
            });
            
            String indent = "     ";
            return 
                str("  Body:\n").bold() +
                indent + String.join("\n" + indent, lines);
        } else
            return "?";
    }
    
    /**
     * Group 1 captures what follows the prefix; for example "$new.ArrayList" yields "ArrayList",
     * and "$cast.int" yields "int".
     */
    static Pattern opPatternNew = Pattern.compile("\\$new\\.(.*)");
    static Pattern opPatternInstanceof = Pattern.compile("\\$instanceof\\.(.*)");
    static Pattern opPatternMemberRef = Pattern.compile("\\$::(.*)");
    static Pattern opPatternCast = Pattern.compile("\\$cast\\.(.*)");

    /**
     * Turns a data expression back into Java-like source text, recursing into arguments. A
     * definition without a value prints as "var x", otherwise as "x = value". Ops are told apart
     * by class and op text, and an op matched by no special case prints as "op(arg, ...)".
     */
    public static String formatBody(DataExpr e) {
        if (e instanceof DataExprDef) {
            DataExprDef def = (DataExprDef)e;
            return (def.getValue() == null ? styleDataKeyword.str("var ") : "") + 
                styleDataLocal.str(def.getVar()).toString() + 
                (def.getValue() != null ? 
                    styleDataSym.str(" = ") + 
                        formatBody(def.getValue()) :
                    "");
        } else if (e instanceof DataExprOp) {
            DataExprOp op = (DataExprOp)e;
            String opStr = styleDataOpSym.str(op.getOp()).toString();
            // For member and call ops the first argument is the receiver. Receiver s and op text
            // length prints "s.length" with no parentheses; extra arguments add a parenthesised
            // list.
            if (
                op instanceof DataExprMember && 
                !op.getArguments().isEmpty())
            {
                return 
                    formatBodyTarget(e.getArguments().get(0)) +
                    opStr +
                        (op.getArguments().size() >= 2 ?
                            styleDataSym.str("(") + 
                            e.getArguments().subList(1, e.getArguments().size()).stream()
                                .map(FinderFailureException::formatBody)
                                .collect(Collectors.joining(
                                    styleDataSym.str(", ").toString())) +
                            styleDataSym.str(")") : 
                            "");
            } else if (
                op instanceof DataExprCall && 
                !op.getArguments().isEmpty())
            {
                return 
                    formatBodyTarget(e.getArguments().get(0)) +
                    opStr +
                    styleDataSym.str("(") + 
                    e.getArguments().subList(1, e.getArguments().size()).stream()
                        .map(FinderFailureException::formatBody)
                        .collect(Collectors.joining(
                            styleDataSym.str(", ").toString())) +
                    styleDataSym.str(")");
            } else if (
                !op.getOp().isEmpty() &&
                "+-~!*/%<>=&^|".indexOf(op.getOp().charAt(0)) != -1 &&
                op.getArguments().size() == 1)
            {
                return 
                    styleDataSym.str("(") + 
                    opStr + 
                    formatBody(e.getArguments().get(0)) +
                    styleDataSym.str(")");
            } else if (
                !op.getOp().isEmpty() &&
                "+-~!*/%<>=&^|".indexOf(op.getOp().charAt(0)) != -1 &&
                op.getArguments().size() == 2)
            {
                return 
                    styleDataSym.str("(") + 
                    formatBody(e.getArguments().get(0)) +
                    opStr + 
                    formatBody(e.getArguments().get(1)) +
                    styleDataSym.str(")");
            } else if (
                op.getOp().matches("\\$\\[]") && 
                op.getArguments().size() == 2)
            {
                return 
                    formatBody(op.getArguments().get(0)) +
                    styleDataOpSym.str("[") +
                    formatBody(op.getArguments().get(1)) +
                    styleDataOpSym.str("]");
            } else if (op.getOp().matches("\\$return"))
                return styleDataKeyword.str("return ").toString() + 
                    formatBodyArgs(e);
            else if (op.getOp().matches("\\$throw"))
                return styleDataKeyword.str("throw ").toString() + 
                    formatBodyArgs(e);
            else if (op.getOp().matches("\\$lambda")) {
                opStr = styleDataKeyword.str("lambda").toString();
            } else {
                String type;
                // "$instanceof.T" prints as "(x instanceof T)"; a member reference prints
                // "target::name" followed by any extra arguments in parentheses.
                if ((type = formatBodyOpPattern(op, opPatternNew)) != null)
                    return styleDataKeyword.str("new ").toString() + 
                        styleDataOpSym.str(type) +
                        styleDataSym.str("(") +
                        formatBodyArgs(e) +
                        styleDataSym.str(")");
                else if ((type = formatBodyOpPattern(op, opPatternInstanceof)) != null)
                    return styleDataSym.str("(") +
                        formatBodyArgs(e) +
                        styleDataKeyword.str(" instanceof ") +
                        styleDataOpSym.str(type) +
                        styleDataSym.str(")");
                else if ((type = formatBodyOpPattern(op, opPatternMemberRef)) != null) {
                    String tgt = "";
                    if (!op.getArguments().isEmpty())
                        tgt = formatBody(op.getArguments().get(0));
                    String args = "";
                    if (op.getArguments().size() > 1) {
                        args = 
                            styleDataSym.str("(").toString() + 
                            op.getArguments()
                                .subList(1, op.getArguments().size()).stream()
                                .map(FinderFailureException::formatBody)
                                .collect(Collectors.joining(
                                    styleDataSym.str(", ").toString())) +
                            styleDataSym.str(")").toString();
                    }
                    return tgt + 
                        "::" +
                        styleDataOpSym.str(type) + 
                        args;
                } else if ((type = formatBodyOpPattern(op, opPatternCast)) != null)
                    return styleDataOpSym.str("(").toString() + 
                        styleDataOpSym.str(type) +
                        styleDataOpSym.str(") ") +
                        formatBodyArgs(op);
            }
            // Fallback for ops matched by no case above, including lambdas and operator ops with
            // other argument counts.
            return opStr +
                styleDataSym.str("(") +
                formatBodyArgs(e) +
                styleDataSym.str(")");
        } else if (e instanceof DataExprDefField) {
            // With two arguments the first is the receiver and the second the value, giving
            // "this.count = 0"; otherwise all arguments are joined as the value and no receiver is
            // shown.
            String tgt = "";
            String val;
            if (e.getArguments().size() == 2) {
                tgt = formatBodyTarget(e.getArguments().get(0));
                val = formatBody(e.getArguments().get(1));
            } else
                val = formatBodyArgs(e);
            return tgt +
                styleDataField.str(((DataExprDefField)e).getName()).toString() + 
                styleDataSym.str(" = ") + 
                val;
        } else if (e instanceof DataExprRef) {
            // Type references cover three cases: a type parameter with bounds such as "T extends A
            // & B", a parameterized type such as "List<String>", and a plain type name. Any other
            // reference is a local variable name.
            if (e instanceof DataExprRefType) {
                String var = ((DataExprRefType)e).getVar();
                if (e instanceof DataExprRefTypeParameter) {
                    DataExprRefTypeParameter tp = (DataExprRefTypeParameter)e;
                    return styleDataField.str(var).toString() +
                        styleDataKeyword.str(tp.isSuper() ? " super " : " extends ") +
                        tp.getBounds().stream()
                            .map(FinderFailureException::formatBody)
                            .collect(Collectors.joining(" & "));
                } else if (e instanceof DataExprRefTypeParameterized) {
                    return styleDataOpSym.str(var).toString() + 
                        styleDataSym.str("<") +
                        ((DataExprRefTypeParameterized)e).getParameters().stream()
                            .map(FinderFailureException::formatBody)
                            .collect(Collectors.joining(
                                styleDataSym.str(", ").toString())) +
                        styleDataSym.str(">");
                } else
                    return styleDataOpSym.str(var).toString();
            } else
                return styleDataLocal.str(((DataExprRef)e).getVar()).toString();
        } else if (e instanceof DataExprConst) 
            return formatConst(((DataExprConst)e).getValue());
        else
            return Objects.toString(e);
    }
    
    /**
     * A DataExprRefNone receiver means no receiver is written, so neither the target nor its "."
     * appears.
     */
    private static String formatBodyTarget(DataExpr e) {
        if (e instanceof DataExprRefNone)
            return "";
        else
            return formatBody(e) + styleDataSym.str(".");
    }

    /**
     * matches() needs the whole op text to fit the pattern, so an op that only contains "$new."
     * somewhere inside is not taken for a constructor.
     */
    private static String formatBodyOpPattern(DataExprOp op, Pattern pat) {
        Matcher newMatch = pat.matcher(op.getOp());
        if (newMatch.matches())
            return newMatch.group(1);
        else
            return null;
    }
    
    /**
     * All arguments joined by ", "; an empty argument list gives an empty string.
     */
    private static String formatBodyArgs(DataExpr e) {
        return e.getArguments().stream().map(FinderFailureException::formatBody)
            .collect(Collectors.joining(styleDataSym.str(", ").toString()));
    }
    
    public static String clearCsi(String str) {
        return str.replaceAll("\u001b\\[.*?m", "");
    }

    /**
     * A null argument becomes the text "null" through Objects.toString.
     */
    public static ConsoleString str(Object s) {
        return new ConsoleString(Objects.toString(s));
    }
    
    /**
     * Styled text: the setters change this instance and return it for chaining, while str(...)
     * returns a copy that keeps the style and carries new text.
     */
    public static class ConsoleString implements Cloneable {
        private String str;
        private boolean bold;
        private boolean italic;
        private boolean underline;
        /**
         * -1 means no foreground color is emitted.
         */
        private int color = -1;

        public ConsoleString(String str) {
            this.str = str;
        }

        public ConsoleString bold() {
            this.bold = true;
            return this;
        }

        public ConsoleString italic() {
            this.italic = true;
            return this;
        }

        public ConsoleString underline() {
            this.underline = true;
            return this;
        }

        /**
         * Takes a raw 256-color palette index, written into the "38;5;n" escape by toString.
         */
        public ConsoleString color(int c) {
            this.color = c;
            return this;
        }

        // index into the 6x6x6 color cube of the 256-color palette
        public ConsoleString color(int r0to5, int g0to5, int b0to5) {
            // For example, (5,0,0) gives 16 + 180 + 0 + 0 = 196, and (0,4,1) gives 16 + 24 + 1 =
            // 41.
            return color(16 + 36 * r0to5 + 6 * g0to5 + b0to5);
        }

        /**
         * Only the text of a ConsoleString argument is taken; its style is replaced by this one's.
         */
        public ConsoleString str(Object o) {
            if (o instanceof ConsoleString)
                return str(((ConsoleString)o).str);
            else
                return str(Objects.toString(o));
        }

        /**
         * The shallow clone copies the style flags and color, so only the text differs from this
         * prototype; because the class implements Cloneable, super.clone does not throw here.
         */
        public ConsoleString str(String s) {
            try {
                ConsoleString cs = (ConsoleString)super.clone();
                cs.str = s;
                return cs;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        /**
         * Each active attribute emits its own escape before the text, and a reset "[0m" always
         * follows, even for text with no attributes set.
         */
        public String toString() {
            StringBuilder buf = new StringBuilder();
            if (bold)
               buf.append("\u001b").append("[1m");
            if (italic)
               buf.append("\u001b").append("[3m");
            if (underline)
               buf.append("\u001b").append("[4m");
            if (color != -1)
               buf.append("\u001b").append("[38;5;").append(color).append("m");
            buf.append(str);
            buf.append("\u001b").append("[0m");
            return buf.toString();
        }
    }
}
