/*
 * Parses the declaration samples once, then for each case declares type, field or method patterns
 * in a new package and asserts through holds or fails whether the check passes. Type names are
 * regular expressions, narrowed by nameNot and nameAnd; modifiers, supertypes, package and
 * enclosing type, field types and method signatures are each tried with a passing and a failing
 * pattern. Some tests go on after a passing check to load the matched class, call a method or read
 * a parameter's name.
 */
package flowcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import flowcheck.decl.FinderCodeBase;
import flowcheck.decl.FinderMethodDecl;
import flowcheck.decl.FinderPackage;
import flowcheck.decl.FinderTypeDecl;
import flowcheck.sample.decl.Outer;
import flowcheck.stmt.FinderFailureException;

import java.lang.reflect.Modifier;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Type, field and method patterns bound to the sample classes in flowcheck.sample.decl.
 */
public class StructureTest {
	static FinderCodeBase code;

	@BeforeClass
	public static void parse() {
		code = FinderCodeBase.parse("src/test/java/flowcheck/sample/decl");
	}

	static void holds(Consumer<FinderPackage> declare) {
		FinderPackage p = code.createPackage();
		declare.accept(p);
		p.check();
	}

	/**
	 * @return the failure message without escape sequences
	 */
	static String fails(Consumer<FinderPackage> declare) {
		FinderPackage p = code.createPackage();
		declare.accept(p);
		// assertThrows fails the test when check passes, so this both asserts the failure and
		// returns its message for more asserts.
		return FinderFailureException.clearCsi(assertThrows(FinderFailureException.class, p::check).getMessage());
	}

	@Test
	public void typeByName() {
		holds(p -> p.type("Circle"));
		String msg = fails(p -> p.type("Triangle"));
		assertTrue(msg, msg.startsWith("Un-matched type declaration: \nclass Triangle"));
		// S.* also matches Square, so excluding Shape still leaves a match.
		holds(p -> p.type("S.*").nameNot("Shape"));
		fails(p -> p.type("Circle").nameNot("Circle"));
		// nameAnd adds a second regex: .*pe keeps Shape, while no type matching C.* also ends in
		// pe.
		holds(p -> p.type("S.*").nameAnd(p.name(".*pe")));
		fails(p -> p.type("C.*").nameAnd(p.name(".*pe")));
	}

	@Test
	public void typeModifiers() {
		holds(p -> p.type("Shape").modifier(Modifier.ABSTRACT));
		fails(p -> p.type("Circle").modifier(Modifier.ABSTRACT));
		holds(p -> p.type("Square").modifierOff(Modifier.PUBLIC));
		fails(p -> p.type("Circle").modifierOff(Modifier.PUBLIC));
	}

	@Test
	public void superTypes() {
		holds(p -> p.type("Circle").superType(p.typeAsLib("Shape")));
		fails(p -> p.type("Outer").superType(p.typeAsLib("Shape")));
		holds(p -> p.type("Outer").superTypeNot(p.typeAsLib("Shape")));
		fails(p -> p.type("Circle").superTypeNot(p.typeAsLib("Shape")));
	}

	@Test
	public void typeWithinPackageAndEnclosingType() {
		holds(p -> p.type("Circle").withinPackage("flowcheck.sample.decl"));
		fails(p -> p.type("Circle").withinPackage("flowcheck.sample"));
		FinderPackage p = code.createPackage();
		// within ties Inner to the Outer pattern; after the check, toClass gives the bound class,
		// whose enclosing class must be Outer.
		FinderTypeDecl inner = p.type("Inner").within(p.type("Outer"));
		p.check();
		assertEquals(Outer.class, inner.toClass().getEnclosingClass());
		fails(q -> q.type("Inner").within(q.type("Shape")));
		// The enclosing type's package is part of the match: Entry is nested in the billing Meter,
		// not the street one.
		holds(q -> q.type("Entry").within(q.type("Meter").withinPackage("flowcheck.sample.decl.billing")));
		fails(q -> q.type("Entry").within(q.type("Meter").withinPackage("flowcheck.sample.decl.street")));
	}

	@Test
	public void sameNameInTwoPackages() {
		// rate 1 and 2 pick the two packages, and each Meter's rate must return the loop number,
		// showing which class was bound.
		for (int rate = 1; rate <= 2; rate++) {
			String pack = rate == 1 ? "flowcheck.sample.decl.billing" : "flowcheck.sample.decl.street";
			FinderPackage p = code.createPackage();
			FinderTypeDecl meter = p.type("Meter").withinPackage(pack);
			FinderMethodDecl m = meter.method("rate");
			p.check();
			assertEquals(pack, meter.getNodePackageName());
			assertEquals(pack + ".Meter", meter.toClass().getName());
			assertEquals(rate, m.invoke());
		}
	}

	@Test
	public void fields() {
		// SIDES is a static int and name a non-static String; requiring static on name fails, with
		// a message that starts from the declared pattern.
		holds(p -> p.type("Circle").field("SIDES").type(p.typeInt()).modifierStatic());
		holds(p -> p.type("Circle").field("name").type(p.typeString()).modifierOff(Modifier.STATIC));
		String msg = fails(p -> p.type("Circle").field("name").type(p.typeString()).modifierStatic());
		assertTrue(msg, msg.startsWith("Un-matched field declaration: \nclass Circle : static String name"));
		fails(p -> p.type("Circle").field("name").type(p.typeInt()));
	}

	@Test
	public void methodReturnTypeAndModifiers() {
		holds(p -> p.type("Circle").method("area").ret(p.typeLong()).modifier(Modifier.STATIC));
		String msg = fails(p -> p.type("Circle").method("area").ret(p.typeInt()));
		// The message for typeInt reads int|Integer, so that type pattern accepts the primitive or
		// its box.
		assertTrue(msg, msg.startsWith("Un-matched method declaration: \nclass Circle :  int|Integer area("));
		fails(p -> p.type("Circle").method("area").modifierOff(Modifier.STATIC));
	}

	@Test
	public void methodArgumentModes() {
		// arguments needs exactly int, String, long, so int, long fails; argumentsOrdered needs
		// only that relative order, argumentsUnordered any order, and both can be combined.
		holds(p -> p.type("Circle").method("area").arguments(p.typeInt(), p.typeString(), p.typeLong()));
		fails(p -> p.type("Circle").method("area").arguments(p.typeInt(), p.typeLong()));
		holds(p -> p.type("Circle").method("area").argumentsOrdered(p.typeInt(), p.typeLong()));
		fails(p -> p.type("Circle").method("area").argumentsOrdered(p.typeLong(), p.typeInt()));
		holds(p -> p.type("Circle").method("area").argumentsUnordered(p.typeLong(), p.typeInt()));
		fails(p -> p.type("Circle").method("area").argumentsUnordered(p.typeLong(), p.typeDouble()));
		holds(p -> p.type("Circle").method("area").argumentsOrdered(p.typeInt()).argumentsUnordered(p.typeLong()));
	}

	@Test
	public void argumentByPosition() {
		FinderPackage p = code.createPackage();
		FinderMethodDecl area = p.type("Circle").method("area").arguments(p.typeInt(), p.typeString(), p.typeLong());
		p.check();
		// Position 1 is the String parameter, which the sample names label.
		assertEquals("label", area.getArgument(1).getNode().getName().toString());
	}
}
