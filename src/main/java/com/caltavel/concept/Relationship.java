/*
 * Models a link between two Concept endpoints, held as primary and secondary, and makes it
 * persistable through JDO. Every read and write of its five own fields goes through static
 * jdoGet/jdoSet accessors, which use the plain field when no StateManager is attached and
 * otherwise defer to the StateManager to load or record the value. jdoReplaceField,
 * jdoProvideField and jdoCopyField let the StateManager move values by absolute field number,
 * which is Concept's managed field count plus a local offset. The static initializer registers the
 * matching names, types and flags with JDOImplHelper. Size, roles, ownership and equality are all
 * derived from which endpoints are set.
 */
package com.caltavel.concept;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

/**
 * A Relationship is a type of cONcept, that represents an association between two cONcepts.
 * Relationships always have 2 roles:
 * <br>(i)a primary role
 * <br>(ii) a secondary role
 * Any given node could be the part of a Relationship in either role.
 */
public class Relationship extends Concept implements PersistenceCapable {
    private static transient Logger LOG = Logger.getLogger(Relationship.class.getName());
    
    public static final long serialVersionUID = 1L;
    public static final long localSerialVersionUID = 1L;

    /**
     * Longest endpoint title that getTitle keeps whole; a longer title is cut to MAX_WIDTH-1
     * characters followed by three dots.
     */
    private static final transient int MAX_WIDTH = 11;
    
    public static final transient String ROLE_PRIMARY = "primary";
    public static final transient String ROLE_SECONDARY = "secondary";
    public static final transient String ROLE_NULL = "";
    
    /*
     * Types of relationships.
     */
    public static final transient int BASIC = 0;
    public static final transient int DEPENDENCY = 1;
    
    /**
     * The five persistent fields are numbered alphabetically, not in declaration order: ext 0,
     * primary 1, relType 2, secondary 3, type 4, matching jdoFieldNames, the accessor offsets and
     * every switch below.
     */
    protected String ext;
    protected Concept primary;
    protected Concept secondary;
    protected int type;
    protected int relType;

    /**
     * Defaults are written through the setters; with no StateManager attached those setters simply
     * assign the fields.
     */
    public Relationship() {
        super();
        
        jdoSetext(this, ".krel");
        jdoSettype(this, 1003);
        jdoSetrelType(this, BASIC);
    }
    
    /**
     * The defaults are written first and then overwritten with rel's values, so the new instance
     * ends up with rel's endpoints, type, relType and ext rather than the defaults.
     */
    public Relationship(Relationship rel) {
        super(rel);
        
        jdoSetext(this, ".krel");
        jdoSettype(this, 1003);
        jdoSetrelType(this, BASIC);
        
        jdoSetprimary(this, jdoGetprimary(rel));
        jdoSetsecondary(this, jdoGetsecondary(rel));
        
        jdoSettype(this, jdoGettype(rel));
        jdoSetrelType(this, jdoGetrelType(rel));
        jdoSetext(this, jdoGetext(rel));
    }
    
    /**
     * relType is first set to BASIC and then replaced by the argument, so the stored value is
     * always the passed relType, while ext and type keep their defaults.
     */
    public Relationship(String id, Concept p, Concept s, int relType) {
        super(id);        
        jdoSetext(this, ".krel");
        jdoSettype(this, 1003);
        jdoSetrelType(this, BASIC);
        
        jdoSetprimary(this, p);
        jdoSetsecondary(this, s);
        
        jdoSetrelType(this, relType);
    }
      
    /**
     * Builds "<primary> and <secondary> <typeToString()>", writing null for a missing endpoint.
     * Example: a primary titled "Quarterly report" (16 chars, over MAX_WIDTH 11) becomes
     * "Quarterly ..." (first 10 chars plus dots), and a secondary titled "Budget" is kept, giving
     * "Quarterly ... and Budget Relationship".
     */
    public String getTitle() {
        StringBuffer buf = new StringBuffer();
        
        /*
         * The title is built from the (shortened) titles of both nodes.
         */
        if(jdoGetprimary(this) != null) {
            String title = jdoGetprimary(this).getTitle();
            buf.append(title.length() > MAX_WIDTH ? title.substring(0, MAX_WIDTH-1)+"..." : title);
        }
        else {
            buf.append("null");
        }
        
        buf.append(" and ");
        
        if(jdoGetsecondary(this) != null) {
            String title = jdoGetsecondary(this).getTitle();
            buf.append(title.length() > MAX_WIDTH ? title.substring(0, MAX_WIDTH-1)+"..." : title);
        }
        else {
            buf.append("null");
        }
                    
        // typeToString is virtual, so a subclass that overrides it changes this suffix.
        buf.append(" "+this.typeToString());
                
        return(buf.toString());
    }
        
    /**
     * Ownership is granted if pid owns either endpoint, as decided by each Concept's isOwner; with
     * both endpoints null the answer is false.
     */
    public boolean isOwner(String pid) {
        if(jdoGetprimary(this) != null && jdoGetprimary(this).isOwner(pid) == true) {
            return(true);
        }
        
        if(jdoGetsecondary(this) != null && jdoGetsecondary(this).isOwner(pid) == true) {
            return(true);
        }
        
        return(false);
    }

    public Concept getPrimary() {
        return jdoGetprimary(this);
    }

    public void setPrimary(Concept primary) {
        jdoSetprimary(this, primary);
    }

    public Concept getSecondary() {
        return jdoGetsecondary(this);
    }

    public void setSecondary(Concept secondary) {
        jdoSetsecondary(this, secondary);
    }

    public int getType() {
        return jdoGettype(this);
    }

    public void setType(int type) {
        jdoSettype(this, type);
    }

    public void setExt(String ext) {
        jdoSetext(this, ext);
    }

    public String getExt() {
        return jdoGetext(this);
    }

    public int getRelType() {
        return jdoGetrelType(this);
    }

    public void setRelType(int relType) {
        jdoSetrelType(this, relType);
    }

    /**
     * Counts the non-null endpoints: 2 when both are set, 1 when exactly one is, 0 when neither
     * is.
     */
    public long getSize() {
        boolean bothNodes = (jdoGetprimary(this) != null && jdoGetsecondary(this) != null);
        if(bothNodes) {
            return(2);
        } else {
            boolean null_primary = jdoGetprimary(this) == null;
            boolean null_secondary = jdoGetsecondary(this) == null;
            if(null_primary && null_secondary) {
                return(0);
            } else {
                return(1);
            }
        }
    }

    /**
     * Size is derived from the endpoints, so the passed value is ignored.
     */
    public void setSize(@SuppressWarnings("unused")
                        long size) {
        return;
    }

    /**
     * Returns "primary" or "secondary" for node, otherwise an empty string. Because inRelationship
     * requires both endpoints to be set, a relationship missing one endpoint yields an empty
     * string even for the endpoint it still has. If the same node fills both roles, primary wins
     * because it is tested first.
     */
    public String getRole(Concept node) {
        String role = "";
        if(this.inRelationship(node) != false) {
            if(jdoGetprimary(this).equals(node)) {
                role = this.ROLE_PRIMARY;
            }
            else if(jdoGetsecondary(this).equals(node)) {
                role = this.ROLE_SECONDARY;
            }
        }
        
        return(role);
    }

    /**
     * Assigns node to the named role through the public setters; any other role string leaves the
     * relationship unchanged, and a null role throws NullPointerException from equals.
     */
    public void setRole(Concept node, String role) {
        
        if(role.equals(this.ROLE_PRIMARY)) {
            setPrimary(node);
        }
        else if(role.equals(this.ROLE_SECONDARY)) {
            setSecondary(node);
        }
        
        return;
    }    
    
    
    /**
     * Clears at most one endpoint per call. Primary is checked first, so a node filling both roles
     * needs two calls to clear both, and a node that is not an endpoint changes nothing.
     */
    public void removeNode(Concept node) {
        if(jdoGetprimary(this) != null && jdoGetprimary(this).equals(node)) {
            jdoSetprimary(this, null);
        }
        else if(jdoGetsecondary(this) != null && jdoGetsecondary(this).equals(node)) {
            jdoSetsecondary(this, null);
        }
    }

    /**
     * True only when both endpoints are set and node equals one of them; with either endpoint null
     * the answer is false whatever node is.
     */
    public boolean inRelationship(Concept node) {

        if(jdoGetprimary(this) != null && jdoGetsecondary(this) != null) {
            return(jdoGetprimary(this).equals(node) || jdoGetsecondary(this).equals(node));
        }

        else
            return(false);
    }

    /**
     * Maps a role name to its endpoint; an unrecognised role name gives null.
     */
    public Concept getNode(String role) {
        if(role.equals(Relationship.ROLE_PRIMARY)) {
            return(this.getPrimary());
        }
        if(role.equals(Relationship.ROLE_SECONDARY)) {
            return(this.getSecondary());
        }
        
        return(null);
    }
    
    public String typeToString() {
        return("Relationship");
    }
    
    /**
     * Appends the endpoint IDs, or null for a missing endpoint, directly after Concept's text.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        
        buf.append("primary="+(jdoGetprimary(this) == null ? null : jdoGetprimary(this).getID()));
        buf.append(",secondary="+(jdoGetsecondary(this) == null ? null : jdoGetsecondary(this).getID()));
        
        return(buf.toString());
    }
    
    /**
     * Equal when Concept's equals already says so. Otherwise another Relationship counts as equal
     * only when all four endpoints are non-null and they match role for role. Example: A→B equals
     * another A→B but not B→A, and any missing endpoint leaves the result to Concept's equals
     * alone.
     */
    public boolean equals(Object obj) {
        
        boolean equals = super.equals(obj);
        
        if(equals == false && (obj instanceof Relationship)) {
                        
            Relationship rel = (Relationship)obj;
            
            if(this.getPrimary() != null && this.getSecondary() != null && rel.getPrimary() != null && rel.getSecondary() != null) {
                equals = this.getPrimary().equals(rel.getPrimary()) && this.getSecondary().equals(rel.getSecondary());
            }
        }
        
        return(equals);
    }    
    
    /**
     * After Concept's external form, appends a version long and then relType, and readExternal
     * must read them in that same order. Of this class's own fields, only relType is written here.
     */
    public void writeExternal(ObjectOutput stream) throws IOException {
        super.writeExternal(stream);
        
        stream.writeLong(this.localSerialVersionUID);
        stream.writeInt(jdoGetrelType(this));
    }
    
    
    /**
     * Reads in writeExternal's order; the version long is read and discarded, which only advances
     * the stream.
     */
    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
        super.readExternal(stream);
        
        stream.readLong();
        jdoSetrelType(this, stream.readInt());
    }
    
    /**
     * Per-class JDO metadata filled by the static initializer; index i of the names, types and
     * flags arrays describes local field i.
     */
    private static final java.lang.Class[] jdoFieldTypes;
    
    private static final java.lang.Class jdoPersistenceCapableSuperclass;
    
    private static final byte[] jdoFieldFlags;
    
    private static final String[] jdoFieldNames;
    
    /**
     * Number of fields Concept manages; adding a local offset to it gives the absolute field
     * number the StateManager uses.
     */
    private static final int jdoInheritedFieldCount;
    
    /**
     * jdoNewInstance(sm) returns an instance of the persistence-capable
     * class initialized with a StateManager.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        // Builds a fresh instance with the default constructor, then attaches sm and sets jdoFlags
        // to 1. A positive jdoFlags makes the checked accessors consult the StateManager instead
        // of returning the raw field.
        Relationship result = new Relationship();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }
    
    /**
     * jdoNewInstance(sm, oid) returns an instance of the persistence-capable
     * class initialized with a StateManager; the oid is ignored.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Relationship result = new Relationship();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }
    
    /**
     * jdoCopyFields copies the given fields from another instance
     * managed by the same StateManager.
     */
    public void jdoCopyFields(Object other, int[] fieldNos) {
        // Both instances must share one non-null StateManager; a null or a mismatch raises
        // IllegalArgumentException, and an other that is not a Relationship fails the cast with
        // ClassCastException.
        if (jdoStateManager == null)
        { throw new IllegalArgumentException(); }
        
        Relationship o = ( Relationship )other;
        
        if (jdoStateManager != o.jdoStateManager)
        { throw new IllegalArgumentException(); }
        
        for (int fieldNo : fieldNos)
        { jdoCopyField( o, fieldNo ); }
    }
    
    /**
     * jdoCopyField copies a single field value from another instance.
     */
    protected final void jdoCopyField(Relationship o, int fieldNo) {
        // Local offsets 0 to 4 copy this class's fields; any other number, including inherited
        // ones, falls through to Concept's jdoCopyField. Example: with Concept managing N fields,
        // fieldNo N+2 copies relType.
        switch (fieldNo - jdoInheritedFieldCount)
        {
            case 0:
                this.ext = o.ext;
                return;
            case 1:
                this.primary = o.primary;
                return;
            case 2:
                this.relType = o.relType;
                return;
            case 3:
                this.secondary = o.secondary;
                return;
            case 4:
                this.type = o.type;
                return;
        }
        super.jdoCopyField(o, fieldNo);
    }
    
    private void writeObject( ObjectOutputStream out ) throws
            IOException
    {
        // Gives the StateManager a chance to prepare the instance before default serialization
        // writes the fields.
        this.jdoPreSerialize();
        out.defaultWriteObject();
    }
    
    protected static int jdoGetManagedFieldCount()
    {
        // Five own fields on top of Concept's; a persistent subclass would use this total as its
        // inherited count.
        return  5 + Concept.jdoGetManagedFieldCount();
    }
    
    static {
        try
        {
            // Must be set before any accessor runs, because every field number below is offset by
            // it.
            jdoInheritedFieldCount = Concept.jdoGetManagedFieldCount();
            
            jdoPersistenceCapableSuperclass = Class.forName( "com.caltavel.concept.Concept" );
            
            // Names are in local field order; the types and flags arrays run parallel to it, and
            // all three must stay aligned with the switch cases and the accessor offsets.
            jdoFieldNames = new String[] { "ext", "primary", "relType", "secondary", "type" };
            
            jdoFieldTypes = new Class[] { Class.forName( "java.lang.String" ), Class.forName( "com.caltavel.concept.Concept" ), Integer.TYPE, Class.forName( "com.caltavel.concept.Concept" ), Integer.TYPE };
            
            jdoFieldFlags = new byte[] { 5, 10, 5, 10, 5 };
            
            // Registers the metadata with a prototype instance that the JDO runtime can use to
            // create new instances, so the default constructor runs during class initialization. A
            // missing class surfaces as NoClassDefFoundError and fails that initialization.
            JDOImplHelper.registerClass( Class.forName( "com.caltavel.concept.Relationship" ), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Relationship() );
        }
        catch( ClassNotFoundException e )
        { throw new NoClassDefFoundError( e.getMessage() ); }
    }
    
    /**
     * Returns the raw field when jdoFlags is not positive, when no StateManager is attached, or
     * when the StateManager reports the field as loaded; otherwise the StateManager supplies the
     * value, with the current field as its fallback.
     */
    protected static final String jdoGetext( Relationship o )
    {
        if( o.jdoFlags <= 0 )
        { return  o.ext; }
        
        StateManager sm;
        if(( sm = o.jdoStateManager ) == null )
        { return  o.ext; }
        int r = jdoInheritedFieldCount + 0;
        if( sm.isLoaded( o, r ))
        { return  o.ext; }
        else
        { return  sm.getStringField( o, r, o.ext ); }
    }
    
    /**
     * Assigns directly when jdoFlags is zero or no StateManager is attached. Otherwise it hands
     * the old value, read through jdoGetext and so possibly loaded first, and the new value to the
     * StateManager, which is left to store it.
     */
    protected static final void jdoSetext( Relationship o, String v )
    {
        if( o.jdoFlags == 0 || o.jdoStateManager == null )
        { o.ext = v; return; }
        
        o.jdoStateManager.setStringField( o, jdoInheritedFieldCount + 0, jdoGetext( o ), v );
    }
    
    /**
     * Unlike the ext, relType and type accessors, the endpoint accessors skip the jdoFlags test
     * and defer to an attached StateManager whenever the field is not loaded.
     */
    protected static final Concept jdoGetprimary( Relationship o )
    {
        StateManager sm;
        if(( sm = o.jdoStateManager ) == null )
        { return  o.primary; }
        int r = jdoInheritedFieldCount + 1;
        if( sm.isLoaded( o, r ))
        { return  o.primary; }
        else
        { return  ( Concept )sm.getObjectField( o, r, o.primary ); }
    }
    
    /**
     * Goes through the StateManager whenever one is attached, whatever jdoFlags holds.
     */
    protected static final void jdoSetprimary( Relationship o, Concept v )
    {
        if( o.jdoStateManager == null )
        { o.primary = v; return; }
        
        o.jdoStateManager.setObjectField( o, jdoInheritedFieldCount + 1, jdoGetprimary( o ), v );
    }
    
    /**
     * Same checks as jdoGetext, at local offset 2.
     */
    protected static final int jdoGetrelType( Relationship o )
    {
        if( o.jdoFlags <= 0 )
        { return  o.relType; }
        
        StateManager sm;
        if(( sm = o.jdoStateManager ) == null )
        { return  o.relType; }
        int r = jdoInheritedFieldCount + 2;
        if( sm.isLoaded( o, r ))
        { return  o.relType; }
        else
        { return  sm.getIntField( o, r, o.relType ); }
    }
    
    protected static final void jdoSetrelType( Relationship o, int v )
    {
        if( o.jdoFlags == 0 || o.jdoStateManager == null )
        { o.relType = v; return; }
        
        o.jdoStateManager.setIntField( o, jdoInheritedFieldCount + 2, jdoGetrelType( o ), v );
    }
    
    protected static final Concept jdoGetsecondary( Relationship o )
    {
        StateManager sm;
        if(( sm = o.jdoStateManager ) == null )
        { return  o.secondary; }
        int r = jdoInheritedFieldCount + 3;
        if( sm.isLoaded( o, r ))
        { return  o.secondary; }
        else
        { return  ( Concept )sm.getObjectField( o, r, o.secondary ); }
    }
    
    protected static final void jdoSetsecondary( Relationship o, Concept v )
    {
        if( o.jdoStateManager == null )
        { o.secondary = v; return; }
        
        o.jdoStateManager.setObjectField( o, jdoInheritedFieldCount + 3, jdoGetsecondary( o ), v );
    }
    
    /**
     * Same checks as jdoGetext, at local offset 4.
     */
    protected static final int jdoGettype( Relationship o )
    {
        if( o.jdoFlags <= 0 )
        { return  o.type; }
        
        StateManager sm;
        if(( sm = o.jdoStateManager ) == null )
        { return  o.type; }
        int r = jdoInheritedFieldCount + 4;
        if( sm.isLoaded( o, r ))
        { return  o.type; }
        else
        { return  sm.getIntField( o, r, o.type ); }
    }
    
    protected static final void jdoSettype( Relationship o, int v )
    {
        if( o.jdoFlags == 0 || o.jdoStateManager == null )
        { o.type = v; return; }
        
        o.jdoStateManager.setIntField( o, jdoInheritedFieldCount + 4, jdoGettype( o ), v );
    }
    
    /**
     * jdoReplaceField(index) replaces the contents of the field
     * indexed by the field number with a value from the StateManager.
     */
    public void jdoReplaceField(int fieldNo) {
        // Negative local offsets belong to Concept and are passed up, and offsets above 4 throw
        // IllegalArgumentException. Each case stores the StateManager's value straight into the
        // field, bypassing the setters.
        int i = fieldNo - jdoInheritedFieldCount;
        
        if( i < 0 )
        { super.jdoReplaceField( fieldNo ); return; }
        
        switch( i )
        {
            case 0:
                this.ext = super.jdoStateManager.replacingStringField( this, fieldNo );
                return;
            case 1:
                this.primary = ( Concept )super.jdoStateManager.replacingObjectField( this, fieldNo );
                return;
            case 2:
                this.relType = super.jdoStateManager.replacingIntField( this, fieldNo );
                return;
            case 3:
                this.secondary = ( Concept )super.jdoStateManager.replacingObjectField( this, fieldNo );
                return;
            case 4:
                this.type = super.jdoStateManager.replacingIntField( this, fieldNo );
                return;
            default:
                throw new IllegalArgumentException();
        }
    }
    
    /**
     * jdoProvideField(index) provides the value of the field
     * indexed by the field number to the StateManager.
     */
    public void jdoProvideField(int fieldNo) {
        // Mirrors jdoReplaceField: it hands the raw field value for fieldNo to the StateManager
        // and passes inherited numbers up to Concept.
        int i = fieldNo - jdoInheritedFieldCount;
        
        if( i < 0 )
        { super.jdoProvideField( fieldNo ); return; }
        
        switch( i )
        {
            case 0:
                super.jdoStateManager.providedStringField( this, fieldNo, this.ext );
                return;
            case 1:
                super.jdoStateManager.providedObjectField( this, fieldNo, this.primary );
                return;
            case 2:
                super.jdoStateManager.providedIntField( this, fieldNo, this.relType );
                return;
            case 3:
                super.jdoStateManager.providedObjectField( this, fieldNo, this.secondary );
                return;
            case 4:
                super.jdoStateManager.providedIntField( this, fieldNo, this.type );
                return;
            default:
                throw new IllegalArgumentException();
        }
    }
}
