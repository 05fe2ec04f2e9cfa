/*
 * Parses every .java file under a directory with the system Java compiler, attributes them, and
 * walks each compilation unit with the nested Binder scanner. Binder records per tree node, in an
 * identity map, the resolved element, type and enclosing-lambda data for identifiers, member
 * selects, member references and method invocations. FinderPackage objects made through
 * createPackage are kept in a list, can be serialized sorted by name into a .testObj file and
 * loaded back, then looked up by name or test name, checked and reported. All parsing happens in
 * the constructor, so the map is filled before any package is used.
 */
package flowcheck.decl;

import com.sun.source.tree.AnnotatedTypeTree;
import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.Scope;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class FinderCodeBase {

    protected Path path;
    protected Iterable<? extends CompilationUnitTree> units;
    protected Trees trees;
    protected Types types;
    protected Elements elements;
    
    /**
     * Identity map, so two structurally equal nodes at different places keep separate entries;
     * filled by Binder during init and read through getTreeInfo.
     */
    protected Map<Tree, TreeInfo> treeInfo = new IdentityHashMap<>();
    
    /**
     * Packages in creation order; load replaces this list wholesale, and getSortedPackages gives a
     * name-ordered copy for saving and code printing.
     */
    protected List<FinderPackage> packages = new ArrayList<>();

    /**
     * Paths are relative to the working directory; src/main/java is preferred and src is used
     * without checking that it exists.
     */
    public static FinderCodeBase parseProject() {
        Path p = Paths.get("src/main/java");
        if (Files.isDirectory(p))
            return new FinderCodeBase(p);
        p = Paths.get("src");
        return new FinderCodeBase(p);
    }

    public static FinderCodeBase parse(Path dir)
    {
        return new FinderCodeBase(dir);
    }

    public static FinderCodeBase parse(String dir)
    {
        return parse(Paths.get(dir));
    }

    /**
     * Runs the whole parse and attribution pass, so construction can be slow and throws
     * RuntimeException if parsing fails.
     */
    public FinderCodeBase(Path path) {
        init(path);
    }

    public Path getPath()
    {
        return path;
    }

    public Iterable<? extends CompilationUnitTree> getUnits()
    {
        return units;
    }
    

    public Map<Tree, TreeInfo> getTreeInfo()
    {
        return treeInfo;
    }
    
    /**
     * Never returns null: unbound nodes get the shared static EMPTY_INFO, so writing into the
     * result of a miss would change what every other miss sees.
     */
    public TreeInfo getTreeInfo(Tree n)
    {
        var i = treeInfo.get(n);
        if (i == null)
            return EMPTY_INFO;
        return i;
    }

    /**
     * Creates and stores a fresh entry on first use, so Binder can fill different fields of one
     * node's entry from several visits.
     */
    public TreeInfo getOrAddTreeInfo(Tree n)
    {
        return treeInfo.computeIfAbsent(n, _n -> new TreeInfo());
    }
    

    public FinderPackage createPackage()
    {
        return createPackage(null);
    }
    
    /**
     * Registers the package immediately; the name may be null, as in createPackage().
     */
    public FinderPackage createPackage(String name)
    {
        var p = new FinderPackage(this, name);
        packages.add(p);
        return p;
    }
    
    /**
     * Builds names like "pkg.MyTest-someMethod"; getPackageByTestName later matches the part after
     * the hyphen.
     */
    public FinderPackage createPackage(Class<?> testClass, String testMethodName)
    {
        return createPackage(testClass.getCanonicalName() + "-" + testMethodName);
    }
    
    public void report()
    {
        packages.forEach(FinderPackage::report);
    }


    /**
     * Requires src/test to exist, creates src/test/resources if missing, writes the .testObj file
     * there and then prints matching test code to standard error.
     */
    public void saveToProject(Class<?> testClass)
    {
        Path test = Paths.get("src/test");
        if (!Files.isDirectory(test))
            throw new RuntimeException("no test dir: " + test);
        var resDir = test.resolve("resources");
        try
        {
            if (!Files.isDirectory(resDir)) {
                Files.createDirectory(resDir);
            }
            
            save(resDir, testClass);
    
            printLoadingCode(testClass);
        } catch (IOException ex) {
            throw new RuntimeException("save failure: " + resDir);
        }
    }
    
    /**
     * File name is the test class's canonical name plus ".testObj", the same name loadFromProject
     * reads.
     */
    public void save(Path outDir, Class<?> testClass)
    {
        save(outDir.resolve(testClass.getCanonicalName() + ".testObj"));
    }
    
    /**
     * Writes a single object, the name-sorted package list; transient fields such as tree nodes
     * are not written and need rebinding after load.
     */
    public void save(Path outFile)
    {
        try
        {
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(outFile)))) {
                out.writeObject(getSortedPackages());
            }
            
    
        } catch (IOException ex) {
            throw new RuntimeException("save failure: " + outFile, ex);
        }
    }
    
    /**
     * Returns a new list; the registered order in packages is left unchanged.
     */
    public List<FinderPackage> getSortedPackages() {
        return new ArrayList<>(packages.stream().sorted(Comparator.comparing(FinderPackage::getName)).collect(Collectors.toList()));
    }

    public void printLoadingCode(Class<?> testClass) {
        String name = testClass.getCanonicalName();
        PrintStream out = System.err;
        
        out.println("    //code for test-cases using serialized flow-code");
        out.println("    static " + getClass().getSimpleName() + " code;");
        out.println("    @BeforeClass public static void setUpClass() {");
        out.println("        code = " + getClass().getSimpleName() + ".parseProject().loadFromProject(\"" + name + "\");");
        out.println("    }");
        out.println("    @AfterClass public static void tearDownClass() {");
        out.println("        code.report();");
        out.println("        code = null;");
        out.println("    }");

        List<FinderPackage> ps = getSortedPackages();
        int i = 0, size = ps.size();
        // Index width is the digit count of the package total but at least 2: 5 packages give
        // "%02d", 150 give "%03d".
        String numFormat = "%0" + Math.max(Integer.toString(size).length(), 2) + "d";

        for (var p: ps) {
            String testName = p.getName();
            
            // Cuts at the first hyphen only; canonical class names cannot contain one, so
            // "pkg.MyTest-simple flow" leaves "simple flow".
            int ns = testName.indexOf("-");
            if (ns >= 0) {
                testName = testName.substring(ns + 1);
            }
            
            String methodName;
            
            // A name that starts with letters followed by a digit, like "case12x", is used as is;
            // otherwise the index is prepended, so index 3 and "simple flow" give
            // "test03simpleflow".
            if (Pattern.compile("^[a-zA-Z]+\\d+").matcher(testName).find())
                methodName = toMethodName(testName);
            else
                methodName = "test" + String.format(numFormat, i)
                            + toMethodName(testName);
    
            out.println("    @Test public void " + methodName + "() {");
            // Passes the stripped name, which getPackageByTestName matches by hyphen suffix or
            // exact equality.
            out.println("        code.checkPackageByTestName(\"" + testName + "\");");
            out.println("    }");
    
            i += 1;
        }
    }

    /**
     * Drops every character that cannot appear inside a Java identifier, so "simple flow-2"
     * becomes "simpleflow2"; the start of the name is not checked here.
     */
    public static String toMethodName(String testName)
    {
        var buf = new StringBuilder();
        for (var c: testName.toCharArray()) {
            if (Character.isJavaIdentifierPart(c))
                buf.append(c);
        }
        return buf.toString();
    }
    
    public FinderCodeBase loadFromProject(Class testClass)
    {
        return loadFromProject(testClass.getCanonicalName());
    }
    
    /**
     * Reads src/test/resources/<clsName>.testObj, the file written by saveToProject.
     */
    public FinderCodeBase loadFromProject(String clsName)
    {
        return load(Paths.get("src/test/resources").resolve(clsName + ".testObj"));
    }
    
    /**
     * A missing file only prints a message and leaves packages as they were; any read or
     * class-resolution failure becomes a RuntimeException.
     */
    public FinderCodeBase load(Path file)
    {
        if (!Files.exists(file)) {
            System.err.println("NO SUCH FILE: " + file);
            return this;
        }
        try
        {
            try (ObjectInputStream in = new ObjectInputStream(
                    new BufferedInputStream(Files.newInputStream(file)))) {
                packages = (List<FinderPackage>) in.readObject();
                // Deserialized packages are pointed back at this instance so later binding and
                // checks use this code base's trees.
                packages.forEach(p -> p.setCodeBase(this));
                return this;
            }
        } catch (Exception ex) {
            throw new RuntimeException("load failure: " + file, ex);
        }
    }

    public FinderPackage checkPackageByTestName(String testName)
    {
        FinderPackage p = getPackageByTestName(testName);
        p.check();
        return p;
    }
    
    /**
     * The first package in list order whose name equals testName or ends with "-" plus testName is
     * taken, and its trees are bound against this project the first time, when it has no bindings
     * yet.
     */
    public FinderPackage getPackageByTestName(String testName)
    {
        FinderPackage rp = getPackage(p -> p.endsWith("-" + testName) || p.equals(testName));
        if (rp != null && !rp.hasBindings())
            return rp.bindTreesWithProject();
        
        return rp;
    }
    
    public FinderPackage checkPackage(String name)
    {
        FinderPackage p = getPackage(name);
        p.check();
        return p;
    }
    
    public FinderPackage getPackage(String name)
    {
        return getPackage(name::equals);
    }
    
    /**
     * Never returns null: without a match a fresh unnamed FinderPackage is returned, and it is not
     * added to packages.
     */
    protected FinderPackage getPackage(Predicate<String> test)
    {
        return packages.stream()
                .filter(p -> test.test(p.getName()))
                .findFirst().orElse(new FinderPackage(this));
    }

    /**
     * Order matters: the task must exist before Trees.instance, parse gives the units, and analyze
     * attributes them so Binder's scope and element lookups can resolve. Analysis errors are only
     * printed, so binding still runs on whatever was attributed.
     */
    public Iterable<? extends CompilationUnitTree> init(Path path)
    {
        this.path = path;

        try {
            List<Path> ps = findSourceFiles(path);

            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            StandardJavaFileManager manager = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8);

            Iterable<? extends JavaFileObject> objs = manager.getJavaFileObjectsFromPaths(ps);

            JavacTask task = (JavacTask) compiler.getTask(null, null, null, null, null, objs);
            
            trees = Trees.instance(task);
            units = task.parse();
            types = task.getTypes();
            elements = task.getElements();

            try {
                task.analyze();
            } catch (Exception ex) {
                System.err.println("analyze failure: " + task + " : " + ex);
            }

            // Any non-empty value of this system property sends Binder's trace to
            // target/output.txt instead of running silently.
            String debugOut = System.getProperty("flowCheckerDebugOut", "");

            if (debugOut.isEmpty()) {
                units.forEach(u -> new Binder(this).scan(u, trees));
            } else {
                try (var w = new PrintWriter(
                        Files.newBufferedWriter(Paths.get("target/output.txt")))) {
                    units.forEach(u -> new Binder(w, this).scan(u, trees));
                }
            }
            // The file manager is closed only after every unit has been scanned.
            manager.close();

            return units;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Walks the tree recursively and keeps regular files whose names end in ".java", in the order
     * the walk yields them.
     */
    public List<Path> findSourceFiles(Path path) {
        try {
            try (Stream<Path> fs = Files.walk(path)) {
                return fs.filter(file -> Files.isRegularFile(file))
                        .filter(f -> f.getFileName().toString().endsWith(".java"))
                        .collect(Collectors.toList());
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public Trees getTrees()
    {
        return trees;
    }

    /**
     * Shared fallback returned by getTreeInfo(Tree) for nodes with no entry.
     */
    public static TreeInfo EMPTY_INFO = new TreeInfo();

    /**
     * Per-node binding data: element is the scope-resolved target of an identifier or member
     * select, the invoked method, or a member reference's functional method; the remaining fields
     * are filled only for member references or for identifiers declared inside a lambda.
     */
    public static class TreeInfo {
        public Element element;
        public TypeMirror type;
        public Element methodReference;
        public Element referenceTarget;
        public int lambdaDepth;
        public LambdaContext lambdaContext;
    }

    /**
     * Variables declared inside one lambda in visit order, parameters first; index returns the
     * position of the first one with the given simple name, or -1 if none matches.
     */
    public static class LambdaContext {
        public List<Element> vars = new ArrayList<>();

        public int index(String varName)
        {
            int i = 0;
            for (var e: vars) {
                if (e.getSimpleName().toString().equals(varName)) 
                    return i;
                i += 1;
            }
            return -1;
        }
    }

    /**
     * Scans one compilation unit. While annotationContext is above zero, that is inside an
     * annotation or annotated type, identifiers, member references and invocations are not bound.
     * The lambdaContext stack has the innermost lambda last.
     */
    static class Binder extends TreePathScanner<Void, Trees> {
        FinderCodeBase code;
        PrintWriter debugOut;
        int annotationContext;
        LinkedList<LambdaContext> lambdaContext = new LinkedList<>();

        public Binder(FinderCodeBase code) {
            this.code = code;
        }

        public Binder(PrintWriter debugOut, FinderCodeBase code) {
            this.debugOut = debugOut;
            this.code = code;
        }

        /**
         * Failures are caught per unit, so one bad file does not stop the others; they are only
         * visible in the debug trace.
         */
        @Override
        public Void visitCompilationUnit(CompilationUnitTree node, Trees trees) {
            if (debugOut != null)
                debugOut.println("FILE: " + node.getSourceFile().getName());
                
            try {
                return super.visitCompilationUnit(node, trees);
            } catch (Throwable ex) {
                report(ex);
                return null;
            }
        }

        @Override
        public Void visitAnnotatedType(AnnotatedTypeTree node, Trees trees) {
            // A counter rather than a flag, so nested annotations restore the right state; the
            // finally keeps it balanced if a visit throws.
            annotationContext++;
            try {
                return super.visitAnnotatedType(node, trees);
            } finally {
                annotationContext--;
            }
        }

        @Override
        public Void visitAnnotation(AnnotationTree node, Trees trees) {
            try {
                annotationContext++;
                return super.visitAnnotation(node, trees);
            } finally {
                annotationContext--;
            }
        }

        /**
         * Identifiers are bound by name lookup through add; exceptions are swallowed so scanning
         * continues.
         */
        @Override
        public Void visitIdentifier(IdentifierTree node, Trees trees) {
            try {
                if (annotationContext == 0)
                    add(node.getName().toString(), node, trees);
                return null;
            } catch (Throwable ex) {
                report(ex);
                return null;
            }
        }

        @Override
        public Void visitLambdaExpression(LambdaExpressionTree node, Trees trees) {
            // Pushed before the parameters and body are scanned so their declarations land in this
            // context; popped in finally to keep the stack balanced.
            LambdaContext context = new LambdaContext();
            lambdaContext.addLast(context);

            try {
                return super.visitLambdaExpression(node, trees);
            } finally {
                lambdaContext.removeLast();
            }
        }

        @Override
        public Void visitVariable(VariableTree node, Trees trees) {
            // Only variables inside some lambda are recorded, and only in the innermost one, so a
            // nested lambda's variables stay out of its outer lambda's context.
            var element = trees.getElement(getCurrentPath());
            if (element != null && !lambdaContext.isEmpty())
                lambdaContext.getLast().vars.add(element);
            return super.visitVariable(node, trees);
        }

        /**
         * Resolves identifier by walking scopes outward from the current path and taking the first
         * local element with exactly that simple name, then finds the nearest enclosing lambda
         * declaring that name. Failures are swallowed and only traced.
         */
        public void add(final String identifier, Tree t, Trees trees) {
            try {
                if (debugOut != null) {
                    debugOut.println("=====================");
                    debugOut.println("ID: " + identifier);
                    var ls = Arrays.asList(t.toString().split("\n"));
                    debugOut.println("Tree: " + t.getKind() + ": " 
                            + String.join("\\n ", ls.subList(0, Math.min(3, ls.size()))));
                }

                Scope scopeBase = trees.getScope(getCurrentPath());
                Scope scope = scopeBase;
                Element target = null;

                // The label lets the first match leave both the element loop and the scope walk,
                // so inner scopes shadow outer ones.
                scopes:
                while (scope != null) {
                    for (var e: scope.getLocalElements()) {
                        String name = e.getSimpleName().toString();
                        if (identifier.equals(name)) {
                            target = e; 
                            break scopes;
                        }
                    }

                    scope = scope.getEnclosingScope();
                }

                // Unresolved names get no entry, so getTreeInfo reports EMPTY_INFO for them.
                if (target != null)
                    code.getOrAddTreeInfo(t).element = target;

                // depth counts the lambdas between the innermost one and the one declaring the identifier
                int depth = 0;
                LambdaContext lambda = null;
                // Example: in x -> (y -> x + y) the stack is [outer, inner]; searching from inner
                // for x finds no x there (depth 1), then finds it in outer, giving lambdaDepth 1.
                for (var iter = lambdaContext.descendingIterator(); iter.hasNext();) {
                    var context = iter.next();
                    if (context.vars.stream()
                            .anyMatch(v -> v.getSimpleName().toString().equals(identifier))) {
                        lambda = context;
                        break;
                    } else
                        depth += 1;
                }

                if (lambda != null) {
                    var info = code.getOrAddTreeInfo(t);
                    info.lambdaContext = lambda;
                    info.lambdaDepth = depth;
                }

                // Trace only: lists the resolved kind, the attributed type and every scope's local
                // names from the innermost outward.
                if (debugOut != null) {
                    debugOut.println(identifier + " : " 
                            + (target == null ? "" : target.getKind() + " ")
                            + "  : " + trees.getTypeMirror(getCurrentPath()));

                    scope = scopeBase;
                    while (scope != null) {
                        List<String> strs = new ArrayList<>();
                        for (var e: scope.getLocalElements()) {
                            String name = e.getSimpleName().toString();
                            strs.add(name + ":" + e.getKind());
                        }

                        debugOut.println("   " + String.join(",  ", strs));
                        scope = scope.getEnclosingScope();
                    }
                }
            } catch (Throwable ex) {
                report(ex);
            }
        }

        @Override
        public Void visitMemberSelect(MemberSelectTree node, Trees trees) {
            // Children are visited first, so the base identifier and inner selects are already
            // bound before this select builds its own name.
            Void v = super.visitMemberSelect(node, trees);
            Tree e = node;
            List<String> path = new ArrayList<>();

            // Walks down the qualifier chain collecting names innermost-last; the path is
            // discarded if the chain reaches anything but a select or identifier, such as a call,
            // or a sub-expression that already has an entry.
            while (e != null) {
                String name = null;

                if (e instanceof MemberSelectTree) {
                    name = ((MemberSelectTree) e).getIdentifier().toString();
                    e = ((MemberSelectTree) e).getExpression();
                } else if (e instanceof IdentifierTree) {
                    name = ((IdentifierTree) e).getName().toString();
                    e = null;
                } else {
                    e = null;
                    path = null;
                }

                if (code.treeInfo.containsKey(e)) {
                    e = null;
                    path = null;
                }

                if (name != null && path != null)
                    path.add(name);
            }

            if (path != null) {
                // Names were collected outermost-first, so for a.b.c the list c, b, a is reversed
                // before joining into "a.b.c".
                Collections.reverse(path);
                String name = String.join(".", path);
                add(name, node, trees);
            }

            return v;
        }
        
        /**
         * True for an abstract, non-static, non-default method not overriding a public Object
         * method; for Comparator, compare passes while equals is rejected.
         */
        public boolean isFunctionMethod(ExecutableElement e)
        {
            if (e.isDefault())
                return false;
            if (e.getModifiers().contains(Modifier.STATIC))
                return false;

            if (!e.getModifiers().contains(Modifier.ABSTRACT))
                return false;

            // A public method of Object redeclared abstractly, such as Comparator.equals, is not
            // the functional method.
            return ElementFilter.methodsIn(code.elements.getTypeElement("java.lang.Object").getEnclosedElements()).stream()
                    .noneMatch(o -> code.elements.overrides(e, o, (TypeElement) e.getEnclosingElement()));
        }

        /**
         * For String::length targeting Function<String,Integer>, type becomes the Function type,
         * methodReference String.length, referenceTarget the qualifier String, and element
         * Function.apply, the first member passing isFunctionMethod.
         */
        @Override
        public Void visitMemberReference(MemberReferenceTree node, Trees trees) {
            try {
                if (annotationContext == 0) {
                    
                    TreeInfo i = code.getOrAddTreeInfo(node);
    
                    Element e = trees.getElement(getCurrentPath());
                    
                    i.type = trees.getTypeMirror(getCurrentPath());
                    
                    var decl = code.types.asElement(i.type);
                    
                    ExpressionTree ref = node.getQualifierExpression();
                    
                    // The qualifier's path is built as a child of the current path so getElement
                    // can resolve it in context.
                    i.referenceTarget = trees.getElement(new TreePath(getCurrentPath(), ref));
                                            
                    // methodReference and element are set only when the reference's type maps to a
                    // type element; otherwise only type and referenceTarget are filled.
                    if (decl instanceof TypeElement) {
                        
                        i.methodReference = e;
                        
                        i.element = ElementFilter.methodsIn(code.elements.getAllMembers((TypeElement) decl))
                         .stream()
                         .filter(this::isFunctionMethod)
                         .findFirst().orElse(null);
                    }

                    if (e != null) {
                        if (debugOut != null) {
                            debugOut.println("=====================");
                            debugOut.println("MemberReference: " + node);
                            debugOut.println("Element: " + e);
                        }
                    } else {
                        if (debugOut != null) {
                            debugOut.println("ERROR MemberReference " + node + " null Element");
                        }
                    }
                }
                return super.visitMemberReference(node, trees);
                
            } catch (Throwable ex) {
                report(ex);
                return null;
            }
        }

        /**
         * Silent without a debug writer, so in normal runs binding errors leave no trace.
         */
        void report(Throwable ex) {
            if (debugOut != null) {
                debugOut.println("ERROR ----------------- ");
                ex.printStackTrace(debugOut);
            }
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Trees trees) {
            if (annotationContext == 0) {
                TreeInfo i = code.getOrAddTreeInfo(node);
                // Records the invoked method's element on the invocation node; arguments and
                // receiver are bound afterwards by the super call.
                i.element = trees.getElement(getCurrentPath());
            }
            return super.visitMethodInvocation(node, trees);
        }

    }

}
