/*
 * Keyword with code 34 and text ORDER BY, reported under the kind name ordering.
 */
package com.fenvedex;

public class OrderByKeyword extends Keyword {

	public OrderByKeyword() {

		super(34, "ORDER BY", -1);
	}

	protected String getKindName() {

		return "ordering";
	}
}
