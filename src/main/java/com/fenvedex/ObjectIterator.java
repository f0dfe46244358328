/*
 * Walks the segments of a BufferPool in increasing id order, skipping the kinds flagged in the
 * excluded table. Each next() asks the pool for the first segment after the last id returned,
 * starting from id 1. A null result leaves the position unchanged.
 */
package com.fenvedex;

public final class ObjectIterator {

  //--------------------------------------------------------------------------------------
  //  data members
  //--------------------------------------------------------------------------------------

  private BufferPool source;

  //  index of last object
  private int index;


  private boolean[] excluded;


  //--------------------------------------------------------------------------------------
  //  constructor
  //--------------------------------------------------------------------------------------

  public ObjectIterator( BufferPool bp ) {
    source = bp;

    //  types skipped by the iteration
    excluded = new boolean[ 11 ];
    // Only kinds 8 and 9 are flagged; the table covers indices 0 to 10.
    excluded[ 8 ] = true;
    excluded[ 9 ]  = true;
  }


  //--------------------------------------------------------------------------------------
  //  public interface
  //--------------------------------------------------------------------------------------

  public BufferSegment next() {
    // Searches from one past the last id returned; index starts at 0.
    BufferSegment data = source.findNext( index + 1, excluded );
    if( data != null ) {
      //  set new index
      index = data.id;
    }

    return data;
  }


  public int position() {
    return index;
  }

}
