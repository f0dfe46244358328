/*
 * Abstract base for a notification record: an id, subject, message, sender, type, view state,
 * recurrence flag, delivery time, and a map of string delivery settings whose delivery type starts
 * as none. The accessors route through static jdoGet/jdoSet helpers. These read or write the plain
 * field while no state manager is attached or the flags allow it, and otherwise defer to the JDO
 * StateManager so the persistence layer can load fields and track changes. The static initializer
 * registers nine managed fields with JDOImplHelper in one fixed order, and every index-based
 * switch (copy, replace, provide) relies on that same order. Equality and hashing use the id
 * alone, while compareTo orders by delivery time, latest first. writeExternal and readExternal
 * stream the same fields in the same order.
 */
package com.caltavel.notifications;

import com.fenvedex.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Implements Externalizable, so Java serialization goes through writeExternal/readExternal and
 * each concrete subclass needs a public no-arg constructor; Comparable is used raw, so compareTo
 * accepts any Object.
 */
public abstract class Notification implements Externalizable, Comparable, PersistenceCapable {
	private static final long localSerialVersionUID = 1L;
	/**
	 * Written as the first long of every externalized stream; the reading side consumes it without
	 * comparing it to anything.
	 */
	private static final long serialVersionUID = localSerialVersionUID;
	
	/**
	 * Key in deliveryProperties naming the delivery channel; the no-arg constructor sets it to
	 * DELIVERY_TYPE_NONE.
	 */
	public final static String DELIVERY_TYPE       = "delivery-type";
	public final static String DELIVERY_TYPE_NONE    = "none";
	public final static String DELIVERY_TYPE_EMAIL   = "email";
	public final static String DELIVERY_TYPE_MESSAGE = "message";
	public final static String DELIVERY_TYPE_OPEN    = "open";
	/**
	 * Further keys for deliveryProperties; when stored through putDeliveryProperty their values
	 * are always non-null Strings.
	 */
	public final static String DELIVERY_PROPERTY_SOURCE_ID = "source-id";
	public final static String DELIVERY_PROPERTY_VALUE_ID = "value-id";
	public final static String DELIVERY_PROPERTY_LOCATION_ID = "location-id";
	public final static String DELIVERY_PROPERTY_CLASS_NAME = "class-name";
	public final static String DELIVERY_PROPERTY_TYPE = "type";
	
	public final static String DELIVERY_PROPERTY_TO = "to";
	public final static String DELIVERY_PROPERTY_FROM = "from";
	public final static String DELIVERY_PROPERTY_HOST = "host";
	public final static String DELIVERY_PROPERTY_SMTP = "smtp";
	public final static String DELIVERY_PROPERTY_USER_NAME = "user";
	public final static String DELIVERY_PROPERTY_PASSWORD = "pass";
	public final static String DELIVERY_PROPERTY_TRANSPORT = "transport";
	public final static String DELIVERY_PROPERTY_EMAIL_ACCOUNT_ID = "email-account-id";
	
	public final static String DELIVERY_PROPERTY_EVENT_GROUP_TYPE = "event-group-type";
	public final static String DELIVERY_PROPERTY_FILE_PATH = "file-path";

	  /**
	   * Notification Message Type
	   */
	  public final static int ALERT = 1;
	  /**
	   * Values for the type field; setType is protected, so only this package, subclasses and
	   * readExternal set it.
	   */
	  public final static int ALARM = 2;
	  
	  /**
	   * Notification View States
	   */
	  public final static int NOT_READ = 0;
	  /**
	   * Values for viewState; a new instance starts at 0, NOT_READ, because an int field defaults
	   * to zero.
	   */
	  public final static int READ = 1;
	  
	/**
	 * Sole basis of equals and hashCode, so it must be non-null before an instance is hashed or
	 * compared for equality.
	 */
	protected String id;
	
	protected int viewState;

	protected int type;
	  
	protected String subject;
	  
	protected String message;

	protected String sender;
	  
	/**
	 * setDeliveryProperties always installs a fresh HashMap, so a caller's map is never kept, but
	 * getDeliveryProperties hands out the live map.
	 */
	protected Map deliveryProperties;	  	  
    
	protected boolean isRecurring;
	  
    /**
     * Only key used by compareTo, which puts larger values first.
     */
    protected long deliveryTime;
    
    /**
     * The map must be installed before putDeliveryProperty runs, because that method dereferences
     * it; swapping these two lines would throw NullPointerException.
     */
    public Notification() {
      jdoSetdeliveryProperties(this, new HashMap());
      putDeliveryProperty(Notification.DELIVERY_TYPE,Notification.DELIVERY_TYPE_NONE);
    }
    
    /**
     * Copies through the public accessors; the delivery properties land in a new HashMap with the
     * same entries, so later puts on either map do not affect the other, though the value objects
     * themselves are shared.
     */
    protected Notification(Notification notification){
    	setID(notification.getID());
        setSubject(notification.getSubject());
        setMessage(notification.getMessage());
        setIsRecurring(notification.isRecurring());
        setType(notification.getType());
        
        setDeliveryProperties(notification.getDeliveryProperties());
        setDeliveryTime(notification.getDeliveryTime());
        setSender(notification.getSender());
    }
     
    public String getID() {
      return jdoGetid(this);
    }

    public void setID(String id) {
      jdoSetid(this, id);
    }
    
    public int getType() {
      return jdoGettype(this);
    }

    protected void setType(int type) {
      jdoSettype(this, type);
    }
    
    public void setViewState(int viewState){
    	jdoSetviewState(this, viewState);
    }
    
    public int getViewState(){
    	return jdoGetviewState(this);
    }
    
    public String getSubject() {
      return jdoGetsubject(this);
    }

    public void setSubject(String subject) {
      jdoSetsubject(this, subject);
    }
    
    public String getMessage() {
      return jdoGetmessage(this);
    }

    public void setMessage(String message) {
      jdoSetmessage(this, message);
    }
    
    public void setSender(String sender){
    	jdoSetsender(this, sender);
    }
    
    public String getSender(){
    	return jdoGetsender(this);
    }
    
    public Map getDeliveryProperties() {
      return jdoGetdeliveryProperties(this);
    }
    
    /**
     * Returns defaultValue when the key is absent or mapped to null, and a non-String value throws
     * ClassCastException. Example: with no "to" entry, getDeliveryProperty("to", "x") returns "x".
     */
    public String getDeliveryProperty(String property,String defaultValue){
    	 String deliveryProperty = (String)getDeliveryProperties().get(property);
         return  ((null!=deliveryProperty)?deliveryProperty:defaultValue);
    }
    
    /**
     * Replaces rather than merges: the old map is dropped and a new HashMap is filled from the
     * argument, so a null argument throws NullPointerException from putAll.
     */
    public void setDeliveryProperties(Map deliveryProperties) {
      jdoSetdeliveryProperties(this, new HashMap());
      getDeliveryProperties().putAll(deliveryProperties);
    }
    
    /**
     * A null value removes the key, so this path never stores nulls; an existing key is
     * overwritten.
     */
    public void putDeliveryProperty(String key,String value){
    	if(null==value){
    		getDeliveryProperties().remove(key);
    	}else{
    		getDeliveryProperties().put(key,value);
    	}
    }

    public boolean isRecurring() {
       return jdoGetisRecurring(this);
    }

    public void setIsRecurring(boolean isRecurring) {
       jdoSetisRecurring(this, isRecurring);
    }
    
    public void setDeliveryTime(long deliveryTime){
    	jdoSetdeliveryTime(this, deliveryTime);
    }
    
    public long getDeliveryTime(){
    	return jdoGetdeliveryTime(this);
    }


    /**
     * Throws NullPointerException while id is null; it matches equals, which also looks only at
     * ids.
     */
    public int hashCode() {
      return getID().hashCode();
    }
    
    /**
     * Descending by delivery time: an instance with deliveryTime 200 compared to one with 100
     * returns -1, so it sorts first in an ascending sort. Any non-Notification argument, null
     * included, yields 1.
     */
    public int compareTo(Object obj){
      if(!(obj instanceof Notification)){
    	  return 1;
      }
      Notification notification = (Notification)obj;
      if(this.getDeliveryTime()>notification.getDeliveryTime()){
    	  return -1;
      }else if(this.getDeliveryTime()<notification.getDeliveryTime()){
    	  return 1;
      }else{
    	  return 0;
      }
      
    	
    }

    /**
     * True for any Notification subclass with an equal id; class and all other fields are ignored.
     * Throws NullPointerException if the other instance's id is null.
     */
    public boolean equals(Object obj) {
      if (obj == this) {
          return true;
      }
      if (obj instanceof Notification) {
        Notification notification = (Notification)obj;
        if(notification.getID().equals(getID())){
      	return true;
        }else{
      	return false;
        }
      }
      return false;
    }

    /**
     * Prints every field except sender and viewState; the map appears through its own toString.
     */
    public String toString() {

      StringBuffer sb = new StringBuffer();

      sb.append(getClass().getName()).append("[id=").append(getID()).append("; subject=").append(getSubject()).append("; message=").append(getMessage());

      sb.append("; recurring=").append(isRecurring());
      sb.append("; deliveryTime=").append(getDeliveryTime());
      sb.append("; deliveryProperties=").append(getDeliveryProperties());
    
      sb.append("; type=").append(getType()).append("]");

      return sb.toString();
    }
    
    /**
     * Order here must match readExternal exactly. writeUTF throws NullPointerException on a null
     * id, subject, message or sender, so all four must be set first; the map goes through
     * writeObject, so its keys and values must be serializable.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
    	out.writeLong(serialVersionUID);
    	out.writeUTF(getID());
    	out.writeInt(getType());
      out.writeUTF(getSubject());
      out.writeUTF(getMessage());
      out.writeUTF(getSender());
  	  out.writeBoolean(isRecurring());
  	  out.writeObject(getDeliveryProperties());
  	  out.writeLong(getDeliveryTime());
  	out.writeInt(getViewState());
    }

    /**
     * Reads in writeExternal's order; the map passes through setDeliveryProperties, so the
     * instance ends up owning a HashMap copy of it.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // version marker, currently ignored
      in.readLong();
      setID(in.readUTF());
      setType(in.readInt());
      setSubject(in.readUTF());
      setMessage(in.readUTF());
      setSender(in.readUTF());
      setIsRecurring(in.readBoolean());
      setDeliveryProperties((Map)in.readObject());
      setDeliveryTime(in.readLong());
      setViewState(in.readInt());
    }



  /**
   * The class is abstract and cannot create instances of itself for the persistence layer, so both
   * overloads fail with JDOFatalUserException.
   */
  public PersistenceCapable jdoNewInstance(StateManager sm) {
    throw new JDOFatalUserException();
  }


  public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
    throw new JDOFatalUserException();
  }


  /**
   * Both instances must share the same non-null state manager, otherwise IllegalArgumentException;
   * a non-Notification argument throws ClassCastException.
   */
  public void jdoCopyFields(Object other, int[] indexes_field) {
    if (this.jdoStateManager == null) {
      throw new IllegalArgumentException();
    }
    Notification src = (Notification) other;
    if (this.jdoStateManager != src.jdoStateManager) {
      throw new IllegalArgumentException();
    }
    for (int i = 0; i < indexes_field.length; i++) {
      jdoCopyField(src, indexes_field[i]);
    }
  }


  /**
   * Indexes follow the jdoFieldNames order: with jdoInheritedFieldCount 0, index 2 copies id, and
   * any index outside 0..8 throws IllegalArgumentException. References are copied, so the map ends
   * up shared with src.
   */
  protected final void jdoCopyField(Notification src, int index_field) {
    switch (index_field - jdoInheritedFieldCount) {
      case 0:
        this.deliveryProperties = src.deliveryProperties;
        return;
      case 1:
        this.deliveryTime = src.deliveryTime;
        return;
      case 2:
        this.id = src.id;
        return;
      case 3:
        this.isRecurring = src.isRecurring;
        return;
      case 4:
        this.message = src.message;
        return;
      case 5:
        this.sender = src.sender;
        return;
      case 6:
        this.subject = src.subject;
        return;
      case 7:
        this.type = src.type;
        return;
      case 8:
        this.viewState = src.viewState;
        return;
    }
    throw new IllegalArgumentException();
  }


  /**
   * Lets an attached state manager prepare the instance before the default field write.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    jdoPreSerialize();
    out.defaultWriteObject();
  }


  /**
   * Must equal the length of jdoFieldNames, the nine fields that each switch below handles.
   */
  protected static int jdoGetManagedFieldCount() {
    return 9;
  }


  /**
   * Null while the instance is unmanaged; every jdoGet/jdoSet helper then reads or writes the
   * plain field.
   */
  protected transient StateManager jdoStateManager;
  private static final int jdoInheritedFieldCount;
  private static final String[] jdoFieldNames;
  private static final Class[] jdoFieldTypes;
  private static final byte[] jdoFieldFlags;
  /**
   * Getters bypass the state manager while this is zero or negative, setters only while it is
   * zero; otherwise access goes through an attached manager.
   */
  protected transient byte jdoFlags;
  private static final Class jdoPersistenceCapableSuperclass;

  static {
    // Runs once at class load. The three arrays are parallel, so entry i of names, types and flags
    // describes one field and fixes its index for every switch in the class.
    try {
      // Zero because no persistence-capable superclass is registered, so a local field index
      // equals the absolute index.
      jdoInheritedFieldCount  =  0;
      jdoPersistenceCapableSuperclass  =  null;
      // This order defines each field's index; adding or reordering a field means changing the
      // types, flags, managed field count and every index-based switch together.
      jdoFieldNames  =  new String[] {
        "deliveryProperties",
        "deliveryTime",
        "id",
        "isRecurring",
        "message",
        "sender",
        "subject",
        "type",
        "viewState",
      };
      jdoFieldTypes  =  new Class[] {
        Class.forName("java.util.Map"),
        long.class,
        Class.forName("java.lang.String"),
        boolean.class,
        Class.forName("java.lang.String"),
        Class.forName("java.lang.String"),
        Class.forName("java.lang.String"),
        int.class,
        int.class,
      };
      // One flag byte per field, passed unchanged to JDOImplHelper.
      jdoFieldFlags  =  new byte[] {
        10,
        5,
        5,
        5,
        5,
        5,
        5,
        5,
        5,
      };
      JDOImplHelper.registerClass(Class.forName("com.caltavel.notifications.Notification"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, null);

    } catch (ClassNotFoundException e) {
      // Converts a failed lookup into a class-initialization error, so the class cannot be used at
      // all.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Unlike the other getters this one ignores jdoFlags: with a manager attached it returns the
   * field once loaded, and otherwise asks the manager for the value.
   */
  protected static final Map jdoGetdeliveryProperties(Notification _this) {
    StateManager sm;
    if ((sm = _this.jdoStateManager) == null) {
      return _this.deliveryProperties;
    }
    int i = jdoInheritedFieldCount  +  0;
    if (sm.isLoaded(_this, i)) {
      return _this.deliveryProperties;
    }
    return (Map) sm.getObjectField(_this, i, _this.deliveryProperties);
  }


  /**
   * With a manager attached, the current value is read through the getter and passed as the old
   * value alongside the new one, and the write is left to the manager.
   */
  protected static final void jdoSetdeliveryProperties(Notification _this, Map val) {
    if (_this.jdoStateManager != null) {
      _this.jdoStateManager.setObjectField(_this, jdoInheritedFieldCount  +  0, jdoGetdeliveryProperties(_this), val);
    } else {
      _this.deliveryProperties = val;
    }
  }


  /**
   * Pattern shared by the field getters: a plain read when flags are zero or negative, no manager
   * is attached, or the field is already loaded; otherwise the manager supplies the value, given
   * the index and current field.
   */
  protected static final long jdoGetdeliveryTime(Notification _this) {
    if (_this.jdoFlags <= 0) {
      return _this.deliveryTime;
    }
    StateManager sm;
    if ((sm = _this.jdoStateManager) == null) {
      return _this.deliveryTime;
    }
    int i = jdoInheritedFieldCount  +  1;
    if (sm.isLoaded(_this, i)) {
      return _this.deliveryTime;
    }
    return sm.getLongField(_this, i, _this.deliveryTime);
  }


  /**
   * Pattern shared by the field setters: a direct write when flags are zero or no manager is
   * attached; otherwise the manager gets the index, the current value read through the getter, and
   * the new value.
   */
  protected static final void jdoSetdeliveryTime(Notification _this, long val) {
    if (_this.jdoFlags == 0 || _this.jdoStateManager == null) {
      _this.deliveryTime = val;
    } else {
      _this.jdoStateManager.setLongField(_this, jdoInheritedFieldCount  +  1, jdoGetdeliveryTime(_this), val);
    }
  }


  protected static final String jdoGetid(Notification _this) {
    if (_this.jdoFlags <= 0) {
      return _this.id;
    }
    StateManager sm;
    if ((sm = _this.jdoStateManager) == null) {
      return _this.id;
    }
    // Index 2, matching "id" in jdoFieldNames.
    int i = jdoInheritedFieldCount  +  2;
    if (sm.isLoaded(_this, i)) {
      return _this.id;
    }
    return sm.getStringField(_this, i, _this.id);
  }


  protected static final void jdoSetid(Notification _this, String val) {
    if (_this.jdoFlags == 0 || _this.jdoStateManager == null) {
      _this.id = val;
    } else {
      _this.jdoStateManager.setStringField(_this, jdoInheritedFieldCount  +  2, jdoGetid(_this), val);
    }
  }


  protected static final boolean jdoGetisRecurring(Notification _this) {
    if (_this.jdoFlags <= 0) {
      return _this.isRecurring;
    }
    StateManager sm;
    if ((sm = _this.jdoStateManager) == null) {
      return _this.isRecurring;
    }
    int i = jdoInheritedFieldCount  +  3;
    if (sm.isLoaded(_this, i)) {
      return _this.isRecurring;
    }
    return sm.getBooleanField(_this, i, _this.isRecurring);
  }


  protected static final void jdoSetisRecurring(Notification _this, boolean val) {
    if (_this.jdoFlags == 0 || _this.jdoStateManager == null) {
      _this.isRecurring = val;
    } else {
      _this.jdoStateManager.setBooleanField(_this, jdoInheritedFieldCount  +  3, jdoGetisRecurring(_this), val);
    }
  }


  protected static final String jdoGetmessage(Notification _this) {
    if (_this.jdoFlags <= 0) {
      return _this.message;
    }
    StateManager sm;
    if ((sm = _this.jdoStateManager) == null) {
      return _this.message;
    }
    int i = jdoInheritedFieldCount  +  4;
    if (sm.isLoaded(_this, i)) {
      return _this.message;
    }
    return sm.getStringField(_this, i, _this.message);
  }


  protected static final void jdoSetmessage(Notification _this, String val) {
    if (_this.jdoFlags == 0 || _this.jdoStateManager == null) {
      _this.message = val;
    } else {
      _this.jdoStateManager.setStringField(_this, jdoInheritedFieldCount  +  4, jdoGetmessage(_this), val);
    }
  }


  protected static final String jdoGetsender(Notification _this) {
    if (_this.jdoFlags <= 0) {
      return _this.sender;
    }
    StateManager sm;
    if ((sm = _this.jdoStateManager) == null) {
      return _this.sender;
    }
    int i = jdoInheritedFieldCount  +  5;
    if (sm.isLoaded(_this, i)) {
      return _this.sender;
    }
    return sm.getStringField(_this, i, _this.sender);
  }


  protected static final void jdoSetsender(Notification _this, String val) {
    if (_this.jdoFlags == 0 || _this.jdoStateManager == null) {
      _this.sender = val;
    } else {
      _this.jdoStateManager.setStringField(_this, jdoInheritedFieldCount  +  5, jdoGetsender(_this), val);
    }
  }


  protected static final String jdoGetsubject(Notification _this) {
    if (_this.jdoFlags <= 0) {
      return _this.subject;
    }
    StateManager sm;
    if ((sm = _this.jdoStateManager) == null) {
      return _this.subject;
    }
    int i = jdoInheritedFieldCount  +  6;
    if (sm.isLoaded(_this, i)) {
      return _this.subject;
    }
    return sm.getStringField(_this, i, _this.subject);
  }


  protected static final void jdoSetsubject(Notification _this, String val) {
    if (_this.jdoFlags == 0 || _this.jdoStateManager == null) {
      _this.subject = val;
    } else {
      _this.jdoStateManager.setStringField(_this, jdoInheritedFieldCount  +  6, jdoGetsubject(_this), val);
    }
  }


  protected static final int jdoGettype(Notification _this) {
    if (_this.jdoFlags <= 0) {
      return _this.type;
    }
    StateManager sm;
    if ((sm = _this.jdoStateManager) == null) {
      return _this.type;
    }
    int i = jdoInheritedFieldCount  +  7;
    if (sm.isLoaded(_this, i)) {
      return _this.type;
    }
    return sm.getIntField(_this, i, _this.type);
  }


  protected static final void jdoSettype(Notification _this, int val) {
    if (_this.jdoFlags == 0 || _this.jdoStateManager == null) {
      _this.type = val;
    } else {
      _this.jdoStateManager.setIntField(_this, jdoInheritedFieldCount  +  7, jdoGettype(_this), val);
    }
  }


  protected static final int jdoGetviewState(Notification _this) {
    if (_this.jdoFlags <= 0) {
      return _this.viewState;
    }
    StateManager sm;
    if ((sm = _this.jdoStateManager) == null) {
      return _this.viewState;
    }
    int i = jdoInheritedFieldCount  +  8;
    if (sm.isLoaded(_this, i)) {
      return _this.viewState;
    }
    return sm.getIntField(_this, i, _this.viewState);
  }


  protected static final void jdoSetviewState(Notification _this, int val) {
    if (_this.jdoFlags == 0 || _this.jdoStateManager == null) {
      _this.viewState = val;
    } else {
      _this.jdoStateManager.setIntField(_this, jdoInheritedFieldCount  +  8, jdoGetviewState(_this), val);
    }
  }


  /**
   * Pulls a new value for one field from the state manager; needs an attached manager, or
   * this.jdoStateManager is null and the call throws NullPointerException. Indexes outside 0..8
   * throw IllegalArgumentException.
   */
  public void jdoReplaceField(int index_field) {
    switch (index_field - jdoInheritedFieldCount) {
      case 0:
        this.deliveryProperties = (Map) this.jdoStateManager.replacingObjectField(this, index_field);
        return;
      case 1:
        this.deliveryTime = this.jdoStateManager.replacingLongField(this, index_field);
        return;
      case 2:
        this.id = this.jdoStateManager.replacingStringField(this, index_field);
        return;
      case 3:
        this.isRecurring = this.jdoStateManager.replacingBooleanField(this, index_field);
        return;
      case 4:
        this.message = this.jdoStateManager.replacingStringField(this, index_field);
        return;
      case 5:
        this.sender = this.jdoStateManager.replacingStringField(this, index_field);
        return;
      case 6:
        this.subject = this.jdoStateManager.replacingStringField(this, index_field);
        return;
      case 7:
        this.type = this.jdoStateManager.replacingIntField(this, index_field);
        return;
      case 8:
        this.viewState = this.jdoStateManager.replacingIntField(this, index_field);
        return;
    }
    throw new IllegalArgumentException();
  }


  /**
   * Reverse of jdoReplaceField: hands the raw field value to the state manager, with the same
   * index mapping and the same need for an attached manager.
   */
  public void jdoProvideField(int index_field) {
    switch (index_field - jdoInheritedFieldCount) {
      case 0:
        this.jdoStateManager.providedObjectField(this, index_field, this.deliveryProperties);
        return;
      case 1:
        this.jdoStateManager.providedLongField(this, index_field, this.deliveryTime);
        return;
      case 2:
        this.jdoStateManager.providedStringField(this, index_field, this.id);
        return;
      case 3:
        this.jdoStateManager.providedBooleanField(this, index_field, this.isRecurring);
        return;
      case 4:
        this.jdoStateManager.providedStringField(this, index_field, this.message);
        return;
      case 5:
        this.jdoStateManager.providedStringField(this, index_field, this.sender);
        return;
      case 6:
        this.jdoStateManager.providedStringField(this, index_field, this.subject);
        return;
      case 7:
        this.jdoStateManager.providedIntField(this, index_field, this.type);
        return;
      case 8:
        this.jdoStateManager.providedIntField(this, index_field, this.viewState);
        return;
    }
    throw new IllegalArgumentException();
  }


  /**
   * When cloning succeeds the copy starts unmanaged: clearing manager and flags makes its
   * accessors use plain fields instead of the original's manager. The copy is shallow, so the
   * delivery-properties map is shared.
   */
  protected Object clone() throws CloneNotSupportedException {
    Object o  =  super.clone();
    if (o instanceof Notification) {
      ((Notification) o).jdoStateManager  =  null;
      ((Notification) o).jdoFlags  =  0;
    }
    return o;
  }


  /**
   * Does nothing while unmanaged.
   */
  protected final void jdoPreSerialize() {
    StateManager sm = this.jdoStateManager;
    if (sm != null) {
      sm.preSerialize(this);
    }
  }


  /**
   * These status queries all return false while unmanaged and otherwise ask the state manager.
   */
  public final boolean jdoIsPersistent () {
    StateManager sm = this.jdoStateManager;
    if (sm == null) {
      return false;
    } else {
      return sm.isPersistent(this);
    }
  }


  public final boolean jdoIsTransactional() {
    StateManager sm = this.jdoStateManager;
    if (sm == null) {
      return false;
    } else {
      return sm.isTransactional(this);
    }
  }


  public final boolean jdoIsNew() {
    StateManager sm = this.jdoStateManager;
    if (sm == null) {
      return false;
    } else {
      return sm.isNew(this);
    }
  }


  public final boolean jdoIsDirty() {
    StateManager sm = this.jdoStateManager;
    if (sm == null) {
      return false;
    } else {
      return sm.isDirty(this);
    }
  }


  public final boolean jdoIsDeleted() {
    StateManager sm = this.jdoStateManager;
    if (sm == null) {
      return false;
    } else {
      return sm.isDeleted(this);
    }
  }


  /**
   * Null while unmanaged; otherwise the identity comes from the state manager.
   */
  public final Object jdoGetObjectId() {
    StateManager sm = this.jdoStateManager;
    if (sm != null) {
      return sm.getObjectId(this);
    } else {
      return null;
    }
  }


  public final Object jdoGetTransactionalObjectId() {
    StateManager sm = this.jdoStateManager;
    if (sm != null) {
      return sm.getTransactionalObjectId(this);
    } else {
      return null;
    }
  }


  public final PersistenceManager jdoGetPersistenceManager() {
    StateManager sm = this.jdoStateManager;
    if (sm == null) {
      return null;
    } else {
      return sm.getPersistenceManager(this);
    }
  }


  /**
   * Synchronized so concurrent replacements cannot interleave. An attached manager decides through
   * replacingStateManager which manager is kept, while an unmanaged instance takes sm directly.
   */
  public final synchronized void jdoReplaceStateManager(StateManager sm) {
    if (this.jdoStateManager != null) {
      this.jdoStateManager  =  this.jdoStateManager.replacingStateManager(this, sm);
    } else {
      this.jdoStateManager  =  sm;
    }
  }


  /**
   * Flags change only while a manager is attached, and they then steer the getter and setter
   * shortcuts above.
   */
  public final void jdoReplaceFlags() {
    StateManager sm = this.jdoStateManager;
    if (sm != null) {
      this.jdoFlags  =  sm.replacingFlags(this);
    }
  }


  public final void jdoMakeDirty(String fieldName) {
    StateManager sm = this.jdoStateManager;
    if (sm != null) {
      sm.makeDirty(this, fieldName);
    }
  }


  /**
   * Applies jdoProvideField in array order; a bad index throws after the earlier indexes were
   * already provided.
   */
  public final void jdoProvideFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      jdoProvideField(indices[i]);
    }
  }


  /**
   * Same order and failure behaviour as jdoProvideFields, but pulls values in.
   */
  public final void jdoReplaceFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      jdoReplaceField(indices[i]);
    }
  }


  /**
   * Returns null; only the String overload below builds an identity.
   */
  public Object jdoNewObjectIdInstance() {
    return null;
  }


  // JDO 2 and later ask for these two as well: the version comes from the state manager,
  // and an instance is never detached.
  public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }
  public boolean jdoIsDetached() { return false; }
  /**
   * Builds the identity with OID.valueOf; val must be a String, or the cast throws
   * ClassCastException.
   */
  public Object jdoNewObjectIdInstance(Object val) {
    return OID.valueOf((String) val);
  }


  public void jdoCopyKeyFieldsToObjectId(Object o) {
     // OID objects have no key fields
  }


  public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier oids, Object o) {
     // OID objects have no key fields
  }


  public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer oidc, Object o) {
     // OID instances have no key fields
  }
}
