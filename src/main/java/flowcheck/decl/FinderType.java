/*
 * Base interface for type patterns that belong to a FinderPackage. The or overloads combine the
 * receiver with another pattern into a FinderTypeOr in the same package. toClass throws unless an
 * implementation maps to a concrete class, and invokeConstructorDefault builds on it. bindOwner
 * binds the package's trees only when it has none yet.
 */
package flowcheck.decl;

import java.util.function.Function;
import java.util.stream.Stream;

public interface FinderType {
	public FinderPackage getOwner();
	
	public default FinderType or(String regexName) {
		return or(new FinderTypeDecl(getOwner(), regexName));
	}
	
	public default FinderType or(String regexName, Function<FinderTypeDecl, FinderType> init) {
		return or(init.apply(new FinderTypeDecl(getOwner(), regexName)));
	}
	
	public default FinderType or(Class<?> type) {
		return or(new FinderTypeClass(getOwner(), type));
	}
	
	public default FinderType or(FinderType t) {
		return new FinderTypeOr(getOwner(), this, t);
	}

	public default Class<?> toClass() {
		throw new RuntimeException("toClass(): " + this);
	}
	
	public default void bindOwner() {
		var owner = getOwner();
		if (owner != null && !owner.hasBindings()) {
			owner.bindTreesWithProject();
		}
	}
	
	public default Object invokeConstructorDefault() {
		var cls = this.toClass();
		// A public no-arg constructor is preferred, then any declared no-arg one; if neither
		// exists NoSuchElementException is thrown.
		var cons = Stream.of(cls.getConstructors()).filter(c -> c.getParameterCount() == 0).findFirst().or(() -> Stream.of(cls.getDeclaredConstructors()).filter(c -> c.getParameterCount() == 0).findFirst()).orElseThrow();
		try {
			cons.setAccessible(true);
			return cons.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
