/*
 * Produces the result metadata for a set of constant conditions chained through sibling, or hands
 * off to a fallback source. Each condition is checked and its result is read as a boolean. Mode 1
 * returns the whole extent as soon as any condition is true. Mode 2 returns an empty result as
 * soon as any condition is false. Otherwise the fallback's metadata is used, or an empty result
 * when there is no fallback.
 */
package com.fenvedex;

public class ConditionScan implements IndexSource, Scannable, Combinable {
	private QueryVariable owner;
	private IndexSource fallback;
	private Condition conditions;
	private int mode;

	public ConditionScan(QueryVariable owner, IndexSource fallback, Condition conditions, int mode) {
		this.owner = owner;
		this.fallback = fallback;
		this.conditions = conditions;
		this.mode = mode;
	}

	public String getClassName() {
		return this.owner.type.getClassName();
	}

	public ResultSet getMetadata() {
		for (Condition c = this.conditions; c != null; c = c.sibling) {
			c.checkSatisfiable();
			// A condition's result must be a BooleanField after checkSatisfiable, or the cast
			// fails.
			if (((BooleanField)c.result).booleanValue()) {
				if (this.mode == 1) {
					return this.owner.createExtent().getMetadata();
				}
			} else if (this.mode == 2) {
				return new ResultSet(false, false);
			}
		}

		if (this.fallback == null) {
			return new ResultSet(false, false);
		} else {
			return this.fallback.getMetadata();
		}
	}
}
