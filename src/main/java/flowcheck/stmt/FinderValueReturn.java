/*
 * Represents a method's return value as a FinderValue with no state of its own.
 */
package flowcheck.stmt;

public class FinderValueReturn extends FinderValue {
    private static final long serialVersionUID = 610573926472406565L;

    public FinderValueReturn(FinderMethodValues owner) {
        super(owner);
    }
    
    @Override
    public String toString() {
        return "return";
    }
}
