/*
 * Describes a field expected in some type: a name predicate, a regex by default, an expected type
 * defaulting to the owner's any-type, required and forbidden modifier bits, and an optional
 * inspection name. Once a VariableTree node is set, check passes and toField finds the reflective
 * Field on the owner's class by name and caches it for value reads. Node, reflected field and
 * getter are transient, so they are dropped on serialization and must be set again after loading.
 */
package flowcheck.decl;

import com.sun.source.tree.VariableTree;

import flowcheck.stmt.FinderFailureException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;

public class FinderFieldDecl implements Serializable {
    private static final long serialVersionUID = 2388796942781400992L;
    
    protected FinderType owner;
    protected FinderTypeDecl.NamePredicate name;
    protected FinderType type;
    /**
     * Bit masks of java.lang.reflect.Modifier constants; modifier and modifierOff only add bits,
     * while modifierStatic also clears STATIC from the off mask.
     */
    protected int modifierOn;
    protected int modifierOff;
    protected transient VariableTree node;
    protected transient Field fieldRef;
    protected String inspectionName;
    protected transient FinderMethodDecl getter;
    

    public FinderFieldDecl(FinderType owner, String nameRegex) 
    {
        this(owner, new FinderTypeDecl.NameRegex(Pattern.compile(nameRegex)));
    }
    
    public FinderFieldDecl(FinderType owner, FinderTypeDecl.NamePredicate name)
    {
        this.owner = owner;
        this.name = name;
        // owner must be non-null here, since the default type comes from its owner's typeAny.
        this.type = owner.getOwner().typeAny();
    }
    
    
    public FinderType getOwner()
    {
        return owner;
    }
    
    public FinderTypeDecl.NamePredicate getName()
    {
        return name;
    }
    
    public FinderType getType()
    {
        return type;
    }
    
    public void setNode(VariableTree node)
    {
        this.node = node;
    }
    
    public VariableTree getNode()
    {
        return node;
    }
    
    public String getInspectionName()
    {
        // A null name becomes "", so toString omits it.
        if (inspectionName == null)
            return "";
        
        return inspectionName;
    }
    
    public FinderFieldDecl inspectionName(String testName)
    {
        this.inspectionName = testName;
        return this;
    }
    
    @Override
    public String toString()
    {
        return "field(" + name + (getInspectionName().isEmpty() ? "" : ", " + getInspectionName()) + ")";
    }

    public int getModifierOff()
    {
        return modifierOff;
    }

    public int getModifierOn()
    {
        return modifierOn;
    }
    
    public FinderFieldDecl modifierStatic()
    {
        modifierOn |= Modifier.STATIC;
        modifierOff &= ~ Modifier.STATIC;
        return this;
    }

    public Set<Integer> getModifierOnSet()
    {
        return FinderTypeDecl.getModifierSet(modifierOn);
    }

    public Set<Integer> getModifierOffSet()
    {
        return FinderTypeDecl.getModifierSet(modifierOff);
    }

    public FinderFieldDecl modifier(int ... modifiers)
    {
        for (int m: modifiers)
            modifierOn |= m;

        return this;
    }
    
    public FinderFieldDecl modifierOff(int ... modifiers)
    {
        for (int m: modifiers)
            modifierOff |= m;

        return this;
    }
    
    public FinderFieldDecl type(FinderType t) {
        this.type = t;
        return this;
    }
    
    /**
     * Cached after the first lookup; requires a bound node, otherwise FinderFailureException, and
     * resolves the owner's class through toClass.
     */
    public Field toField() {
        if (fieldRef != null)
            return fieldRef;

        if (node == null)
            throw new FinderFailureException(this);

        Class<?> cls = owner.toClass();
        fieldRef = findField(node, cls);
        return fieldRef;
    }

    public Object getFieldValue(Object object) {
        Field f = toField();
        try {
            // Access checks are lifted so private fields can be read; a null object reads a static
            // field.
            f.setAccessible(true);
            return f.get(object);
        }
        catch (Exception ex) { throw new RuntimeException(ex); }
    }

    public Object getFieldValueStatic() {
        return getFieldValue(null);
    }
    
    /**
     * Public fields, inherited ones included, are tried first, then fields declared in cls itself
     * of any access; NoSuchElementException is thrown if neither has the name.
     */
    public Field findField(VariableTree fDecl, Class<?> cls) {
        return Arrays.stream(cls.getFields()).filter(f -> matchField(fDecl, f)).findFirst()
                .or(() -> Arrays.stream(cls.getDeclaredFields()).filter(f -> matchField(fDecl, f)).findFirst())
                .orElseThrow();
    }

    /**
     * Matches by simple name only; the field's type is not compared.
     */
    public boolean matchField(VariableTree fDecl, Field f) {
        String name = fDecl.getName().toString();
        return name.equals(f.getName());
    }

    /**
     * Binds the owner first, then fails with FinderFailureException if no declaration node has
     * been set.
     */
    public void check()
    {
        if (owner != null)
            owner.bindOwner();
        
        if (node == null)
            throw new FinderFailureException(this);
    }
    
    public void report()
    {
        System.err.println(FinderFailureException.formatDeclHeader(this));
        
        // The getter line is printed only when a getter has been attached through setGetter.
        if (getGetter() != null)
            System.err.println(FinderFailureException.formatGetter(getter));
    }

    public void setGetter(FinderMethodDecl getter)
    {
        this.getter = getter;
    }
    
    public FinderMethodDecl getGetter()
    {
        return getter;
    }
}
