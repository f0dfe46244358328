/*
 * Models a keyword as a text plus a type label, defaulting to Basic, that can be written with Java
 * serialization and stored through JDO. Equality and hashing use only the text, ignoring case, and
 * a Keyword also equals a String with the same text. Every public getter and setter goes through
 * the static jdoGet and jdoSet helpers. These read or write the field directly while no state
 * manager is attached, and otherwise let the state manager load or record the value. The static
 * block registers the field names, types and flags with JDOImplHelper, and each name's position
 * there is the field number used by the index switches.
 */
package com.caltavel.concept.keyword;

import com.fenvedex.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Locale;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

public class Keyword implements Externalizable, PersistenceCapable {

    private static transient Logger LOG = Logger.getLogger(Keyword.class);
    public static final long serialVersionUID = 1L;
    /**
     * Written first by writeExternal as a format marker; readExternal reads and discards it, so a
     * stream with any value there is accepted.
     */
    public static final long localSerialVersionUID = 1L;
    public static final String BASIC = "Basic";
    public static final String CATEGORY = "Category";
    /**
     * Field number 0 in jdoFieldNames; outside the JDO helpers and copy methods it is reached
     * through getText and setText so a state manager can load it.
     */
    protected String text;
    /**
     * Field number 1 in jdoFieldNames, handled the same way as text.
     */
    protected String type;

    /**
     * creates a keyword of the basic type.
     *
     */
    public Keyword(String text){
        this(text, Keyword.BASIC);
    }

    /**
     * Goes through the setters, but a new instance has no state manager yet, so both values land
     * directly in the fields.
     */
    public Keyword(String text, String type){
        setText(text);
        setType(type);
    }

    public String toString(){
        return getText();
    }

    /**
     * A keyword whose text is null throws NullPointerException here; "Java" and "JAVA" both hash
     * as the hash of "java".
     */
    public int hashCode(){
        // equals() ignores case, so the hash must as well
        return getText().toLowerCase(Locale.ROOT).hashCode();
    }

    public boolean equals(Object compareTo){

        // Only Keyword or String pass; null and every other type give false, since instanceof is
        // false for null.
        if(!( (compareTo instanceof Keyword) ||
              (compareTo instanceof String))){
            return false;
        }

        // toString yields the text of a Keyword and the String itself, so new
        // Keyword("Java").equals("java") is true; type is never compared, so ("x", BASIC) equals
        // ("x", CATEGORY).
        return compareTo.toString().equalsIgnoreCase(getText());
    }

    //SERIALIZATION
    public void writeExternal(ObjectOutput out)throws IOException{
        // The order version, text, type must match the reads in readExternal exactly.
        out.writeLong(localSerialVersionUID);
        out.writeUTF(getText());
        out.writeUTF(getType());
    }

    public void readExternal(ObjectInput in)throws IOException, ClassNotFoundException{
        // The version marker is read only to move past it.
        in.readLong();
        setText(in.readUTF());
        setType(in.readUTF());
    }

    /**
     * Externalizable needs a public no-argument constructor to rebuild instances; registerClass
     * and jdoNewInstance use it too, and it leaves both fields null.
     */
    public Keyword() {
    }

    public java.lang.String getText() {
        return jdoGettext(this);
    }

    public java.lang.String getType() {
        return jdoGettype(this);
    }

    public void setText(java.lang.String keyword) {
        jdoSettext(this, keyword);
    }

    public void setType(java.lang.String type) {
        jdoSettype(this, type);
    }

    /*** Persistence Capable ***/
    // implementation of persistence-capable

    /** The state manager of this instance, null while it is transient. */
    protected transient StateManager jdoStateManager;

    /** Flags set by the state manager. */
    protected transient byte jdoFlags;

    /**
     * Zero because there is no persistence-capable superclass, so absolute field numbers equal
     * local indices: text is 0, type is 1.
     */
    private static final int jdoInheritedFieldCount;
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    private static final Class jdoPersistenceCapableSuperclass;

    static {
      // The three arrays must list fields in the same order as each other and as the case numbers
      // in jdoReplaceField, jdoProvideField and jdoCopyField.
      try {
        jdoInheritedFieldCount  = 0;
        jdoPersistenceCapableSuperclass = null;
        jdoFieldNames = new String[] {
            "text",
            "type"
        };
        jdoFieldTypes = new Class[] {
            Class.forName("java.lang.String"),
            Class.forName("java.lang.String"),
        };
        jdoFieldFlags = new byte[] {
            5,
            5,
        };

        // Passes a fresh instance as the prototype that jdoNewInstance can be called on.
        JDOImplHelper.registerClass(
            Class.forName("com.caltavel.concept.keyword.Keyword"),
            jdoFieldNames,
            jdoFieldTypes,
            jdoFieldFlags,
            jdoPersistenceCapableSuperclass,
            new Keyword());
      }
      catch (ClassNotFoundException e) {
        // A lookup failure becomes an Error, so class initialisation fails instead of leaving the
        // metadata unset.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    static Class class$(String type) {
      try {
        return Class.forName(type);
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    public Object jdoNewObjectIdInstance() {
      return null;
    }

    /**
     * Parses the string form of an ObjectDB OID. The no-argument overload returns null, and the
     * key-field copy methods below do nothing.
     */
    // JDO 2 and later ask for these two as well: the version comes from the state manager,
    // and an instance is never detached.
    public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }
    public boolean jdoIsDetached() { return false; }
    /**
     * The argument must be a String; any other type throws ClassCastException before OID.valueOf
     * parses it.
     */
    public Object jdoNewObjectIdInstance(Object str) {
      return OID.valueOf((String) str);
    }

    public void jdoCopyKeyFieldsToObjectId(Object objectId) {
    }

    public void jdoCopyKeyFieldsToObjectId(
        PersistenceCapable.ObjectIdFieldSupplier fieldSupplier, Object objectId) {
    }

    public void jdoCopyKeyFieldsFromObjectId(
        PersistenceCapable.ObjectIdFieldConsumer fieldConsumer, Object objectId) {
    }
    /**
     * Order matters: flags of zero or below, or no state manager, mean the raw field is current;
     * with a state manager and positive flags, an already loaded field is also returned directly.
     */
    protected static final String jdoGettext(Keyword keyword) {
      if (keyword.jdoFlags <= 0) return keyword.text;
      StateManager jdoSM = keyword.jdoStateManager;
      if (jdoSM == null) return keyword.text;
      if (jdoSM.isLoaded(keyword, jdoInheritedFieldCount + 0)) return keyword.text;

      // Otherwise the state manager supplies the value, given the current field as its fallback;
      // an instance from jdoNewInstance has flags 1, so its first getText lands here unless text
      // is loaded.
      return jdoSM.getStringField(keyword, jdoInheritedFieldCount + 0, keyword.text);
    }

    /**
     * Writes the field directly when flags are zero or no state manager is attached; a negative
     * flag with a manager still goes through the manager.
     */
    protected static final void jdoSettext(Keyword keyword, String value) {
      if (keyword.jdoFlags == 0 || keyword.jdoStateManager == null) {
        keyword.text = value;
        return;
      }
      // The manager receives the old value, read through jdoGettext and so possibly loaded first,
      // together with the new one.
      keyword.jdoStateManager.setStringField(keyword, jdoInheritedFieldCount + 0, jdoGettext(keyword), value);
    }

    protected static final String jdoGettype(Keyword keyword) {
      if (keyword.jdoFlags <= 0) return keyword.type;
      StateManager jdoSM = keyword.jdoStateManager;
      if (jdoSM == null) return keyword.type;
      if (jdoSM.isLoaded(keyword, jdoInheritedFieldCount + 1)) return keyword.type;

      return jdoSM.getStringField(keyword, jdoInheritedFieldCount + 1, keyword.type);
    }

    protected static final void jdoSettype(Keyword keyword, String value) {
      if (keyword.jdoFlags == 0 || keyword.jdoStateManager == null) {
        keyword.type = value;
        return;
      }
      keyword.jdoStateManager.setStringField(keyword, jdoInheritedFieldCount + 1, jdoGettype(keyword), value);
    }

    /**
     * Flags of 1 make the accessor helpers consult the state manager instead of the raw fields.
     */
    public PersistenceCapable jdoNewInstance(StateManager jdoSM) {
      Keyword pc = new Keyword();
      pc.jdoStateManager = jdoSM;
      pc.jdoFlags = 1;
      return pc;
    }

    /**
     * The object id is ignored, so this behaves like the single-argument overload.
     */
    public PersistenceCapable jdoNewInstance(StateManager jdoSM, Object oid) {
      Keyword pc = new Keyword();
      pc.jdoStateManager = jdoSM;
      pc.jdoFlags = 1;
      return pc;
    }

    /**
     * Must equal the length of jdoFieldNames.
     */
    protected static int jdoGetManagedFieldCount() {
      return 2;
    }

    /**
     * Field 0 is text and field 1 is type; any other number throws IllegalArgumentException.
     */
    public void jdoReplaceField(int index) {
      switch (index - jdoInheritedFieldCount) {
      case 0:
        this.text = jdoStateManager.replacingStringField(this, index);
        break;
      case 1:
        this.type = jdoStateManager.replacingStringField(this, index);
        break;
      default:
        throw new IllegalArgumentException();
      }
    }

    /**
     * Indices are handled in the given order; a bad index throws partway, leaving earlier fields
     * already replaced.
     */
    public final void jdoReplaceFields(int[] indices) {
      for (int i : indices)
        jdoReplaceField(i);
    }

    /**
     * Hands the raw field values to the manager, bypassing the accessor helpers.
     */
    public void jdoProvideField(int index) {
      switch (index - jdoInheritedFieldCount) {
      case 0:
        jdoStateManager.providedStringField(this, index, this.text);
        break;
      case 1:
        jdoStateManager.providedStringField(this, index, this.type);
        break;
      default:
        throw new IllegalArgumentException();
      }
    }

    public final void jdoProvideFields(int[] indices) {
      for (int i : indices)
        jdoProvideField(i);
    }

    /**
     * Both instances must share the same non-null state manager; an obj that is not a Keyword
     * throws ClassCastException.
     */
    public void jdoCopyFields(Object obj, int[] indices) {
      if (jdoStateManager == null) throw new IllegalArgumentException();
      Keyword pc = (Keyword)obj;
      if (jdoStateManager != pc.jdoStateManager) throw new IllegalArgumentException();
      for (int i : indices)
        jdoCopyField(pc, i);
    }

    /**
     * Copies the references straight from the other instance without notifying the state manager.
     */
    protected final void jdoCopyField(Keyword pc, int index) {
      switch (index - jdoInheritedFieldCount) {
      case 0:
        this.text = pc.text;
        break;
      case 1:
        this.type = pc.type;
        break;
      default:
        throw new IllegalArgumentException();
      }
    }

    protected Object clone() throws CloneNotSupportedException {
      Object result = super.clone();
      if (result instanceof Keyword) {
        ((Keyword)result).jdoStateManager = null;
        ((Keyword)result).jdoFlags = 0;
      }
      return result;
    }

    protected final void jdoPreSerialize() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM != null) {
            jdoSM.preSerialize(this);
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        jdoPreSerialize();
        oos.defaultWriteObject();
    }

    /**
     * A transient instance, one with no state manager, reports false here and in the other state
     * queries below.
     */
    public final boolean jdoIsPersistent() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM == null) {
            return false;
        } else {
            return jdoSM.isPersistent(this);
        }
    }

    public final boolean jdoIsTransactional() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM == null) {
            return false;
        } else {
            return jdoSM.isTransactional(this);
        }
    }

    public final boolean jdoIsNew() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM == null) {
            return false;
        } else {
            return jdoSM.isNew(this);
        }
    }

    public final boolean jdoIsDirty() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM == null) {
            return false;
        } else {
            return jdoSM.isDirty(this);
        }
    }

    public final boolean jdoIsDeleted() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM == null) {
            return false;
        } else {
            return jdoSM.isDeleted(this);
        }
    }

    /**
     * Null while transient; otherwise whatever id the manager reports.
     */
    public final Object jdoGetObjectId() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM != null) {
            return jdoSM.getObjectId(this);
        } else {
            return null;
        }
    }

    public final Object jdoGetTransactionalObjectId() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM != null) {
            return jdoSM.getTransactionalObjectId(this);
        } else {
            return null;
        }
    }

    public final PersistenceManager jdoGetPersistenceManager() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM == null) {
            return null;
        } else {
            return jdoSM.getPersistenceManager(this);
        }
    }

    /**
     * Does nothing while transient.
     */
    public final void jdoMakeDirty(String fieldName) {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM != null) {
            jdoSM.makeDirty(this, fieldName);
        }
    }

    /**
     * Synchronized so that two concurrent replacements cannot interleave; a current manager
     * decides what the new one is, while a transient instance simply takes sm.
     */
    public final synchronized void jdoReplaceStateManager(StateManager sm) {
        if (this.jdoStateManager != null) {
            this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, sm);
        } else {
            this.jdoStateManager = sm;
        }
    }

    /**
     * Keeps the current flags while transient.
     */
    public final void jdoReplaceFlags() {
        StateManager jdoSM = this.jdoStateManager;
        if (jdoSM != null) {
            this.jdoFlags = jdoSM.replacingFlags(this);
        }
    }

}
