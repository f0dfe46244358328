/*
 * Keeps an ordered list of Keyword objects without duplicates, offering index access that logs and
 * returns null instead of throwing. It supports Java serialization of the whole list and JDO
 * persistence with the list as its single managed field. Duplicates are found through
 * List.contains and so through Keyword.equals, which ignores case. Public methods reach the list
 * only through getList and setList, which pass through jdoGetkeywords and jdoSetkeywords, so an
 * attached state manager can load the list on first read and record replacements.
 */
package com.caltavel.concept.keyword;

import com.fenvedex.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

public class KeywordTemplate implements Externalizable, PersistenceCapable {

    private static transient Logger LOG = Logger.getLogger(KeywordTemplate.class);
    public static final long serialVersionUID = 1L;
    public static final long localSerialVersionUID = 1L;
    /**
     * Raw list that is expected to hold Keyword elements, because get casts each one it returns.
     */
    protected List keywords;

    /**
     * creates an empty template.
     *
     */
    public KeywordTemplate(){
        // An ArrayList is used because the copy constructor casts the other template's list to
        // ArrayList.
        setList(new ArrayList(0));
    }

    /**
     * creates a template holding a copy of the given template's keyword list.
     *
     * @param temp KeywordTemplate
     */
    public KeywordTemplate(KeywordTemplate temp){
        // temp's list must be an ArrayList or a ClassCastException is thrown. The copy is shallow:
        // adding to one template leaves the other's list unchanged, but the Keyword objects
        // themselves are shared.
        this.setList((List)((ArrayList)temp.getList()).clone());
    }

    public List getList(){
        return jdoGetkeywords(this);
    }

    public void setList(List keywords){
        jdoSetkeywords(this, keywords);
    }

    /**
     * returns the keyword at the given index, or null if the index is out of range.
     *
     * @param index int
     */
    public Keyword get(int index){
        // With three keywords, index 3 or -1 fails the check, which logs the failure, and null
        // comes back.
        if(rangeCheck(index)){
            // Throws ClassCastException if the stored element is not a Keyword.
            return (Keyword)getList().get(index);
        }
        return null;
    }

    /**
     * adds the specified keyword (duplicates not allowed).
     *
     * @param keyword Keyword
     */
    public void add(Keyword keyword){
        // Because contains uses Keyword.equals, adding Keyword("java") after Keyword("Java")
        // changes nothing, and the first spelling and type are kept.
        if(!getList().contains(keyword)){
            getList().add(keyword);
        }
    }

    private boolean rangeCheck(int index){
        // Valid indices run from 0 to size - 1; an empty list rejects every index.
        if(index >= getList().size() || index<0){
            // The exception is only logged, with an empty message and its stack trace, and never
            // thrown.
            LOG.error("", new IndexOutOfBoundsException("Index: "+index+", Size: "+getList().size()));
            return false;
        }
        return true;
    }

    //SERIALIZATION
    public void writeExternal(ObjectOutput out)throws IOException{
        // The list is written as one object, so each Keyword element is written by its own
        // writeExternal.
        out.writeLong(localSerialVersionUID);
        out.writeObject(getList());
    }

    public void readExternal(ObjectInput in)throws IOException, ClassNotFoundException{
        // The version marker is read only to move past it.
        in.readLong();
        // The list comes back as whatever List class was written and replaces the current one
        // through setList.
        setList((List)in.readObject());
    }

    /*** Persistence Capable ***/
    // implementation of persistence-capable

    /** The state manager of this instance, null while it is transient. */
    protected transient StateManager jdoStateManager;

    /** Flags set by the state manager. */
    protected transient byte jdoFlags;

    /**
     * Zero because there is no persistence-capable superclass, so keywords is field 0.
     */
    private static final int jdoInheritedFieldCount;
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    private static final Class jdoPersistenceCapableSuperclass;

    static {
      // Names, types and flags must stay in the same order as the case numbers in the field
      // switches.
      try {
        jdoInheritedFieldCount  = 0;
        jdoPersistenceCapableSuperclass = null;
        jdoFieldNames = new String[] {
            "keywords"
        };
        jdoFieldTypes = new Class[] {
            Class.forName("java.util.List"),
        };
        jdoFieldFlags = new byte[] {
            10,
        };

        JDOImplHelper.registerClass(
            Class.forName("com.caltavel.concept.keyword.KeywordTemplate"),
            jdoFieldNames,
            jdoFieldTypes,
            jdoFieldFlags,
            jdoPersistenceCapableSuperclass,
            new KeywordTemplate());
      }
      catch (ClassNotFoundException e) {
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

    // JDO 2 and later ask for these two as well: the version comes from the state manager,
    // and an instance is never detached.
    public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }
    public boolean jdoIsDetached() { return false; }
    /**
     * The argument must be a String; any other type throws ClassCastException.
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
     * Unlike the Keyword helpers, this ignores jdoFlags and asks only whether a state manager is
     * attached and whether the field is loaded.
     */
    protected static final List jdoGetkeywords(KeywordTemplate template) {
      StateManager jdoSM = template.jdoStateManager;
      if (jdoSM == null) return template.keywords;
      if (jdoSM.isLoaded(template, jdoInheritedFieldCount + 0)) return template.keywords;

      // The state manager supplies the list, given the current field as its fallback.
      return (List)jdoSM.getObjectField(template, jdoInheritedFieldCount + 0, template.keywords);
    }

    protected static final void jdoSetkeywords(KeywordTemplate template, List value) {
      if (template.jdoStateManager == null) {
        template.keywords = value;
        return;
      }
      // The manager receives the old list, read through jdoGetkeywords and so possibly loaded
      // first, together with the new one.
      template.jdoStateManager.setObjectField(template, jdoInheritedFieldCount + 0, jdoGetkeywords(template), value);
    }

    public PersistenceCapable jdoNewInstance(StateManager jdoSM) {
      // The constructor's setList runs before the manager is assigned, so the empty ArrayList is
      // stored directly.
      KeywordTemplate pc = new KeywordTemplate();
      pc.jdoStateManager = jdoSM;
      pc.jdoFlags = 1;
      return pc;
    }

    public PersistenceCapable jdoNewInstance(StateManager jdoSM, Object oid) {
      // The object id is ignored, as in the single-argument overload.
      KeywordTemplate pc = new KeywordTemplate();
      pc.jdoStateManager = jdoSM;
      pc.jdoFlags = 1;
      return pc;
    }

    /**
     * Must equal the length of jdoFieldNames.
     */
    protected static int jdoGetManagedFieldCount() {
      return 1;
    }

    /**
     * Only field 0 exists; any other number throws IllegalArgumentException.
     */
    public void jdoReplaceField(int index) {
      switch (index - jdoInheritedFieldCount) {
      case 0:
        this.keywords = (List)jdoStateManager.replacingObjectField(this, index);
        break;
      default:
        throw new IllegalArgumentException();
      }
    }

    /**
     * Handled in the given order; a bad index throws partway, leaving earlier replacements done.
     */
    public final void jdoReplaceFields(int[] indices) {
      for (int i : indices)
        jdoReplaceField(i);
    }

    /**
     * Passes the raw list reference to the manager.
     */
    public void jdoProvideField(int index) {
      switch (index - jdoInheritedFieldCount) {
      case 0:
        jdoStateManager.providedObjectField(this, index, this.keywords);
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
     * Both instances must share the same non-null state manager; an obj that is not a
     * KeywordTemplate throws ClassCastException.
     */
    public void jdoCopyFields(Object obj, int[] indices) {
      if (jdoStateManager == null) throw new IllegalArgumentException();
      KeywordTemplate pc = (KeywordTemplate)obj;
      if (jdoStateManager != pc.jdoStateManager) throw new IllegalArgumentException();
      for (int i : indices)
        jdoCopyField(pc, i);
    }

    protected final void jdoCopyField(KeywordTemplate pc, int index) {
      switch (index - jdoInheritedFieldCount) {
      case 0:
        // Both templates now share one list object, so a later add on either is seen by both.
        this.keywords = pc.keywords;
        break;
      default:
        throw new IllegalArgumentException();
      }
    }

    protected Object clone() throws CloneNotSupportedException {
      Object result = super.clone();
      if (result instanceof KeywordTemplate) {
        ((KeywordTemplate)result).jdoStateManager = null;
        ((KeywordTemplate)result).jdoFlags = 0;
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
     * A template with no state manager reports false here and in the other state queries below.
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

} //end class
