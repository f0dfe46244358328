/*
 * Stores one address entry as a persistent subclass of ContactInfo: an ID, a type string, a map of
 * its parts and a list of distinct property strings. Reads and writes go through private static
 * jdoGet/jdoSet helpers that use the raw field when no state manager is attached and otherwise
 * route through the state manager inherited from ContactInfo. Its four fields are numbered after
 * ContactInfo's fields, so the field-level callbacks subtract jdoInheritedFieldCount and hand
 * anything outside this class's range to the superclass. The static block computes that offset and
 * registers the field table.
 */
package com.caltavel.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class Address extends ContactInfo implements PersistenceCapable
{
  private static final long serialVersionUID = 1L;
  private static final long localSerialVersionUID = 1L;

  public static final String DOM = "DOM";
  public static final String PARCEL = "PARCEL";
  public static final String POSTAL = "POSTAL";
  public static final String INTL = "INTL";

  private String id;
  private String type;
  private Map contactData;
  private ArrayList properties;
  private static final int jdoInheritedFieldCount;
  private static final String[] jdoFieldNames;
  private static final Class[] jdoFieldTypes;
  private static final byte[] jdoFieldFlags;
  private static final Class jdoPersistenceCapableSuperclass;

  /**
   * Sets the type field to the fixed value "ADR" and stores the parts map as given. The location
   * and type arguments are recorded as properties, not in the type field. Because addProperty
   * skips duplicates, a location equal to the type leaves only one entry.
   */
  public Address(String id, Map parts,
                 String location, String type)
  {
    jdoSettype(this, "ADR");
    jdoSetid(this, id);
    jdoSetcontactData(this, parts);
    // The list must exist before the addProperty calls below.
    jdoSetproperties(this, new ArrayList(0));
    addProperty(location);
    addProperty(type);
  }

  public String getID()
  {
    return jdoGetid(this);
  }

  public void setID(String id)
  {
    jdoSetid(this, id);
  }

  public String getContactType()
  {
    return jdoGettype(this);
  }

  public void setContactType(String type)
  {
    jdoSettype(this, type);
  }

  /**
   * Adds a property only when no equal entry is present, so each property appears once in the
   * list.
   */
  public void addProperty(String property)
  {
    if (!jdoGetproperties(this).contains(property)) {
      jdoGetproperties(this).add(property);
    }
  }

  public List getProperties()
  {
    return jdoGetproperties(this);
  }

  /**
   * Removes one matching entry, and a missing property is ignored.
   */
  public void removeProperty(String property)
  {
    jdoGetproperties(this).remove(property);
  }

  public Map getContactData()
  {
    return jdoGetcontactData(this);
  }

  public void setContactData(Map contactData)
  {
    jdoSetcontactData(this, contactData);
  }

  /**
   * Equality and hashing are by ID alone, against any Contact or a String holding the ID; hashCode
   * needs a non-null ID.
   */
  public int hashCode()
  {
    return getID().hashCode();
  }

  public boolean equals(Object other)
  {
    if ((other instanceof Contact)) {
      Contact contact = (Contact)other;
      return contact.getID().equals(getID());
    }
    if ((other instanceof String)) {
      String str = (String)other;
      return str.equals(getID());
    }

    return false;
  }

  /**
   * Leaves every field null; jdoNewInstance and the registration prototype build instances through
   * this constructor.
   */
  protected Address()
  {
  }

  /**
   * jdoStateManager and jdoFlags are inherited from ContactInfo, and flags 1 sends the id and type
   * accessors through the state manager.
   */
  public PersistenceCapable jdoNewInstance(StateManager stateManager)
  {
    ContactInfo info = new Address();
    info.jdoStateManager = stateManager;
    info.jdoFlags = 1;
    return info;
  }

  public PersistenceCapable jdoNewInstance(StateManager stateManager, Object objectId)
  {
    ContactInfo info = new Address();
    info.jdoStateManager = stateManager;
    info.jdoFlags = 1;
    return info;
  }

  /**
   * Same shared-state-manager checks as the other persistent classes, then copies the fields one
   * by one.
   */
  public void jdoCopyFields(Object other, int[] fieldNumbers)
  {
    if (this.jdoStateManager == null) {
      throw new IllegalArgumentException();
    }
    Address address = (Address)other;
    if (this.jdoStateManager != address.jdoStateManager) {
      throw new IllegalArgumentException();
    }
    for (int i = 0; i < fieldNumbers.length; i++)
      jdoCopyField(address, fieldNumbers[i]);
  }

  /**
   * Local numbers 0..3 are contactData, id, properties and type; any other number, including
   * negative ones for inherited fields, goes to ContactInfo.jdoCopyField.
   */
  protected final void jdoCopyField(Address address, int fieldNumber)
  {
    switch (fieldNumber - jdoInheritedFieldCount) {
    case 0:
      this.contactData = address.contactData;
      break;
    case 1:
      this.id = address.id;
      break;
    case 2:
      this.properties = address.properties;
      break;
    case 3:
      this.type = address.type;
      break;
    default:
      super.jdoCopyField(address, fieldNumber); break;
    }
  }

  /**
   * Adds this class's four fields to ContactInfo's count, so any further numbering starts after
   * both.
   */
  protected static int jdoGetManagedFieldCount()
  {
    return 4 + ContactInfo.jdoGetManagedFieldCount();
  }

  /**
   * The map and list getters share one rule: return the raw value when transient or loaded,
   * otherwise fetch from the state manager at their local index plus the offset.
   */
  private static final Map jdoGetcontactData(Address address)
  {
    StateManager stateManager;
    if ((stateManager = address.jdoStateManager) == null)
      return address.contactData;
    int i = jdoInheritedFieldCount + 0;
    if (stateManager.isLoaded(address, i))
      return address.contactData;
    return (Map)stateManager.getObjectField(address, i, address.contactData);
  }

  private static final void jdoSetcontactData(Address address, Map map)
  {
    if (address.jdoStateManager != null) {
      address.jdoStateManager.setObjectField(address, jdoInheritedFieldCount + 0, jdoGetcontactData(address), map);
    }
    else
      address.contactData = map;
  }

  /**
   * Like jdoGettype, returns the raw value while jdoFlags is 0 or less, so an instance that has
   * not yet received flags never consults the state manager.
   */
  private static final String jdoGetid(Address address)
  {
    if (address.jdoFlags <= 0) {
      return address.id;
    }
    StateManager stateManager;
    if ((stateManager = address.jdoStateManager) == null)
      return address.id;
    int i = jdoInheritedFieldCount + 1;
    if (stateManager.isLoaded(address, i))
      return address.id;
    return stateManager.getStringField(address, i, address.id);
  }

  /**
   * The public constructor calls this before any state manager exists, so the value is assigned
   * directly there.
   */
  private static final void jdoSetid(Address address, String id)
  {
    if ((address.jdoFlags != 0) && (address.jdoStateManager != null)) {
      address.jdoStateManager.setStringField(address, jdoInheritedFieldCount + 1, jdoGetid(address), id);
    }
    else
      address.id = id;
  }

  private static final ArrayList jdoGetproperties(Address address)
  {
    StateManager stateManager;
    if ((stateManager = address.jdoStateManager) == null)
      return address.properties;
    int i = jdoInheritedFieldCount + 2;
    if (stateManager.isLoaded(address, i))
      return address.properties;
    return (ArrayList)stateManager.getObjectField(address, i, address.properties);
  }

  private static final void jdoSetproperties(Address address, ArrayList list)
  {
    if (address.jdoStateManager != null) {
      address.jdoStateManager.setObjectField(address, jdoInheritedFieldCount + 2, jdoGetproperties(address), list);
    }
    else
      address.properties = list;
  }

  private static final String jdoGettype(Address address)
  {
    if (address.jdoFlags <= 0) {
      return address.type;
    }
    StateManager stateManager;
    if ((stateManager = address.jdoStateManager) == null)
      return address.type;
    int i = jdoInheritedFieldCount + 3;
    if (stateManager.isLoaded(address, i))
      return address.type;
    return stateManager.getStringField(address, i, address.type);
  }

  private static final void jdoSettype(Address address, String type)
  {
    if ((address.jdoFlags != 0) && (address.jdoStateManager != null)) {
      address.jdoStateManager.setStringField(address, jdoInheritedFieldCount + 3, jdoGettype(address), type);
    }
    else
      address.type = type;
  }

  /**
   * For example, if ContactInfo manages 2 fields, field number 3 gives local index 1 and replaces
   * id, field number 1 gives -1 and goes to ContactInfo, and local index 4 or more throws.
   */
  public void jdoReplaceField(int fieldNumber)
  {
    int localIndex = fieldNumber - jdoInheritedFieldCount;
    // Fields below this class's range belong to ContactInfo
    if (localIndex < 0) {
      super.jdoReplaceField(fieldNumber);
      return;
    }
    switch (localIndex) {
    case 0:
      this.contactData = ((Map)this.jdoStateManager.replacingObjectField(this, fieldNumber));
      break;
    case 1:
      this.id = this.jdoStateManager.replacingStringField(this, fieldNumber);
      break;
    case 2:
      this.properties = ((ArrayList)this.jdoStateManager.replacingObjectField(this, fieldNumber));
      break;
    case 3:
      this.type = this.jdoStateManager.replacingStringField(this, fieldNumber);
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  /**
   * Reports raw values, with the same offset split as jdoReplaceField.
   */
  public void jdoProvideField(int fieldNumber)
  {
    int localIndex = fieldNumber - jdoInheritedFieldCount;
    // Fields below this class's range belong to ContactInfo
    if (localIndex < 0) {
      super.jdoProvideField(fieldNumber);
      return;
    }
    switch (localIndex) {
    case 0:
      this.jdoStateManager.providedObjectField(this, fieldNumber, this.contactData);
      break;
    case 1:
      this.jdoStateManager.providedStringField(this, fieldNumber, this.id);
      break;
    case 2:
      this.jdoStateManager.providedObjectField(this, fieldNumber, this.properties);
      break;
    case 3:
      this.jdoStateManager.providedStringField(this, fieldNumber, this.type);
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  // Registers the persistent field metadata with the JDO implementation.
  static
  {
    try
    {
      // Fixes where this class's field numbers start, which every helper and switch relies on.
      jdoInheritedFieldCount = ContactInfo.jdoGetManagedFieldCount();
      jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.user.ContactInfo");

      // Alphabetical order defines the local indexes 0..3 used by the switches and helper offsets.
      jdoFieldNames = new String[] { "contactData", "id", "properties", "type" };

      jdoFieldTypes = new Class[] { Class.forName("java.util.Map"), Class.forName("java.lang.String"), Class.forName("java.util.ArrayList"), Class.forName("java.lang.String") };

      jdoFieldFlags = new byte[] { 10, 5, 10, 5 };

      // Registers ContactInfo as the persistence-capable superclass and a prototype built with the
      // protected constructor.
      JDOImplHelper.registerClass(Class.forName("com.caltavel.user.Address"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Address());
    }
    catch (ClassNotFoundException e) {
      // A missing class during registration makes loading Address fail with an Error.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
