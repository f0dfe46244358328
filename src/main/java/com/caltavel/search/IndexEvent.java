/*
 * Event sent from an indexer or searcher to its listeners. It carries one of four state codes and
 * a message; STARTED and STOPPED bracket each operation.
 */
package com.caltavel.search;

import java.util.EventObject;

public class IndexEvent extends EventObject {
  
  public static final int STARTED = 1;
  public static final int STOPPED = 2;
  public static final int INDEXING = 3;
  public static final int SEARCHING = 4;

  private int    type;
  private String msg;

  public IndexEvent(Object source, int type, String msg) {
    super(source);
    this.type = type;
    this.msg = msg;
  }

  /**
   * Get type.
   * @return type.
   */
  public int getType() {
    return type;
  }

  /**
   * Get msg.
   * @return msg.
   */
  public String getMsg() {
    return msg;
  }

}
