/*
 * Represents a telephone contact as a ContactInfo whose number lives under the "number" key of a
 * contact-data map, plus a contact type string and a list of property strings without duplicates.
 * Every read and write of these three fields goes through the static jdoGet/jdoSet helpers. With
 * no state manager attached, the helpers touch the field directly; otherwise the JDO StateManager
 * loads, tracks or replaces the value. The static initializer registers field names, types and
 * flags with JDOImplHelper. jdoCopyField, jdoReplaceField and jdoProvideField address the same
 * three fields by number, offset past the fields ContactInfo manages.
 */
package com.caltavel.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

@SuppressWarnings({"rawtypes","unchecked"})
public class Phone extends ContactInfo implements PersistenceCapable
{

    private static final long  serialVersionUID = 1L;
    private static final long  localSerialVersionUID = 1L;

    public final static String VOICE            = "VOICE";
    public final static String FAX              = "FAX";
    public final static String MSG              = "MSG";
    public final static String CELL             = "CELL";
    public final static String PAGER            = "PAGER";
    public final static String BBS              = "BBS";
    public final static String MODEM            = "MODEM";
    public final static String CAR              = "CAR";

    private java.lang.String              type;
    // Holds the number under the key "number". getID and hashCode read it from here, so replacing
    // this map through setContactData changes the phone's identity.
    private java.util.Map                 contactData;
    private java.util.ArrayList           properties;

    /**
     * Constructor
     * 
     * @param number
     *                the telephone number
     */
    public Phone(String number)
    {
        super();
        // The contact type always starts as "TEL", whatever the three-argument constructor is
        // given.
        jdoSettype(this, "TEL");
        // The map must be installed before the number is put into it; otherwise jdoGetcontactData
        // returns null and the put fails.
        jdoSetcontactData(this, new HashMap(1));
        jdoGetcontactData(this).put("number", number);
        // Starts empty rather than null, so addProperty, removeProperty and getProperties work on
        // a fresh phone.
        jdoSetproperties(this, new ArrayList(0));
    }

    /**
     * Constructor
     * 
     * @param number
     *                the telephone number
     * @param area
     *                the phone area
     * @param type
     *                the phone type
     */
    public Phone(String number, String area, String type)
    {
        this(number);
        // Area and type are kept only as property strings. Because addProperty skips duplicates,
        // Phone("555", "X", "X") ends with the single property "X".
        addProperty(area);
        addProperty(type);
    }

    public String getID()
    {
        // Returns whatever the contact-data map holds under "number", which is null if
        // setContactData installed a map without that key.
        return (String) jdoGetcontactData(this).get("number");
    }

    public void setID(String id)
    {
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
     * Add a property to this telephone number.
     * 
     * @param p
     *                the property
     */
    public void addProperty(String p)
    {
        // Strings are compared with equals, so each property appears at most once, and adding an
        // existing one leaves the list and its order unchanged.
        if (!jdoGetproperties(this).contains(p))
        {
            jdoGetproperties(this).add(p);
        }
    }

    /**
     * Get the properties
     * 
     * @return a List() of properties
     */
    public List getProperties()
    {
        // When no state manager is attached, this is the field's own list, so changes made through
        // it alter this phone directly.
        return jdoGetproperties(this);
    }

    /**
     * Remove a property
     * 
     * @param o
     *                the property
     */
    public void removeProperty(String o)
    {
        // Removes the first equal string, which is the only one while addProperty keeps entries
        // unique; a missing property is ignored.
        jdoGetproperties(this).remove(o);
    }

    /**
     * Get the contact data
     * 
     * @return the contact data
     */
    public Map getContactData()
    {
        return jdoGetcontactData(this);
    }

    /**
     * Set the contact data
     * 
     * @param data
     *                the data
     */
    public void setContactData(Map data)
    {
        jdoSetcontactData(this, data);
    }

    /**
     * Get a hash code
     * 
     * @return a hash code for this object
     */
    public int hashCode()
    {
        // Hashes the number string, so two phones with the same number hash alike, in line with
        // equals.
        return getID().hashCode();
    }

    /**
     * Check for equality with another phone number
     * 
     * @param o
     *                the object to test
     * 
     * @return true if 'o' matches this object;
     */
    public boolean equals(Object o)
    {
        // Matches any Contact with an equal ID, or a bare String equal to the number: new
        // Phone("555").equals("555") is true. Anything else, null included, gives false.
        if (o instanceof Contact)
        {
            Contact c = (Contact) o;
            return c.getID().equals(getID());
        }
        else if (o instanceof String)
        {
            String s = (String) o;
            return s.equals(getID());
        }
        else
        {
            return false;
        }
    }

    // Leaves every field null. jdoNewInstance and the static registration use it, and the state
    // manager supplies field values afterwards.
    protected Phone()
    {
        super();
    }

    public PersistenceCapable jdoNewInstance(StateManager sm)
    {
        // The jdoStateManager and jdoFlags fields are inherited from ContactInfo. A flags value of
        // 1 makes jdoGettype consult the state manager rather than read the field.
        Phone result = new Phone();
        result.jdoStateManager = sm;
        result.jdoFlags = 1;
        return result;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object obj)
    {
        Phone result = new Phone();
        result.jdoStateManager = sm;
        result.jdoFlags = 1;
        return result;
    }

    public void jdoCopyFields(Object obj, int[] fieldNumbers)
    {
        // Both instances must share one non-null state manager, or IllegalArgumentException is
        // thrown; a non-Phone obj fails the cast.
        if (jdoStateManager == null) throw new IllegalArgumentException();
        Phone o = (Phone)obj;
        if (jdoStateManager != o.jdoStateManager) throw new IllegalArgumentException();
        int j = 0;
        while (j < fieldNumbers.length) jdoCopyField(o, fieldNumbers[j++]);
    }

    protected final void jdoCopyField(Phone obj, int fieldNumber)
    {
        // Field numbers are absolute, so ContactInfo's count is subtracted first. Any result
        // outside 0 to 2 is passed to ContactInfo's jdoCopyField.
        switch (fieldNumber - jdoInheritedFieldCount)
        {
            case 0: contactData = obj.contactData; return;
            case 1: properties = obj.properties; return;
            case 2: type = obj.type; return;
        }
        super.jdoCopyField(obj, fieldNumber);
    }

    // A persistent subclass would number its own fields from this total; if ContactInfo managed 2
    // fields, this would return 5.
    protected static int jdoGetManagedFieldCount() { return 3 + ContactInfo.jdoGetManagedFieldCount(); }

    private static final Map jdoGetcontactData(Phone x)
    {
        StateManager sm = x.jdoStateManager;
        // An unmanaged phone, or a managed one whose field is loaded, reads the field directly.
        // Otherwise the state manager returns the value, with the current field passed as the
        // default.
        if (sm == null) return x.contactData;
        final int field = jdoInheritedFieldCount + 0;
        if (sm.isLoaded(x, field)) return x.contactData;
        return (Map)sm.getObjectField(x, field, x.contactData);
    }

    private static final void jdoSetcontactData(Phone x, Map arg)
    {
        StateManager sm = x.jdoStateManager;
        if (sm == null)
        {
            x.contactData = arg;
            return;
        }
        // The current value is fetched first, which may load it, and is handed over as the old
        // value beside the new one, so the state manager can record the change.
        sm.setObjectField(x, jdoInheritedFieldCount + 0, jdoGetcontactData(x), arg);
    }

    private static final ArrayList jdoGetproperties(Phone x)
    {
        StateManager sm = x.jdoStateManager;
        if (sm == null) return x.properties;
        final int field = jdoInheritedFieldCount + 1;
        if (sm.isLoaded(x, field)) return x.properties;
        return (ArrayList)sm.getObjectField(x, field, x.properties);
    }

    private static final void jdoSetproperties(Phone x, ArrayList arg)
    {
        StateManager sm = x.jdoStateManager;
        if (sm == null)
        {
            x.properties = arg;
            return;
        }
        sm.setObjectField(x, jdoInheritedFieldCount + 1, jdoGetproperties(x), arg);
    }

    private static final String jdoGettype(Phone x)
    {
        // Unlike the other getters, this one checks jdoFlags first. A value of 0 or below reads
        // the field without asking the state manager, while 1, as set by jdoNewInstance, falls
        // through to the loaded check.
        if (x.jdoFlags <= 0) return x.type;
        StateManager sm = x.jdoStateManager;
        if (sm == null) return x.type;
        final int field = jdoInheritedFieldCount + 2;
        if (sm.isLoaded(x, field)) return x.type;
        return sm.getStringField(x, field, x.type);
    }

    private static final void jdoSettype(Phone x, String arg)
    {
        // Flags of 0 allow a direct write even on a managed phone. Any other flag value with a
        // state manager present routes the change through setStringField.
        if (x.jdoFlags == 0 || x.jdoStateManager == null)
        {
            x.type = arg;
            return;
        }
        x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 2, jdoGettype(x), arg);
    }

    public void jdoReplaceField(int fieldNumber)
    {
        int field = fieldNumber - jdoInheritedFieldCount;
        // Negative relative numbers belong to ContactInfo, 0 to 2 take a fresh value from the
        // state manager, and higher numbers are rejected.
        if (field < 0)
        {
            super.jdoReplaceField(fieldNumber);
            return;
        }
        switch (field)
        {
            case 0: contactData = (Map)jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 1: properties = (ArrayList)jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 2: type = jdoStateManager.replacingStringField(this, fieldNumber); return;
        }
        throw new IllegalArgumentException();
    }

    public void jdoProvideField(int fieldNumber)
    {
        int field = fieldNumber - jdoInheritedFieldCount;
        if (field < 0)
        {
            super.jdoProvideField(fieldNumber);
            return;
        }
        switch (field)
        {
            case 0: jdoStateManager.providedObjectField(this, fieldNumber, contactData); return;
            case 1: jdoStateManager.providedObjectField(this, fieldNumber, properties); return;
            case 2: jdoStateManager.providedStringField(this, fieldNumber, type); return;
        }
        throw new IllegalArgumentException();
    }

    private static final int jdoInheritedFieldCount;
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    private static final Class jdoPersistenceCapableSuperclass;

    static
    {
        try
        {
            // Numbering starts after ContactInfo's managed fields. The names, types and flags
            // arrays must stay in the order of the switch cases, with contactData at index 0.
            jdoInheritedFieldCount = ContactInfo.jdoGetManagedFieldCount();
            jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.user.ContactInfo");
		    jdoFieldNames = new String[]{
		    	"contactData",
		    	"properties",
		    	"type"
		    	};
		    jdoFieldTypes = new Class[]{
		    	Class.forName("java.util.Map"),
		    	Class.forName("java.util.ArrayList"),
		    	Class.forName("java.lang.String")
		    };
		    jdoFieldFlags = new byte[]{
		    	10,
		    	10,
		    	5
		    };
            // Registers the metadata with a prototype built by the protected constructor. A
            // missing class becomes NoClassDefFoundError, so class initialisation fails.
            JDOImplHelper.registerClass(Class.forName("com.caltavel.user.Phone"),
                                        jdoFieldNames,
                                        jdoFieldTypes,
                                        jdoFieldFlags,
                                        jdoPersistenceCapableSuperclass,
                                        new Phone());        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
