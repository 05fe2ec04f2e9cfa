/*
 * Parses the sample flow sources once, then for each test describes a method of Flow, attaches a
 * data-flow pattern built from that method's value factories, and expects the package check either
 * to pass or to throw FinderFailureException. The patterns cover returned values, field writes,
 * calls, object creation, alternatives, control-flow order and lambda or method-reference
 * arguments. A few tests instead check a failure message's text, the parsed tree info, or the
 * getters resolved for fields.
 */
package flowcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import flowcheck.decl.FinderCodeBase;
import flowcheck.decl.FinderCodeBase.TreeInfo;
import flowcheck.decl.FinderFieldDecl;
import flowcheck.decl.FinderMethodDecl;
import flowcheck.decl.FinderPackage;
import flowcheck.decl.FinderType;
import flowcheck.decl.FinderTypeDecl;
import flowcheck.stmt.FinderFailureException;
import flowcheck.stmt.FinderValue;

import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data-flow patterns checked against the sample classes in flowcheck.sample.flow.
 */
public class DataFlowTest {
	static FinderCodeBase code;

	@BeforeClass
	public static void parse() {
		code = FinderCodeBase.parse("src/test/java/flowcheck/sample/flow");
	}

	/**
	 * Declares the method of Flow with that many parameters of any type, adds the pattern and
	 * checks the package.
	 */
	static FinderPackage check(boolean holds, String method, int params, Function<FinderMethodDecl, FinderValue> pattern) {
		// Each call starts a new package and declares only this one method and its pattern.
		FinderPackage p = code.createPackage();
		// Stream.generate repeats typeAny and limit cuts it to params, so the method is declared
		// with exactly that many parameters, each of any type.
		FinderMethodDecl m = p.type("Flow").method(method)
				.arguments(Stream.generate(p::typeAny).limit(params).toArray(FinderType[]::new));
		pattern.apply(m).check();
		if (holds) {
			p.check();
		} else {
			assertThrows(FinderFailureException.class, p::check);
		}
		return p;
	}

	@Test
	public void returnOfArgument() {
		check(true, "echo", 2, m -> m.valueReturn(m.valueArgument(0)));
		// echo's result must come from parameter 0, so the same pattern on parameter 1 is expected
		// to fail.
		check(false, "echo", 2, m -> m.valueReturn(m.valueArgument(1)));
	}

	@Test
	public void returnOfConstant() {
		// Constants match by value: 42L, 0.1 and 0.75 hold, while the nearby values fail.
		check(true, "answer", 0, m -> m.valueReturn(m.valueConst(42L)));
		check(false, "answer", 0, m -> m.valueReturn(m.valueConst(43L)));
		check(true, "ratio", 0, m -> m.valueReturn(m.valueConst(0.1)));
		check(false, "ratio", 0, m -> m.valueReturn(m.valueConst(0.2)));
		check(true, "rate", 1, m -> m.valueReturn(m.valueConst(0.75)));
		check(false, "rate", 1, m -> m.valueReturn(m.valueConst(0.5)));
	}

	@Test
	public void forEachVariableFromIteratedExpression() {
		// The return is traced through a for-each variable to the field value of argument 0; only
		// the field name differs between the passing and failing pattern.
		check(true, "total", 1, m -> m.valueReturn(m.valueArgument(0).ref("value")));
		check(false, "total", 1, m -> m.valueReturn(m.valueArgument(0).ref("count")));
	}

	@Test
	public void doWhileContinueReachesCondition() {
		check(true, "drain", 1, m -> m.valueReturn(m.valueConst(0)));
	}

	@Test
	public void fieldWrittenFromArgument() {
		// The field is declared on the method's owner type, so the pattern stands for this.count
		// in Flow.
		Function<FinderMethodDecl, FinderValue> count = m -> m.valueThis().ref(((FinderTypeDecl) m.getOwner()).field("count"));
		check(true, "setCount", 1, m -> count.apply(m).assign(m.valueArgument(0)));
		check(false, "setCount", 1, m -> count.apply(m).assign(m.valueConst(1)));
	}

	@Test
	public void callWithReceiverAndArguments() {
		// A call pattern gives the receiver, then the arguments; only the constant argument
		// differs between the two checks.
		check(true, "call", 1, m -> m.valueReturn(m.valueArgument(0).call("concat", m.valueConst("x"))));
		check(false, "call", 1, m -> m.valueReturn(m.valueArgument(0).call("concat", m.valueConst("y"))));
	}

	@Test
	public void newObject() {
		check(true, "make", 0, m -> m.valueReturn(m.valueNew("Flow")));
		// With the wrong type the check throws, and its message shows the unmatched new expression
		// after "<- ".
		FinderFailureException e = assertThrows(FinderFailureException.class,
				() -> check(true, "make", 0, m -> m.valueReturn(m.valueNew("String"))));
		assertTrue(e.getMessage(), FinderFailureException.clearCsi(e.getMessage()).contains("<- [new String:"));
	}

	@Test
	public void selectionThroughLocalVariable() {
		// valueOr holds when one alternative matches: argument 1 is the x in $if(b, x, 7), while
		// neither 8 nor 9 reaches the return.
		check(true, "pick", 2, m -> m.valueReturn(m.valueOr(m.valueConst(8), m.valueArgument(1))));
		check(false, "pick", 2, m -> m.valueReturn(m.valueOr(m.valueConst(8), m.valueConst(9))));
	}

	@Test
	public void controlFlowBefore() {
		// The call check with argument 0 must run before count is returned; a call named other
		// does not satisfy the cflow.
		check(true, "guarded", 1, m -> m.valueReturn(m.valueThis().ref("count"))
				.cflow(m.valueThis().call("check", m.valueArgument(0))));
		check(false, "guarded", 1, m -> m.valueReturn(m.valueThis().ref("count"))
				.cflow(m.valueThis().call("other", m.valueArgument(0))));
	}

	@Test
	public void lambdaArgument() {
		// The two checks differ only in valueLambdaArg's first argument: 0 holds and 1 fails.
		check(true, "adder", 0, m -> m.valueReturn(m.valueLambdaArg(0, 0).lambdaMaybe()));
		check(false, "adder", 0, m -> m.valueReturn(m.valueLambdaArg(1, 0).lambdaMaybe()));
	}

	@Test
	public void methodReferenceParameterBinding() {
		// twice uses the bound position 0 and scale position 1 for the multiplied value; swapping
		// them fails.
		check(true, "twice", 0, m -> m.valueOp(FinderValue.opMul, m.valueLambdaArg(0, 0), m.valueConst(2)));
		check(false, "twice", 0, m -> m.valueOp(FinderValue.opMul, m.valueLambdaArg(1, 0)));
		check(true, "scale", 0, m -> m.valueOp(FinderValue.opMul, m.valueLambdaArg(1, 0), m.valueConst(4)));
		check(false, "scale", 0, m -> m.valueOp(FinderValue.opMul, m.valueLambdaArg(0, 0), m.valueConst(4)));
	}

	@Test
	public void methodReferenceFunctionalMethod() {
		// Takes the first tree info whose type name ends in Pricer; orElseThrow fails the test
		// when there is none.
		TreeInfo info = code.getTreeInfo().values().stream()
				.filter(i -> String.valueOf(i.type).endsWith("Pricer")).findFirst().orElseThrow();
		assertEquals("price", info.element.getSimpleName().toString());
	}

	@Test
	public void methodReferenceImplicitThis() {
		check(true, "label", 0, m -> m.valueOp(FinderValue.opPlus, m.valueLambdaArg(0, 0).ref("name"), m.valueConst("?")));
		check(false, "label", 0, m -> m.valueOp(FinderValue.opPlus, m.valueLambdaArg(1, 0).ref("name"), m.valueConst("?")));
	}

	@Test
	public void failureMessagePrintsBody() {
		FinderFailureException e = assertThrows(FinderFailureException.class,
				() -> check(true, "pick", 2, m -> m.valueReturn(m.valueConst(9))));
		String msg = FinderFailureException.clearCsi(e.getMessage());
		// Escape sequences are stripped first, so the plain prefix and suffix can be compared.
		assertTrue(msg, msg.startsWith("Un-matched data-flow: \n  Declaration: class Flow : public int pick(boolean b, int x)"));
		// The body lists each parameter as a var line, then the definition and the return, each
		// indented five spaces.
		assertTrue(msg, msg.endsWith("  Body:\n     var b;\n     var x;\n     y = $if(b, x, 7);\n     return y;"));
	}

	@Test
	public void getterOfField() {
		FinderPackage p = code.createPackage();
		FinderTypeDecl holder = p.type("Holder");
		FinderFieldDecl value = holder.field("value");
		FinderFieldDecl visitors = holder.field("visitors");
		p.check();
		// After the check each field pattern knows its getter method, read here by name.
		assertEquals("getValue", value.getGetter().getNode().getName().toString());
		assertEquals("getVisitors", visitors.getGetter().getNode().getName().toString());
	}
}
