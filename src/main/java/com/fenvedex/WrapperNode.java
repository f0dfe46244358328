/*
 * Represents a condition with exactly one child, such as a negation. `init` passes the context
 * down to the child, and `resolveChild` adopts the child's constraints and status when the child
 * is scalar, otherwise marking an error. For kind 17, `compileChild` collapses a chain of such
 * nodes into one index source over the innermost child. It wraps that source in a `JoinedScan`
 * with mode 3 over the variable's extent only when the chain length is odd.
 */
package com.fenvedex;

/**
 * Base class for unary operators.
 */
public abstract class WrapperNode extends Condition {

	public Condition child;

	public WrapperNode(NamedValue namedValue) {
		super(namedValue);
	}
	
	public WrapperNode(int kind, String name, int location) {
		super(kind, name, location);
	}
	
	public void init(Context context) {
		this.context = context;
		if (child != null) {
			child.init(context);
		}
	}
	
	/**
	 * Expects `child` to be set and resolved before it is called.
	 */
	protected void resolveChild() {
		if (NodeKind.isScalarType(child.status)) {
			this.constraints = child.constraints;
			this.constraintOwner = child.constraintOwner;
			this.status = child.status;
			// Statuses 1 and 5 are both reported as status 6 once wrapped.
			if (this.status == 1 || this.status == 5) {
				this.status = 6;
			}
		} else {
			setErrorStatus();
		}
	}

	public IndexSource compileChild(QueryVariable variable, PersistenceContext manager) {
		if (this.kind != 17) {
			throw Logger.newInternalException();
		}
		
		// skip nested negations, remembering whether their count is odd
		boolean negate = false;
		Condition node = this;
		// Three nested kind-17 nodes flip `negate` three times, ending true, so one wrapping scan
		// is added. Two nested nodes cancel out and leave the child's source unwrapped.
		while (node.kind == 17) {
			node = ((WrapperNode) node).child;
			negate = !negate;
		}
		
		IndexSource result = node.compileChild(variable, manager);
		if (negate) {
			result = new JoinedScan(variable.createExtent(), result, 3);
		}
		return result;
	}

	public int getChildCount() {
		return 1;
	}

	public Condition getChild(int i) {
		return this.child;
	}

	public void insertChild(int i, Condition predicate) {
		this.child = predicate;
	}

	public boolean allowsNull(boolean value) {
		return value;
	}

}
