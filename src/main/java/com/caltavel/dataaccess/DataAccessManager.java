package com.caltavel.dataaccess;

import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.dataaccess.tools.Add;
import com.caltavel.dataaccess.tools.Change;
import com.caltavel.dataaccess.tools.Delete;
import com.caltavel.dataaccess.tools.Insert;
import com.caltavel.dataaccess.tools.Remove;
import com.caltavel.dataaccess.tools.Restore;
import com.caltavel.dataaccess.tools.Select;
import com.caltavel.util.DataUtilities;

import java.util.Hashtable;

import javax.jdo.PersistenceManagerFactory;

/**
 * Manages data access objects via a registry method.
 */

public final class DataAccessManager {
  /**
   * Process-wide registry from name to DataAccess. Hashtable makes each get or put atomic but not
   * check-then-put, so concurrent creation under one name can build two instances and keep the
   * last one.
   */
  private static Hashtable accesses = new Hashtable();

  /**
   * Retrieves access registry based on identifier string.
   * 
   * @param dataAccessName
   *          Access identifying string.
   * 
   * @return Requested access.
   */
  public static DataAccess getDataAccess(String dataAccessName) {
    // Returns null for an unknown name, so the listener helpers below throw NullPointerException
    // when the name is not registered.
    return (DataAccess) accesses.get(dataAccessName);
  }

  /**
   * Registers an access with name taken from access itself.
   * 
   * @param access
   *          Access to be registered.
   */
  public static void registerDataAccess(DataAccess access) {
    // Replaces any access already registered under the same name.
    accesses.put(access.getName(), access);
  }

  /**
   * Registers an access by explicit name. The access registered is created by the given name.
   * 
   * @param dataAccessName
   *          The new access's name.
   * @param dbFile
   *          The file holding configuration data for the JDO connection.
   */
  public static void registerDataAccess(String dataAccessName, String dbFile) {
    // createDataAccess already returns and registers an existing entry, so this put re-stores the
    // same object when one exists.
    accesses.put(dataAccessName, createDataAccess(dataAccessName, dbFile));
  }

  public static void addDataAccessListener(String dataAccessName, DataAccessEventListener listener) {
    getDataAccess(dataAccessName).addDataAccessListener(listener);
  }

  public static void removeDataAccessListener(String dataAccessName,
      DataAccessEventListener listener) {
    getDataAccess(dataAccessName).removeDataAccessListener(listener);
  }

  public static void addDataAccessErrorListener(String dataAccessName,
      DataAccessErrorListener listener) {
    getDataAccess(dataAccessName).addDataAccessErrorListener(listener);
  }

  public static void removeDataAccessErrorListener(String dataAccessName,
      DataAccessErrorListener listener) {
    getDataAccess(dataAccessName).removeDataAccessErrorListener(listener);
  }

  /**
   * Convenience method for creating a DataAccess. This method is the same as
   * createDataAccess(String, PersistenceManagerFactory) except that it creates the
   * PersistenceManagerFactory using DataUtilities from the file named by the "dbFile" argument.
   * 
   * @param name
   *          The access name.
   * @param dbFile
   *          The file holding configuration data for the JDO connection.
   * 
   * @return The access created by given name.
   * 
   * @see DataUtilities
   */
  public static DataAccess createDataAccess(String name, String dbFile) {
    // Checking first avoids building a PersistenceManagerFactory from the file when the name is
    // already registered.
    DataAccess da = getDataAccess(name);
    if (da != null) {
      return da;
    }

    return createDataAccess(name, DataUtilities.createPersistenceManagerFactory(dbFile));
  }

  /**
   * Creates a new DataAccess and registers it under the given name, unless one is already
   * registered under that name.
   * 
   * @param name
   *          Identifying string to be associated with the given PersistenceManagerFactory.
   * @param pmf
   *          The PersistenceManagerFactory with which the DataAccess is associated.
   * 
   * @return The access registered under the given name.
   */
  public static DataAccess createDataAccess(String name, PersistenceManagerFactory pmf) {
    // An existing access is returned even if it uses a different factory; the given pmf is then
    // ignored.
    DataAccess da = getDataAccess(name);
    if (da != null) {
      return da;
    }

    // Uses the default tool set for a new access.
    return createDataAccess(name, pmf, new Add(), new Remove(), new Change(), new Insert(),
        new Select(), new Delete(), new Restore());
  }

  public static DataAccess createDataAccess(String name, PersistenceManagerFactory pmf, AddTool addTool,
      RemoveTool removeTool, ChangeTool changeTool, InsertTool insertTool, SelectTool selectTool,
      DeleteTool deleteTool, RestoreTool restoreTool) {
    DataAccess da = getDataAccess(name);
    // Only a new access is registered; for an existing name the given factory and tools are
    // discarded.
    if (da == null) {
      da = new DefaultDataAccess(name, pmf, addTool, removeTool, changeTool, insertTool, selectTool,
          deleteTool, restoreTool);
      registerDataAccess(da);
    }

    return da;
  }
}
