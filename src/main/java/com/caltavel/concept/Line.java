/*
 * Line is a persistent concept that adds two managed fields, an extension string and an integer
 * type, set to ".kline" and 1010 by every constructor. Public accessors go through static
 * jdoGet/jdoSet helpers. These use the fields directly when no StateManager is attached and
 * otherwise let it load values and track changes. The static initializer registers the field
 * names, types and flags with JDOImplHelper. Field numbers are offset by Concept's managed field
 * count, so ext is the first number after Concept's fields and type the second. The externalized
 * form is Concept's data followed by a local version long.
 */
package com.caltavel.concept;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class Line extends Concept implements javax.jdo.spi.PersistenceCapable {
    /**
     * Resolves the class through loadClass on first use and caches it in lineClass; a missing
     * class surfaces as NoClassDefFoundError.
     */
    private static transient Logger LOG = Logger.getLogger(Line.lineClass == null
            ? (Line.lineClass = loadClass("com.caltavel.concept.Line")) : Line.lineClass);
    public final static long serialVersionUID = 1;
    public final static long localSerialVersionUID = 1;
    protected int type;
    protected String ext;
    static Class lineClass;

    public Line() {
        jdoSetext(this, ".kline");
        jdoSettype(this, 1010);
    }

    /**
     * Copy constructor: super copies the Concept part, then ext and type take the source's values.
     * They are read through rel's accessors, so a StateManager attached to rel can load them
     * first.
     */
    public Line(Line rel) {
        super(rel);
        jdoSetext(this, ".kline");
        jdoSettype(this, 1010);
        jdoSetext(this, jdoGetext(rel));
        jdoSettype(this, jdoGettype(rel));
    }

    /**
     * Sets the given title after the defaults; how id is used is up to Concept.
     */
    public Line(String id, String title) {
        super(id);
        jdoSetext(this, ".kline");
        jdoSettype(this, 1010);
        setTitle(title);
    }

    /**
     * Same as the two-argument form, but the title is always "line".
     */
    public Line(String id) {
        super(id);
        jdoSetext(this, ".kline");
        jdoSettype(this, 1010);
        setTitle("line");
    }

    /**
     * @return Returns the type.
     */
    public int getType() {
        return jdoGettype(this);
    }

    public void setType(int type) {
        jdoSettype(this, type);
    }

    /**
     * A line has no size: this always returns 0, and setSize ignores its argument.
     */
    public long getSize() {
        return 0;
    }

    public void setSize(long size) {
    }

    public void setExt(String ext) {
        jdoSetext(this, ext);
    }

    public String getExt() {
        return jdoGetext(this);
    }

    public String typeToString() {
        return "Line";
    }

    /**
     * Concept's data is written first, then the local version long; readExternal must read in that
     * same order.
     */
    public void writeExternal(ObjectOutput out) throws java.io.IOException {
        super.writeExternal(out);
        out.writeLong(localSerialVersionUID);
    }

    /**
     * Reads and discards the version long written by writeExternal, so the stream stays aligned
     * for what follows.
     */
    public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(in);
        in.readLong();
    }

    // The rest are either helper methods, helper variables, or
    // persistence methods.
    static Class loadClass(String name) {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so this
        // helper can be called from static field initializers.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }








    // The following code represents the Java Data Objects
    // persistent class.
    private static final int jdoInheritedFieldCount;
    /**
     * Parallel arrays indexed by relative field number: entry 0 is ext and entry 1 is type,
     * matching the case labels in jdoCopyField, jdoReplaceField and jdoProvideField.
     */
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    private static final Class jdoPersistenceCapableSuperclass;
    static {
        // jdoInheritedFieldCount is assigned before new Line() is built for registration, so the
        // base offset the setters index by is already in place.
        try {
            jdoInheritedFieldCount = com.caltavel.concept.Concept.jdoGetManagedFieldCount();
            jdoPersistenceCapableSuperclass = java.lang.Class.forName("com.caltavel.concept.Concept");
            jdoFieldNames = new String[]{"ext", "type"};
            jdoFieldTypes = new Class[]{java.lang.Class.forName("java.lang.String"), Integer.TYPE};
            jdoFieldFlags = new byte[]{5, 5};
            // Registers the metadata together with a template instance, on which the persistence
            // implementation can call jdoNewInstance to build managed Lines.
            javax.jdo.spi.JDOImplHelper.registerClass(java.lang.Class
                    .forName("com.caltavel.concept.Line"), jdoFieldNames, jdoFieldTypes,
                    jdoFieldFlags, jdoPersistenceCapableSuperclass, new Line());
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    public void jdoCopyFields(Object pc, int[] fieldNumbers) {
        // Both objects must share the same non-null StateManager, or IllegalArgumentException is
        // thrown; a pc that is not a Line fails with ClassCastException.
        if (this.jdoStateManager == null) {
            throw new IllegalArgumentException();
        }
        Line o = (Line) pc;
        if (this.jdoStateManager != o.jdoStateManager) {
            throw new IllegalArgumentException();
        }
        for (int fieldNumber : fieldNumbers) {
            this.jdoCopyField(o, fieldNumber);
        }
    }

    protected final void jdoCopyField(Line o, int field) {
        // Absolute field numbers are shifted by Concept's count. If Concept manages 5 fields,
        // field 5 copies ext, 6 copies type, and every other number goes to Concept.
        switch (field - Line.jdoInheritedFieldCount) {
            case 0:
                this.ext = o.ext;
                return;
            case 1:
                this.type = o.type;
                return;
            default:
                super.jdoCopyField(o, field);
                return;
        }// switch
    }

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        jdoPreSerialize();
        out.defaultWriteObject();
    }

    /**
     * Total managed fields including inherited ones; a subclass would use this sum as its own base
     * offset.
     */
    protected static int jdoGetManagedFieldCount() {
        return 2 + com.caltavel.concept.Concept.jdoGetManagedFieldCount();
    }

    /**
     * Reads ext directly when jdoFlags is zero or less, when no StateManager is attached, or when
     * the field is already loaded. Otherwise the StateManager supplies the value, and it is also
     * given the current one.
     */
    protected static final String jdoGetext(Line o) {
        if (o.jdoFlags <= 0) {
            return o.ext;
        }
        javax.jdo.spi.StateManager sm = o.jdoStateManager;
        if (sm == null) {
            return o.ext;
        }
        if (sm.isLoaded(o, Line.jdoInheritedFieldCount + 0)) {
            return o.ext;
        }
        return sm.getStringField(o, Line.jdoInheritedFieldCount + 0, o.ext);
    }

    /**
     * Writes straight to the field when jdoFlags is 0 or there is no StateManager. Otherwise the
     * StateManager receives the old value, read through jdoGetext (which may load it), and the new
     * one.
     */
    protected static final void jdoSetext(Line o, String value) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) {
            o.ext = value;
            return;
        }
        o.jdoStateManager.setStringField(o, Line.jdoInheritedFieldCount + 0, jdoGetext(o), value);
    }

    /**
     * Same decision order as jdoGetext, applied to type at relative number 1.
     */
    protected static final int jdoGettype(Line o) {
        if (o.jdoFlags <= 0) {
            return o.type;
        }
        javax.jdo.spi.StateManager sm = o.jdoStateManager;
        if (sm == null) {
            return o.type;
        }
        if (sm.isLoaded(o, Line.jdoInheritedFieldCount + 1)) {
            return o.type;
        }
        return sm.getIntField(o, Line.jdoInheritedFieldCount + 1, o.type);
    }

    protected static final void jdoSettype(Line o, int value) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) {
            o.type = value;
            return;
        }
        o.jdoStateManager.setIntField(o, Line.jdoInheritedFieldCount + 1, jdoGettype(o), value);
    }

    /**
     * The no-argument constructor sets the defaults before jdoFlags is set to 1 and sm is
     * attached.
     */
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm) {
        Line result = new Line();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }

    /**
     * Relative numbers below 0 belong to Concept, 0 and 1 take new values from the StateManager,
     * and anything larger is rejected with IllegalArgumentException.
     */
    public void jdoReplaceField(int fieldNumber) {
        int relative = fieldNumber - Line.jdoInheritedFieldCount;
        if (relative < 0) {
            super.jdoReplaceField(fieldNumber);
            return;
        }
        switch (relative) {
            case 0:
                this.ext = this.jdoStateManager.replacingStringField(this, fieldNumber);
                return;
            case 1:
                this.type = this.jdoStateManager.replacingIntField(this, fieldNumber);
                return;
            default:
                throw new IllegalArgumentException();
        }// switch
    }

    /**
     * Mirror of jdoReplaceField: hands the current ext or type to the StateManager, with the same
     * routing and range check.
     */
    public void jdoProvideField(int fieldNumber) {
        int relative = fieldNumber - Line.jdoInheritedFieldCount;
        if (relative < 0) {
            super.jdoProvideField(fieldNumber);
            return;
        }
        switch (relative) {
            case 0:
                this.jdoStateManager.providedStringField(this, fieldNumber, this.ext);
                return;
            case 1:
                this.jdoStateManager.providedIntField(this, fieldNumber, this.type);
                return;
            default:
                throw new IllegalArgumentException();
        }// switch
    }

    /**
     * Builds the instance the same way as the one-argument form.
     */
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm,
            Object oid) {
        Line result = new Line();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }

}
