/*
 * Pairs a Principal with a Permissions object as one access control entry. Permission changes and
 * checks are delegated to the Permissions object, and equality also accepts a bare Principal or
 * principal id. The public methods reach the two fields only through private static jdoGet/jdoSet
 * accessors, which ask an attached StateManager to load or record a field. The manager itself
 * moves raw values by field number through jdoProvideField and jdoReplaceField. Field numbers
 * follow the jdoFieldNames array, so permissions is 0 and principal is 1. Externalization writes
 * the principal and the permissions as whole objects.
 */
package com.caltavel.security.acl;

import com.caltavel.security.Principal;
import com.caltavel.util.HashCodeUtility;
import com.fenvedex.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer;
import javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier;
import javax.jdo.spi.StateManager;

public class AclEntry implements Externalizable, PersistenceCapable {
	/**
	 * localSerialVersionUID is the leading long of the externalized form; readExternal skips it.
	 */
	static final long serialVersionUID = 1L;
	static final long localSerialVersionUID = 1L;
	
	/**
	 * Field number 1 although declared first; outside the JDO methods it is reached only through
	 * jdoGetprincipal and jdoSetprincipal.
	 */
	private Principal     principal;
	private Permissions   permissions;
	
	/**
	 * Creates a new AclEntry
	 */
     public AclEntry() {
          super();
     }
     
	/**
	 * Creates a new AclEntry
	 * 
	 * @param principal
	 * @param permissions
	 */
     public AclEntry(Principal principal, Permissions permissions) {
          // With no state manager yet, the setters simply assign.
          jdoSetprincipal(this, principal);
          jdoSetpermissions(this, permissions);
     }
     

     /**
      * Set the Principal associated with this AclEntry 
      * 
      * @param principal
      */
     public void setPrincipal(Principal principal) {
          jdoSetprincipal(this, principal);
     }
     
     /**
      * Returns the Principal associated with this AclEntry
      * 
      * @return the principal
      */
     public Principal getPrincipal() {
          return jdoGetprincipal(this);
     }
     
     /** 
      * Sets the permissions associated with this AclEntry
      * 
      * @param permissions
      */
     public void setPermissions(Permissions permissions) {
          jdoSetpermissions(this, permissions);
     }
     
     /**
      * Add the specified permission
      * 
      */
     public boolean addPermission(int permission) {
          try {
               // The Permissions object is changed in place and the permissions field is not
               // reassigned. A PermissionNotDefinedException is printed and reported as false; any
               // other outcome returns true.
               jdoGetpermissions(this).addPermission(permission);
               return true;
          } catch (PermissionNotDefinedException e) {
               e.printStackTrace();
               return false;
          }
     }
     
     /**
      * Removes the specified permission
      * 
      */
     public boolean removePermission(int permission) {
          try {
               // Same contract as addPermission: false only when the Permissions object rejects
               // the value as undefined.
               jdoGetpermissions(this).removePermission(permission);
               return true;
          } catch (PermissionNotDefinedException e) {
               e.printStackTrace();
               return false;
          }
     }
     
     public boolean checkPermission(int permission) {
          // The answer comes entirely from Permissions.hasPermission; the principal is not
          // consulted.
          return jdoGetpermissions(this).hasPermission(permission);
     }
     
     public Permissions getPermissions() {
          return jdoGetpermissions(this);
     }
     
     public String toString() {
          StringBuffer buffer = new StringBuffer();
          
          // Gives the permissions' own text, a colon, then the principal's name, so for a
          // principal named Staff the result ends in ":Staff".
          buffer.append(jdoGetpermissions(this).toString());
          buffer.append(":");
          buffer.append(jdoGetprincipal(this).getName());
         
          return buffer.toString();
     }

     public int hashCode() {
          int hash = 0;
          // Folds the principal and then the permissions into a running hash that starts at 0.
          hash = HashCodeUtility.hashCode(hash, jdoGetprincipal(this));
          hash = HashCodeUtility.hashCode(hash, jdoGetpermissions(this));
          return hash;
     }

     public boolean equals(Object obj) {
          // Another AclEntry must match on both principal and permissions. A Principal argument is
          // compared by its own equals against this entry's principal, so an AclConcept matches on
          // id. A String matches the principal's id.
          if (obj instanceof AclEntry) {
               AclEntry other = (AclEntry) obj;
               if (!jdoGetprincipal(this).equals(other.getPrincipal())) return false;
               if (!jdoGetpermissions(this).equals(other.getPermissions())) return false;
               return true;
          }
          if (obj instanceof Principal) {
               Principal p = (Principal)obj;
               return p.equals(getPrincipal());
          }
          if (obj instanceof String) {
               String id = (String)obj;
               return id.equals(jdoGetprincipal(this).getID());
          }
          return false;
     }
         
     public void writeExternal(ObjectOutput out) throws IOException {
          // Principal then permissions, as whole objects; readExternal reads them back in this
          // order and casts them, so a stream with other types fails with ClassCastException.
          out.writeLong(localSerialVersionUID);
          out.writeObject(jdoGetprincipal(this));
          out.writeObject(jdoGetpermissions(this));
     }
     
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
          // The version long is skipped without being checked.
          in.readLong();
          jdoSetprincipal(this, (Principal)in.readObject());
          jdoSetpermissions(this, (Permissions)in.readObject());
     }
     
     // PersistenceCapable implementation

     protected transient StateManager jdoStateManager;
     /**
      * Set by the state manager through jdoReplaceFlags; no accessor in this class reads it.
      */
     protected transient byte jdoFlags;
     private static final int jdoInheritedFieldCount;
     /**
      * Parallel arrays indexed by field number: permissions is 0 and principal is 1, which every
      * switch below relies on.
      */
     private static final String jdoFieldNames[] = { "permissions", "principal" };
     private static final Class jdoFieldTypes[] = { Permissions.class, Principal.class };
     /**
      * 10 is MEDIATE_READ plus MEDIATE_WRITE, so the accessors skip jdoFlags and go to an attached
      * manager on every access.
      */
     private static final byte jdoFieldFlags[] = { 10, 10 };
     private static final Class jdoPersistenceCapableSuperclass;

     /**
      *
      * @see javax.jdo.spi.PersistenceCapable#jdoNewInstance(javax.jdo.spi.StateManager)
      */
     public PersistenceCapable jdoNewInstance(StateManager stateManager)
     {
          // The new instance is bound to the given manager with flags 1, and its accessors then
          // load fields through that manager.
          AclEntry instance = new AclEntry();
          instance.jdoStateManager = stateManager;
          instance.jdoFlags = 1;
          return instance;
     }

     public PersistenceCapable jdoNewInstance(StateManager stateManager, Object obj)
     {
          // The second argument is not read.
          AclEntry instance = new AclEntry();
          instance.jdoStateManager = stateManager;
          instance.jdoFlags = 1;
          return instance;
     }

     public void jdoCopyFields(Object obj, int indexes[])
     {
          // Both instances must share one non-null state manager, or IllegalArgumentException is
          // thrown before anything is copied.
          if(jdoStateManager == null)
               throw new IllegalArgumentException();

          AclEntry copy = (AclEntry)obj;
          if(jdoStateManager != copy.jdoStateManager)
               throw new IllegalArgumentException();
          
          for(int field : indexes)
               jdoCopyField(copy, field);
     }

     protected final void jdoCopyField(AclEntry obj, int index)
     {
          // Only 0 and 1 are valid; others throw IllegalArgumentException, stopping jdoCopyFields
          // with earlier fields already copied.
          switch(index - jdoInheritedFieldCount)
          {
          default:
               throw new IllegalArgumentException();

          case 0:
               permissions = obj.permissions;
               break;

          case 1:
               principal = obj.principal;
          }
     }

     private void writeObject(ObjectOutputStream out)
               throws IOException
               {
          // Lets an attached manager prepare the instance before default writing; the transient
          // manager and flags are not written.
          jdoPreSerialize();
          out.defaultWriteObject();
               }

     protected static int jdoGetManagedFieldCount()
     {
          return 2;
     }

     private static final Permissions jdoGetpermissions(AclEntry instance)
     {
          StateManager sm;
          // No manager or a loaded field returns the field as is. Otherwise getObjectField
          // receives the current value and returns the one to use, cast to Permissions.
          if((sm = instance.jdoStateManager) == null)
               return instance.permissions;
          int fieldNumber = jdoInheritedFieldCount + 0;
          if(sm.isLoaded(instance, fieldNumber))
               return instance.permissions;
          else
               return (Permissions)sm.getObjectField(instance, fieldNumber, instance.permissions);
     }

     private static final void jdoSetpermissions(AclEntry instance, Permissions value)
     {
          // Unlike AclConcept, jdoFlags is not checked. With a manager attached every write goes
          // to setObjectField with the old value, read via jdoGetpermissions and possibly loaded
          // first, and the new one. Without a manager it is a plain assignment.
          if(instance.jdoStateManager != null)
               instance.jdoStateManager.setObjectField(instance, jdoInheritedFieldCount + 0, jdoGetpermissions(instance), value);
          else
               instance.permissions = value;
     }

     private static final Principal jdoGetprincipal(AclEntry instance)
     {
          StateManager sm;
          // Same path as jdoGetpermissions with field number 1, cast to Principal.
          if((sm = instance.jdoStateManager) == null)
               return instance.principal;
          int fieldNumber = jdoInheritedFieldCount + 1;
          if(sm.isLoaded(instance, fieldNumber))
               return instance.principal;
          else
               return (Principal)sm.getObjectField(instance, fieldNumber, instance.principal);
     }

     private static final void jdoSetprincipal(AclEntry instance, Principal value)
     {
          if(instance.jdoStateManager != null)
               instance.jdoStateManager.setObjectField(instance, jdoInheritedFieldCount + 1, jdoGetprincipal(instance), value);
          else
               instance.principal = value;
     }

     public void jdoReplaceField(int index)
     {
          // The state manager calls this to store values it supplies into the fields; a manager
          // must be attached, and indices other than 0 and 1 throw IllegalArgumentException.
          switch(index - jdoInheritedFieldCount)
          {
          default:
               throw new IllegalArgumentException();
               
          case 0:
               permissions = (Permissions)jdoStateManager.replacingObjectField(this, index);
               break;

          case 1:
               principal = (Principal)jdoStateManager.replacingObjectField(this, index);
          }
     }

     public void jdoProvideField(int index)
     {
          // Hands the raw field to the manager, skipping the load check in the accessors.
          switch(index - jdoInheritedFieldCount)
          {
          default:
               throw new IllegalArgumentException();

          case 0:
               jdoStateManager.providedObjectField(this, index, permissions);
               break;

          case 1:
               jdoStateManager.providedObjectField(this, index, principal);
          }
     }

     protected Object clone() throws CloneNotSupportedException
     {
          Object o;
          // The shallow copy would share the original's manager, so manager and flags are cleared
          // and the clone acts as a transient object.
          o = super.clone();
          if(o instanceof AclEntry)
          {
               ((AclEntry)o).jdoStateManager = null;
               ((AclEntry)o).jdoFlags = 0;
          }
          return o;
     }

     protected final void jdoPreSerialize()
     {
          StateManager sm = jdoStateManager;
          if(sm != null)
               sm.preSerialize(this);
     }

     public final boolean jdoIsPersistent()
     {
          // No state manager means a transient instance: these status queries give false and the
          // identity queries below give null.
          StateManager sm = jdoStateManager;
          if(sm == null)
               return false;
          else
               return sm.isPersistent(this);
     }

     public final boolean jdoIsTransactional()
     {
          StateManager sm = jdoStateManager;
          if(sm == null)
               return false;
          else
               return sm.isTransactional(this);
     }

     public final boolean jdoIsNew()
     {
          StateManager sm = jdoStateManager;
          if(sm == null)
               return false;
          else
               return sm.isNew(this);
     }

     public final boolean jdoIsDirty()
     {
          StateManager sm = jdoStateManager;
          if(sm == null)
               return false;
          else
               return sm.isDirty(this);
     }

     public final boolean jdoIsDeleted()
     {
          StateManager sm = jdoStateManager;
          if(sm == null)
               return false;
          else
               return sm.isDeleted(this);
     }

     public final Object jdoGetObjectId()
     {
          StateManager sm = jdoStateManager;
          return sm == null ? null : sm.getObjectId(this);
     }
     
     public final Object jdoGetTransactionalObjectId()
     {
          StateManager sm = jdoStateManager;
          return sm == null ? null : sm.getTransactionalObjectId(this);
     }

     public final PersistenceManager jdoGetPersistenceManager()
     {
          StateManager sm = jdoStateManager;
          return sm == null ? null : sm.getPersistenceManager(this);
     }

     public final synchronized void jdoReplaceStateManager(StateManager sm)
     {
          // A first attachment takes the manager directly; afterwards the current manager chooses
          // the replacement. Synchronized so concurrent swaps do not interleave.
          if(jdoStateManager != null)
               jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
          else
               jdoStateManager = sm;
     }

     public final void jdoReplaceFlags()
     {
          StateManager sm = jdoStateManager;
          if(sm != null)
               jdoFlags = sm.replacingFlags(this);
     }

     public final void jdoMakeDirty(String fieldName)
     {
          StateManager sm = jdoStateManager;
          if(sm != null)
               sm.makeDirty(this, fieldName);
     }

     public final void jdoProvideFields(int[] indices)
     {
          // Indices run in array order; an invalid one throws and stops the rest.
          for(int i : indices)
               jdoProvideField(i);
     }

     public final void jdoReplaceFields(int[] indices)
     {
          for(int i : indices)
               jdoReplaceField(i);
     }

     /**
      * No field is a key field, so nothing moves between the instance and an identity object, and
      * the no-argument jdoNewObjectIdInstance returns null.
      */
     public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier objectidfieldsupplier, Object obj)
     {
     }

     public void jdoCopyKeyFieldsToObjectId(Object obj)
     {
     }

     public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer objectidfieldconsumer, Object obj)
     {
     }

     public Object jdoNewObjectIdInstance()
     {
          return null;
     }

     /**
      * The string is parsed as an ObjectDB OID.
      */
     // JDO 2 and later ask for these two as well: the version comes from the state manager,
     // and an instance is never detached.
     public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

     public boolean jdoIsDetached() { return false; }

     public Object jdoNewObjectIdInstance(Object fieldName) {
          // Any argument that is not a String throws ClassCastException at the cast.
          return OID.valueOf((String) fieldName);
     }
     
     static 
     {
          try
          {
               // The field name, type and flag arrays above are already set, since static
               // initializers run in text order.
               jdoInheritedFieldCount = 0;
               jdoPersistenceCapableSuperclass = null;
     // Registers the metadata and a prototype instance with JDOImplHelper; failure to find this
     // class becomes NoClassDefFoundError.
     JDOImplHelper.registerClass(Class.forName("com.caltavel.security.acl.AclEntry"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new AclEntry());
          }
          catch(ClassNotFoundException e)
          {
               throw new NoClassDefFoundError(e.getMessage());
          }
     }

}
