/*
 * Models a group of users as a persistable User with its own id, type, Name, description and user
 * list; init presets type to "GROUP" and an empty list. Each field is read and written only
 * through static jdoGet/jdoSet accessors, which use the field directly when no StateManager is
 * attached and otherwise route through the JDO StateManager by field number. Two serialized forms
 * exist: default serialization through writeObject, and a writeExternal/readExternal pair whose
 * read must mirror the write order of version, id, type, description, name and users. Static
 * tables at the end register the five fields with JDOImplHelper at class load.
 */
package com.caltavel.user;

import com.caltavel.util.SerializableUtility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Represents an group
 * 
 */
public class Group extends User implements PersistenceCapable
{
	  private static final long serialVersionUID = 1L;
	  /**
	   * Written first by writeExternal; readExternal reads and discards it.
	   */
	  private static final long localSerialVersionUID = 1L;
  /**
   * The private id of the group
   */
  private String id;
  /**
   * The type of group
   */
  private String type;
  /**
   * The name of the group
   */
  private Name name;
  /**
   * The description of the group
   */
  private String description;
  /**
   * List of users belonging to this group
   */
  private List users; // Implemented as ArrayList

  /**
   * The default constructor
   */
  public Group()
  {
    // init runs first so the list and type exist; the empty Name gives getFormattedName a Name to
    // call on a default-built group.
    init();
    jdoSetname(this,new Name()); // Constructs empty name
  }

	// To expedite serialization
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		// jdoPreSerialize runs before defaultWriteObject writes the fields, so its effects are in
		// place when they are written.
		jdoPreSerialize();
		stream.defaultWriteObject();
	}

  /**
   * Constructs a new group using the specified name and id
   * 
   * @param newName the name for the group
   * @param newID the private id for the group
   */
  public Group(Name newName, String newID)
  {
    // Unlike the default constructor this takes the name as given, so a null newName leaves
    // getFormattedName with no Name to call.
    init();
    jdoSetname(this,newName);
    jdoSetid(this,newID);
  }

  /**
   * Initializes the group object
   */
  protected void init()
  {
    // Both constructors call this first, so every new Group starts with an empty ArrayList of
    // users and type GROUP before name or id is set.
    jdoSetusers(this,new ArrayList());
    jdoSettype(this,"GROUP");
  }

  /**
   * Gets the description for this group
   * 
   */
  public String getDescription()
  {
    return jdoGetdescription(this);
  }

  /**
   * Gets the users associated with this group
   * 
   */
  public List getUsers()
  {
    // Returns the stored list with no copy made here, so changes made to it change this group's
    // members.
    return jdoGetusers(this);
  }

  /**
   * Gets the private id for this group
   * 
   */
  public String getID()
  {
    return jdoGetid(this);
  }
  
  /**
   * Gets the public id for this group
   * 
   */
  public String getPublicID()
  {
    // Returns a fixed explanatory string rather than an ID; setPublicID below discards its
    // argument.
    return "Group public id not supported.";
  }

  public void setPublicID(String newPublicID) {}

  public String getType()
  {
    return jdoGettype(this);
  }

  public void setType(String newType)
  {
    jdoSettype(this,newType);
  }

  // Delegate this to the name
  public String getFormattedName()
  {
    // The Name does all the formatting; the group adds nothing.
    return jdoGetname(this).getFormattedName();
  }

  /**
   * Sets the list of users in this group
   * 
   * @param newUsers the list of users
   */
  public void setUsers(List newUsers)
  {
    // The list is stored as given, so a null here makes getUsers return null.
    jdoSetusers(this,newUsers);
  }

  /**
   * Sets the private id for this group
   * 
   * @param id the id
   */
  public void setID(String id)
  {
    jdoSetid(this,id);
  }

  /**
   * Sets the description for this group
   * 
   * @param newDescription the description
   */
  public void setDescription(String newDescription)
  {
    jdoSetdescription(this,newDescription);
  }

  // Externalization methods

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The version long comes first; readExternal reads it back but does not compare it.
    out.writeLong(localSerialVersionUID);
    // Write id, type, description, name and users
    out.writeUTF(jdoGetid(this));
    // writeUTF does not accept null, so id and type must be set before the group is
    // externalized; a description never set is written as an empty one.
    out.writeUTF(jdoGettype(this));
    out.writeUTF(jdoGetdescription(this) == null ? "" : jdoGetdescription(this));
    // Name goes through writeObject, so it must be serializable by the stream's rules.
    out.writeObject(jdoGetname(this));
    // readExternal reads this back with the matching SerializableUtility.readCollection.
    SerializableUtility.writeCollection(out,jdoGetusers(this));
  }

  /**
   * Reads in exactly the writeExternal order; a group written with no description comes back with
   * "" rather than null.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    in.readLong(); // Version
    jdoSetid(this,in.readUTF());
    jdoSettype(this,in.readUTF());
    jdoSetdescription(this,in.readUTF());
    jdoSetname(this,((Name) in.readObject()));

    try
    {
      // The collection rebuilt by readCollection must be an ArrayList, or this cast throws
      // ClassCastException.
      jdoSetusers(this,(ArrayList) SerializableUtility.readCollection(in));    
    }
    catch (InstantiationException e)
    {
      // On either failure the trace is printed and users keeps the value it held before this call.
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
  }



 /**
 * Wrapper Code begin
 */

			@Override
			public PersistenceCapable jdoNewInstance(StateManager jdoStateManager)
			{
				// new Group() runs init and sets the empty Name while no StateManager is attached,
				// so those defaults go straight into the fields; the manager attached afterwards,
				// with jdoFlags 1, governs later access.
				Group result = new Group();
				result.jdoStateManager = jdoStateManager;
				result.jdoFlags = 1;
				return result;
			}
			
			@Override
			public PersistenceCapable jdoNewInstance(StateManager jdoStateManager, Object obj)
			{
				// obj is not read; the result matches the one-argument form.
				Group result = new Group();
				result.jdoStateManager = jdoStateManager;
				result.jdoFlags = 1;
				return result;
			}
			
			@Override
			public void jdoCopyFields(Object obj, int[] indices)
			{
				// Requires this group and the source to share one non-null StateManager, else
				// IllegalArgumentException; fields are then copied by reference, so both groups
				// share the same Name and user list objects.
				if (jdoStateManager == null)
				{
					throw new IllegalArgumentException();
				}
				Group sourceEntity = (Group) obj;
				if (jdoStateManager != sourceEntity.jdoStateManager)
				{
					throw new IllegalArgumentException();
				}
				for (int field : indices)
				{
					jdoCopyField(sourceEntity, field);
				}
			}
			
			protected final void jdoCopyField(Group sourceEntity, int fieldIdx)
			{
				// Local indexes 0 to 4 follow the table order description, id, name, type, users;
				// others, including negative ones for User's fields, go to the superclass.
				switch (fieldIdx - jdoInheritedFieldCount)
				{
					case 0:
					{
						description = sourceEntity.description;
						return;
					}
					case 1:
					{
						id = sourceEntity.id;
						return;
					}
					case 2:
					{
						name = sourceEntity.name;
						return;
					}
					case 3:
					{
						type = sourceEntity.type;
						return;
					}
					case 4:
					{
						users = sourceEntity.users;
						return;
					}
					default:
					{
						super.jdoCopyField(sourceEntity, fieldIdx);
						return;
					}
				}
			}
	
			
		protected static int jdoGetManagedFieldCount()
		{
			// Five own fields on top of User's; e.g. if User manages 6, Group's fields are
			// numbered 6 to 10 and this returns 11.
			return 5 + User.jdoGetManagedFieldCount();
		}
		
		//region getFields    
    
		//(index = 0)
		private static final String jdoGetdescription(Group objPC)
		{
			// String fields bypass the StateManager while jdoFlags is zero or negative; otherwise
			// a loaded field is read directly and an unloaded one comes from getStringField.
			if (objPC.jdoFlags <= 0)
			{
				return objPC.description;
			}
			StateManager stateManager;
			if ((stateManager = objPC.jdoStateManager) == null)
			{
				return objPC.description;
			}

			final int FIELD_ID = 0 + jdoInheritedFieldCount;

			if (stateManager.isLoaded(objPC, FIELD_ID))
			{
				return objPC.description;
			}
			else
			{
				return stateManager.getStringField(objPC, FIELD_ID, objPC.description);
			}
		}

		private static final void jdoSetdescription(Group objPC, String description)
		{
			// Routed through setStringField, with the old value read via jdoGetdescription, when
			// flags are nonzero and a manager is attached; assigned directly otherwise, which is
			// how the constructors set it on a fresh object.
			if (objPC.jdoFlags != 0 && objPC.jdoStateManager != null)
			{
				final int FIELD_ID = 0 + jdoInheritedFieldCount;
				objPC.jdoStateManager.setStringField(objPC, FIELD_ID, jdoGetdescription(objPC), description);
			}
			else
			{
				objPC.description = description;
			}
		}

		//(index = 1)
		private static final String jdoGetid(Group objPC)
		{
			// Same read path as description, at local index 1.
			if (objPC.jdoFlags <= 0)
			{
				return objPC.id;
			}
			StateManager stateManager;
			if ((stateManager = objPC.jdoStateManager) == null)
			{
				return objPC.id;
			}

			final int FIELD_ID = 1 + jdoInheritedFieldCount;

			if (stateManager.isLoaded(objPC, FIELD_ID))
			{
				return objPC.id;
			}
			else
			{
				return stateManager.getStringField(objPC, FIELD_ID, objPC.id);
			}
		}

		private static final void jdoSetid(Group objPC, String id)
		{
			// Same write rule as description, at local index 1.
			if (objPC.jdoFlags != 0 && objPC.jdoStateManager != null)
			{
				final int FIELD_ID = 1 + jdoInheritedFieldCount;
				objPC.jdoStateManager.setStringField(objPC, FIELD_ID, jdoGetid(objPC), id);
			}
			else
			{
				objPC.id = id;
			}
		}

		//(index = 2)
		private static final Name jdoGetname(Group objPC)
		{
			// Object fields skip the jdoFlags test: only an attached StateManager with the field
			// unloaded sends the read to getObjectField.
			StateManager stateManager;
			if ((stateManager = objPC.jdoStateManager) == null)
			{
				return objPC.name;
			}

			final int FIELD_ID = 2 + jdoInheritedFieldCount;

			if (stateManager.isLoaded(objPC, FIELD_ID))
			{
				return objPC.name;
			}
			else
			{
				return (Name) stateManager.getObjectField(objPC, FIELD_ID, objPC.name);
			}
		}

		private static final void jdoSetname(Group objPC, Name name)
		{
			// Any attached StateManager takes the write, whatever jdoFlags holds.
			if (objPC.jdoStateManager != null)
			{
				final int FIELD_ID = 2 + jdoInheritedFieldCount;
				objPC.jdoStateManager.setObjectField(objPC, FIELD_ID, jdoGetname(objPC), name);
			}
			else
			{
				objPC.name = name;
			}
		}
		
		//(index = 3)
		private static final String jdoGettype(Group objPC)
		{
			// Same read path as description, at local index 3.
			if (objPC.jdoFlags <= 0)
			{
				return objPC.type;
			}
			StateManager stateManager;
			if ((stateManager = objPC.jdoStateManager) == null)
			{
				return objPC.type;
			}

			final int FIELD_ID = 3 + jdoInheritedFieldCount;

			if (stateManager.isLoaded(objPC, FIELD_ID))
			{
				return objPC.type;
			}
			else
			{
				return stateManager.getStringField(objPC, FIELD_ID, objPC.type);
			}
		}

		private static final void jdoSettype(Group objPC, String type)
		{
			// Same write rule as description, at local index 3.
			if (objPC.jdoFlags != 0 && objPC.jdoStateManager != null)
			{
				final int FIELD_ID = 3 + jdoInheritedFieldCount;
				objPC.jdoStateManager.setStringField(objPC, FIELD_ID, jdoGettype(objPC), type);
			}
			else
			{
				objPC.type = type;
			}
		}
			
			
		//(index = 4)
		private static final List jdoGetusers(Group objPC)
		{
			// Same read path as name, at local index 4.
			StateManager stateManager;
			if ((stateManager = objPC.jdoStateManager) == null)
			{
				return objPC.users;
			}

			final int FIELD_ID = 4 + jdoInheritedFieldCount;

			if (stateManager.isLoaded(objPC, FIELD_ID))
			{
				return objPC.users;
			}
			else
			{
				return (List) stateManager.getObjectField(objPC, FIELD_ID, objPC.users);
			}
		}

		private static final void jdoSetusers(Group objPC, List users)
		{
			// Same write rule as name, at local index 4.
			if (objPC.jdoStateManager != null)
			{
				final int FIELD_ID = 4 + jdoInheritedFieldCount;
				objPC.jdoStateManager.setObjectField(objPC, FIELD_ID, jdoGetusers(objPC), users);
			}
			else
			{
				objPC.users = users;
			}
		}

//endregion

//region jdoReplaceField implementation

	public void jdoReplaceField(final int fieldNo)
	{
		// Numbers below User's count go to the superclass; local 0 to 4 take the manager's
		// replacing value for that type, cast for name and users; higher numbers throw
		// IllegalArgumentException.
		final int fieldIdx = fieldNo - jdoInheritedFieldCount;
		if (fieldIdx < 0)
		{
			super.jdoReplaceField(fieldNo);
			return;
		}
		switch (fieldIdx)
		{
			case 0:
			{
				this.description = this.jdoStateManager.replacingStringField(this, fieldNo);
				return;
			}
			case 1:
			{
				this.id = this.jdoStateManager.replacingStringField(this, fieldNo);
				return;
			}
			case 2:
			{
				this.name = (com.caltavel.user.Name) this.jdoStateManager.replacingObjectField(this, fieldNo);
				return;
			}
			case 3:
			{
				this.type = this.jdoStateManager.replacingStringField(this, fieldNo);
				return;
			}
			case 4:
			{
				this.users = (java.util.List) this.jdoStateManager.replacingObjectField(this, fieldNo);
				return;
			}
			default:
			{
				throw new IllegalArgumentException();
			}
		}
	}

	//endregion

	//region jdoProvideField implementation

	public void jdoProvideField(final int fieldNo)
	{
		// Mirrors jdoReplaceField, handing each raw field value to the matching provided method.
		final int fieldIdx = fieldNo - jdoInheritedFieldCount;
		if (fieldIdx < 0)
		{
			super.jdoProvideField(fieldNo);
			return;
		}
		switch (fieldIdx)
		{
			case 0:
			{
				this.jdoStateManager.providedStringField(this, fieldNo, this.description);
				return;
			}
			case 1:
			{
				this.jdoStateManager.providedStringField(this, fieldNo, this.id);
				return;
			}
			case 2:
			{
				this.jdoStateManager.providedObjectField(this, fieldNo, this.name);
				return;
			}
			case 3:
			{
				this.jdoStateManager.providedStringField(this, fieldNo, this.type);
				return;
			}
			case 4:
			{
				this.jdoStateManager.providedObjectField(this, fieldNo, this.users);
				return;
			}
			default:
			{
				throw new IllegalArgumentException();
			}
		}
	}

	//endregion
  
  
	  //JDO GLOBALS
	  private static final int jdoInheritedFieldCount;
	
	  /**
	   * Every field number adds jdoInheritedFieldCount, so this must be set before any accessor
	   * runs; a missing User class surfaces as NoClassDefFoundError.
	   */
	  static
		{
			try
			{
				jdoInheritedFieldCount = com.caltavel.user.User.jdoGetManagedFieldCount();
				jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.user.User");
			}
			catch (final ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
	
		/**
		 * Order defines local indexes 0 to 4 and must stay aligned with jdoFieldTypes,
		 * jdoFieldFlags and every switch above.
		 */
		private static final String[] jdoFieldNames =
		{
			"description",
			"id",
			"name",
			"type",
			"users",
		};
	
		private static final Class[] jdoFieldTypes = createJdoFieldTypes();
	
		private static final Class[] createJdoFieldTypes()
		{
			try
			{
				return new Class[]
				{
					Class.forName("java.lang.String"),
					Class.forName("java.lang.String"),
					Class.forName("com.caltavel.user.Name"),
					Class.forName("java.lang.String"),
					Class.forName("java.util.List"),
				};
			}
			catch (final ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
	
		/**
		 * One flag byte per field in jdoFieldNames order; the three string fields share one value,
		 * and name and users share another.
		 */
		private static final byte[] jdoFieldFlags =
		{
			(byte) 5,
			(byte) 5,
			(byte) 10,
			(byte) 5,
			(byte) 10,
		};
	
		private static final Class jdoPersistenceCapableSuperclass;
	
		static
		{
			// Comes after all the tables so none is null at registration; the prototype is a
			// default-built Group holding init's defaults and an empty Name.
			JDOImplHelper.registerClass(
				com.caltavel.user.Group.class,
				jdoFieldNames,
				jdoFieldTypes,
				jdoFieldFlags,
				jdoPersistenceCapableSuperclass,
				new com.caltavel.user.Group());
		}
  /**
   * Wrapper Code End
   */
}
