/*
 * Tests the library's reporting, save and load, generated test code, reflection, inspection names,
 * DOT export, type graph and debug trace on the Account sample. The sources are parsed once into a
 * shared static base before any test runs. Tests that print, save or generate code parse their own
 * base instead. Output sent to standard error is captured by swapping System.err for the length of
 * one action. Most tests declare the same pattern through the twice helper, a method that
 * multiplies its argument by a constant.
 */
package flowcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.source.tree.ClassTree;

import flowcheck.decl.FinderCodeBase;
import flowcheck.decl.FinderFieldDecl;
import flowcheck.decl.FinderMethodDecl;
import flowcheck.decl.FinderPackage;
import flowcheck.decl.FinderTypeDecl;
import flowcheck.graph.TypeGraphBuilder;
import flowcheck.graph.TypeGraphBuilder.TypeGraphNodeClass;
import flowcheck.sample.usage.Account;
import flowcheck.stmt.FinderFailureException;
import flowcheck.stmt.FinderValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's other jobs, on the sample class in flowcheck.sample.usage.
 */
public class UsageTest {
	/**
	 * Relative path, so the tests must run with the project root as working directory.
	 */
	static final String folder = "src/test/java/flowcheck/sample/usage";
	/**
	 * Shared across tests; each test that uses it adds its own package through createPackage.
	 */
	static FinderCodeBase code;

	/**
	 * A new directory for each test, removed afterwards, so saved files never carry over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void parse() {
		code = FinderCodeBase.parse(folder);
	}

	/**
	 * @return what the action printed to standard error, without escape sequences
	 */
	static String stderr(Runnable action) {
		// Kept so the original stream is restored in finally even when the action throws.
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each print reach the buffer before it is read back.
		System.setErr(new PrintStream(buf, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return FinderFailureException.clearCsi(buf.toString());
	}

	/**
	 * Declares twice(int) returning its argument times the given constant.
	 */
	static FinderMethodDecl twice(FinderPackage p, int factor) {
		FinderMethodDecl m = p.type("Account").method("twice").arguments(p.typeInt());
		// The pattern is checked right after its return is set. With factor 2 it matches
		// Account.twice, which returns x*2; with factor 3 it does not, which saveAndLoad relies
		// on.
		m.valueReturn(m.valueOp(FinderValue.opMul, m.valueArgument(0), m.valueConst(factor))).check();
		return m;
	}

	@Test
	public void report() {
		// Uses its own base, so packages that other tests add to the shared one do not appear in
		// this report.
		FinderCodeBase base = FinderCodeBase.parse(folder);
		FinderPackage p = base.createPackage("report");
		FinderTypeDecl account = p.type("Account");
		account.field("balance");
		account.field("tags");
		twice(p, 2);
		String out = stderr(base::report);
		assertTrue(out, out.contains("Map<String, ?> tags"));
		assertTrue(out, out.contains("  Declaration: class Account :  int balance\n"
				+ "       Getter:     public int getBalance()\n"));
		// The pattern declares only the argument type, yet the report shows the matched source
		// method with its own parameter name x.
		assertTrue(out, out.contains("  Declaration: class Account : public static int twice(int x)\n"
				+ "  Data-flow paths: [2/2] \n"));
		assertTrue(out, out.contains("  Body:\n     var x;\n     return (x*2);"));
	}

	@Test
	public void saveAndLoad() throws Exception {
		FinderCodeBase saved = FinderCodeBase.parse(folder);
		twice(saved.createPackage(UsageTest.class, "holds"), 2);
		twice(saved.createPackage(UsageTest.class, "fails"), 3);
		Path file = tmp.getRoot().toPath().resolve("patterns.testObj");
		saved.save(file);

		// Loads the saved patterns into a newly parsed base, so the checks below run only on what
		// came from the file.
		FinderCodeBase loaded = FinderCodeBase.parse(folder).load(file);
		loaded.checkPackageByTestName("holds");
		assertThrows(FinderFailureException.class, () -> loaded.checkPackageByTestName("fails"));
		// An unknown class name is accepted, and the same base is returned.
		assertSame(loaded, loaded.loadFromProject("no.Such"));
		assertEquals(UsageTest.class.getCanonicalName() + "-holds", loaded.getPackageByTestName("holds").getName());
	}

	@Test
	public void printLoadingCode() {
		FinderCodeBase base = FinderCodeBase.parse(folder);
		// The names cover a space, letters mixed with digits and a single letter. The asserts
		// expect "null check" to become test02nullcheck, "b" to become test00b, and case12b to be
		// used unchanged.
		for (String name : new String[] {"null check", "case12b", "b"}) {
			base.createPackage(UsageTest.class, name);
		}
		String out = stderr(() -> base.printLoadingCode(UsageTest.class));
		assertTrue(out, out.contains("loadFromProject(\"flowcheck.UsageTest\");"));
		assertTrue(out, out.contains("@Test public void test00b() {\n        code.checkPackageByTestName(\"b\");"));
		assertTrue(out, out.contains("@Test public void case12b() {"));
		assertTrue(out, out.contains("@Test public void test02nullcheck() {\n        code.checkPackageByTestName(\"null check\");"));
	}

	@Test
	public void reflection() {
		FinderPackage p = code.createPackage();
		FinderTypeDecl account = p.type("Account");
		FinderTypeDecl entry = p.type("Entry");
		FinderFieldDecl balance = account.field("balance");
		FinderFieldDecl limit = account.field("LIMIT");
		FinderFieldDecl note = entry.field("note");
		FinderMethodDecl twice = twice(p, 2);
		FinderMethodDecl deposit = account.method("deposit");
		// "<init>" names a constructor, and the int argument selects Account(int) rather than the
		// no-argument one.
		FinderMethodDecl create = account.method("<init>").arguments(p.typeInt());
		// Checked first so that each declaration is matched to the sample before it is turned into
		// a Class or invoked.
		p.check();
		assertEquals(Account.class, account.toClass());
		assertEquals(Account.Entry.class, entry.toClass());
		// twice is static, so invoke takes only the argument: 7 * 2 = 14.
		assertEquals(14, twice.invoke(7));
		Object a = create.invokeConstructor(5);
		deposit.invoke(a, 3);
		// Constructed with 5, then 3 is deposited, giving 5 + 3 = 8.
		assertEquals(8, balance.getFieldValue(a));
		assertEquals(100, limit.getFieldValueStatic());
		assertEquals("open", note.getFieldValue(entry.invokeConstructorDefault()));
	}

	@Test
	public void inspectionNames() {
		FinderPackage p = code.createPackage();
		// inspectionName returns the same declaration, so the assertSame lookups below compare
		// against it.
		FinderTypeDecl account = p.type("Account").inspectionName("acct");
		FinderMethodDecl deposit = account.method("deposit").inspectionName("dep");
		FinderFieldDecl balance = account.field("balance").inspectionName("bal");
		assertSame(account, p.findTypeByInspectionName("acct"));
		assertSame(deposit, p.findMethodByInspectionName("dep"));
		assertSame(balance, p.findFieldByInspectionName("bal"));
		// Lookups are kept apart by kind: "acct" names a type, so the method lookup finds nothing.
		assertNull(p.findMethodByInspectionName("acct"));
	}

	@Test
	public void saveDot() throws Exception {
		Path file = tmp.getRoot().toPath().resolve("twice.dot");
		twice(code.createPackage(), 2).saveDot(file.toString());
		String dot = Files.readString(file);
		assertTrue(dot, dot.startsWith("digraph {\n"));
		assertTrue(dot, dot.contains("RETURN: return (x*2)\","));
		assertTrue(dot, dot.contains(" -> "));
	}

	@Test
	public void typeGraph() {
		Map<String, Integer> methods = new TreeMap<>();
		// Keys are reduced to simple names, which is enough here because the sample folder has no
		// two classes with the same simple name.
		for (Map.Entry<ClassTree, TypeGraphNodeClass> e : new TypeGraphBuilder().build(code.getUnits()).entrySet()) {
			methods.put(e.getKey().getSimpleName().toString(), e.getValue().getMethods().size());
		}
		// Account's 5 matches its two constructors plus getBalance, deposit and twice.
		assertEquals(Map.of("Account", 5, "Entry", 1), methods);
	}

	@Test
	public void debugTrace() throws Exception {
		Path out = Paths.get("target/output.txt");
		// Deleted first, so the read below sees only this parse's trace.
		Files.deleteIfExists(out);
		System.setProperty("flowCheckerDebugOut", "on");
		try {
			FinderCodeBase.parse(folder);
		} finally {
			// Cleared in finally, so parses in other tests do not write a trace.
			System.clearProperty("flowCheckerDebugOut");
		}
		String trace = Files.readString(out);
		assertTrue(trace, trace.contains("FILE: ") && trace.contains("Account.java"));
		assertTrue(trace, trace.contains("ID: balance"));
	}
}
