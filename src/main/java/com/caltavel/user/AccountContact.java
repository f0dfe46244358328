/*
 * Holds a contact's ID together with lists of addresses, phones and emails, and lets a JDO state
 * manager load and track those four fields. Every public read and write passes through the private
 * static jdoGet/jdoSet helpers, which use the raw field while no state manager is attached and
 * otherwise defer to it. The state manager drives loading and saving through jdoReplaceField and
 * jdoProvideField with absolute field numbers, which map to addresses, emails, id and phones in
 * that order after subtracting the inherited count. The static block registers that field table
 * with JDOImplHelper when the class loads.
 */
package com.caltavel.user;

import com.fenvedex.jdo.OID;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class AccountContact implements Contact, PersistenceCapable {
  public static final int ACCOUNT_CONTACT = 1002;
  private static final long serialVersionUID = 1L;
  private static final long localSerialVersionUID = 1L;
  private String id;
  /**
   * Raw lists of Address, Phone and Email entries; read them through the jdoGet helpers so an
   * attached state manager can load them first.
   */
  private List addresses;
  private List phones;
  private List emails;
  /**
   * Number of persistent fields declared by superclasses; the static block sets it to 0 because
   * there is no persistence-capable superclass, so each local index equals the absolute field
   * number.
   */
  private static final int jdoInheritedFieldCount;
  private static final String[] jdoFieldNames;
  private static final Class[] jdoFieldTypes;
  private static final byte[] jdoFieldFlags;
  private static final Class jdoPersistenceCapableSuperclass;
  /**
   * Null for a transient instance, and while null every accessor uses the raw fields. jdoFlags is
   * 1 for instances made by jdoNewInstance and 0 after construction or clone.
   */
  protected transient StateManager jdoStateManager;
  protected transient byte jdoFlags;
  
  /**
   * Starts each list with capacity 1 through the setters, so a fresh instance has empty non-null
   * lists; jdoNewInstance and the registration in the static block both build instances through
   * this constructor.
   */
  public AccountContact() {
    jdoSetaddresses(this, new ArrayList(1));
    jdoSetphones(this, new ArrayList(1));
    jdoSetemails(this, new ArrayList(1));
  }
  
  /**
   * Chains to the no-arg constructor first so the lists exist before the single address, phone and
   * email are appended; a null argument is appended as a null element.
   */
  public AccountContact(String id,
                        Address address, Phone phone,
                        Email email) {
    this();
    jdoSetid(this, id);
    jdoGetaddresses(this).add(address);
    jdoGetphones(this).add(phone);
    jdoGetemails(this).add(email);
  }
  
  public int getType() {
    return ACCOUNT_CONTACT;
  }
  
  public void addAddress(Address address) {
    jdoGetaddresses(this).add(address);
  }
  
  public List getAddresses() {
    return jdoGetaddresses(this);
  }
  
  public void addPhone(Phone phone) {
    jdoGetphones(this).add(phone);
  }
  
  public List getPhones() {
    return jdoGetphones(this);
  }
  
  public void addEmail(Email email) {
    jdoGetemails(this).add(email);
  }
  
  public List getEmails() {
    return jdoGetemails(this);
  }
  
  public String getID() {
    return jdoGetid(this);
  }
  
  public void setID(String id) {
    jdoSetid(this, id);
  }
  
  /**
   * Requires a non-null ID; equal IDs give equal hashes, which matches equals.
   */
  public int hashCode() {
    return getID().hashCode();
  }
  
  /**
   * Compares by ID only, so any Contact with the same ID, or a String equal to the ID, counts as
   * equal; every other type gives false.
   */
  public boolean equals(Object other) {
    if (other instanceof Contact) {
      Contact contact = (Contact)other;
      return contact.getID().equals(getID());
    } 
    if (other instanceof String) {
      String str = (String)other;
      return str.equals(getID());
    } 
    return false;
  }
  
  /**
   * Creates an empty instance owned by the given state manager, with jdoFlags 1 so the id getter
   * and setter consult the state manager instead of the raw field.
   */
  public PersistenceCapable jdoNewInstance(StateManager stateManager) {
    AccountContact contact = new AccountContact();
    contact.jdoStateManager = stateManager;
    contact.jdoFlags = 1;
    return contact;
  }
  
  /**
   * Builds the instance the same way as the one-argument form.
   */
  public PersistenceCapable jdoNewInstance(StateManager stateManager, Object objectId) {
    AccountContact contact = new AccountContact();
    contact.jdoStateManager = stateManager;
    contact.jdoFlags = 1;
    return contact;
  }
  
  /**
   * Copies the listed fields from another instance by reference; both must share this instance's
   * non-null state manager or IllegalArgumentException is thrown, and a non-AccountContact
   * argument fails the cast with ClassCastException.
   */
  public void jdoCopyFields(Object other, int[] fieldNumbers) {
    if (this.jdoStateManager == null)
      throw new IllegalArgumentException(); 
    AccountContact contact = (AccountContact)other;
    if (this.jdoStateManager != contact.jdoStateManager)
      throw new IllegalArgumentException(); 
    for (int i = 0; i < fieldNumbers.length; i++)
      jdoCopyField(contact, fieldNumbers[i]); 
  }
  
  protected final void
    jdoCopyField(AccountContact contact, int fieldNumber)
  {
    // Local numbers follow the alphabetical order of jdoFieldNames: 0 addresses, 1 emails, 2 id, 3
    // phones. With an inherited count of 0, field number 2 copies id and 4 throws.
    switch (fieldNumber - jdoInheritedFieldCount) {
    case 0:
      this.addresses = contact.addresses;
      break;
    case 1:
      this.emails = contact.emails;
      break;
    case 2:
      this.id = contact.id;
      break;
    case 3:
      this.phones = contact.phones;
      break;
    default:
      throw new IllegalArgumentException();
    } 
  }
  
  /**
   * Matches the four entries registered in jdoFieldNames.
   */
  protected static int
    jdoGetManagedFieldCount()
  {
    return 4;
  }
  
  /**
   * Returns the raw list when no state manager is attached or the field is already loaded;
   * otherwise asks the state manager for the value, passing the current list along with field
   * index 0.
   */
  private static final List
    jdoGetaddresses(AccountContact contact)
  {
    StateManager stateManager;
    if ((stateManager = contact.jdoStateManager) == null)
      return contact.addresses; 
    int i = jdoInheritedFieldCount + 0;
    if (stateManager.isLoaded(contact, i))
      return contact.addresses; 
    return (List)stateManager.getObjectField(contact, i, contact.addresses);
  }
  
  /**
   * With a state manager, reports the old and new list through setObjectField instead of
   * assigning, so the change can be tracked; the old value is read through jdoGetaddresses, which
   * may load it first.
   */
  private static final void
    jdoSetaddresses(AccountContact contact, List list)
  {
    if (contact.jdoStateManager != null) {
      contact.jdoStateManager.setObjectField(contact, jdoInheritedFieldCount + 0, 
                                     jdoGetaddresses(contact), 
                                     list);
    } else {
      contact.addresses = list;
    } 
  }
  
  /**
   * Same lookup rule as jdoGetaddresses, at field index 1.
   */
  private static final List
    jdoGetemails(AccountContact contact)
  {
    StateManager stateManager;
    if ((stateManager = contact.jdoStateManager) == null)
      return contact.emails; 
    int i = jdoInheritedFieldCount + 1;
    if (stateManager.isLoaded(contact, i))
      return contact.emails; 
    return (List)stateManager.getObjectField(contact, i, contact.emails);
  }
  
  /**
   * Same tracked-write rule as jdoSetaddresses, at field index 1.
   */
  private static final void
    jdoSetemails(AccountContact contact, List list)
  {
    if (contact.jdoStateManager != null) {
      contact.jdoStateManager.setObjectField(contact, jdoInheritedFieldCount + 1, 
                                     jdoGetemails(contact), 
                                     list);
    } else {
      contact.emails = list;
    } 
  }
  
  /**
   * Unlike the list getters, also returns the raw id while jdoFlags is 0 or negative, so an
   * instance whose flags are still 0 from construction or clone never asks the state manager;
   * otherwise it uses field index 2 with the usual loaded check.
   */
  private static final String
    jdoGetid(AccountContact contact)
  {
    if (contact.jdoFlags <= 0)
      return contact.id; 
    StateManager stateManager;
    if ((stateManager = contact.jdoStateManager) == null)
      return contact.id; 
    int i = jdoInheritedFieldCount + 2;
    if (stateManager.isLoaded(contact, i))
      return contact.id; 
    return stateManager.getStringField(contact, 
                                     i, contact.id);
  }
  
  /**
   * Routes through setStringField only when jdoFlags is non-zero and a state manager exists;
   * otherwise it assigns directly, which is the path the constructors take.
   */
  private static final void
    jdoSetid(AccountContact contact, String id)
  {
    if ((contact.jdoFlags != 0) && (contact.jdoStateManager != null)) {
      contact.jdoStateManager.setStringField(contact, jdoInheritedFieldCount + 2, 
                                     jdoGetid(contact), id);
    } else {
      contact.id = id;
    } 
  }
  
  /**
   * Same lookup rule as jdoGetaddresses, at field index 3.
   */
  private static final List
    jdoGetphones(AccountContact contact)
  {
    StateManager stateManager;
    if ((stateManager = contact.jdoStateManager) == null)
      return contact.phones; 
    int i = jdoInheritedFieldCount + 3;
    if (stateManager.isLoaded(contact, i))
      return contact.phones; 
    return (List)stateManager.getObjectField(contact, i, contact.phones);
  }
  
  /**
   * Same tracked-write rule as jdoSetaddresses, at field index 3.
   */
  private static final void
    jdoSetphones(AccountContact contact, List list)
  {
    if (contact.jdoStateManager != null) {
      contact.jdoStateManager.setObjectField(contact, jdoInheritedFieldCount + 3, 
                                     jdoGetphones(contact), 
                                     list);
    } else {
      contact.phones = list;
    } 
  }
  
  /**
   * Pulls a fresh value for one field from the state manager into the raw field; this needs a
   * non-null jdoStateManager, and numbers outside 0..3 throw IllegalArgumentException.
   */
  public void jdoReplaceField(int fieldNumber) {
    switch (fieldNumber - jdoInheritedFieldCount) {
    case 0:
      this.addresses = (List)this.jdoStateManager.replacingObjectField(this, fieldNumber); break;
    case 1:
      this.emails = (List)this.jdoStateManager.replacingObjectField(this, fieldNumber); break;
    case 2:
      this.id = this.jdoStateManager.replacingStringField(this, fieldNumber); break;
    case 3:
      this.phones = (List)this.jdoStateManager.replacingObjectField(this, fieldNumber); break;
    default:
      throw new IllegalArgumentException();
    } 
  }
  
  /**
   * Hands the raw stored value to the state manager without a loaded check, using the same
   * numbering as jdoReplaceField.
   */
  public void
    jdoProvideField(int fieldNumber)
  {
    switch (fieldNumber - jdoInheritedFieldCount) {
    case 0:
      this.jdoStateManager.providedObjectField(this, fieldNumber, this.addresses); break;
    case 1:
      this.jdoStateManager.providedObjectField(this, fieldNumber, this.emails); break;
    case 2:
      this.jdoStateManager.providedStringField(this, fieldNumber, this.id); break;
    case 3:
      this.jdoStateManager.providedObjectField(this, fieldNumber, this.phones); break;
    default:
      throw new IllegalArgumentException();
    } 
  }
  
  /**
   * Clears the state manager and flags on the copy so it acts as a transient object; when
   * super.clone succeeds, the copy shares the original's lists because the copy is shallow.
   */
  protected Object clone() throws CloneNotSupportedException {
    Object copy = super.clone();
    if (copy instanceof AccountContact) {
      ((AccountContact)copy).jdoStateManager = null;
      ((AccountContact)copy).jdoFlags = 0;
    }
    return copy;
  }
  
  protected final void jdoPreSerialize() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager != null)
      stateManager.preSerialize(this);
  }
  
  /**
   * Each status query returns false when no state manager is attached and otherwise asks the state
   * manager.
   */
  public final boolean jdoIsPersistent() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager == null)
      return false;
    return stateManager.isPersistent(this);
  }
  
  public final boolean jdoIsTransactional() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager == null)
      return false;
    return stateManager.isTransactional(this);
  }
  
  public final boolean jdoIsNew() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager == null)
      return false;
    return stateManager.isNew(this);
  }
  
  public final boolean jdoIsDirty() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager == null)
      return false;
    return stateManager.isDirty(this);
  }
  
  public final boolean jdoIsDeleted() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager == null)
      return false;
    return stateManager.isDeleted(this);
  }
  
  /**
   * A transient instance has no object ID and returns null.
   */
  public final Object jdoGetObjectId() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager != null)
      return stateManager.getObjectId(this);
    return null;
  }
  
  public final Object jdoGetTransactionalObjectId() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager != null)
      return stateManager.getTransactionalObjectId(this);
    return null;
  }
  
  public final PersistenceManager jdoGetPersistenceManager() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager == null)
      return null;
    return stateManager.getPersistenceManager(this);
  }
  
  /**
   * Synchronized so concurrent swaps cannot interleave; an attached manager decides through
   * replacingStateManager which manager remains, while a transient instance simply takes the new
   * one.
   */
  public final synchronized void jdoReplaceStateManager(StateManager stateManager) {
    if (this.jdoStateManager != null) {
      this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, stateManager);
    } else {
      this.jdoStateManager = stateManager;
    }
  }
  
  /**
   * Refreshes jdoFlags from the state manager, which controls whether the id accessors go through
   * it.
   */
  public final void jdoReplaceFlags() {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager != null)
      this.jdoFlags = stateManager.replacingFlags(this);
  }
  
  public final void jdoMakeDirty(String fieldName) {
    StateManager stateManager = this.jdoStateManager;
    if (stateManager != null)
      stateManager.makeDirty(this, fieldName);
  }
  
  /**
   * Processes numbers in array order; an invalid number throws after earlier fields are already
   * provided.
   */
  public final void jdoProvideFields(int[] fieldNumbers) {
    for (int i = 0; i < fieldNumbers.length; i++)
      jdoProvideField(fieldNumbers[i]);
  }
  
  public final void jdoReplaceFields(int[] fieldNumbers) {
    for (int i = 0; i < fieldNumbers.length; i++)
      jdoReplaceField(fieldNumbers[i]);
  }
  
  public Object jdoNewObjectIdInstance() {
    return null;
  }
  
  // JDO 2 and later ask for these two as well: the version comes from the state manager,
  // and an instance is never detached.
  public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

  public boolean jdoIsDetached() { return false; }

  /**
   * Builds an object ID from a String key with OID.valueOf; a non-String key fails the cast with
   * ClassCastException.
   */
  public Object jdoNewObjectIdInstance(Object key) {
    return OID.valueOf((String) key);
  }
  
  public void jdoCopyKeyFieldsToObjectId(Object objectId) {
  }
  
  public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier supplier, Object objectId) {
  }
  
  public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer consumer, Object objectId) {
  }
  
  // Registers the persistent field metadata with the JDO implementation.
  static
  {
    try
    {
      jdoInheritedFieldCount = 0;
      jdoPersistenceCapableSuperclass = null;
      // Array positions are the field numbers used by the switches and accessor offsets; types and
      // flags are parallel arrays in the same order.
      jdoFieldNames = new String[] { "addresses", "emails", "id", "phones" };

      jdoFieldTypes = new Class[] { Class.forName("java.util.List"), Class.forName("java.util.List"), Class.forName("java.lang.String"), Class.forName("java.util.List") };

      jdoFieldFlags = new byte[] { 10, 10, 5, 10 };

      // The registered instance, built with the no-arg constructor, is the prototype on which
      // JDOImplHelper calls jdoNewInstance.
      JDOImplHelper.registerClass(Class.forName("com.caltavel.user.AccountContact"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new AccountContact());
    }
    catch (ClassNotFoundException e) {
      // Turns a missing class during registration into an Error, so loading AccountContact fails.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
