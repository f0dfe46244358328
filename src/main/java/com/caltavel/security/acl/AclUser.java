/*
 * Wraps a User as a security principal, taking ID, name, type and string form from that user, and
 * matching equality against another AclUser, a User or an ID string. The user is its single
 * persistent field, numbered 0; the public accessors and externalization read it through
 * jdoGetuser and write it through jdoSetuser, which consult the attached state manager when there
 * is one and touch the field directly otherwise. The class is abstract, so the persistence layer
 * cannot create it: subclasses such as AclPerson supply jdoNewInstance. Externalized form is a
 * version long followed by the User object.
 */
package com.caltavel.security.acl;

import com.caltavel.security.Principal;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.HashCodeUtility;
import com.fenvedex.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public abstract class AclUser implements Principal,Externalizable, PersistenceCapable {
  public AclUser()
  {
  }
  
  public AclUser(User user)
  {
    // No state manager is attached during construction, so this stores the user directly in the
    // field.
    jdoSetuser(this, user);
  }
  
  public User getUser()
  {
    return jdoGetuser(this);
  }
  
  public void setUser(User user)
  {
    jdoSetuser(this, user);
  }
  
  public String getID()
  {
    // The user-backed getters all dereference the user, so an instance with no user throws
    // NullPointerException.
    return jdoGetuser(this).getID();
  }
  
  public String getPublicID()
  {
    // Only PERSON is cast to Person. Other types, including NON_CALTAVEL_PERSON, give null.
    if(jdoGetuser(this).getType().equals("PERSON"))
    {
      // Assumes a PERSON-typed user is a Person; any other User class here would throw
      // ClassCastException.
      return ((Person)jdoGetuser(this)).getPublicID();
    }
    return null;
  }
  
  public String getName()
  {
    return jdoGetuser(this).getFormattedName();
  }
  
  public String getType()
  {
    return jdoGetuser(this).getType();
  }
  
  public String toString()
  {
    return jdoGetuser(this).toString();
  }
  
  public int hashCode()
  {
    int result=0;
    // Built from the user alone, consistent with equals comparing users.
    result = HashCodeUtility.hashCode(result, jdoGetuser(this));
    return result;
  }
  
  public boolean equals(Object o)
  {
    // Example: equals("u1") is true when the user's ID is "u1"; an AclUser or a User matches by
    // User.equals; anything else, including null, is false.
    if (o instanceof AclUser)
    {
      AclUser user = (AclUser) o;
      return jdoGetuser(this).equals(user.getUser());
    }
    else
    {
      if(o instanceof User)
      {
        User user = (User)o;
        return jdoGetuser(this).equals(user);
      }
      else
      {
        if(o instanceof String)
        {
          String ID = (String)o;
          return jdoGetuser(this).getID().equals(ID);
        }
      }
      return false;
    }
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeLong(localSerialVersionUID);
    // Written after the version long; readExternal reads both back in this order and ignores the
    // version's value.
    out.writeObject(jdoGetuser(this));
  }
  
  public void readExternal(ObjectInput in) throws IOException,
    ClassNotFoundException {
    in.readLong();
    // Stores through jdoSetuser so a managed instance reports the change to its state manager.
    jdoSetuser(this, (com.caltavel.user.User) in.readObject());
  }
  
  protected com.caltavel.user.User user;
  
  static final long serialVersionUID = 1L;
  final static long localSerialVersionUID = 1L;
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
      jdoInheritedFieldCount = 0;
      jdoPersistenceCapableSuperclass = null;
      jdoFieldNames = new String[] {
        "user"
      };
      jdoFieldTypes = new Class[] {
        Class.forName("com.caltavel.user.User")
      };
      jdoFieldFlags = new byte[] {
        10
      };
      // Abstract, so no prototype instance is given; subclasses register their own.
      JDOImplHelper.registerClass(Class.forName("com.caltavel.security.acl.AclUser"),
                                  jdoFieldNames,
                                  jdoFieldTypes,
                                  jdoFieldFlags,
                                  jdoPersistenceCapableSuperclass,
                                  null);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  public javax.jdo.spi.PersistenceCapable jdoNewInstance(
    javax.jdo.spi.StateManager sm)
  {
    // The class is abstract, so creation by the persistence layer has to go to a concrete
    // subclass.
    throw new JDOFatalUserException();
  }
  
  public javax.jdo.spi.PersistenceCapable jdoNewInstance(
    javax.jdo.spi.StateManager sm, Object oID)
  {
    throw new JDOFatalUserException();
  }
  
  public void jdoCopyFields(Object obj, int[] fieldNumbers)
  {
    // Copying is allowed only between instances bound to the same non-null state manager, else
    // IllegalArgumentException; a non-AclUser argument fails the cast with ClassCastException.
    if (jdoStateManager == null)
      throw new IllegalArgumentException();
    com.caltavel.security.acl.AclUser other =
      (com.caltavel.security.acl.AclUser)
    obj;
    if (jdoStateManager != other.jdoStateManager)
      throw new IllegalArgumentException();
    for (int i = 0; i < fieldNumbers.length; ++i)
      jdoCopyField(other, fieldNumbers[i]);
  }
  
  protected final void jdoCopyField(
    com.caltavel.security.acl.AclUser obj, int index)
  {
    // Field number minus the inherited count, 0 here, selects the field: 0 is user, anything else
    // throws.
    switch (index - jdoInheritedFieldCount) {
      case 0:
        this.user = obj.user;
        break;
      default:
        throw new IllegalArgumentException();
    }
  }
  
  private void writeObject(ObjectOutputStream oos)
    throws IOException
  {
    // Notifies the state manager before default serialization writes the fields.
    jdoPreSerialize();
    oos.defaultWriteObject();
  }
  
  /**
   * One managed field, user; subclasses add their own count to this.
   */
  protected static int jdoGetManagedFieldCount() {
    return 0 +
      1;
  }
  
  protected static final com.caltavel.user.User jdoGetuser(
    com.caltavel.security.acl.AclUser obj)
  {
    StateManager sm;
    // Unmanaged or already loaded: return the field. Otherwise the state manager supplies the
    // value, given the current field value as well.
    if ((sm = obj.jdoStateManager) == null)
      return obj.user;
    if (sm.isLoaded(obj, jdoInheritedFieldCount))
      return obj.user;
    return (com.caltavel.user.User) sm.getObjectField(
      obj, jdoInheritedFieldCount, obj.user);
  }
  
  protected static final void jdoSetuser(
    com.caltavel.security.acl.AclUser obj, com.caltavel.user.User val)
  {
    if (obj.jdoStateManager != null) {
      // The old value is read through jdoGetuser, which may load it first, and handed with the new
      // value to the manager, which decides how the field is updated.
      obj.jdoStateManager.setObjectField(
        obj, jdoInheritedFieldCount, jdoGetuser(obj), val);
    } else {
      obj.user = val;
    }
  }
  
  public void jdoReplaceField(int index) {
    switch (index - jdoInheritedFieldCount) {
      case 0:
        // Called by the state manager to install a value; assumes jdoStateManager is set, else
        // NullPointerException.
        this.user = (com.caltavel.user.User)
        jdoStateManager.replacingObjectField(this, index);
        break;
      default:
        throw new IllegalArgumentException();
    }
  }
  
  public void jdoProvideField(int index) {
    switch (index - jdoInheritedFieldCount) {
      case 0:
        // Reports the current user to the state manager under the same field number.
        jdoStateManager.providedObjectField(this, index, this.user);
        break;
      default:
        throw new IllegalArgumentException();
    }
  }
  
  /**
   * Transient, so Java serialization never writes the manager; null means unmanaged.
   */
  protected transient StateManager jdoStateManager;
  
  protected transient byte jdoFlags;
  
  protected Object clone() throws CloneNotSupportedException
  {
    // The clone starts unmanaged rather than sharing this instance's state manager and flags.
    Object result = super.clone();
    if (result instanceof AclUser)
    {
      ((AclUser) result).jdoStateManager = null;
      ((AclUser) result).jdoFlags = 0;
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
    // A managed instance asks its current manager to approve the replacement; synchronized so the
    // check and assignment are not interleaved.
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
    for (int i = 0; i < n; ++i)
      jdoProvideField(providedFieldNumbers[i]);
  }
  
  public final void jdoReplaceFields(int[] replacingFieldNumbers)
  {
    int n = replacingFieldNumbers.length;
    for (int i = 0; i < n; ++i)
      jdoReplaceField(replacingFieldNumbers[i]);
  }
  
  @Override
  public Object jdoNewObjectIdInstance()
  {
    return null;
  }
  
  // JDO 2 and later ask for these two as well: the version comes from the state manager,
  // and an instance is never detached.
  public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

  public boolean jdoIsDetached() { return false; }

  @Override
  public Object jdoNewObjectIdInstance(Object str)
  {
    // The argument must be a String, else ClassCastException before OID parsing.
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
