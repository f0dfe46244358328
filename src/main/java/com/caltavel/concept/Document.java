package com.caltavel.concept;

import com.caltavel.security.acl.Acl;
import com.caltavel.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

/**
 * This class extends Concept to provide some additional document-specific
 * features
 */
@SuppressWarnings("unchecked")
public class Document extends Concept implements PersistenceCapable{
	//===============Constants===================
	private static transient Logger logger = Logger.getLogger(Document.class.getName()); //$NON-NLS-1$
	public static final long serialVersionUID = 1L;
	
	/**
	 * Version ID written during class serialization
	 */
	public static final long localSerialVersionUID = 1L;

	/**
	 * Document type - default
	 */
	public static final transient int DEFAULT = 100;

	/**
	 * Document type - URL
	 */
	public static final transient int URL = 101;
	/**
	 * Document type - Email
	 */
	public static final transient int EMAIL = 102;

	//===============Attributes==================
	/**
	 * Extension of document
	 */
	private String ext;

	/**
	 * Type of document
	 */
	protected int docType;
	
	/**
	 * Type of file
	 */
	protected int type;
	
	/**
	 * Size in bytes of the document
	 */
	protected long size;
	
	//===============Constructors================
	
	/**
	 * Default constructor
	 */
	public Document() {
		super();
		jdoSetext(this, ".kdoc");
		jdoSetdocType(this, DEFAULT);
		jdoSettype(this, 1002);
	}
	
	/**
	 * Copy constructor
	 * @param source - the source object to copy
	 */
	public Document(Document source) { 
		super(source);
		jdoSetext(this, ".kdoc");
		jdoSetdocType(this, DEFAULT);
		jdoSettype(this, 1002);

		// The defaults set above are overwritten with the source's values. They are read through
		// the accessors, so a managed source has its fields loaded first.
		jdoSetdocType(this, jdoGetdocType(source));
		jdoSetext(this, jdoGetext(source));
		jdoSettype(this, jdoGettype(source));
		jdoSetsize(this, jdoGetsize(source));
	}
	
	/**
	 * Constructor for creating a document for a document-copy workspace - just a normal file copy....
	 * @param name - the generated name for this file
	 * @param file - the original file
	 * @param docType - a constant representing the type of document - from the files Source
	 * @param acl - the access control list for the file
	 */
	public Document(String name, File file, int docType, Acl acl) {
		// The file's last-modified time is passed for both timestamps. The file is only read for
		// metadata and size; it is not copied here.
		super(name, file.getName(),"",file.getPath(),file.lastModified(),file.lastModified()); //$NON-NLS-1$
		jdoSetext(this, ".kdoc");
		jdoSetdocType(this, DEFAULT);
		jdoSettype(this, 1002);
		
		setAcl(acl);
		jdoSetdocType(this, docType);
		jdoSetsize(this, FileHelper.calculateFileSize(file));
	}

	/**
	 * Constructor for creating a document for a URL workspace - no real file copy just a URL in the database store...
	 * @param name - the generated name for this file
	 * @param url - the original url
	 * @param docName - document name given on the URL form
	 * @param acl - the access control list for the file
	 */
	public Document(String name, URL url, String docName, Acl acl) {
		super(name, (docName==null||docName.length()==0)?url.getPath():docName);
		jdoSetext(this, ".kdoc");
		jdoSetdocType(this, DEFAULT);
		jdoSettype(this, 1002);
		
		setDocumentPath(url.toString());
		setAcl(acl);
		jdoSetdocType(this, Document.URL);
		// A URL document has no local file, so its size is always recorded as 0.
		jdoSetsize(this, 0L);
	}
	
	//===============Methods=====================
	
	//============== Getters and Setters ==========

	/**
	 * @return Returns the size.
	 */
	@Override
	public long getSize() {
		return jdoGetsize(this);
	}
	
	/**
	 * @param size The size to set.
	 */
	@Override
	public void setSize(long size) {
		jdoSetsize(this, size);
	}
	
	/**
	 * @return Returns the type.
	 */
	@Override
	public int getType() {
		return jdoGettype(this);
	}
	
	/**
	 * @param type The type to set.
	 */
	@Override
	public void setType(int type) {
		jdoSettype(this, type);
	}
	
	/**
	 * Sets the document extension
	 * @param ext - extension to be set
	 */
	@Override
	public void setExt(String ext) {
		jdoSetext(this, ext);
	}
	/**
	 * Returns the document extension
	 * @return ext - the extension for this document
	 */
	@Override
	public String getExt(){
		return (jdoGetext(this));
	}

	/**
	 * @return the docType
	 */
	public int getDocType() {
		return jdoGetdocType(this);
	}

	/**
	 * @param docType the docType to set
	 */
	public void setDocType(int docType) {
		jdoSetdocType(this, docType);
	}

	/**
	 * @return true if this is a URL document
	 */
	public boolean isURL() {
		return (jdoGetdocType(this)==URL);
	}

	/**
	 * @return true if this is a Email document
	 */
	public boolean isEmail() {
		return (jdoGetdocType(this)==EMAIL);
	}

	@Override
	public String typeToString() {
		// The URL check runs first. Any docType other than URL or EMAIL, including DEFAULT,
		// reports "Document".
		return (isURL()?"Url":(isEmail()?"Email":"Document"));
	}
	
	//============== Rest of methods ==============
	
	/**
	 * Standard equals method
	 */	
	@Override
	public boolean equals(Object obj) {	
		boolean ret = super.equals(obj);
		// A match in Concept's equality is accepted at once. Otherwise two objects are also
		// treated as equal when their document paths match, and a String is compared against the
		// path itself. This can make equals non-symmetric with Concept and String.
		if (ret)
			return ret;	    
		if (obj instanceof Concept){
			Concept p = (Concept) obj;			
			// A null document path on the other object never matches.
			ret = p.getDocumentPath() != null && p.getDocumentPath().equals(getDocumentPath());
		} else if (obj instanceof String){
			String key = (String) obj;
			ret = key.equals(getDocumentPath());
		}
		return ret;
	}
	
	/**
	 * Handles object serialization
	 * @param out - stream to be written to
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The stream layout after Concept's data is the version long, then docType, ext, size and
		// type. readExternal must read them in the same order.
		out.writeLong(Document.localSerialVersionUID);
		
		out.writeInt(jdoGetdocType(this));	
		out.writeObject(jdoGetext(this));
		out.writeLong(jdoGetsize(this));
		out.writeInt(jdoGettype(this));
	}
	
	
	/**
	 * Handles deserialization of the object
	 * @param in - stream to be read
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// version number, not used
		in.readLong();
		
		jdoSetdocType(this, in.readInt());
		jdoSetext(this, (String) in.readObject());
		jdoSetsize(this, in.readLong());
		jdoSettype(this, in.readInt());
	}
	
	//--------- JDO ----------------------------------------
	private static final byte[] jdoFieldFlags;
	private static final Class jdoPersistenceCapableSuperclass;
	private static final Class[] jdoFieldTypes;
	private static final String[] jdoFieldNames;
	private static final int jdoInheritedFieldCount;
	static {
		Class c = null;
		try {
			// This must run after Concept's static initialisation, because the local numbering of
			// this class starts right after Concept's managed fields.
			jdoInheritedFieldCount = Concept.jdoGetManagedFieldCount();
			jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.concept.Concept");
		    // The order of these names fixes the local field numbers used by every switch and
		    // accessor below. Reordering, inserting or removing an entry means changing
		    // jdoFieldTypes, jdoFieldFlags, jdoGetManagedFieldCount and all the index offsets
		    // together.
		    jdoFieldNames = new String[]{"docType","ext","size","type"};
			jdoFieldTypes = new Class[]{int.class,Class.forName("java.lang.String"),long.class,int.class};
			jdoFieldFlags = new byte[]{CHECK_READ|CHECK_WRITE, CHECK_READ|CHECK_WRITE, CHECK_READ|CHECK_WRITE, CHECK_READ|CHECK_WRITE};
			c = Class.forName("com.caltavel.concept.Document");
		    // Registering a prototype instance runs the default constructor during class
		    // initialisation. At that point the instance has no state manager, so its setters
		    // write the fields directly.
		    JDOImplHelper.registerClass(
				c ,jdoFieldNames,jdoFieldTypes,jdoFieldFlags,	jdoPersistenceCapableSuperclass,	new Document());
		
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	public PersistenceCapable jdoNewInstance(StateManager sm) { 
		Document result = new Document();
		result.jdoStateManager = sm;
		// The new instance starts marked LOAD_REQUIRED, so the accessors ask the state manager
		// before the fields are populated. The oid argument is not used to set any key fields
		// here.
		result.jdoFlags = LOAD_REQUIRED;
		return result;
	}

	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
		Document result = new Document();
		result.jdoStateManager = sm;
		result.jdoFlags = LOAD_REQUIRED;
		return result; 
	}

	public void jdoCopyFields(Object o, int[] fieldNumbers) {
		if (super.jdoStateManager == null) throw new IllegalArgumentException();
		Document other = (Document)o;
		// Both instances must share the same state manager, and this one must have one. Otherwise
		// IllegalArgumentException is thrown before any field is copied.
		if (super.jdoStateManager != ((Concept)other).jdoStateManager) throw new IllegalArgumentException();
		for (int fieldNumber : fieldNumbers) {
			jdoCopyField(other, fieldNumber);
		}
	}

	protected final void jdoCopyField(Document other, int fieldNumber) {
		// Field numbers are absolute across the class hierarchy; subtracting the inherited count
		// gives this class's local slot (0=docType, 1=ext, 2=size, 3=type, in the same order as
		// jdoFieldNames). A negative result falls to the default branch and is handled by Concept.
		switch (fieldNumber-jdoInheritedFieldCount) {
			case 0:
				docType = other.docType;
				return;
			case 1:
				ext = other.ext;
				return;
			case 2:
				size = other.size;
				return;
			case 3:
				type = other.type;
				return;
			default:
				super.jdoCopyField(other, fieldNumber);
				return;
		}	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// This lets the persistence layer finish the fields before default Java serialization.
		// That path is separate from writeExternal below.
		jdoPreSerialize();
		out.defaultWriteObject();
	}

	protected static int jdoGetManagedFieldCount() {
		// Must equal the length of jdoFieldNames. A subclass would add its own count on top of
		// this one to number its fields.
		return 4 + Concept.jdoGetManagedFieldCount();
	}

	protected static final int jdoGetdocType(Document composite) {
		// Flags at or below READ_WRITE_OK mean the field may be read directly. Otherwise the state
		// manager is asked, and it may load the value lazily; isLoaded skips that round trip.
		if (composite.jdoFlags <= READ_WRITE_OK) return composite.docType;
		StateManager sm;
		if ((sm = composite.jdoStateManager) == null) return composite.docType;
		int fieldNumber = jdoInheritedFieldCount+0;
		if (sm.isLoaded(composite, fieldNumber)) return composite.docType;
		return sm.getIntField(composite, fieldNumber, composite.docType);
	}

	protected static final void jdoSetdocType(Document composite, int newValue) {
		// If the instance is managed and not in the read/write-ok state, the change goes through
		// the state manager, which receives the old and the new value so it can track the change.
		// Otherwise the raw field is assigned.
		if (composite.jdoFlags != READ_WRITE_OK && composite.jdoStateManager != null) {
			composite.jdoStateManager.setIntField(composite, jdoInheritedFieldCount+0, jdoGetdocType(composite), newValue);
			return;
		}
		composite.docType = newValue;
	}

	private static final String jdoGetext(Document composite) {
		if (composite.jdoFlags <= READ_WRITE_OK) return composite.ext;
		StateManager sm;
		if ((sm = composite.jdoStateManager) == null) return composite.ext;
		int fieldNumber = jdoInheritedFieldCount+1;
		if (sm.isLoaded(composite, fieldNumber)) return composite.ext;
		return sm.getStringField(composite, fieldNumber, composite.ext);
	}

	private static final void jdoSetext(Document composite, String newValue) { 
		if (composite.jdoFlags != READ_WRITE_OK && composite.jdoStateManager != null) {
			composite.jdoStateManager.setStringField(composite, jdoInheritedFieldCount+1, jdoGetext(composite), newValue);
			return;
		}
		composite.ext = newValue;
	}

	protected static final long jdoGetsize(Document composite) {
		if (composite.jdoFlags <= READ_WRITE_OK) return composite.size;
		StateManager sm;
		if ((sm = composite.jdoStateManager) == null) return composite.size;
		int fieldNumber = jdoInheritedFieldCount+2;
		if (sm.isLoaded(composite, fieldNumber)) return composite.size;
		return sm.getLongField(composite, fieldNumber, composite.size);
	}

	protected static final void jdoSetsize(Document composite, long newValue) { 
		if (composite.jdoFlags != READ_WRITE_OK && composite.jdoStateManager != null) {
			composite.jdoStateManager.setLongField(composite, jdoInheritedFieldCount+2, jdoGetsize(composite), newValue);
			return;
		}
		composite.size = newValue;
	}

	protected static final int jdoGettype(Document composite) {
		if (composite.jdoFlags <= READ_WRITE_OK) return composite.type;
		StateManager sm;
		if ((sm = composite.jdoStateManager) == null) return composite.type;
		int fieldNumber = jdoInheritedFieldCount+3;
		if (sm.isLoaded(composite, fieldNumber)) return composite.type;
		return sm.getIntField(composite, fieldNumber, composite.type);
	}

	protected static final void jdoSettype(Document composite, int newValue) { 
		if (composite.jdoFlags != READ_WRITE_OK && composite.jdoStateManager != null) {
			composite.jdoStateManager.setIntField(composite, jdoInheritedFieldCount+3, jdoGettype(composite), newValue);
			return;
		}
		composite.type = newValue;
	}

	public void jdoReplaceField(int fieldNumber) {
		int index = fieldNumber-jdoInheritedFieldCount;
		if (index < 0) {
			super.jdoReplaceField(fieldNumber);
			return;
		}
		switch (index) {
			case 0:
				docType = super.jdoStateManager.replacingIntField(this, fieldNumber);
				break;
			case 1:
				ext = super.jdoStateManager.replacingStringField(this, fieldNumber);
				break;
			case 2:
				size = super.jdoStateManager.replacingLongField(this, fieldNumber);
				break;
			case 3:
				type = super.jdoStateManager.replacingIntField(this, fieldNumber);
				break;
			default:
				// Any number at or beyond this class's four fields is rejected. Fields with lower
				// numbers were already delegated to Concept above.
				throw new IllegalArgumentException();
		}
	}

	public void jdoProvideField(int fieldNumber) {
		int index = fieldNumber-jdoInheritedFieldCount;
		if (index < 0) {
			super.jdoProvideField(fieldNumber);
			return;
		}
		switch (index) {
			case 0:
				super.jdoStateManager.providedIntField(this, fieldNumber, docType);
				break;
			case 1:
				super.jdoStateManager.providedStringField(this, fieldNumber, ext);
				break;
			case 2:
				super.jdoStateManager.providedLongField(this, fieldNumber, size);
				break;
			case 3:
				super.jdoStateManager.providedIntField(this, fieldNumber, type);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}
}
