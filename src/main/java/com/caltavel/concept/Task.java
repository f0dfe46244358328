/*
 * Models a task concept that adds a file extension string and an integer type code to Concept and
 * takes part in JDO persistence. Public getters and setters send every read and write of ext and
 * type through the static jdoGet/jdoSet helpers. Those helpers touch the field directly while no
 * state manager is involved, and otherwise hand the access to the StateManager. The manager in
 * turn calls jdoReplaceField, jdoProvideField and jdoCopyFields with absolute field numbers. Each
 * of these subtracts jdoInheritedFieldCount so that 0 means ext and 1 means type, and passes lower
 * numbers on to Concept.
 */
package com.caltavel.concept;

import com.caltavel.security.acl.Acl;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

public class Task
    extends Concept
    implements PersistenceCapable
{
    private static transient Logger LOG = Logger.getLogger(
            com.caltavel.concept.Task.class);
    public static final long serialVersionUID = 1;
    public static final long localSerialVersionUID = 1;
    protected String ext;
    protected int type;
    /**
     * Number of managed fields owned by Concept and its ancestors, added to 0 or 1 to form this
     * class's absolute field numbers; for example, if Concept manages 3 fields, ext is field 3 and
     * type is field 4.
     */
    private static final int jdoInheritedFieldCount;
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    private static final Class jdoPersistenceCapableSuperclass;

    /**
     * Every new task starts with extension .ktask and type code 1005; with no state manager
     * attached yet, these setters write the fields directly.
     */
    public Task() {
        this.jdoSetext(this, ".ktask");
        this.jdoSettype(this, 1005);
    }

    /**
     * The defaults are written first and then replaced by the source task's ext and type, read
     * through its accessors so that a value the manager has not loaded is fetched.
     */
    public Task(Task task) {
        super(task);
        this.jdoSetext(this, ".ktask");
        this.jdoSettype(this, 1005);
        this.jdoSetext(this, task.jdoGetext(task));
        this.jdoSettype(this, task.jdoGettype(task));
    }

    /**
     * Builds a task under the given id, sets the default ext and type, then applies title,
     * description and ACL through the inherited setters.
     */
    public Task(String _id, String _title, String _description, Acl _acl) {
        super(_id);
        this.jdoSetext(this, ".ktask");
        this.jdoSettype(this, 1005);
        this.setTitle(_title);
        this.setDescription(_description);
        this.setAcl(_acl);
    }


    public String getTitle() {
        return (Concept.jdoGettitle(this));
    }

    public String getDescription() {
        return (Concept.jdoGetdescription(this));
    }

    public int getType() {
        return (this.jdoGettype(this));
    }

    public void setType(int _type) {
        this.jdoSettype(this, _type);
    }

    /**
     * Computed from the length of the inherited getTasks() list rather than stored.
     */
    public long getSize() {
        return (this.getTasks().size());
    }

    public void setSize(long _size) {
    }

    public void setExt(String _ext) {
        this.jdoSetext(this, _ext);
    }

    public String getExt() {
        return (this.jdoGetext(this));
    }

    public String typeToString() {
        return ("Task");
    }

    /**
     * Factory used by the StateManager: builds a default task, attaches the manager and sets
     * jdoFlags to 1, so the accessors below route through the manager; the oid overload does the
     * same and does not use the oid.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
    Task result = new Task();
    result.jdoStateManager = sm;
    result.jdoFlags = 1;
    return result;
  }

  public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
    Task result = new Task();
    result.jdoStateManager = sm;
    result.jdoFlags = 1;
    return result;
  }

  /**
   * Both instances must share this instance's non-null state manager, otherwise
   * IllegalArgumentException is thrown; an argument that is not a Task fails the cast.
   */
  public void jdoCopyFields(Object obj, int[] fieldNumbers) {
    if (this.jdoStateManager == null)
      throw new IllegalArgumentException();
    Task o = (Task)obj;
    if (this.jdoStateManager != o.jdoStateManager)
      throw new IllegalArgumentException();
    for (int i = 0; i < fieldNumbers.length; ++i)
      jdoCopyField(o, fieldNumbers[i]);
  }

  /**
   * Relative numbers 0 and 1 are copied here; every other number, including inherited ones, falls
   * through to Concept.
   */
  protected final void jdoCopyField(Task obj, int fieldNumber) {
    switch (fieldNumber - jdoInheritedFieldCount) { case 0:
        this.ext = obj.ext;
        return;
      case 1:
        this.type = obj.type;
        return;
    }
    super.jdoCopyField(obj, fieldNumber);
  }

  /**
   * Calls the inherited jdoPreSerialize hook before default serialization writes the fields.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    jdoPreSerialize();
s.defaultWriteObject();
  }

  /**
   * Adds this class's two managed fields to Concept's count, so a subclass places its own field
   * numbers after ext and type.
   */
  protected static int jdoGetManagedFieldCount() {
    return (2 + Concept.jdoGetManagedFieldCount());
  }

  /**
   * Returns the field as is when jdoFlags is zero or negative, when no manager is attached, or
   * when the manager reports it loaded; otherwise asks the manager, passing the current field as
   * the fallback value.
   */
  protected static final String jdoGetext(Task o) {
    if (o.jdoFlags <= 0)
      return o.ext;
    StateManager sm = o.jdoStateManager;
    if (sm == null)
      return o.ext;
    if (sm.isLoaded(o, jdoInheritedFieldCount + 0))
      return o.ext;
    return sm.getStringField(o, jdoInheritedFieldCount + 0, o.ext);
  }

  /**
   * Writes directly only when jdoFlags is 0 or no manager is attached; otherwise the manager
   * receives the old value, read through jdoGetext, together with the new one.
   */
  protected static final void jdoSetext(Task o, String val) {
    if ((o.jdoFlags == 0) || (o.jdoStateManager == null)) {
      o.ext = val;
      return;
    }
    o.jdoStateManager.setStringField(o, jdoInheritedFieldCount + 0, jdoGetext(o), val);
  }
  /**
   * Same lookup rules as jdoGetext, applied to the int field at relative number 1.
   */
  protected static final int jdoGettype(Task o) {
  if (o.jdoFlags <= 0)
    return o.type;
  StateManager sm = o.jdoStateManager;
  if (sm == null)
    return o.type;
  if (sm.isLoaded(o, jdoInheritedFieldCount + 1))
    return o.type;
  return sm.getIntField(o, jdoInheritedFieldCount + 1, o.type);
}

protected static final void jdoSettype(Task o, int val) {
  if ((o.jdoFlags == 0) || (o.jdoStateManager == null)) {
    o.type = val;
    return;
  }
  o.jdoStateManager.setIntField(o, jdoInheritedFieldCount + 1, jdoGettype(o), val);
}

  /**
   * Loads a value supplied by the manager: numbers below jdoInheritedFieldCount go to Concept, 0
   * and 1 set ext and type, and any higher number is rejected.
   */
  public void jdoReplaceField(int fieldNumber) {
    int relativeField = fieldNumber - jdoInheritedFieldCount;
    if (relativeField < 0) {
      super.jdoReplaceField(fieldNumber);
      return;
    }
    switch (relativeField) {
      case 0:
        this.ext = this.jdoStateManager.replacingStringField(this, fieldNumber);
        return;
      case 1:
        this.type = this.jdoStateManager.replacingIntField(this, fieldNumber);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Reverse of jdoReplaceField: hands the current ext or type value to the manager under the same
   * numbering.
   */
  public void jdoProvideField(int fieldNumber) {
    int relativeField = fieldNumber - jdoInheritedFieldCount;
    if (relativeField < 0) {
      super.jdoProvideField(fieldNumber);
      return;
    }
    switch (relativeField) {
      case 0:
        this.jdoStateManager.providedStringField(this, fieldNumber, this.ext);
        return;
      case 1:
        this.jdoStateManager.providedIntField(this, fieldNumber, this.type);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Runs at class initialisation. It records the inherited count and the superclass, and lists ext
   * and type in the same order as the relative numbers used in the switches above. It then
   * registers them with a prototype instance through JDOImplHelper. A missing class becomes
   * NoClassDefFoundError.
   */
  static
  {
    try {
      jdoInheritedFieldCount = Concept.jdoGetManagedFieldCount();
      jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.concept.Concept");
      jdoFieldNames = new String[] { "ext", "type" };
      jdoFieldTypes = new Class[] { Class.forName("java.lang.String"), int.class };
      jdoFieldFlags = new byte[] { (byte)5, (byte)5 };
      JDOImplHelper.registerClass(Class.forName("com.caltavel.concept.Task"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Task());
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
