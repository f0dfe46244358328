/*
 * Contract for turning a list of keywords into another list.
 */
package com.caltavel.concept.keyword;

import java.util.List;

public interface KeywordFilter {
    public List doFilter(List keywords);
}
