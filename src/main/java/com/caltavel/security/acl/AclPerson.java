/*
 * Checked exception with optional message; both constructors simply pass to Exception.
 */
package com.caltavel.security.acl;

import com.caltavel.user.User;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class AclPerson extends AclUser implements PersistenceCapable {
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
      // Equals AclUser's managed count, 1, so this class would number its fields from 1 and index
      // 0 stays AclUser's user field.
      jdoInheritedFieldCount = com.caltavel.security.acl.AclUser.jdoGetManagedFieldCount();
      jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.security.acl.AclUser");
      jdoFieldNames = new String[] {
      };
      jdoFieldTypes = new Class[] {
      };
      jdoFieldFlags = new byte[] {
      };
      // Class initialization runs the no-argument constructor to supply this prototype instance.
      JDOImplHelper.registerClass(Class.forName("com.caltavel.security.acl.AclPerson"),
                                  jdoFieldNames,
                                  jdoFieldTypes,
                                  jdoFieldFlags,
                                  jdoPersistenceCapableSuperclass,
                                  new com.caltavel.security.acl.AclPerson());
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  public AclPerson()
  {
  }
  
  public AclPerson(User user)
  {
    super(user);
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    // Written before AclUser's own version and user, so the stream holds 1L, 1L, then the User;
    // readExternal must consume them in the same order.
    out.writeLong(localSerialVersionUID);
    super.writeExternal(out);
  }
  
  public void readExternal(ObjectInput in) throws IOException,
                                                  ClassNotFoundException {
    // Discards this class's version long unchecked before AclUser reads the rest.
    in.readLong();
    super.readExternal(in);
  }
  
  public javax.jdo.spi.PersistenceCapable jdoNewInstance(
    javax.jdo.spi.StateManager sm)
  {
    AclUser result = new com.caltavel.security.acl.AclPerson();
    // Binds the new instance straight to sm and sets flags to 1, bypassing jdoReplaceStateManager.
    result.jdoStateManager = sm;
    result.jdoFlags = 1;
    return result;
  }
  
  public PersistenceCapable jdoNewInstance(StateManager sm, Object oID)
  {
    AclUser result = new com.caltavel.security.acl.AclPerson();
    result.jdoStateManager = sm;
    result.jdoFlags = 1;
    return result;
  }
  
  public void jdoCopyFields(Object obj, int[] fieldNumbers)
  {
  }
  
  protected final void jdoCopyField(
    com.caltavel.security.acl.AclPerson obj, int index)
  {
    super.jdoCopyField(obj, index);
  }
  
  private void writeObject(ObjectOutputStream oos)
    throws IOException
  {
    jdoPreSerialize();
    oos.defaultWriteObject();
  }
  
  protected static int jdoGetManagedFieldCount() {
    return 0 +
      com.caltavel.security.acl.AclUser.jdoGetManagedFieldCount();
  }
  
  public void jdoReplaceField(int index) {
    // Example: index 0 gives i = -1 and goes to AclUser's user field; index 1 gives i = 0 and
    // throws, as this class defines no field.
    int i = index - jdoInheritedFieldCount;
    if (i < 0)
    {
      super.jdoReplaceField(index);
    } else {
      throw new IllegalArgumentException();
    }
    
  }
  
  public void jdoProvideField(int index) {
    int i = index - jdoInheritedFieldCount;
    if (i < 0)
    {
      super.jdoProvideField(index);
    } else {
      throw new IllegalArgumentException();
    }
    
  }
  
}
