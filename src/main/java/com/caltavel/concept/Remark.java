/*
 * Models a note-like Concept that adds two persistent fields, ext and type, and reads its title
 * and description from Concept's own persistent fields. Field reads and writes go through static
 * jdoGet/jdoSet accessors that use the plain field when no StateManager is attached and otherwise
 * defer to it. jdoReplaceField, jdoProvideField and jdoCopyField address fields by Concept's
 * managed count plus a local offset of 0 for ext or 1 for type. The static initializer registers
 * those names, types and flags with JDOImplHelper.
 */
package com.caltavel.concept;

import com.caltavel.security.acl.Acl;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

/**
 * A remark is a type of cONcept that is like a note. 
 */
public class Remark extends Concept implements PersistenceCapable {
    private static transient Logger LOG = Logger.getLogger(Remark.class.getName());
    
    public static final long serialVersionUID = 1L;
    public static final long localSerialVersionUID = 1L;
    
    /**
     * Local field numbers are ext 0 and type 1, matching jdoFieldNames, the accessor offsets and
     * the switch cases.
     */
    protected String ext;
    protected int type;

    /**
     * Creates a new empty instance of Remark.
     */
    public Remark() {
        super();
        
        jdoSetext(this, ".kremark");
        jdoSettype(this, 1006);
    }
    
    /**
     * Creates a new instance of Remark, based on the given Remark. 
     */
    public Remark(Remark remark) {
        // Defaults are written first and then replaced by remark's ext and type, so the copy keeps
        // the source's values.
        super(remark);
        
        jdoSetext(this, ".kremark");
        jdoSettype(this, 1006);
        
        jdoSetext(this, jdoGetext(remark));
        jdoSettype(this, jdoGettype(remark));
    }
    
    
    /**
     *  Creates a new instance of Remark.
     * 
     * @param id The id for this Remark.
     */
    public Remark(String id, String title, String description, Acl acl) {
        // ext and type take their defaults, and title, description and acl are then set through
        // the inherited setters.
        super(id);
        
        jdoSetext(this, ".kremark");
        jdoSettype(this, 1006);
        
        this.setTitle(title);
        this.setDescription(description);
        this.setAcl(acl);
    }
    
    /**
     * Title and description come from Concept's static accessors rather than from fields of this
     * class.
     */
    public String getTitle() {
        return(Concept.jdoGettitle(this));
    }

    public String getDescription() {
        return(Concept.jdoGetdescription(this));
    }
    
    public int getType() {
        return jdoGettype(this);
    }

    public void setType(int type) {
        jdoSettype(this, type);
    }

    

    /**
     * Size is the number of elements in the collection returned by the inherited getRemarks, and
     * setSize ignores its argument.
     */
    public long getSize() {
        return(this.getRemarks().size());
    }

    public void setSize(long size) {
        return;
    }

    public void setExt(String ext) {
        jdoSetext(this, ext);
    }

    public String getExt() {
        return jdoGetext(this);
    }

    public String typeToString() {
        return("Note");
    }
    
    private static final java.lang.Class[] jdoFieldTypes;
    
    private static final java.lang.Class jdoPersistenceCapableSuperclass;
    
    private static final byte[] jdoFieldFlags;
    
    private static final String[] jdoFieldNames;
    
    private static final int jdoInheritedFieldCount;
    
    /**
     * jdoNewInstance(sm) returns an instance of the persistence-capable
     * class initialized with a StateManager.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        // Builds a fresh instance with the default constructor, then attaches sm and sets jdoFlags
        // to 1 so the checked accessors consult the StateManager.
        Remark result = new Remark();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }
    
    /**
     * jdoNewInstance(sm, oid) returns an instance of the persistence-capable
     * class initialized with a StateManager; the oid is ignored.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Remark result = new Remark();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }
    
    /**
     * jdoCopyFields copies the given fields from another instance
     * managed by the same StateManager.
     */
    public void jdoCopyFields(Object other, int[] fieldNos) {
        // Requires a non-null StateManager shared with other, or else throws
        // IllegalArgumentException; an other that is not a Remark fails the cast.
        if (jdoStateManager == null)
        { throw new IllegalArgumentException(); }
        
        Remark o = ( Remark )other;
        
        if (jdoStateManager != o.jdoStateManager)
        { throw new IllegalArgumentException(); }
        
        for (int fieldNo : fieldNos)
        { jdoCopyField( o, fieldNo ); }
    }
    
    /**
     * jdoCopyField copies a single field value from another instance.
     */
    protected final void jdoCopyField(Remark o, int fieldNo) {
        // Offsets 0 and 1 copy ext and type, and anything else goes to Concept's jdoCopyField.
        // Example: with Concept managing N fields, fieldNo N+1 copies type.
        switch (fieldNo - jdoInheritedFieldCount)
        {
            case 0:
                this.ext = o.ext;
                return;
            case 1:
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
        // Two own fields on top of Concept's count.
        return  2 + Concept.jdoGetManagedFieldCount();
    }
    
    static {
        try
        {
            // Set first, because every field number below depends on it.
            jdoInheritedFieldCount = Concept.jdoGetManagedFieldCount();
            
            jdoPersistenceCapableSuperclass = Class.forName( "com.caltavel.concept.Concept" );
            
            jdoFieldNames = new String[] { "ext", "type" };
            
            jdoFieldTypes = new Class[] { Class.forName( "java.lang.String" ), Integer.TYPE };
            
            jdoFieldFlags = new byte[] { 5, 5 };
            
            // Registers the metadata with a prototype built by the default constructor; a missing
            // class fails class initialization with NoClassDefFoundError.
            JDOImplHelper.registerClass( Class.forName( "com.caltavel.concept.Remark" ), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Remark() );
        }
        catch( ClassNotFoundException e )
        { throw new NoClassDefFoundError( e.getMessage() ); }
    }
    
    /**
     * Returns the raw field when jdoFlags is not positive, when no StateManager is attached, or
     * when the field is loaded; otherwise the StateManager supplies the value, with the current
     * field as its fallback.
     */
    protected static final String jdoGetext( Remark o )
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
     * Assigns directly when no StateManager is attached or jdoFlags is zero; otherwise the
     * StateManager receives the old value, read via jdoGetext, and the new one.
     */
    protected static final void jdoSetext( Remark o, String v )
    {
        if( o.jdoFlags == 0 || o.jdoStateManager == null )
        { o.ext = v; return; }
        
        o.jdoStateManager.setStringField( o, jdoInheritedFieldCount + 0, jdoGetext( o ), v );
    }
    
    /**
     * Same checks as jdoGetext, at local offset 1.
     */
    protected static final int jdoGettype( Remark o )
    {
        if( o.jdoFlags <= 0 )
        { return  o.type; }
        
        StateManager sm;
        if(( sm = o.jdoStateManager ) == null )
        { return  o.type; }
        int r = jdoInheritedFieldCount + 1;
        if( sm.isLoaded( o, r ))
        { return  o.type; }
        else
        { return  sm.getIntField( o, r, o.type ); }
    }
    
    protected static final void jdoSettype( Remark o, int v )
    {
        if( o.jdoFlags == 0 || o.jdoStateManager == null )
        { o.type = v; return; }
        
        o.jdoStateManager.setIntField( o, jdoInheritedFieldCount + 1, jdoGettype( o ), v );
    }
    
    /**
     * jdoReplaceField(index) replaces the contents of the field
     * indexed by the field number with a value from the StateManager.
     */
    public void jdoReplaceField(int fieldNo) {
        // Negative offsets go to Concept and offsets beyond 1 throw IllegalArgumentException;
        // values are written straight into the fields.
        int i = fieldNo - jdoInheritedFieldCount;
        
        if( i < 0 )
        { super.jdoReplaceField( fieldNo ); return; }
        
        switch( i )
        {
            case 0:
                this.ext = super.jdoStateManager.replacingStringField( this, fieldNo );
                return;
            case 1:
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
        // Hands the raw field value to the StateManager and passes inherited numbers up to
        // Concept.
        int i = fieldNo - jdoInheritedFieldCount;
        
        if( i < 0 )
        { super.jdoProvideField( fieldNo ); return; }
        
        switch( i )
        {
            case 0:
                super.jdoStateManager.providedStringField( this, fieldNo, this.ext );
                return;
            case 1:
                super.jdoStateManager.providedIntField( this, fieldNo, this.type );
                return;
            default:
                throw new IllegalArgumentException();
        }
    }
}
