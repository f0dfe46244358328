/*
 * Models a trash container concept that holds a list of other concepts and an optional beingUsedBy
 * string, persisted through JDO. put adds an item and skips one already present by equals; items
 * come out by object or by index, and lookups go by id or by index. Every access to the list and
 * to beingUsedBy goes through the static jdoGet/jdoSet helpers, which use the field directly
 * without a StateManager and otherwise delegate to it. Type 1000 and extension .ktrash are fixed,
 * and their setters store nothing. The static block registers the two managed fields as
 * beingUsedBy (0) and concepts (1).
 */
package com.caltavel.concept;

import com.caltavel.security.acl.Acl;
import com.fenvedex.jdo.PMImpl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

public class Trash
    extends Concept
    implements PersistenceCapable
{
    private static transient Logger LOG = Logger.getLogger(
            com.caltavel.concept.Trash.class);
    public static final long serialVersionUID = 1;
    public static final long localSerialVersionUID = 1;
    public static final String DEFAULT_TITLE = "Trash";
    /**
     * A constant rather than a managed field, so it is absent from jdoFieldNames and is what
     * getExt always returns.
     */
    private final static String ext = ".ktrash";
    /**
     * Created with capacity 1 by the full constructor; the no-argument constructor leaves it null
     * until the manager fills it.
     */
    private List concepts;
    /**
     * Marker of who uses this trash; null when built through the three-argument constructor.
     */
    private String beingUsedBy;
    private static final int jdoInheritedFieldCount;
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    private static final Class jdoPersistenceCapableSuperclass;
    /**
     * concepts stays null here, so list methods need the manager to have loaded that field first,
     * or they throw NullPointerException.
     */
    public Trash() {
        super();
    }

    /**
     * Delegates with beingUsedBy set to null.
     */
    public Trash(String _id, String _title, Acl _acl) {
        this(_id, _title, _acl, null);
    }

    /**
     * Sets id and title through Concept, then the ACL, an empty list and the user marker.
     */
    public Trash(String _id, String _title, Acl _acl, String _beingUsedBy) {
        super(_id, _title);
        this.setAcl(_acl);
        this.jdoSetconcepts(this, new ArrayList(1));
        this.jdoSetbeingUsedBy(this, _beingUsedBy);
    }

    public String getBeingUsedBy() {
        return (this.jdoGetbeingUsedBy(this));
    }

    public void setBeingUsedBy(String _beingUsedBy) {
        this.jdoSetbeingUsedBy(this, _beingUsedBy);
    }

    /**
     * Adds the concept only if no equal entry is present, and returns true when it was added or
     * false for a duplicate. A null argument is added, then getType throws NullPointerException.
     */
    public boolean put(Concept _concept) {
        boolean result = false;
        if (! this.jdoGetconcepts(this).contains(_concept)) {
            this.jdoGetconcepts(this).add(_concept);
            result = true;
        }
        switch (_concept.getType()) {
        default:
        }
        return (result);
    }

    public boolean contains(Concept _concept) {
        return (this.jdoGetconcepts(this).contains(_concept));
    }


    /**
     * Removes the first equal entry and returns the argument, or null if it was absent; an
     * exception from the list is logged at debug level and also yields null.
     */
    public Concept remove(Concept _concept) {
        Concept concept = null;
        try {
            if (this.jdoGetconcepts(this).remove(_concept)) {
                concept = _concept;
            }
        } catch (Exception e) {
            LOG.debug("", e);
        }
        return (concept);
    }

    /**
     * An index outside 0..size-1 returns null instead of throwing; for example, with two items,
     * index 2 gives null.
     */
    public Concept remove(int _index) {
        Concept _concept = null;
        if ((_index >= 0) &&
            (_index < this.jdoGetconcepts(this).size())) {
            _concept = (Concept)
                (this.jdoGetconcepts(this).remove(_index));
        }
        if (_concept != null) {
            switch (_concept.getType()) {
            default:
            }
        }
        return (_concept);
    }

    /**
     * Linear scan comparing each entry's getID() with the given id, returning the first match or
     * null; an entry whose getID() is null throws NullPointerException.
     */
    public Concept get(String _id) {
         Concept result = null;
         Concept _concept;
         int n = this.jdoGetconcepts(this).size();
         for (int i = 0; i < n; i++) {
             if ((_concept =
                      (Concept)(this.jdoGetconcepts(this).get(i))).
                 getID().equals(_id)) {
                 result = _concept;
                 break;
             }
         }
         return (result);
    }

    public Concept get(int _index) {
        int size = this.jdoGetconcepts(this).size();
        if ((_index >= 0) && (_index < size)) {
            return ((Concept)(this.jdoGetconcepts(this).get(_index)));
        }
        else {
            return (null);
        }
    }

    /**
     * The array is sized to the list, so toArray fills it in place, and later changes to the list
     * do not show in it; the array passes through objectdbjdoMakeReady before it is filled.
     */
    public Concept[] get() {
        Concept[] trash =
            new Concept[this.jdoGetconcepts(this).size()];
        List list = this.jdoGetconcepts(this);
        objectdbjdoMakeReady((Object) trash);
        list.toArray(trash);
        return (trash);
    }

    /**
     * getGarbage and getItems both return the live list, so callers that add to it bypass put's
     * duplicate check.
     */
    public List getGarbage() {
        return (this.jdoGetconcepts(this));
    }

    public List getItems() {
        return this.jdoGetconcepts(this);
    }

    /**
     * Fixed type code; setType below ignores its argument.
     */
    public int getType() {
        return (1000);
    }

    public void setType(int _type) {
    }

    public long getSize() {
        return (this.jdoGetconcepts(this).size());
    }

    public void setSize(long _size) {
    }

    public void setExt(String _ext) {
    }

    public String getExt() {
        return (Trash.ext);
    }

    public String typeToString() {
        return ("Trash");
    }

    /**
     * Builds a blank trash for the manager and sets jdoFlags to 1; the oid overload does the same.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
    Trash result = new Trash();
    result.jdoStateManager = sm;
    result.jdoFlags = 1;
    return result;
  }

  public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
    Trash result = new Trash();
    result.jdoStateManager = sm;
    result.jdoFlags = 1;
    return result;
  }

  /**
   * Same contract as in Task: both instances must share a non-null state manager.
   */
  public void jdoCopyFields(Object obj, int[] fieldNumbers) {
    if (this.jdoStateManager == null)
      throw new IllegalArgumentException();
    Trash o = (Trash)obj;
    if (this.jdoStateManager != o.jdoStateManager)
      throw new IllegalArgumentException();
    for (int i = 0; i < fieldNumbers.length; ++i)
      jdoCopyField(o, fieldNumbers[i]);
  }

  /**
   * Relative 0 is beingUsedBy and 1 is concepts, matching jdoFieldNames; the list reference is
   * shared between the two instances, not duplicated.
   */
  protected final void jdoCopyField(Trash obj, int fieldNumber) {
    switch (fieldNumber - jdoInheritedFieldCount) { case 0:
        this.beingUsedBy = obj.beingUsedBy;
        return;
      case 1:
        this.concepts = obj.concepts;
        return;
    }
    super.jdoCopyField(obj, fieldNumber);
  }

  private void writeObject(ObjectOutputStream s) throws IOException {
    jdoPreSerialize();
s.defaultWriteObject();
  }

  protected static int jdoGetManagedFieldCount() {
    return (2 + Concept.jdoGetManagedFieldCount());
  }

  /**
   * Direct read when jdoFlags is zero or negative, when no manager is attached, or when the field
   * is loaded; otherwise the value is fetched from the manager.
   */
  private static final String jdoGetbeingUsedBy(Trash o) {
  if (o.jdoFlags <= 0)
    return o.beingUsedBy;
  StateManager sm = o.jdoStateManager;
  if (sm == null)
    return o.beingUsedBy;
  if (sm.isLoaded(o, jdoInheritedFieldCount + 0))
    return o.beingUsedBy;
  return sm.getStringField(o, jdoInheritedFieldCount + 0, o.beingUsedBy);
}

private static final void jdoSetbeingUsedBy(Trash o, String val) {
  if ((o.jdoFlags == 0) || (o.jdoStateManager == null)) {
    o.beingUsedBy = val;
    return;
  }
  o.jdoStateManager.setStringField(o, jdoInheritedFieldCount + 0, jdoGetbeingUsedBy(o), val);
}

  /**
   * Unlike the beingUsedBy accessor, this one ignores jdoFlags: whenever a manager is attached and
   * the field is not loaded, the list comes from the manager.
   */
  private static final List jdoGetconcepts(Trash o) {
    StateManager sm = o.jdoStateManager;
    if (sm == null)
      return o.concepts;
    if (sm.isLoaded(o, jdoInheritedFieldCount + 1))
      return o.concepts;
    return (List) sm.getObjectField(o, jdoInheritedFieldCount + 1, o.concepts);
  }

  /**
   * Without a manager the list is assigned directly; otherwise the manager gets the old and new
   * values, again regardless of jdoFlags.
   */
  private static final void jdoSetconcepts(Trash o, List val) {
    if (o.jdoStateManager == null) {
      o.concepts = val;
      return;
    }
    o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 1, jdoGetconcepts(o), val);
  }

  /**
   * Numbers below the inherited count go to Concept; 0 and 1 load beingUsedBy and concepts, and
   * others throw IllegalArgumentException.
   */
  public void jdoReplaceField(int fieldNumber) {
    int relativeField = fieldNumber - jdoInheritedFieldCount;
    if (relativeField < 0) {
      super.jdoReplaceField(fieldNumber);
      return;
    }
    switch (relativeField) {
      case 0:
        this.beingUsedBy = this.jdoStateManager.replacingStringField(this, fieldNumber);
        return;
      case 1:
        this.concepts = (List) this.jdoStateManager.replacingObjectField(this, fieldNumber);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Mirror of jdoReplaceField, handing the current field values to the manager.
   */
  public void jdoProvideField(int fieldNumber) {
    int relativeField = fieldNumber - jdoInheritedFieldCount;
    if (relativeField < 0) {
      super.jdoProvideField(fieldNumber);
      return;
    }
    switch (relativeField) {
      case 0:
        this.jdoStateManager.providedStringField(this, fieldNumber, this.beingUsedBy);
        return;
      case 1:
        this.jdoStateManager.providedObjectField(this, fieldNumber, this.concepts);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * The order of these arrays fixes the relative numbers 0 and 1, so reordering them would no
   * longer match the switches above.
   */
  static
  {
    try {
      jdoInheritedFieldCount = Concept.jdoGetManagedFieldCount();
      jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.concept.Concept");
      jdoFieldNames = new String[] { "beingUsedBy", "concepts" };
      jdoFieldTypes = new Class[] { Class.forName("java.lang.String"), Class.forName("java.util.List") };
      jdoFieldFlags = new byte[] { (byte)5, (byte)10 };
      JDOImplHelper.registerClass(Class.forName("com.caltavel.concept.Trash"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Trash());
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Set once a NoClassDefFoundError shows that PMImpl cannot be loaded, so later calls skip the
   * attempt.
   */
  private static boolean objectdbjdoSkipSafeCall = false;
  /**
   * Passes the object to PMImpl.makeReady when that class can be loaded. The first
   * NoClassDefFoundError sets the skip flag and is swallowed, so get() still returns its array.
   */
  private static void objectdbjdoMakeReady(Object o) {
  try {
    if(!objectdbjdoSkipSafeCall) {
      PMImpl.makeReady(o);
    }
  }
  catch(NoClassDefFoundError e) {
    objectdbjdoSkipSafeCall = true;
  }
  }
}
