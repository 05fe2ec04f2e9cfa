/*
 * Wildcard type pattern that prints as "*"; FinderMethodDecl uses it as the default return type.
 */
package flowcheck.decl;

import java.io.Serializable;

@SuppressWarnings("serial")
public class FinderTypeAny implements FinderType, Serializable {
	private static final long serialVersionUID = 1823654062507212987L;
	protected FinderPackage owner;
	
	public FinderTypeAny(FinderPackage owner) {
		this.owner = owner;
	}
	
	@Override
	public FinderPackage getOwner() {
		return owner;
	}
	
	@Override
	public String toString() {
		return "*";
	}
}
