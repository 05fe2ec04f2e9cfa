package flowcheck.decl;

import com.sun.source.tree.ClassTree;

import flowcheck.stmt.FinderFailureException;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Type finder.
 */
public class FinderTypeDecl implements FinderType, Serializable {
    private static final long serialVersionUID = -5323455125828733254L;
    /** Package. */
    protected FinderPackage owner;
    /** Name pattern. */
    protected NamePredicate name;
    /** Modifier. */
    protected int modifierOn;
    /** Modifier. */
    protected int modifierOff;
    /** Super types. */
    protected List<FinderType> superTypes = new ArrayList<>();
    /** Super types. */
    protected List<FinderType> superTypesNot = new ArrayList<>();
    /** Enclosing type. */
    protected FinderTypeDecl enclosingType;
    /** Type package name. */
    protected String packageName;
    
    /** The package name of this type node. */
    protected String nodePackageName = "";
    /** The annotated node. */
    protected transient ClassTree node;
    /** The annotated node of enclosing class. */
    protected transient List<ClassTree> enclosingNodes;
    /** The class reference. */
    protected transient Class<?> classRef;
    
    /** Method. */
    protected List<FinderMethodDecl> methods = new ArrayList<>();
    /** Field. */
    protected List<FinderFieldDecl> fields = new ArrayList<>();
    
    /** Inspection test name. */
    protected String inspectionName;

    /**
     * Creates this finder.
     * @param owner finder package
     * @param nameRegex name in regex
     */
    public FinderTypeDecl(FinderPackage owner, String nameRegex) {
        // The regex is compiled here, so a malformed pattern throws PatternSyntaxException at
        // construction.
        this(owner, new NameRegex(Pattern.compile(nameRegex)));
    }
    /**
     * Creates this finder.
     * @param owner finder package
     * @param p name predicate
     */
    public FinderTypeDecl(FinderPackage owner, NamePredicate p) {
        this.owner = owner;
        this.name = p;
        inspectionName = "";
    }

    /**
     * Returns the owner.
     * @return the owner
     */
    @Override
    public FinderPackage getOwner() {
        return owner;
    }
    
    /**
     * Returns the required name pattern.
     * @return the type name pattern
     */
    public Predicate<String> getName() {
        return name;
    }
    /**
     * Returns the prohibited modifier mask.
     * @return the prohibited modifier
     */
    public int getModifierOff() {
        return modifierOff;
    }
    /**
     * Returns the required modifier mask.
     * @return the required modifier
     */
    public int getModifierOn() {
        return modifierOn;
    }
    /**
     * Returns the required modifier set.
     * @return the required modifier set
     */
    public Set<Integer> getModifierOnSet() {
        return getModifierSet(modifierOn);
    }
    /**
     * Returns the prohibited modifier set.
     * @return the prohibited modifier set
     */
    public Set<Integer> getModifierOffSet() {
        return getModifierSet(modifierOff);
    }
    /**
     * Returns the modifier bitwise OR'd mask as a set of {@link Modifier} constant {@link Integer} values.
     * @param mod the mask
     * @return the set
     */
    public static Set<Integer> getModifierSet(int mod) {
        // Each Modifier flag is tested separately, and flags not listed here are dropped. For
        // example, a mask of PUBLIC|STATIC (1|8 = 9) gives {1, 8}.
        Set<Integer> sets = new HashSet<>();
        if (Modifier.isPublic(mod)) {
            sets.add(Modifier.PUBLIC);
        }
        if (Modifier.isProtected(mod)) {
            sets.add(Modifier.PROTECTED);
        }
        if (Modifier.isPrivate(mod)) {
            sets.add(Modifier.PRIVATE);
        }
        if (Modifier.isAbstract(mod)) {
            sets.add(Modifier.ABSTRACT);
        }
        if (Modifier.isStatic(mod)) {
            sets.add(Modifier.STATIC);
        }
        if (Modifier.isFinal(mod)) {
            sets.add(Modifier.FINAL);
        }
        if (Modifier.isTransient(mod)) {
            sets.add(Modifier.TRANSIENT);
        }
        if (Modifier.isVolatile(mod)) {
            sets.add(Modifier.VOLATILE);
        }
        if (Modifier.isSynchronized(mod)) {
            sets.add(Modifier.SYNCHRONIZED);
        }
        if (Modifier.isNative(mod)) {
            sets.add(Modifier.NATIVE);
        }
        if (Modifier.isStrict(mod)) {
            sets.add(Modifier.STRICT);
        }
        return sets;
    }
    /**
     * Returns the required super types.
     * @return the super types
     */
    public List<FinderType> getSuperTypes() {
        return superTypes;
    }
    /**
     * Returns the prohibited super types.
     * @return the super types
     */
    public List<FinderType> getSuperTypesNot() {
        return superTypesNot;
    }
    /**
     * Returns the enclosing type.
     * @return the enclosing type or null
     */
    public FinderTypeDecl getEnclosingType() {
        return enclosingType;
    }
    /**
     * Returns the method finders.
     * @return the methods.
     */
    public List<FinderMethodDecl> getMethods() {
        return methods;
    }
    /**
     * Returns the field finders.
     * @return the fields.
     */
    public List<FinderFieldDecl> getFields() {
        return fields;
    }
    /**
     * Sets the pointing node.
     * @param node the node
     */
    public void setNode(ClassTree node) {
        this.node = node;
    }
    /**
     * Sets the enclosing nodes.
     * @param enclosingNodes the enclosing nodes
     */
    public void setEnclosingNodes(List<ClassTree> enclosingNodes) {
        this.enclosingNodes = enclosingNodes;
    }
    /**
     * Returns the list of the enclosing nodes.
     * @return the enclosing nodes or null
     */
    public List<ClassTree> getEnclosingNodes() {
        return enclosingNodes;
    }
    /**
     * Sets the pointing node's package name.
     * @param nodePackageName the package name
     */
    public void setNodePackageName(String nodePackageName) {
        this.nodePackageName = nodePackageName;
    }
    /**
     * Returns the pointing node.
     * @return the type node or null
     */
    public ClassTree getNode() {
        return node;
    }
    /**
     * Returns the pointing node's package name.
     * @return the package name
     */
    public String getNodePackageName() {
        return nodePackageName;
    }
    /**
     * Returns the explicitly stated package name.
     * @return the package name or null
     */
    public String getPackageName() {
        return packageName;
    }
    /**
     * @return the class reference of the type node
     */
    @Override
    public Class<?> toClass() {
        // Returns the cached class once resolved, even if setNode later supplies a different node.
        // Both fields are transient, so after deserialization the class is resolved again, and
        // this throws unless setNode is called first.
        if (classRef != null) {
            return classRef; // cached
        }
        if (node != null) {
            // load the class of the type node
            String p = getNodePackageName();
            Class<?> enclosingType = null;
            // The enclosing nodes are walked in list order: the first is loaded as a top-level
            // class and each later one is looked up inside the previous one. The list must
            // therefore run from outermost to innermost.
            if (enclosingNodes != null && !enclosingNodes.isEmpty()) {
                // search the enclosing type
                for (ClassTree ec : enclosingNodes) {
                    if (enclosingType == null) {
                        enclosingType = toClass(p, ec);
                    } else {
                        enclosingType = getNestedType(enclosingType, ec);
                    }
                }
            }
            // With no enclosing nodes, the node itself is loaded as a top-level class by its
            // package-qualified name.
            if (enclosingType == null) {
                classRef = toClass(p, node);
            } else {
                classRef = getNestedType(enclosingType, node);
            }
            return classRef;
        } else {
            throw new RuntimeException("no class node: " + this);
        }
    }
    /**
     * Loads the class of the top-level class node.
     * @param p the package name
     * @param node the class node
     * @return the corresponding class
     */
    Class<?> toClass(String p, ClassTree node) {
        // An empty package name means the default package. For example, package "a.b" and node "C"
        // give "a.b.C", while "" and "C" give "C".
        String name = (p.isEmpty() ? "" : p + ".")
                + node.getSimpleName();
        try {
            // Class.forName also initializes the class. Errors such as ExceptionInInitializerError
            // are not Exceptions, so they pass through unwrapped.
            return Class.forName(name);
        } catch (Exception ex) {
            throw new RuntimeException("not found: " + name, ex);
        }
    }
    /**
     * Returns the class reference of the nested type node in the enclosing type class.
     * @param enclosingType the enclosing type class
     * @param nestedType the nested type class node
     * @return the nested type class
     */
    Class<?> getNestedType(Class<?> enclosingType, ClassTree nestedType) {
        // Matches by simple name only. getDeclaredClasses lists member classes but not local or
        // anonymous ones, so those nodes always end in the exception.
        return Stream.of(enclosingType.getDeclaredClasses())
                .filter(dc -> isNestedType(dc, nestedType))
                .findFirst().orElseThrow(() -> new RuntimeException(enclosingType + " does not have " + nestedType.getSimpleName()));
    }
    /**
     * @param checked the checked class
     * @param nestedType the node
     * @return true if checked is nestedType
     */
    boolean isNestedType(Class<?> checked, ClassTree nestedType) {
        return checked.getSimpleName().equals(nestedType.getSimpleName().toString());
    }
    
    /**
     * Returns the inspection test name.
     * @return the name or an empty string
     */
    public String getInspectionName() {
        // inspectionName(null) can store null, so callers always get a string.
        if (inspectionName == null) {
            return "";
        }
        return inspectionName;
    }
    /**
     * Sets the test name for inspection.
     * It shows additional information when showing the class.
     * @param testName the name 
     * @return this object
     */
    public FinderTypeDecl inspectionName(String testName) {
        this.inspectionName = testName;
        return this;
    }
    
    @Override
    public String toString() {
        // For example "type(Foo.*)", or "type(Foo.*, test1)" when an inspection name is set.
        return "type(" + name + 
                (getInspectionName().isEmpty() ? 
                        "" : ", " + getInspectionName()
                        )
                + ")";
    }

    /**
     * Adds a negated name condition via {@link #nameAnd(FinderTypeDecl.NamePredicate)}.
     * @param nameRegex the regex the name must not match
     * @return this object
     */
    public FinderTypeDecl nameNot(String nameRegex) {
        // The regex is compiled immediately, so an invalid pattern fails here rather than when
        // names are tested.
        return nameAnd(new NameRegexNot(Pattern.compile(nameRegex)));
    }
    /**
     * Add name condition.
     * @param namePat the name predicate
     * @return this object
     */
    public FinderTypeDecl nameAnd(NamePredicate namePat) {
        // An existing NameAnd is extended in place, so every holder of that instance sees the
        // added condition. Any other predicate is wrapped together with the new one.
        if (this.name instanceof FinderTypeDecl.NameAnd) {
            this.name = ((NameAnd) name).add(namePat);
        } else {
            this.name = new NameAnd(name, namePat);
        }
        return this;
    }
    /**
     * Adds the required modifiers.
     * @param modifiers the modifiers
     * @return this object
     * @see Modifier
     */
    public FinderTypeDecl modifier(int...modifiers) {
        for (int m : modifiers) {
            // Bits accumulate by OR and are never cleared, so repeated calls only widen the mask.
            modifierOn |= m;
        }
        return this;
    }
    /**
     * Adds the prohibited modifiers.
     * @param modifiers the modifiers
     * @return this object
     * @see Modifier
     */
    public FinderTypeDecl modifierOff(int...modifiers) {
        for (int m : modifiers) {
            // Accumulates the same way as modifier(int...).
            modifierOff |= m;
        }
        return this;
    }
    /**
     * Adds the required super types.
     * @param types the super types
     * @return this object
     */
    public FinderTypeDecl superType(FinderType...types) {
        // Appends to the existing list, and duplicates are kept.
        superTypes.addAll(Arrays.asList(types));
        return this;
    }
    /**
     * Adds the prohibited super types.
     * @param types the super types
     * @return this object
     */
    public FinderTypeDecl superTypeNot(FinderType...types) {
        superTypesNot.addAll(Arrays.asList(types));
        return this;
    }
    /**
     * Adds the enclosing type.
     * @param enclosingType the enclosing type
     * @return this object
     */
    public FinderTypeDecl within(FinderTypeDecl enclosingType) {
        this.enclosingType = enclosingType;
        return this;
    }
    /**
     * Sets the package name.
     * @param pack the package name
     * @return this object
     */
    public FinderTypeDecl withinPackage(String pack) {
        this.packageName = pack;
        return this;
    }
    /**
     * Serializable predicate on names.
     */
    public static interface NamePredicate extends Predicate<String>, Serializable {}
    /**
     * Name predicator with any String.
     */
    public static class NameAny implements NamePredicate {
        private static final long serialVersionUID = -3590962311493553910L;
        @Override
        public boolean test(String s) {
            return true;
        }
        @Override
        public String toString() {
            return "any";
        }
    }
    /**
     * Name predicator by regex.
     */
    public static class NameRegex implements NamePredicate {
        private static final long serialVersionUID = 2234254422951343659L;
        /** The regex pattern. */
        protected Pattern namePattern;
        /**
         * Creates a regex predicate.
         * @param namePattern the name pattern
         */
        public NameRegex(Pattern namePattern) {
            this.namePattern = namePattern;
        }
        @Override
        public boolean test(String s) {
            // matches() requires the whole name to match. For example, "Fo" does not match the
            // name "Foo".
            return namePattern.matcher(s).matches();
        }
        @Override
        public String toString() {
            return namePattern.toString();
        }
    }
    /**
     * Name predicator by negated regex.
     */
    public static class NameRegexNot implements NamePredicate {
        private static final long serialVersionUID = 7234744013335182056L;
        /** The regex pattern. */
        protected Pattern namePattern;
        /**
         * Creates a regex predicate.
         * @param namePattern the name pattern
         */
        public NameRegexNot(Pattern namePattern) {
            this.namePattern = namePattern;
        }
        @Override
        public boolean test(String s) {
            // Also whole-name: "Fo" rejects only exactly "Fo", not "Foo".
            return !namePattern.matcher(s).matches();
        }
        @Override
        public String toString() {
            return "!" + namePattern.toString();
        }
    }
    /**
     * Name predicator by conjunction.
     */
    public static class NameAnd implements NamePredicate {
        private static final long serialVersionUID = 8711318451612983723L;
        /** conditions. */
        protected List<NamePredicate> conditions;
        /**
         * Creates a predicate.
         * @param conditions conditions
         */
        public NameAnd(NamePredicate...conditions) { 
            // Copies into an ArrayList because Arrays.asList is fixed-size and add would throw on
            // it.
            this(new ArrayList<>(Arrays.asList(conditions)));
        }
        /**
         * Creates a predicate.
         * @param conditions conditions
         */
        public NameAnd(List<NamePredicate> conditions) {
            // The list is kept as given, and add writes into it. It must be modifiable, otherwise
            // add throws.
            this.conditions = conditions;
        }
        @Override
        public boolean test(String s) {
            // With no conditions this is true. Evaluation stops at the first condition that fails.
            return conditions.stream().allMatch(c -> c.test(s));
        }
        /**
         * Adds a condition
         * @param s the condition
         * @return this object
         */
        public NameAnd add(NamePredicate s) {
            conditions.add(s);
            return this;
        }
        @Override
        public String toString() {
            // For example, a regex "A.*" combined with nameNot("B") prints as "(A.*&&!B)".
            return conditions.stream().map(Objects::toString).collect(Collectors.joining("&&", "(", ")"));
        }
    }
    
    /**
     * Add method finder.
     * @param nameRegex the method name regex
     * @return the added method finder
     */
    public FinderMethodDecl method(String nameRegex) {
        // Returns the new member finder rather than this, so chained calls continue on the method.
        FinderMethodDecl m = new FinderMethodDecl(this, nameRegex);
        methods.add(m);
        return m;
    }
    /**
     * Add method finder.
     * @param namePat the method name predicate
     * @return the added method finder
     */
    public FinderMethodDecl method(NamePredicate namePat) {
        FinderMethodDecl m = new FinderMethodDecl(this, namePat);
        methods.add(m);
        return m;
    }
    /**
     * Add field finder.
     * @param nameRegex the field name regex
     * @return the added field finder
     */
    public FinderFieldDecl field(String nameRegex) {
        // Returns the new member finder rather than this, so chained calls continue on the field.
        FinderFieldDecl f = new FinderFieldDecl(this, nameRegex);
        fields.add(f);
        return f;
    }
    /**
     * Add field finder.
     * @param namePat the field name predicate
     * @return the added field finder
     */
    public FinderFieldDecl field(NamePredicate namePat) {
        FinderFieldDecl f = new FinderFieldDecl(this, namePat);
        fields.add(f);
        return f;
    }

    /**
     * Sets the owner properly.
     */
    @Override
    public void bindOwner() {
        // Member methods are built only after this type's own owner binding. Fields are not built
        // here.
        FinderType.super.bindOwner();
        // consider member methods
        for (FinderMethodDecl m : getMethods()) {
            m.build();
        }
    }
    /**
     * Clears all the bindings in the finder tree.
     */
    public void clearBindings() {
        getMethods().forEach(FinderMethodDecl::clearBindings);
    }
    /**
     * Check this and its members.
     */
    public void check() {
        // Binding comes first. checkNode then aborts before any member is checked when no node was
        // found. Fields are checked before methods.
        bindOwner();
        checkNode();
        for (FinderFieldDecl f : getFields()) {
            f.check();
        }
        for (FinderMethodDecl m : getMethods()) {
            m.check();
        }
    }
    /**
     * Throw exception unless the type node is set.
     */
    public void checkNode() {
        if (node == null) {
            throw new FinderFailureException(this);
        }
    }
    /**
     * Prints the binding results recursively.
     */
    public void report() {
        // Binds first so the report reflects current bindings. Output goes to standard error.
        bindOwner();
        System.err.println("\n===========");
        System.err.println(FinderFailureException.formatDeclHeader(this));
        for (FinderFieldDecl f : getFields()) {
            f.report();
        }
        for (FinderMethodDecl m : getMethods()) {
            m.report();
        }
    }
}
