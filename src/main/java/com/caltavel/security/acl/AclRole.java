/*
 * Persistence-capable type with no managed fields: it carries only a state manager and flags, and
 * hands status queries such as jdoIsPersistent to that manager. With no manager attached, the
 * status checks answer false and the ID, version and manager lookups answer null. jdoCopyField,
 * jdoReplaceField and jdoProvideField throw IllegalArgumentException for any index, since there is
 * nothing to read or write, and object IDs come from OID parsing of a string.
 */
package com.caltavel.security.acl;

import com.fenvedex.jdo.OID;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class AclRole implements PersistenceCapable {
  private static final int jdoInheritedFieldCount;
  private static final String[] jdoFieldNames;
  private static final Class [] jdoFieldTypes;
  private static final byte[] jdoFieldFlags;
  private static final Class jdoPersistenceCapableSuperclass;
  
  // Registers the persistent field metadata with the JDO implementation
  static
  {
    try
    {
      // No persistent superclass, so numbering would start at 0; with no fields, no number is
      // valid.
      jdoInheritedFieldCount = 0;
      jdoPersistenceCapableSuperclass = null;
      jdoFieldNames = new String[] {
      };
      jdoFieldTypes = new Class[] {
      };
      jdoFieldFlags = new byte[] {
      };
      // Class initialization constructs one AclRole as the prototype handed to JDOImplHelper.
      JDOImplHelper.registerClass(Class.forName("com.caltavel.security.acl.AclRole"),
                                  jdoFieldNames,
                                  jdoFieldTypes,
                                  jdoFieldFlags,
                                  jdoPersistenceCapableSuperclass,
                                  new com.caltavel.security.acl.AclRole());
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Transient, so Java serialization never writes the manager; null means the instance is
   * unmanaged.
   */
  protected transient StateManager jdoStateManager;
  protected transient byte jdoFlags;
  
  public PersistenceCapable jdoNewInstance(
    javax.jdo.spi.StateManager sm)
  {
    // Both overloads ignore any object ID and bind the new instance directly to sm with flags 1.
    PersistenceCapable result = new com.caltavel.security.acl.AclRole();
    ((com.caltavel.security.acl.AclRole)result).jdoStateManager = sm;
    ((com.caltavel.security.acl.AclRole)result).jdoFlags = 1;
    return result;
  }
  
  public PersistenceCapable jdoNewInstance(StateManager sm, Object oID)
  {
    PersistenceCapable result = new com.caltavel.security.acl.AclRole();
    ((com.caltavel.security.acl.AclRole)result).jdoStateManager = sm;
    ((com.caltavel.security.acl.AclRole)result).jdoFlags = 1;
    return result;
  }
  
  public void jdoCopyFields(Object obj, int[] fieldNumbers)
  {
  }
  
  protected final void jdoCopyField(
    com.caltavel.security.acl.AclRole obj, int index)
  {
    // Any index throws, since no field exists to copy.
    throw new IllegalArgumentException();
  }
  
  protected static int jdoGetManagedFieldCount() {
    return 0;
  }
  
  public void jdoReplaceField(int index)
  {
    int i = index - jdoInheritedFieldCount;
    // Every index is rejected because the class has no fields.
    throw new IllegalArgumentException();
  }
  
  public void jdoProvideField(int index)
  {
    int i = index - jdoInheritedFieldCount;
    throw new IllegalArgumentException();
  }
  
  protected Object clone() throws CloneNotSupportedException
  {
    // Clears the copy's manager and flags so the clone starts unmanaged instead of sharing the
    // original's state manager.
    Object result = super.clone();
    if (result instanceof AclRole)
    {
      ((AclRole) result).jdoStateManager = null;
      ((AclRole) result).jdoFlags = 0;
    }
    return result;
  }
  
  protected final void jdoPreSerialize()
  {
    if (jdoStateManager != null)
      jdoStateManager.preSerialize(this);
  }
  
  public final boolean jdoIsPersistent()
  {
    return (jdoStateManager == null) ?
      false :
      jdoStateManager.isPersistent(this);
  }
  
  public final boolean jdoIsTransactional()
  {
    return (jdoStateManager == null) ?
      false :
      jdoStateManager.isTransactional(this);
  }
  
  public final boolean jdoIsNew()
  {
    return (jdoStateManager == null) ?
      false :
      jdoStateManager.isNew(this);
  }
  
  public final boolean jdoIsDirty()
  {
    return (jdoStateManager == null) ?
      false :
      jdoStateManager.isDirty(this);
  }
  
  public final boolean jdoIsDeleted()
  {
    return (jdoStateManager == null) ?
      false :
      jdoStateManager.isDeleted(this);
  }
  
  public final Object jdoGetObjectId()
  {
    return (jdoStateManager != null) ?
      jdoStateManager.getObjectId(this) :
      null;
  }
  
  public final Object jdoGetTransactionalObjectId()
  {
    return (jdoStateManager != null) ?
      jdoStateManager.
      getTransactionalObjectId(this) :
      null;
  }
  
  public final PersistenceManager jdoGetPersistenceManager()
  {
    return (jdoStateManager == null) ?
      null :
      jdoStateManager.getPersistenceManager(this);
  }
  
  public final synchronized void jdoReplaceStateManager(StateManager sm)
  {
    // A managed instance lets its current manager decide the replacement through
    // replacingStateManager; only an unmanaged one takes sm directly. Synchronized so two callers
    // cannot interleave the check and the assignment.
    if (jdoStateManager != null)
      jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
    else
      jdoStateManager = sm;
  }
  
  public final void jdoReplaceFlags()
  {
    if (jdoStateManager != null)
      jdoFlags = jdoStateManager.replacingFlags(this);
  }
  
  public final void jdoMakeDirty(String fieldName)
  {
    if (jdoStateManager != null)
      jdoStateManager.makeDirty(this, fieldName);
  }
  
  public final void jdoProvideFields(int[] providedFieldNumbers)
  {
    int n = providedFieldNumbers.length;
    // Example: an empty array returns without any call; a non-empty one throws on its first
    // number, as jdoProvideField rejects all.
    for (int i = 0; i < n; ++i)
      jdoProvideField(providedFieldNumbers[i]);
  }
  
  public final void jdoReplaceFields(int[] replacingFieldNumbers)
  {
    int n = replacingFieldNumbers.length;
    // Likewise throws on the first number of any non-empty array.
    for (int i = 0; i < n; ++i)
      jdoReplaceField(replacingFieldNumbers[i]);
  }
  
  @Override
  public Object jdoNewObjectIdInstance()
  {
    // Returns null: there is no key field to build an ID from.
    return null;
  }
  
  // JDO 2 and later ask for these two as well: the version comes from the state manager,
  // and an instance is never detached.
  public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

  public boolean jdoIsDetached() { return false; }

  @Override
  public Object jdoNewObjectIdInstance(Object str)
  {
    // Casts the argument to String, so another type throws ClassCastException before OID parsing.
    return OID.valueOf((String) str);
  }
  
  @Override
  public void jdoCopyKeyFieldsToObjectId(Object oid)
  {}
  
  @Override
  public void jdoCopyKeyFieldsToObjectId(
    ObjectIdFieldSupplier supp, Object oid)
  {}
  
  @Override
  public void jdoCopyKeyFieldsFromObjectId(
    ObjectIdFieldConsumer consumer, Object oid)
  {}
}
