/*
 * Type pattern for one concrete Class, which toClass returns directly, so reflective invocation
 * works with it.
 */
package flowcheck.decl;

import java.io.Serializable;

@SuppressWarnings("serial")
public class FinderTypeClass implements FinderType, Serializable {
	protected FinderPackage owner;
	protected Class<?> type;
	
	@Override
	public FinderPackage getOwner() {
		return owner;
	}
	
	public FinderTypeClass(FinderPackage owner, Class<?> type) {
		this.owner = owner;
		this.type = type;
	}
	
	public String getCanonicalName() {
		var n = this.type.getCanonicalName();
		// Local and anonymous classes have no canonical name, so "?" is returned for them.
		if (n == null) {
			return "?";
		}
		return n;
	}
	
	@Override
	public Class<?> toClass() {
		return this.type;
	}
	
	@Override
	public String toString() {
		return "class(" + this.type.getName() + ")";
	}
}
