package flowcheck.sample.decl;

/**
 * Sample type with fields and a method for the structure checks.
 */
public class Circle extends Shape {
	static final int SIDES = 0;
	private String name;

	public static long area(int w, String label, long h) {
		return w * h;
	}
}
