/*
 * Reusable, mutable record filled through set(); sorting compares only sortKey, in ascending
 * order.
 */
package com.fenvedex;

/**
* Entry ordered by its sort key.
*/
public final class SortEntry implements Comparable {

 int sortKey;
 
 int offset;
 
 int length;
 
 int flags;
 
 public void set(int sortKey, int offset, int length, int flags) {
   this.sortKey = sortKey;
   this.offset = offset;
   this.length = length;
   this.flags = flags;
 }
 
 public int compareTo(Object o) {
   return sortKey - ((SortEntry) o).sortKey;
 }

}
