/*
 * Background loop that wakes every waitPeriod milliseconds. Watched paths still on disk are
 * re-indexed; vanished ones leave the list, and their entries are deleted by "path".
 */
package com.caltavel.search;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class IndexUpdateThread extends Thread {
  
  /**
   * Checked only between passes, so a pass in progress finishes first.
   */
  protected boolean halt = false;
  protected Index index;
  protected int waitPeriod = 60000;

  public IndexUpdateThread(Index index) {
    super();
    this.index = index;
  }
  
  public void halt() {
    halt = true;
  }
  
  public void setWaitPeriod(int waitPeriod) {
    this.waitPeriod = waitPeriod;
  }

  public void run() {
    while (!halt) {
      try {
        sleep(waitPeriod);
      } catch (Exception e) {
        // ignore
      }

      List fileList = index.getIndexedFiles();
      Iterator itr = fileList.iterator();
      while (itr.hasNext()) {
        File f = new File((String)itr.next());
        if (f.exists()) {
          index.index(f);
        } else {
          itr.remove();
          index.deleteIndex("path", f.getPath());
        }
      }      
    }
  }
 }
