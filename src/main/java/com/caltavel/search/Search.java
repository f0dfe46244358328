/*
 * Contract for a searcher: run a query over one field, then read the hit count and stored field
 * values by row, along with the raw and parsed query text.
 */
package com.caltavel.search;

public interface Search {
  public void addSearchListener(IndexEventListener l);
  
  public void removeSearchListener(IndexEventListener l);
  
  public void search(String text, String fld);
  
  public boolean hasIndex();
  
  public void reset();
  
  public int length();
  
  public String get(int row, String name);
  
  public String getFormattedSearchString();
  
  public String getSearchString();
}
