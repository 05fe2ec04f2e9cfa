package flowcheck.decl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Type finder or.
 */
public class FinderTypeOr implements FinderType, Serializable {
    private static final long serialVersionUID = 1734175096683411413L;
    /** Package. */
    protected FinderPackage owner;
    /** Types. */
    protected List<FinderType> types;
    
    /**
     * Only the constructors assign owner.
     */
    @Override
    public FinderPackage getOwner() {
        return owner;
    } 
    /**
     * Creates this finder.
     * @param owner finder package
     * @param ts alternative types
     */
    public FinderTypeOr(FinderPackage owner, FinderType...ts) {
        // Arrays.asList is fixed-size and backed by the varargs array.
        this(owner, Arrays.asList(ts));
    }
    /**
     * Creates this finder.
     * @param owner finder package
     * @param types alternative types
     */
    public FinderTypeOr(FinderPackage owner, List<FinderType> types) {
        this.owner = owner;
        this.types = types;
    }
    
    @Override
    public FinderType or(FinderType t) {
        // Builds a new finder from a copy, so this instance and its list stay unchanged.
        // Alternatives keep their order with t last.
        List<FinderType> ts = new ArrayList<>(types.size() + 1);
        ts.addAll(types);
        ts.add(t);
        return new FinderTypeOr(owner, ts);
    }
    @Override
    public String toString() {
        // For example, two alternatives A and B print as "(A|B)".
        return types.stream().map(Objects::toString).collect(Collectors.joining("|", "(", ")"));
    }
    /**
     * @return types
     */
    public List<FinderType> getTypes() {
        return types;
    }
}
