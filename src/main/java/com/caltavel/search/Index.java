/*
 * Contract for an indexer: index files or trees, delete entries by field value, keep a list of
 * watched paths, and notify listeners.
 */
package com.caltavel.search;

import java.io.File;
import java.util.List;

public interface Index {
  
  public void addIndexListener(IndexEventListener l);
  
  public void removeIndexListener(IndexEventListener l);
  
  public void index(File file);
  
  public void index(File[] files);
  
  public int deleteIndex(String fld, String value);
  
  public List getIndexedFiles();
  
  public void setIndexedFiles(List paths);
}
