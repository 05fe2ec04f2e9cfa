/*
 * Represents the receiver of a method, printed as "this".
 */
package flowcheck.stmt;

public class FinderValueThis extends FinderValue {
    private static final long serialVersionUID = 7272769170410917839L;

    public FinderValueThis(FinderMethodValues owner) {
        super(owner);
    }

    @Override
    public FinderValue use() {
        return new FinderValueThis(this.owner);
    }
    
    @Override
    public String toString() {
        return "this";
    }
}
