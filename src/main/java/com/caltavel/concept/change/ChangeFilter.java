/*
 * One stage of a filter chain that narrows a list of changes.
 */
package com.caltavel.concept.change;

import java.util.List;

public interface ChangeFilter {
	
	List doFilter(List changes);
}
