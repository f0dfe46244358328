/*
 * Callback for each IndexEvent fired by an Index or Search.
 */
package com.caltavel.search;

public interface IndexEventListener {
  public void indexEvent(IndexEvent e);
}
