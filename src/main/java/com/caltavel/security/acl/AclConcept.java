/*
 * Holds a principal described by an id, a name and a type string, and makes it storable through
 * JDO and serializable as a Java object. The constructor and public getters never touch the fields
 * directly; they go through static jdoGet/jdoSet accessors. Once a StateManager is attached and
 * jdoFlags call for it, those accessors ask the manager to load or record each field. The manager
 * in turn moves raw values by field number through jdoProvideField and jdoReplaceField, where 0, 1
 * and 2 are id, name and type. The static block registers this field metadata and a prototype
 * instance with JDOImplHelper when the class loads.
 */
package com.caltavel.security.acl;

import com.caltavel.security.Principal;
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

public class AclConcept implements Principal, Externalizable, PersistenceCapable {
	/**
	 * serialVersionUID covers default serialization, while localSerialVersionUID is the leading
	 * long that writeExternal writes and readExternal reads past.
	 */
	static final long serialVersionUID = 1L;
	static final long localSerialVersionUID = 1L;
	
	/**
	 * Outside the JDO methods below, these fields are read and written only through the
	 * jdoGet/jdoSet accessors, so an attached state manager sees each access.
	 */
	String id;
	String name;
	String type;
	
	/**
	 * Creates a new AclConcept
	 */
     public AclConcept() { }

	/**
	 * Creates a new AclConcept
	 * 
	 * @param conceptID
	 * @param name
	 * @param type
	 */
     public AclConcept(String conceptID, String name, String type) {
          // A new instance has no state manager and flags 0, so these setters just assign the
          // fields.
          jdoSetid(this, conceptID);
          jdoSetname(this, name);
          jdoSettype(this, type);
     }
     
     /**
	 * Returns the ID of the AclConcept
	 * 
	 * @return the ID of the concept
	 */
     public String getID() {
          return jdoGetid(this);
     }
     
     /**
      * Returns the name of the AclConcept
      * 
      * @return the name of the concept
      */
     public String getName() {
          return jdoGetname(this);
     }
     
     /**
      * Returns the type of the AclConcept
      * 
      * @return The type of the concept
      */
     public String getType() {
          return jdoGettype(this);
     }
     
     @Override
     public boolean equals(Object obj) {
          // Any Principal matches when its ID equals this id, and a String matches when it is the
          // id itself; for example new AclConcept("g7", "Staff", "group") equals "g7". Name and
          // type play no part.
          if (obj instanceof Principal) {
               Principal p = (Principal)obj;
               return p.getID().equals(jdoGetid(this));
          } else if (obj instanceof String) {
               String s = (String)obj;
               return s.equals(jdoGetid(this));
          }
          else
               return false;
     }
	
     public String toString(){
          // For type "group", id "g7" and name "Staff" the result is "group [id=g7, name=Staff]".
          StringBuffer buffer = new StringBuffer();

          buffer.append(jdoGettype(this))
          .append(" [id=")
          .append(jdoGetid(this))
          .append(", name=")
          .append(jdoGetname(this))
          .append("]");

          return buffer.toString();
     }
     
     public int hashCode() {
          // Hashes on the id alone, as equals compares ids only; a null id makes this throw
          // NullPointerException.
          return jdoGetid(this).hashCode();
     }

     public void writeExternal(ObjectOutput out) throws IOException {
          // Order is version, id, name, type, and readExternal must read them back in that order.
          // writeUTF throws NullPointerException for a null string, so all three fields must be
          // set.
          out.writeLong(localSerialVersionUID);
          out.writeUTF(jdoGetid(this));
          out.writeUTF(jdoGetname(this));
          out.writeUTF(jdoGettype(this));
     }

     public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
          // The version long is read only to move past it; its value is not checked.
          in.readLong();
          jdoSetid(this, in.readUTF());
          jdoSetname(this, in.readUTF());
          jdoSettype(this, in.readUTF());
     }
     

     // PersistenceCapable implementation

     protected transient StateManager jdoStateManager;
     /**
      * Consulted by the static accessors: 0 lets reads and writes use the field directly, -1 lets
      * only reads through, and 1, set by jdoNewInstance, sends reads to the manager.
      */
     protected transient byte jdoFlags;
     /**
      * Offset added to every relative field number; 0 because there is no persistent superclass,
      * so absolute and relative numbers match.
      */
     private static final int jdoInheritedFieldCount;
     /**
      * The three arrays are parallel and indexed by field number, which fixes id as 0, name as 1
      * and type as 2 for every switch below.
      */
     private static final String jdoFieldNames[] = { "id", "name", "type" };
     private static final Class jdoFieldTypes[] = { String.class, String.class, String.class };
     /**
      * 5 is CHECK_READ plus CHECK_WRITE from PersistenceCapable, which is why the accessors look
      * at jdoFlags before asking the manager.
      */
     private static final byte jdoFieldFlags[] = { 5, 5, 5 };
     private static final Class jdoPersistenceCapableSuperclass;

     /**
      *
      * @see javax.jdo.spi.PersistenceCapable#jdoNewInstance(javax.jdo.spi.StateManager)
      */
     public PersistenceCapable jdoNewInstance(StateManager stateManager)
     {
          // The new instance is bound to the given manager with flags 1, so the first read of each
          // field asks the manager to load it.
          AclConcept instance = new AclConcept();
          instance.jdoStateManager = stateManager;
          instance.jdoFlags = 1;
          return instance;
     }

     public PersistenceCapable jdoNewInstance(StateManager stateManager, Object obj)
     {
          // Same as the one-argument form; the second argument is not read.
          AclConcept instance = new AclConcept();
          instance.jdoStateManager = stateManager;
          instance.jdoFlags = 1;
          return instance;
     }

     public void jdoCopyFields(Object obj, int indexes[])
     {
          // Copying needs both instances to share one non-null state manager; otherwise
          // IllegalArgumentException is thrown before any field is copied.
          if(jdoStateManager == null)
               throw new IllegalArgumentException();

          AclConcept copy = (AclConcept)obj;
          if(jdoStateManager != copy.jdoStateManager)
               throw new IllegalArgumentException();
          
          for(int field : indexes)
          {
               jdoCopyField(copy, field);
          }
     }

     protected final void jdoCopyField(AclConcept obj, int index)
     {
          // Any number other than 0, 1 or 2 throws IllegalArgumentException, so a bad index stops
          // jdoCopyFields partway with earlier fields already copied.
          switch(index - jdoInheritedFieldCount)
          {
          default:
               throw new IllegalArgumentException();

          case 0:
               id = obj.id;
               break;

          case 1:
               name = obj.name;
               break;
          case 2:
               type = obj.type;
          }
     }

     private void writeObject(ObjectOutputStream out)
               throws IOException
               {
          // Lets an attached manager prepare the instance before the non-transient fields are
          // written; jdoStateManager and jdoFlags are transient and not written.
          jdoPreSerialize();
          out.defaultWriteObject();
               }

     protected static int jdoGetManagedFieldCount()
     {
          return 3;
     }

     static final String jdoGetid(AclConcept instance)
     {
          // Flags 0 or -1 return the field as is. Otherwise, with no manager or an already loaded
          // field, the field is still returned. Only an unloaded field goes to getStringField,
          // which gets the current value and returns the one to use.
          if(instance.jdoFlags <= 0)
               return instance.id;
          StateManager sm;
          if((sm = instance.jdoStateManager) == null)
               return instance.id;
          int fieldNumber = jdoInheritedFieldCount + 0;
          if(sm.isLoaded(instance, fieldNumber))
               return instance.id;
          else
               return sm.getStringField(instance, fieldNumber, instance.id);
     }

     static final void jdoSetid(AclConcept instance, String value)
     {
          // Flags 0 or no manager means a plain assignment. Otherwise the manager gets the field
          // number, the old value read through jdoGetid (which may load it) and the new value, and
          // decides what to store. With flags -1 a read is direct but a write still reaches the
          // manager.
          if(instance.jdoFlags == 0 || instance.jdoStateManager == null)
               instance.id = value;
          else
               instance.jdoStateManager.setStringField(instance, jdoInheritedFieldCount + 0, jdoGetid(instance), value);
     }

     static final String jdoGetname(AclConcept instance)
     {
          if(instance.jdoFlags <= 0)
               return instance.name;
          StateManager sm;
          if((sm = instance.jdoStateManager) == null)
               return instance.name;
          int fieldNumber = jdoInheritedFieldCount + 1;
          if(sm.isLoaded(instance, fieldNumber))
               return instance.name;
          else
               return sm.getStringField(instance, fieldNumber, instance.name);
     }

     static final void jdoSetname(AclConcept instance, String value)
     {
          if(instance.jdoFlags == 0 || instance.jdoStateManager == null)
               instance.name = value;
          else
               instance.jdoStateManager.setStringField(instance, jdoInheritedFieldCount + 1, jdoGetname(instance), value);
     }
     
     static final String jdoGettype(AclConcept instance)
     {
          if(instance.jdoFlags <= 0)
               return instance.type;
          StateManager sm;
          if((sm = instance.jdoStateManager) == null)
               return instance.type;
          int fieldNumber = jdoInheritedFieldCount + 2;
          if(sm.isLoaded(instance, fieldNumber))
               return instance.type;
          else
               return sm.getStringField(instance, fieldNumber, instance.type);
     }

     static final void jdoSettype(AclConcept instance, String value)
     {
          if(instance.jdoFlags == 0 || instance.jdoStateManager == null)
               instance.type = value;
          else
               instance.jdoStateManager.setStringField(instance, jdoInheritedFieldCount + 2, jdoGettype(instance), value);
     }

     /**
      * The state manager calls this to push values into the fields, for example on load; a manager
      * must be attached, and an index outside 0 to 2 throws IllegalArgumentException.
      */
     public void jdoReplaceField(int index)
     {
          switch(index - jdoInheritedFieldCount)
          {
          default:
               throw new IllegalArgumentException();

          case 0:
               id = jdoStateManager.replacingStringField(this, index);
               break;

          case 1:
               name = jdoStateManager.replacingStringField(this, index);
               break;
          
          case 2:
               type = jdoStateManager.replacingStringField(this, index);
          }
     }

     /**
      * Hands the raw field value to the manager, skipping the load checks in the accessors.
      */
     public void jdoProvideField(int index)
     {
          switch(index - jdoInheritedFieldCount)
          {
          default:
               throw new IllegalArgumentException();

          case 0:
               jdoStateManager.providedStringField(this, index, id);
               break;

          case 1:
               jdoStateManager.providedStringField(this, index, name);
               break;
          case 2:
               jdoStateManager.providedStringField(this, index, type);
          }
     }

     protected Object clone() throws CloneNotSupportedException
     {
          Object o;
          // Object.clone copies the manager and flags too, so both are reset; the clone is
          // transient and its accessors use fields directly.
          o = super.clone();
          if(o instanceof AclConcept)
          {
               ((AclConcept)o).jdoStateManager = null;
               ((AclConcept)o).jdoFlags = 0;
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
          // With no state manager the instance is transient, so these status queries answer false
          // and the identity queries below answer null.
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
          // A first attachment takes the manager as given; after that the current manager decides
          // through replacingStateManager. Synchronized so two threads cannot swap managers at
          // once.
          if(jdoStateManager != null)
               jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
          else
               jdoStateManager = sm;
     }

     public final void jdoReplaceFlags()
     {
          // The manager sets the flags the accessors consult; with no manager they stay as they
          // are.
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
          // Indices are handled in array order; an invalid one throws and leaves the rest
          // unprocessed.
          for(int i : indices)
               jdoProvideField(i);
     }

     public final void jdoReplaceFields(int[] indices)
     {
          for(int i : indices)
               jdoReplaceField(i);
     }

     /**
      * No field is treated as a key field, so nothing moves between the instance and an identity
      * object, and the no-argument jdoNewObjectIdInstance gives null.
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
               // Static initializers run in text order, so the name, type and flag arrays above
               // already hold their values when registerClass reads them.
               jdoInheritedFieldCount = 0;
               jdoPersistenceCapableSuperclass = null;
     // Registers the metadata with a prototype instance whose jdoNewInstance the JDO helper can
     // call; a ClassNotFoundException here becomes NoClassDefFoundError.
     JDOImplHelper.registerClass(Class.forName("com.caltavel.security.acl.AclConcept"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new AclConcept());
          }
          catch(ClassNotFoundException e)
          {
               throw new NoClassDefFoundError(e.getMessage());
          }
     }
}
