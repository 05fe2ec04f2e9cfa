package flowcheck.stmt;

/**
 * A constant value, made by valueConst. It matches a literal of an equal value.
 */
public class FinderValueConst extends FinderValue {
	private static final long serialVersionUID = 4815902740113352873L;
	protected Object value;

	public FinderValueConst(FinderMethodValues owner, Object value) {
		super(owner);
		this.value = value;
	}
	public Object getValue() {
		return value;
	}
	@Override
	public String toString() {
		return "const(" + value + ")";
	}
}
