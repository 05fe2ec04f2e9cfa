/*
 * Describes a value matched by an operation together with a type. The match is passed to the
 * parent as one combined predicate. The op and type are also kept apart in fields so the getters
 * can return them.
 */
package flowcheck.stmt;

import flowcheck.decl.FinderTypeDecl;

import java.util.regex.Pattern;

public class FinderValueOpType extends FinderValueOp {
    private static final long serialVersionUID = -5712910238803600210L;
    protected String op;
    protected FinderTypeDecl.NamePredicate type;
    
    public FinderValueOpType(FinderMethodValues owner, String op, String type) {
        super(owner, new FinderTypeDecl.NameRegex(Pattern.compile(FinderValue
                                                               .opTypePattern(op, type))));
        this.op = op;
        // The type alone, taken literally as opTypePattern quotes it.
        this.type = new FinderTypeDecl.NameRegex(Pattern.compile(type, Pattern.LITERAL));
    }

    public FinderValueOpType(FinderMethodValues owner, String opRegex, FinderTypeDecl.NamePredicate type) {
        // Here op is a regex and the type is already a predicate, so they cannot form one pattern;
        // NamePredicateOp joins them instead, and op keeps the raw regex text.
        super(owner, new NamePredicateOp(new FinderTypeDecl.NameRegex(Pattern.compile(opRegex)), type));
        this.op = opRegex;
        this.type = type;
    }

    public String getOp() {
        return op;
    }

    public FinderTypeDecl.NamePredicate getType() {
        return type;
    }

}
