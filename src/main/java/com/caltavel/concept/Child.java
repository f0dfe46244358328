package com.caltavel.concept;

import com.caltavel.concept.keyword.KeywordTemplate;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.Permissions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class child reperesents a child of a parent concept
 */
public class Child extends Concept implements javax.jdo.spi.PersistenceCapable  {
  /**
   * The class object is cached in childClass on first use and then reused.
   */
  private static transient  Logger      LOG = Logger.getLogger( (Child.childClass == null ?
							       Child.childClass = classForName("com.caltavel.concept.Child") :
							  Child.childClass).getName() );
  /**
   * localSerialVersionUID is the first value writeExternal writes. readExternal reads it and
   * discards it.
   */
  static final long	serialVersionUID = 1L;
  static final long	localSerialVersionUID = 1L;
  
  protected Concept          concept;
  /**
   * ext and type are kept on the child itself. All other attributes are delegated to the wrapped
   * concept.
   */
  private String           ext = ".kchild";
  private int              type = 1004;
  /**
   * Create a new unnammed Child
   */
  public Child() {
    super();
    this.concept = null;
  }
  
  /**
   * Clone a child
   * @param child
   */
  public Child(Child child) {
      super(child);
      this.ext = jdoGetext(child);
      this.type = jdoGettype(child);
      this.concept = ConceptFactory.createNode(jdoGetconcept(child));
  }
  
  /**
   * Create a child for a concept with the given layout
   * @param child the concept that will become a child
   * @param l layout of the child
   */
  public Child(Concept child, Layout l){
      super();
      concept = child;
      setLayout(l);
  }
  
  /**
   * The ID is the wrapped concept's ID, so a child and its concept share one identity.
   */
  public String getID(){
	  return jdoGetconcept(this).getID();
  }
  public void setID(String oid){
	  jdoGetconcept(this).setID(oid);
  }
  public Concept getConcept(){
      return jdoGetconcept(this);
  }
  
  public void setConcept(Concept c){
	  jdoSetconcept(this, c);
  }
  
  /**
   * Return the child type of this concept
   */
  public int getType() {
	  return jdoGettype(this);
  }
  
  public void setType(int type) {
	  jdoSettype(this, type);
  }
  /**
   * Return the size of the concept
   */
  public long getSize() {
      return (jdoGetconcept(this)==null ? 0 : jdoGetconcept(this).getSize());
  }
  
  /**
   * From here on, every accessor reads or writes the wrapped concept, so changes are seen by
   * everything that shares that concept.
   */
  public void setSize(long size) {
      jdoGetconcept(this).setSize(size);
  }
  
  /**
   * @param ext extension
   */
  
  public void setExt(String ext){
      jdoSetext(this, ext);
  }
  
  public String getExt(){
      return jdoGetext(this);
  }
  
  /**
   * @return Title of the Child
   */
  public String getTitle(){
    return (jdoGetconcept(this).getTitle());
  }
  
  /**
   * Set the Title of the Concept
   * @param String text title
   */
  public void setTitle(String text){
      jdoGetconcept(this).setTitle(text);
  }
  
  /**
   * @return Description of the Child
   */
  public String getDescription(){
    return (jdoGetconcept(this).getDescription());
  }
  
  /**
   * Set the Descriptionof the Concept
   * @param String text description
   */
  public void setDescription(String text){
      jdoGetconcept(this).setDescription(text);
  }
  /**
   * @return the documentPath
   */
  public String getDocumentPath() {
      return jdoGetconcept(this).getDocumentPath();
  }

  /**
   * @param documentPath
   */
  public void setDocumentPath(String documentPath) {
	jdoGetconcept(this).setDocumentPath(documentPath);
  }
  
  /**
   * @return Created date of the Child
   */
  public long getCreatedDate(){
    return (jdoGetconcept(this).getCreatedDate());
  }
  
  /**
   * Set the created date
   * @param long date created date
   */
  public void setCreatedDate(long date){
      jdoGetconcept(this).setCreatedDate(date);
  }
  
  /**
   * @return Modified date of the Child
   */
  public long getModifiedDate(){
    return (jdoGetconcept(this).getModifiedDate());
  }
  
  /**
   * Set the modified date
   * @param long date modified date
   */
  public void setModifiedDate(long date){
      jdoGetconcept(this).setModifiedDate(date);
  }
  
  /**
   * @return start date of the Child
   */
  public long getStartDate(){
    return (jdoGetconcept(this).getStartDate());
  }
  
  /**
   * Set the start date
   * @param long date start date
   */
  public void setStartDate(long date){
      jdoGetconcept(this).setStartDate(date);
  }

  /**
   * @return due date of the Child
   */
  public long getDueDate(){
    return (jdoGetconcept(this).getDueDate());
  }
  
  /**
   * Set the due date
   * @param long date due date
   */
  public void setDueDate(long date){
      jdoGetconcept(this).setDueDate(date);
  }
  /**
   * @return completion date of the Child
   */
  public long getCompletionDate(){
    return (jdoGetconcept(this).getCompletionDate());
  }
  
  /**
   * Set the completion date
   * @param long date completion date
   */
  public void setCompletionDate(long date){
      jdoGetconcept(this).setCompletionDate(date);
  }
  
  /**
   * @return The date this concept was last viewed on this client.
   */
  public long getLastViewedDate(){
    return (jdoGetconcept(this).getLastViewedDate());
  }

  public void setLastViewedDate(long lastViewedDate) {
	jdoGetconcept(this).setLastViewedDate(lastViewedDate);
  }

  /**
   * Set the KeywordTemplate
   * 
   * @param kw KeywordTemplate
   */
  public void setKeywords(KeywordTemplate kw){
    jdoGetconcept(this).setKeywords(kw);
  }

  /**
   * Return the KeywordTemplate
   * 
   * @return KeywordTemplate
   */
  public KeywordTemplate getKeywords(){
    return(jdoGetconcept(this).getKeywords());
  }
  
  public boolean isPublic(){
      return (jdoGetconcept(this).isPublic());
  }

  /**
   * Returns a true if the child represents a recurring concepts
   * 
   * @return a true if the child represents a recurring concepts
   */
  public boolean isRecurrence(){
      return (jdoGetconcept(this).isRecurrence());
  }
  
  /**
   * Sets the Recurrence for the concept.
   * 
   * @param isRecurrence should this concept occur repeatedly at a regular interval.
   */
  public void setIsRecurrence(boolean isRecurrence) {
	jdoGetconcept(this).setIsRecurrence(isRecurrence);
  }
  
  /**
   * Returns the priority level name
   * 
   * @return priority level name
   */
  public String getPriorityLevelName() {
	return jdoGetconcept(this).getPriorityLevelName();
  }

  /**
   * Returns the priority level
   * 
   * @return priority level
   */
  public int getPriorityLevel() {
	return jdoGetconcept(this).getPriorityLevel();
  }
  
  /**
   * Sets the priority level. This sets the priority of the task
   * 
   * @param priorityLevel priority level
   */
  public void setPriorityLevel(int priorityLevel) {
	jdoGetconcept(this).setPriorityLevel(priorityLevel);
  }
  
  /**
   * Return a set of Concepts, that this concept was found in
   * @return Set of locations
   */
  public ConceptTemplate getLocations(){
      return (jdoGetconcept(this).getLocations());
  }
  
  /**
   * Add a concept to the location template
   * @param concept
   */
  public void addLocation(Concept concept){
  	jdoGetconcept(this).addLocation(concept);
  }
  
  /**
   * Return the Task ConceptTemplate
   * 
   * @return SubtasksTemplate
   */
  public ConceptTemplate getTasks(){
	  return (jdoGetconcept(this).getTasks());
  }
  
  /**
   * Add a intermedite task to this concept
   * 
   * @param task
   */
  public void addTask(Task task){
    jdoGetconcept(this).addTask(task);
  }
  
  /**
   * Return the Remarks ConceptTemplate
   * 
   * @return RemarkTemplate
   */
  public ConceptTemplate getRemarks(){
    return (jdoGetconcept(this).getRemarks());
  }
  
  /**
   * Add a Remark to the Concept
   * 
   * @param remark
   */
  public void addRemark(Remark remark){
    jdoGetconcept(this).addRemark(remark);
  }
  
  /**
   * Return the Relationship Template
   * 
   * @return RelationshipTemplate
   */
  public ConceptTemplate getRelationships(){
    return (jdoGetconcept(this).getRelationships());
  }
  
  /**
   * Add a Relationship
   * 
   * @param r Relationship
   */
  public void addRelationship(Relationship r){
    jdoGetconcept(this).addRelationship(r);
  }
  
  /**
   * Return a List of alarms for this concept
   * 
   * @return A List of alarms
   */
  public List getAlarms(){
      return jdoGetconcept(this).getAlarms();
  }
  
  /**
   * Returns a List of alerts set in alarms for this concept.
   * 
   * @return List of alerts.
   */
  public List getAlerts(){
      return jdoGetconcept(this).getAlerts();
  }
  
  /**
   * Return the visual properties map of this concept
   */
  public Map getVisualProperties(){
    return (jdoGetconcept(this).getVisualProperties());
  }
  
  /**
   * Set the visual properties of this concept
   */
  public void setVisualProperties(Map vp){
    jdoGetconcept(this).setVisualProperties(vp);
  }
  
  /**
   * Add a property to the visual properties map.
   */
  public void putVisualProperty(String key, String value){
    jdoGetconcept(this).putVisualProperty(key, value);
  }
  
  /**
   * Get the value of a visual property associated with the key
   */
  public String getVisualProperty(String key){
    return(jdoGetconcept(this).getVisualProperty(key));
  }
  
  /**
   * Return if this concept has its own access control list.
   */
  public boolean hasAcl() {
      return jdoGetconcept(this).hasAcl();
  }
  
  /**
   * Reports the wrapped concept's ACL location, not one held by this child.
   */
  public Concept getLocationOfAcl() {
      return jdoGetconcept(this).getLocationOfAcl();
  }
  
  /**
   * Return the acl object of this concept
   */
  public Acl getAcl(){
      return jdoGetconcept(this).getAcl();
  }
  
  /**
   * Set the acl object of this concept
   */
  public void setAcl(Acl acl){
      jdoGetconcept(this).setAcl(acl);
  }
  
  /**
   * Return wether the <code>pid</code> is the owner of this
   * object.
   * @param pid User PID
   * @return true if <code>pid</code> is the user is the owner
   * otherwise false.
   */
  public boolean isOwner(String pid){
      return (jdoGetconcept(this).isOwner(pid));
  }
  
  /**
   * Give the principal <code>p</code> the permissions to this concept object.
   * @param opid User PID of the owner
   * @param p is the principal to give the permissions to
   * @param permission the permissions to give
   */
  public boolean addPrincipal(String opid, Principal p, Permissions permission){
      return (jdoGetconcept(this).addPrincipal(opid, p, permission));
  }
  
  /**
   * Set the owner of this concept. The current user must have owner permissions on this object
   * @param opid is the owner of the object
   * @param pid is the user to whom permission is granted.
   */
  public boolean setOwner(String opid, String pid){
      return (jdoGetconcept(this).setOwner(opid, pid));
  }
  
  /**
   * Assign a user to a permission. The current user must have owner permissions on this object
   * @param opid is the user assigning permissions of the object
   * @param pid is the user to whom permission is granted.
   * @param permission set the Permissions.
   */
  public boolean setPermissions(String opid, String pid, Permissions permission){
      return (jdoGetconcept(this).setPermissions(opid, pid, permission));
  }
  
  /**
   * Check if the <code>pid</code> has <code>permission</code> to this object.
   * @param permission is the permission to check for.
   * @param pid is the user identifier to check.
   * @return true if <code>permission</code> has been granted to <code>pid</code>
   * otherwise false.
   */
  public boolean checkPermission(String pid, int permission){
      return(jdoGetconcept(this).checkPermission(pid, permission));
  }
  
  /**
   * Revoke permissions for the curent user to this object. The current user cannot be the owner.
   * @param pid is the principal whose access to this object is being revoked.
   * @return true if the permissions were removed otherwise false.
   */
  public boolean removeEntry(String opid, String pid){
      return(jdoGetconcept(this).removeEntry(opid, pid));
  }
  
  /**
   * Get return the type of the concept as a String.
   */
  public String typeToString(){
	  return ("Child");
  }
  
  /**
   * Test if the the node reference of this child is equal to the object.
   */
  public boolean equals(Object obj){
      if (obj instanceof Child) {
          Child o = (Child)obj;
          return (o==this);
      } else if (obj instanceof Concept) {
          Concept o = (Concept)obj;
          return(jdoGetconcept(this).equals(o));
      } else if (obj instanceof String){
          return(jdoGetconcept(this).equals(obj));
      }
      return (false);
  }
  
  /**
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException {
      out.writeLong(localSerialVersionUID);
	  out.writeObject(jdoGetconcept(this));
      super.writeExternal(out);
  }
  
  /**
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // The version is read only to advance the stream. Its value is not checked.
      in.readLong();
	  jdoSetconcept(this, (Concept)in.readObject());
      super.readExternal(in);
  }
  static Class childClass;

    static Class classForName( String className ){
	try {
            return Class.forName( className );
	} catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage() );
	}
    }

 /* MachineGenerated */ public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager jdoStateManager ) {
  // Sets jdoFlags to 1, so the ext and type accessors below go through the state manager.
  Concept result = new Child(); result.jdoStateManager = jdoStateManager; result.jdoFlags = 1; return result;
}

 /* MachineGenerated */ public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager jdoStateManager, Object jdoId ) {
  Concept result = new Child(); result.jdoStateManager = jdoStateManager; result.jdoFlags = 1; return result;
}

 /* MachineGenerated */ public void jdoCopyFields( Object obj, int[] fieldNumbers ) {
  // Copying is allowed only between instances managed by the same state manager.
  if (jdoStateManager == null) throw new IllegalArgumentException();
  Child other = (Child)obj;
  if (jdoStateManager != ((Concept)other).jdoStateManager) throw new IllegalArgumentException();
  for (int i=0; i<fieldNumbers.length; ++i) jdoCopyField( other, fieldNumbers[i]);
}

 /* MachineGenerated */ protected final void jdoCopyField(Child other, int fieldNumber)  {
  // Field numbers below this class's range belong to Concept and are passed to it. 0, 1 and 2 are
  // concept, ext and type.
  switch (fieldNumber-jdoInheritedFieldCount) {
   case 0: concept = other.concept; return; 
   case 1: ext = other.ext; return; 
   case 2: type = other.type; return; 
   default: super.jdoCopyField( other, fieldNumber); return;
  }
}

 /* MachineGenerated */ private void writeObject(java.io.ObjectOutputStream out ) throws java.io.IOException { jdoPreSerialize(); out.defaultWriteObject();}

 /* MachineGenerated */ protected static int jdoGetManagedFieldCount() { 
  // Count of managed fields: the 3 declared here plus all of Concept's. Subclasses use this count
  // to number their own fields.
  return 3 + Concept.jdoGetManagedFieldCount();
}

 /* MachineGenerated */ static {
  try {
    // Offset added to the local index, for example 0 to 2, to form the absolute field number.
    jdoInheritedFieldCount = Concept.jdoGetManagedFieldCount();
    jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.concept.Concept");
    jdoFieldNames = new String[]{"concept","ext","type"};
    jdoFieldTypes = new Class[]{Class.forName("com.caltavel.concept.Concept"),Class.forName("java.lang.String"),Integer.TYPE};
    jdoFieldFlags = new byte[]{10, 5, 5};
    // The registration includes a prototype instance, which later instances can be created from.
    javax.jdo.spi.JDOImplHelper.registerClass(Class.forName("com.caltavel.concept.Child"), Child.jdoFieldNames, Child.jdoFieldTypes, Child.jdoFieldFlags, Child.jdoPersistenceCapableSuperclass, new Child());
  } catch (ClassNotFoundException e) {
    throw new NoClassDefFoundError( e.getMessage() );
  }
}


 /* MachineGenerated */ protected static final Concept jdoGetconcept(Child inst) { 
  javax.jdo.spi.StateManager sm;
  // With no state manager the object is transient and the field is read directly.
  if ((sm = ((Concept)inst).jdoStateManager) == null) return inst.concept;
  int n = jdoInheritedFieldCount+0;
  // A field that is not loaded yet is fetched through the state manager, which may load it from
  // the store.
  return sm.isLoaded(inst, n) ? inst.concept : (Concept)sm.getObjectField(inst, n, inst.concept);
}

 /* MachineGenerated */ protected static final void jdoSetconcept(Child inst, Concept value) { 
  // A managed object reports the old and new values to the state manager so the change can be
  // tracked.
  if (((Concept)inst).jdoStateManager != null) ((Concept)inst).jdoStateManager.setObjectField(inst, jdoInheritedFieldCount+0, jdoGetconcept(inst), value);
  else inst.concept = value;
}

 /* MachineGenerated */ private static final String jdoGetext(Child inst) { 
  // When jdoFlags is 0 or below, ext is read directly without asking the state manager.
  if (((Concept)inst).jdoFlags <= 0) return inst.ext;
  javax.jdo.spi.StateManager sm;
  if ((sm = ((Concept)inst).jdoStateManager) == null) return inst.ext;
  int n = jdoInheritedFieldCount+1;
  return sm.isLoaded(inst, n) ? inst.ext : sm.getStringField(inst, n, inst.ext);
}

 /* MachineGenerated */ private static final void jdoSetext(Child inst, String value) { 
  // Writes go through the state manager only when jdoFlags is nonzero and a manager is attached.
  // Otherwise the field is set directly.
  if (((Concept)inst).jdoFlags == 0 || ((Concept)inst).jdoStateManager == null) { inst.ext = value; return;}
  ((Concept)inst).jdoStateManager.setStringField(inst, jdoInheritedFieldCount+1, jdoGetext(inst), value);
}

 /* MachineGenerated */ private static final int jdoGettype(Child inst) { 
  if (((Concept)inst).jdoFlags <= 0) return inst.type;
  javax.jdo.spi.StateManager sm;
  if ((sm = ((Concept)inst).jdoStateManager) == null) return inst.type;
  int n = jdoInheritedFieldCount+2;
  return sm.isLoaded(inst, n) ? inst.type : sm.getIntField(inst, n, inst.type);
}

 /* MachineGenerated */ private static final void jdoSettype(Child inst, int value) { 
  if (((Concept)inst).jdoFlags == 0 || ((Concept)inst).jdoStateManager == null) { inst.type = value; return;}
  ((Concept)inst).jdoStateManager.setIntField(inst, jdoInheritedFieldCount+2, jdoGettype(inst), value);
}

 /* MachineGenerated */ private static final int jdoInheritedFieldCount;
 /* MachineGenerated */ private static final String[] jdoFieldNames;
 /* MachineGenerated */ private static final Class[] jdoFieldTypes;
 /* MachineGenerated */ private static final byte[] jdoFieldFlags;
 /* MachineGenerated */ private static final Class jdoPersistenceCapableSuperclass;

 /* MachineGenerated */ public void jdoReplaceField(int jdoFieldNumber) { int i = jdoFieldNumber-jdoInheritedFieldCount; if (i>=0) switch (i) {
  case 0: concept = (Concept)jdoStateManager.replacingObjectField(this, jdoFieldNumber); return;
  case 1: this.ext = jdoStateManager.replacingStringField(this, jdoFieldNumber); return;
  case 2: this.type = jdoStateManager.replacingIntField(this, jdoFieldNumber); return;
  default: throw new IllegalArgumentException();
} else super.jdoReplaceField(jdoFieldNumber); }

 /* MachineGenerated */ public void jdoProvideField(int jdoFieldNumber) { int i = jdoFieldNumber-jdoInheritedFieldCount;
 if (i>=0) switch (i) {
  case 0: jdoStateManager.providedObjectField(this, jdoFieldNumber, concept); return;
  case 1: jdoStateManager.providedStringField(this, jdoFieldNumber, ext); return;
  case 2: jdoStateManager.providedIntField(this, jdoFieldNumber, type); return;
  default: throw new IllegalArgumentException();
} else super.jdoProvideField(jdoFieldNumber); }

}
