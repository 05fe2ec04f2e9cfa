/*
 * Describes Counter's shape with flowcheck patterns, has the package check match them against the
 * parsed source, then runs the matched class reflectively. The flow pattern requires that
 * increment writes this.count from this.count + 1. The reflective steps come after p.check(), the
 * step that binds the declared patterns to the source.
 */
package example;

import static org.junit.Assert.assertEquals;

import flowcheck.decl.FinderCodeBase;
import flowcheck.decl.FinderFieldDecl;
import flowcheck.decl.FinderMethodDecl;
import flowcheck.decl.FinderPackage;
import flowcheck.decl.FinderTypeDecl;
import flowcheck.stmt.FinderValue;

import java.lang.reflect.Modifier;

import org.junit.Test;

/**
 * Checks that Counter has a private count field and that increment adds one to it.
 */
public class CounterTest {
	@Test
	public void incrementAddsOne() {
		FinderPackage p = FinderCodeBase.parseProject().createPackage("counter");
		FinderTypeDecl counter = p.type("Counter");
		FinderFieldDecl count = counter.field("count").type(p.typeInt()).modifier(Modifier.PRIVATE);
		FinderMethodDecl increment = counter.method("increment").ret(p.typeVoid());
		// this.count = this.count + 1
		increment.valueThis().ref(count)
				.assign(increment.valueOp(FinderValue.opPlus, increment.valueThis().ref(count), increment.valueConst(1)))
				.check();
		p.check();

		Object c = counter.invokeConstructorDefault();
		increment.invoke(c);
		// A new Counter's int field starts at 0, so one increment must leave 1.
		assertEquals(1, count.getFieldValue(c));
	}
}
