package flowcheck.sample.decl;

/**
 * Two nested classes of the same name in different outer classes.
 */
public class Outer {
	static class Inner {
	}
}

class Other {
	static class Inner {
	}
}
