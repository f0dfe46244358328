/*
 * Defines what one named data access offers: seven tool accessors, each returning the object for
 * one kind of operation, the JDO PersistenceManager and Transaction those tools share, and two
 * listener channels, one for events and one for errors. By extending DataAccessConstants it puts
 * every event and error code in scope for implementers and callers.
 */
package com.caltavel.dataaccess;

import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

public interface DataAccess extends DataAccessConstants {
  /**
   * String constants usable as access names, the key by which DataAccessManager registers and
   * looks up accesses.
   */
  public static final String DEFAULT = "Default";
  public static final String TEMPLATE = "Template";

  public AddTool add();

  public RemoveTool remove();

  public ChangeTool change();

  public InsertTool insert();

  public SelectTool select();
  
  public DeleteTool delete();
  
  public RestoreTool restore();

  public PersistenceManager getPersistenceManager();

  public Transaction getTransaction();

  public String getName();

  // listeners
  public void addDataAccessListener(DataAccessEventListener listener);

  public void removeDataAccessListener(DataAccessEventListener listener);

  public void fireDataAccessEvent(DataAccessEvent event);

  // error listeners
  public void addDataAccessErrorListener(DataAccessErrorListener listener);

  public void removeDataAccessErrorListener(DataAccessErrorListener listener);

  public void fireDataAccessError(DataAccessError error);

  // other
  public void silentMode(boolean silent);
  
  public void convertToMsg(boolean ctm);

  public boolean convertToMsg();

}
