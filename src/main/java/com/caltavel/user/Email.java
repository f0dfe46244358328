/*
 * Holds one email contact as a persistable ContactInfo. The address lives in the contactData map
 * under ACCT_ADDRESS, a duplicate-free list of property names records its kinds, and type defaults
 * to "EMAIL". Every read or write of these three fields goes through static jdoGet/jdoSet
 * accessors, which use the plain field when no StateManager is attached and otherwise let the JDO
 * StateManager supply or record the value. The StateManager drives persistence through
 * jdoReplaceField, jdoProvideField and jdoCopyFields, which turn a global field number into a
 * local one by subtracting ContactInfo's managed field count.
 */
package com.caltavel.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Represents an Email contact (e.g., an Internet email)
 *
 */
public class Email extends ContactInfo implements PersistenceCapable
{
  private static final long serialVersionUID = 1L;
  private static final long localSerialVersionUID = 1L;
  /**
   * Property that the one-argument constructor adds to every Email, and so the two-argument one
   * does too.
   */
  public static final String INTERNET = "INTERNET";
  /**
   * Account type
   */
  public static final String ACCT_TYPE = "ACCT_TYPE";
  /**
   * Account description
   */
  public static final String ACCT_DESCRIPTION = "ACCT_DESCRIPTION";
  /**
   * Key names for contactData entries; within this class only ACCT_ADDRESS is written or read.
   */
  public static final String ACCT_FULL_NAME = "ACCT_FULL_NAME";
  public static final String ACCT_ADDRESS = "ACCT_ADDRESS";
  public static final String ACCT_INCOMING_MAIL_SERVER = "ACCT_INCOMING_MAIL_SERVER";
  public static final String ACCT_USER_NAME = "ACCT_USER_NAME";
  public static final String ACCT_PASSWORD = "ACCT_PASSWORD";

  /**
   * Names for outgoing-mail settings; nothing in this class reads or writes them.
   */
  public static final String SMTP_NAME = "SMTP_NAME";
  public static final String SMTP_PORT = "SMTP_PORT";
  public static final String SMTP_AUTH_TYPE = "SMTP_AUTH_TYPE";
  public static final String SMTP_USE_SSL = "SMTP_USE_SSL";
  public static final String SMTP_USER_NAME = "SMTP_USER_NAME";
  public static final String SMTP_PASSWORD = "SMTP_PASSWORD";

  /**
   * The three persistent fields are numbered 0 contactData, 1 properties, 2 type, after
   * ContactInfo's fields; that order must hold in every table and switch below.
   */
  private String type;
  private ArrayList properties;
  private Map contactData;

  /**
   * Order matters: the map must exist before the address is put into it, and the list before
   * addProperty runs, since both accessors return the current field.
   */
  public Email(String address)
  {
    jdoSettype(this, "EMAIL");
    jdoSetcontactData(this, new HashMap(1));
    jdoGetcontactData(this).put(ACCT_ADDRESS, address);
    jdoSetproperties(this, new ArrayList(1));
    addProperty(INTERNET);
  }

  /**
   * Adds type after INTERNET, e.g. new Email(a, "WORK") has properties [INTERNET, WORK]; passing
   * INTERNET again leaves one entry because addProperty skips duplicates.
   */
  public Email(String address, String type)
  {
    this(address);
    addProperty(type);
  }

  /**
   * Reads the address out of contactData, so it is null if a map set through setContactData lacks
   * ACCT_ADDRESS.
   */
  public String getID()
  {
    return (String)jdoGetcontactData(this).get(ACCT_ADDRESS);
  }

  public void setID(String newID)
  {
  }

  public String getContactType()
  {
    return jdoGettype(this);
  }

  public void setContactType(String newType)
  {
    jdoSettype(this, newType);
  }

  public Map getContactData()
  {
    return jdoGetcontactData(this);
  }

  /**
   * Replaces the whole map, so the ID then comes from the new map's ACCT_ADDRESS entry.
   */
  public void setContactData(Map newContactData)
  {
    jdoSetcontactData(this, newContactData);
  }

  /**
   * contains uses equals to keep the list free of duplicates; insertion order is kept.
   */
  public void addProperty(String propertyName)
  {
    if (!jdoGetproperties(this).contains(propertyName))
      jdoGetproperties(this).add(propertyName);
  }

  /**
   * Returns the stored list with no copy made here, so additions made through it skip the
   * duplicate check in addProperty.
   */
  public List getProperties()
  {
    return jdoGetproperties(this);
  }

  /**
   * Removes the first matching entry, which addProperty keeps unique; an absent name is ignored.
   */
  public void removeProperty(String propertyName)
  {
    jdoGetproperties(this).remove(propertyName);
  }

  // Override Object methods
  public int hashCode()
  {
    // Hashes the address, in line with equals, which compares by ID.
    return getID().hashCode();
  }

  /**
   * Matches any Contact with the same ID or a String equal to the address, e.g. new
   * Email("x@y").equals("x@y") is true; anything else, null included, is unequal.
   */
  public boolean equals(Object other)
  {
    if (other instanceof Contact)
    {
      Contact otherContact = (Contact)other;
      return otherContact.getID().equals(getID());
    }

    if (other instanceof String)
    {
      String otherString = (String)other;
      return otherString.equals(getID());
    }

    return false;
  }



      ///////////////////////////////////////////////////////////////
      // JPOX WRAPPER CODE
      ///////////////////////////////////////////////////////////////

   			protected Email()
		{
		//This code is intentionally empty.
		}
		/**
		 * Builds a blank Email through the empty protected constructor, so all three fields start
		 * null, then attaches the given StateManager to fill them; jdoFlags 1 makes the type
		 * accessors consult that manager.
		 */
		@Override
		public PersistenceCapable jdoNewInstance(StateManager jdoStateManager)
		{
			Email result = new Email();
			result.jdoStateManager = jdoStateManager;
			result.jdoFlags = 1;
			return result;
		}

		/**
		 * Does the same as the one-argument form; obj is not read here.
		 */
		@Override
		public PersistenceCapable jdoNewInstance(StateManager jdoStateManager, Object obj)
		{
			Email result = new Email();
			result.jdoStateManager = jdoStateManager;
			result.jdoFlags = 1;
			return result;
		}

		/**
		 * Copies the listed fields from another Email by reference; both must share one non-null
		 * StateManager, or IllegalArgumentException is thrown before anything is copied.
		 */
		@Override
		public void jdoCopyFields(Object obj, int[] indices)
		{
			if (jdoStateManager == null)
			{
				throw new IllegalArgumentException();
			}
			Email sourceEntity = (Email) obj;
			if (jdoStateManager != sourceEntity.jdoStateManager)
			{
				throw new IllegalArgumentException();
			}
			for (int field : indices)
			{
				jdoCopyField(sourceEntity, field);
			}
		}

		/**
		 * Subtracts the inherited count to get a local index; any result outside 0 to 2, including
		 * negative ones for ContactInfo's fields, goes to the superclass with the original number.
		 */
		protected final void jdoCopyField(Email sourceEntity, int fieldIdx)
		{
			switch (fieldIdx - jdoInheritedFieldCount)
			{
				case 0:
				{
					contactData = sourceEntity.contactData;
					return;
				}
				case 1:
				{
					properties = sourceEntity.properties;
					return;
				}
				case 2:
				{
					type = sourceEntity.type;
					return;
				}
				default:
				{
					super.jdoCopyField(sourceEntity, fieldIdx);
					return;
				}
			}
		}

		/**
		 * Total fields this class and its ancestors manage, used as the offset by subclasses; e.g.
		 * if ContactInfo reports 2, Email's fields are numbered 2, 3 and 4 and this returns 5.
		 */
		protected static int jdoGetManagedFieldCount()
		{
			return 3 + ContactInfo.jdoGetManagedFieldCount();
		}

		//(index = 0)
		private static final Map jdoGetcontactData(Email objPC)
		{
			// With no StateManager the field is read directly; otherwise a loaded field is read
			// directly and an unloaded one comes from getObjectField, which is given the current
			// value as fallback.
			StateManager stateManager;
			if ((stateManager = objPC.jdoStateManager) == null)
			{
				return objPC.contactData;
			}

			final int FIELD_ID = 0 + jdoInheritedFieldCount;

			if (stateManager.isLoaded(objPC, FIELD_ID))
			{
				return objPC.contactData;
			}
			else
			{
				return (Map) stateManager.getObjectField(objPC, FIELD_ID, objPC.contactData);
			}
		}

		/**
		 * When attached, the StateManager records the change and is passed the old value read
		 * through jdoGetcontactData, which may load it first; unattached, the field is simply
		 * assigned.
		 */
		private static final void jdoSetcontactData(Email objPC, Map contactData)
		{
			if (objPC.jdoStateManager != null)
			{
				final int FIELD_ID = 0 + jdoInheritedFieldCount;
				objPC.jdoStateManager.setObjectField(objPC, FIELD_ID, jdoGetcontactData(objPC), contactData);
			}
			else
			{
				objPC.contactData = contactData;
			}
		}

		//(index = 1)
		private static final ArrayList jdoGetproperties(Email objPC)
		{
			// Same read path as contactData, at local index 1.
			StateManager stateManager;
			if ((stateManager = objPC.jdoStateManager) == null)
			{
				return objPC.properties;
			}

			final int FIELD_ID = 1 + jdoInheritedFieldCount;

			if (stateManager.isLoaded(objPC, FIELD_ID))
			{
				return objPC.properties;
			}
			else
			{
				return (ArrayList) stateManager.getObjectField(objPC, FIELD_ID, objPC.properties);
			}
		}

		/**
		 * Same write path as contactData, at local index 1.
		 */
		private static final void jdoSetproperties(Email objPC, ArrayList properties)
		{
			if (objPC.jdoStateManager != null)
			{
				final int FIELD_ID = 1 + jdoInheritedFieldCount;
				objPC.jdoStateManager.setObjectField(objPC, FIELD_ID, jdoGetproperties(objPC), properties);
			}
			else
			{
				objPC.properties = properties;
			}
		}

		//(index = 2)
		private static final String jdoGettype(Email objPC)
		{
			// Unlike the two collection fields, type is read straight from the field while
			// jdoFlags is zero or negative, even with a StateManager attached.
			if (objPC.jdoFlags <= 0)
			{
				return objPC.type;
			}
			StateManager stateManager;
			if ((stateManager = objPC.jdoStateManager) == null)
			{
				return objPC.type;
			}

			final int FIELD_ID = 2 + jdoInheritedFieldCount;

			if (stateManager.isLoaded(objPC, FIELD_ID))
			{
				return objPC.type;
			}
			else
			{
				return stateManager.getStringField(objPC, FIELD_ID, objPC.type);
			}
		}

		private static final void jdoSettype(Email objPC, String type)
		{
			// Goes through the StateManager only when jdoFlags is nonzero and a manager is
			// attached; otherwise, as in the constructors of an unattached object, the field is
			// assigned.
			if (objPC.jdoFlags != 0 && objPC.jdoStateManager != null)
			{
				final int FIELD_ID = 2 + jdoInheritedFieldCount;
				objPC.jdoStateManager.setStringField(objPC, FIELD_ID, jdoGettype(objPC), type);
			}
			else
			{
				objPC.type = type;
			}
		}

	/**
	 * Called by the StateManager to load a field: numbers below the inherited count go to
	 * ContactInfo, local indexes 0 to 2 take the value the manager supplies, and anything higher
	 * throws IllegalArgumentException.
	 */
	public void jdoReplaceField(final int fieldNo)
	{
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
				this.contactData = (java.util.Map) this.jdoStateManager.replacingObjectField(this, fieldNo);
				return;
			}
			case 1:
			{
				this.properties = (java.util.ArrayList) this.jdoStateManager.replacingObjectField(this, fieldNo);
				return;
			}
			case 2:
			{
				this.type = this.jdoStateManager.replacingStringField(this, fieldNo);
				return;
			}
			default:
			{
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Reverse of jdoReplaceField: hands each raw field value to the StateManager, with the same
	 * index mapping and the same error for unknown numbers.
	 */
	public void jdoProvideField(final int fieldNo)
	{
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
				this.jdoStateManager.providedObjectField(this, fieldNo, this.contactData);
				return;
			}
			case 1:
			{
				this.jdoStateManager.providedObjectField(this, fieldNo, this.properties);
				return;
			}
			case 2:
			{
				this.jdoStateManager.providedStringField(this, fieldNo, this.type);
				return;
			}
			default:
			{
				throw new IllegalArgumentException();
			}
		}
	}

  //JDO GLOBALS
  private static final int jdoInheritedFieldCount;

  /**
   * Sets the offset every accessor adds before any field number is computed, and loads ContactInfo
   * by name, turning a missing class into NoClassDefFoundError.
   */
  static
	{
		try
		{
			jdoInheritedFieldCount = com.caltavel.user.ContactInfo.jdoGetManagedFieldCount();
			jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.user.ContactInfo");
		}
		catch (final ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Order here fixes the local indexes and must match jdoFieldTypes, jdoFieldFlags and every
	 * switch above.
	 */
	private static final String[] jdoFieldNames =
	{
		"contactData",
		"properties",
		"type",
	};

	private static final Class[] jdoFieldTypes = createJdoFieldTypes();

	private static final Class[] createJdoFieldTypes()
	{
		try
		{
			return new Class[]
			{
				Class.forName("java.util.Map"),
				Class.forName("java.util.ArrayList"),
				Class.forName("java.lang.String"),
			};
		}
		catch (final ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * One flag byte per field, in jdoFieldNames order.
	 */
	private static final byte[] jdoFieldFlags =
	{
		(byte) 10,
		(byte) 10,
		(byte) 5,
	};

	private static final Class jdoPersistenceCapableSuperclass;

	/**
	 * Placed after the field tables so they and the superclass from the first static block are all
	 * set when the class is registered with JDOImplHelper, together with a prototype from the
	 * protected constructor.
	 */
	static
	{
		JDOImplHelper.registerClass(
			com.caltavel.user.Email.class,
			jdoFieldNames,
			jdoFieldTypes,
			jdoFieldFlags,
			jdoPersistenceCapableSuperclass,
			new com.caltavel.user.Email());
	}
  
      ///////////////////////////////////////////////////////////////
      // JPOX WRAPPER CODE
      ///////////////////////////////////////////////////////////////
}
