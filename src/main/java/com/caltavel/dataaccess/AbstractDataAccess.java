/*
 * Provides the shared base for a named data access: it holds one PersistenceManager, fetched from
 * the factory on first use and then reused, plus two listener lists, one for data events and one
 * for errors. Subclasses supply the tool accessors that DataAccess declares. Data events go out
 * through fireDataAccessEvent, which a silent flag can suppress, and errors go out through
 * fireDataAccessError. The constructor already fetches the manager and marks it multithreaded.
 */
package com.caltavel.dataaccess;

import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;

import java.util.Vector;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

import org.apache.log4j.Logger;

public abstract class AbstractDataAccess implements DataAccess {

  private static Logger LOG = Logger.getLogger(AbstractDataAccess.class);

  private String name;
  private PersistenceManagerFactory pmf;
  private Vector listeners;
  private Vector errorListeners;

  /**
   * Set on the first call to getPersistenceManager, which the constructor makes, and never reset
   * here, so getTransaction always returns a transaction of this one manager.
   */
  private PersistenceManager pm;

  /**
   * When true, the next fireDataAccessEvent delivers nothing to any listener.
   */
  private boolean silent = false;
  /**
   * Only stored and returned by this class; nothing here reads it to change behaviour.
   */
  private boolean ctm = true;

  private int transactions = 0;

  public AbstractDataAccess(String name, PersistenceManagerFactory pmf) {
    this.name = name;
    this.pmf = pmf;
    listeners = new Vector();
    errorListeners = new Vector();
    // Must come after pmf is assigned, because getPersistenceManager dereferences pmf to create
    // the manager.
    getPersistenceManager().setMultithreaded(true);
  }

  public PersistenceManager getPersistenceManager() {
    if (pm == null) {
      pm = pmf.getPersistenceManager();
    }
    return pm;
  }

  public Transaction getTransaction() {
    return getPersistenceManager().currentTransaction();
  }

  public String getName() {
    return name;
  }

  public void silentMode(boolean silent) {
    this.silent = silent;
    if (silent) {
      LOG.warn("DataAccess silent mode is ON");
    } else {
      LOG.warn("DataAccess silent mode is OFF");
    }
  }

  public void convertToMsg(boolean ctm) {
    this.ctm = ctm;
  }
  
  public boolean convertToMsg() {
    return this.ctm;
  }

  /**
   * Vector.contains compares with equals, so registering an equal listener twice still gives one
   * callback per event.
   */
  public void addDataAccessListener(DataAccessEventListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeDataAccessListener(DataAccessEventListener listener) {
    listeners.remove(listener);
  }

  public void fireDataAccessEvent(DataAccessEvent event) {
    if (!silent) {
      // The listeners are taken once, so one added or removed during dispatch does not change who
      // receives this event.
      Object[] snapshot = listeners.toArray();
      for (int i = 0; i < snapshot.length; i++) {
        // A listener's exception is logged and dispatch continues with the next listener in the
        // snapshot.
        try {
          DataAccessEventListener listener = (DataAccessEventListener) snapshot[i];
          listener.dataAccessCallback(event);
        } catch (Exception e) {
          LOG.warn("An exception was throw by the data access listener", e);
        }
      }
    } else {
      // silent mode swallows a single event and then switches itself off
      LOG.warn("DATA ACCESS SILENT MODE IS ENABLED. THE DATA ACCESS EVENT WILL NOT BE SENT");
      silent = false;
      event = null;
    }
  }

  public void addDataAccessErrorListener(DataAccessErrorListener listener) {
    if (!errorListeners.contains(listener)) {
      errorListeners.add(listener);
    }
  }

  public void removeDataAccessErrorListener(DataAccessErrorListener listener) {
    errorListeners.remove(listener);
  }

  /**
   * Unlike fireDataAccessEvent, this ignores silent mode and walks the live list rather than a
   * copy. An exception from a listener propagates to the caller, and the listeners after it are
   * not called.
   */
  public void fireDataAccessError(DataAccessError event) {
    int size = errorListeners.size();
    for (int i = 0; i < size; i++) {
      DataAccessErrorListener listener = (DataAccessErrorListener) errorListeners.get(i);
      listener.dataAccessErrorCallback(event);
    }
  }

}
