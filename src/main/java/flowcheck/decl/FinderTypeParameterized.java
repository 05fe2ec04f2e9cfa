package flowcheck.decl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Type finder parameterized.
 */
public class FinderTypeParameterized implements FinderType, Serializable {
    private static final long serialVersionUID = -3039090620301331369L;
    /** Package. */
    protected FinderPackage owner;
    /** Type. */
    protected FinderType type;
    /** Types. */
    protected List<FinderType> parameters;
    
    @Override
    public FinderPackage getOwner() {
        return owner;
    } 
    /**
     * Creates this finder.
     * @param owner finder package
     * @param type the raw type
     * @param parameters the type parameters
     */
    public FinderTypeParameterized(FinderPackage owner, FinderType type, FinderType...parameters) {
        // Arrays.asList is fixed-size and backed by the varargs array. With no parameters the list
        // is empty.
        this(owner, type, Arrays.asList(parameters));
    }
    /**
     * Creates this finder.
     * @param owner finder package
     * @param type the raw type
     * @param parameters the type parameters
     */
    public FinderTypeParameterized(FinderPackage owner, FinderType type, List<FinderType> parameters) {
        this.owner = owner;
        this.type = type;
        this.parameters = parameters;
    }
    /**
     * @return type type
     */
    public FinderType getType() {
        return type;
    }
    /**
     * @return parameters
     */
    public List<FinderType> getParameters() {
        return parameters;
    }
    @Override
    public String toString() {
        // For example "type(Map)<type(K),type(V)>". An empty parameter list prints as "<>".
        return type + "<" + 
            parameters.stream().map(Objects::toString).collect(Collectors.joining(",")) +
                ">";
    }
}
