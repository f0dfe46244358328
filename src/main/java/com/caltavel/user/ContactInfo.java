/*
 * Base type for contact records stored through JDO, with the persistence-capable plumbing written
 * out by hand. The static block registers the class with JDOImplHelper as having no managed fields
 * and no persistence-capable superclass, so per-field callbacks either do nothing or throw.
 * Lifecycle queries go to the transient StateManager and return false or null while none is
 * attached. Subclasses supply the contact type, property list and data map, and a manager must be
 * attached through jdoReplaceStateManager before any query reports managed state.
 */
package com.caltavel.user;

import com.fenvedex.jdo.OID;

import java.util.List;
import java.util.Map;

import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public abstract class ContactInfo
implements Contact, PersistenceCapable
{
	/**
	 * Type code that getType returns for every subclass that does not override it.
	 */
	public static final int CONTACT_INFO = 1001;
	
	/**
	 * Tag strings for contact kinds and for home or work use; nothing in this class reads them.
	 */
	public static final String EMAIL   = "EMAIL";
	public static final String ADDRESS = "ADR";
	public static final String PHONE   = "TEL";
	public static final String HOME    = "HOME";
	public static final String WORK    = "WORK";
	
	public ContactInfo()
	{
	}
	
	public abstract String getContactType();
	
	@Override
	public int getType() { return CONTACT_INFO; }
	
	public abstract List<String> getProperties();
	public abstract Map<String, String> getContactData();
	
	// JDO enhancement state
	private static final int           jdoInheritedFieldCount;
	/**
	 * The name, type and flag arrays are parallel, with index i describing managed field i; here
	 * all three are empty.
	 */
	private static final String[]      jdoFieldNames;
	private static final Class<?>[]    jdoFieldTypes;
	private static final byte[]        jdoFieldFlags;
	private static final Class<?>      jdoPersistenceCapableSuperclass;	
	/**
	 * Transient, so it is never serialized; null means the instance is not managed and every query
	 * falls back to its default.
	 */
	protected transient StateManager   jdoStateManager;
	/**
	 * Set only by jdoReplaceFlags and reset to 0 on clone.
	 */
	protected transient byte           jdoFlags;

	// Called when class is loaded...
    static 
    {
    	try
    	{
    	  // With no inherited fields, a JDO field number equals the local field index.
    	  jdoInheritedFieldCount = 0;
    	  jdoPersistenceCapableSuperclass = null;
    	  
    	  jdoFieldNames = new String[0];
    	  jdoFieldTypes = new Class [0];
    	  jdoFieldFlags = new byte  [0];
    	  
    	  // The instance argument is null because the class is abstract; a ClassNotFoundException
    	  // becomes NoClassDefFoundError, so class initialization fails.
    	  JDOImplHelper.registerClass(Class.forName("com.caltavel.user.ContactInfo"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, null);
    	}
        catch (ClassNotFoundException e) 
        { throw new NoClassDefFoundError(e.getMessage()); }
    }	
	
    /**
     * newInstance
     * 
     * @param jdoStateManager StateManager
     * @return PersistenceCapable
     */
    public PersistenceCapable jdoNewInstance(StateManager jdoStateManager) 
    { 
    	// The class is abstract and cannot create instances of itself, so both factory methods
    	// fail with a fatal JDO error.
    	throw new JDOFatalUserException(); 
    }

    /**
     * newInstance
     * 
     * @param jdoStateManager StateManager
     * @param jdoState Object
     * @return PersistenceCapable
     */
    public PersistenceCapable jdoNewInstance(StateManager jdoStateManager, Object jdoState) 
    { 
    	throw new JDOFatalUserException(); 
    }

    /**
     * copyFields
     * 
     * @param jdoPersistenceCapable Object
     * @param jdoFieldNumbers int[]
     */
    public void jdoCopyFields(Object jdoPersistenceCapable, int[] jdoFieldNumbers) 
    {
    }

    /**
     * copyField
     * 
     * @param jdoPersistenceCapable ContactInfo
     * @param jdoFieldNumber int
     */
    protected final void jdoCopyField(ContactInfo jdoPersistenceCapable, int jdoFieldNumber) 
    { 
    	// With no managed fields, every field number is out of range.
    	throw new IllegalArgumentException(); 
    }

    /**
     * 
     * @return int
     */
    protected static int jdoGetManagedFieldCount()
    { 
    	// Zero matches the empty arrays registered in the static block.
    	return 0; 
    }

    /**
     * replaceField
     * 
     * @param jdoFieldNumber int
     */
    public void jdoReplaceField(int jdoFieldNumber) 
	{
    	int jdoIndex = jdoFieldNumber-jdoInheritedFieldCount;
    	// Every field number is rejected here, so jdoReplaceFields throws for any non-empty array.
    	throw new IllegalArgumentException(); 
	}

    /**
     * provideField
     * 
     * @param jdoFieldNumber int
     */
    public void jdoProvideField(int jdoFieldNumber) 
	{
    	int jdoIndex = jdoFieldNumber-jdoInheritedFieldCount;
    	throw new IllegalArgumentException(); 
	}
    
    protected Object clone()
    throws CloneNotSupportedException
    {
    	// Object.clone throws CloneNotSupportedException unless the concrete subclass implements
    	// Cloneable.
    	Object jdoPersistenceCapable = super.clone();
    	
		// The copy would otherwise share this instance's state manager; clearing the manager and
		// the flags makes the copy unmanaged.
		if (jdoPersistenceCapable instanceof ContactInfo)
		{
			((ContactInfo) jdoPersistenceCapable).jdoStateManager = null;
			((ContactInfo) jdoPersistenceCapable).jdoFlags = 0;
		}
		return jdoPersistenceCapable;		
    }
    
    protected final void jdoPreSerialize()
    {
    	if (jdoStateManager != null)
	    {
    		// Lets the manager prepare the instance before it is serialized; an unmanaged instance
    		// needs nothing.
    		jdoStateManager.preSerialize(this);	
	    }
    }
    
    // Delegate to the State Manager for state-transition behavior
    
    public final boolean jdoIsPersistent()
    { 
    	// Without a manager the instance is transient, so the answer is false.
    	return (jdoStateManager != null)? jdoStateManager.isPersistent(this)    : false; 
    }
    
    public final boolean jdoIsTransactional()
    { 	
    	return (jdoStateManager != null)? jdoStateManager.isTransactional(this) : false; 
    }
    
    public final boolean jdoIsNew()
    { 
    	return (jdoStateManager != null)? jdoStateManager.isNew(this) : false; 
    }
    
    public final boolean jdoIsDirty()
    { 
    	return (jdoStateManager != null)? jdoStateManager.isDirty(this) : false; 
    }
   
   /**
    * isDeleted
    * 
    * @return boolean
    */
   public final boolean jdoIsDeleted()
   { 
	   return (jdoStateManager != null)? jdoStateManager.isDeleted(this) : false; 
   }
   
   /**
    * getObjectId
    * 
    * @return Object
    */
   public final Object jdoGetObjectId()
   { 
	   return (jdoStateManager != null)? jdoStateManager.getObjectId(this) : null; 
   }
   
   /**
    * getTransactionalObjectId
    * 
    * @return Object
    */
   public final Object jdoGetTransactionalObjectId()
   { 
	   return (jdoStateManager != null)? jdoStateManager.getTransactionalObjectId(this) : null; 
   }
   
   /**
    * getPersistenceManager
    * 
    * @return PersistenceManager
    */
   public final PersistenceManager jdoGetPersistenceManager()
   { 
	   return (jdoStateManager != null)? jdoStateManager.getPersistenceManager(this) : null; 
   }
    
   /**
    * replaceStateManager
    * 
    * @param jdoNewStateManager StateManager
    */
   public final synchronized void jdoReplaceStateManager(StateManager jdoNewStateManager)
   { 
	   // The first attachment is stored directly.
	   if (jdoStateManager == null)
	   {
		   jdoStateManager = jdoNewStateManager;
	   }
	   else       
	   {
		   // Once attached, the current manager decides what replaces it, so it can keep or refuse
		   // a swap; synchronization stops two swaps from racing.
		   jdoStateManager = jdoStateManager.replacingStateManager(this, jdoNewStateManager); 
	   }
   }
   /**
    * replaceFlags
    */
   public final void jdoReplaceFlags()
   { 
	   // Flags change only while a manager is attached.
	   if (jdoStateManager != null) jdoFlags = jdoStateManager.replacingFlags(this); 
   }
   
   /**
    * jdoMakeDirty
    * 
    * @param jdoFieldName String
    */
   public final void jdoMakeDirty(String jdoFieldName)
   {
    // Does nothing when the instance is unmanaged.
    if (jdoStateManager != null) jdoStateManager.makeDirty(this, jdoFieldName);
   }

   /**
    * provideFields
    * 
    * @param jdoFieldNumbers int[]
    */
   public final void jdoProvideFields(int[] jdoFieldNumbers)
   {
	   // An empty array is a no-op; any other number reaches jdoProvideField, which throws.
	   for (int jdoFieldNumber: jdoFieldNumbers)
	   {
	    this.jdoProvideField(jdoFieldNumber);
	   }
   }

   /**
    * replaceFields
    * 
    * @param jdoFieldNumbers int[]
    */
   public final void jdoReplaceFields(int[] jdoFieldNumbers)
   {
	   for (int jdoFieldNumber: jdoFieldNumbers)
	   {
	    this.jdoReplaceField(jdoFieldNumber);
	   }
   }

   public Object jdoNewObjectIdInstance() 
   { 
       return null;
   }
   
   // JDO 2 and later ask for these two as well: the version comes from the state manager,
   // and an instance is never detached.
   public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

   public boolean jdoIsDetached() { return false; }

   /**
    * The key must be a String; any other type throws ClassCastException before OID.valueOf is
    * called.
    */
   public Object jdoNewObjectIdInstance(Object key) 
   { 
	   return OID.valueOf((String) key); 
   }
   
   /**
    * There are no key fields, so all three key-copy methods leave the object id untouched.
    */
   public void jdoCopyKeyFieldsToObjectId(Object oid) 
   { 
   }
   
   public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fm, 
    		                                     Object oid) 
   { 
   }
   
   public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fm, 
    		                                        Object oid) 
   { 
   }
}
