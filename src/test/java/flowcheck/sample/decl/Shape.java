package flowcheck.sample.decl;

/**
 * Sample types for the structure checks.
 */
public abstract class Shape {
}

final class Square extends Shape {
}
