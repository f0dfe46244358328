package com.caltavel.concept;

import com.caltavel.security.acl.AclFactory;
import com.caltavel.user.User;
import com.caltavel.util.GUIDFactory;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Static factory for concepts. Every constructor path except the Child and Line ones assigns a
 * fresh GUID, so a copy never shares an ID with its source. A null owner always yields a concept
 * with no ACL rather than an error.
 */
public final class ConceptFactory {
	/**
	 * The class is resolved lazily through loadClass and cached in conceptFactoryClass, so the
	 * logger and the cache share one Class instance.
	 */
	private static transient Logger LOG = Logger.getLogger(ConceptFactory.conceptFactoryClass == null ? (ConceptFactory.conceptFactoryClass = loadClass("com.caltavel.concept.ConceptFactory")) : ConceptFactory.conceptFactoryClass);
	/** Creates a new copy of an existing node. */
	public static Concept createNode(Concept concept) { return createConcept(concept); }
	/** Creates a new copy of an existing concept. */
	public static Concept createConcept(Concept concept) {
		// Dispatches on the stored type code and casts to the matching subclass. A concept whose
		// type code and runtime class disagree throws ClassCastException here.
		switch(concept.getType()) {
			case 1001: return createProject((Project)concept);
			case 1002: return createDocument((Document)concept);
			case 1003: return createRelationship((Relationship)concept);
			case 1004: return createChild((Child)concept);
			case 1005: return createTask((Task)concept);
			case 1006: return createRemark((Remark)concept);
			// Types 1007 and 1008 are Projects that differ only by type code and extension, so
			// they go to the typed copy methods that restore both.
			case 1007: return createRoot((Project)concept);
			case 1008: return createProjectBundle((Project)concept);
			case 1009: return createProject((Project)concept);
		}
		// Unknown type codes fall through here and return null, so callers copying a
		// concept must handle null.
		return null;
	}
	/** Creates a new concept of the specified type that has the specified title and owner. */
	public static Concept createConcept(int type, String title, User owner) {
		// Unknown type codes return null. The title and owner are ignored for relationships and
		// children, which are built with null endpoints.
		switch(type) {
			case 1001: return createProject(title, owner);
			case 1002: return createDocument(title, owner);
			case 1003: LOG.warn("Creating an incomplete relationship.");
				return createRelationship(null, null);
			case 1004: LOG.warn("Creating an incomplete child.");
				return createChild(null, null);
			case 1005: return createTask(title, owner);
			case 1006: return createRemark(title, owner);
			case 1007: return createRoot(title, owner);
			case 1008: return createProjectBundle(title, owner);
			case 1009: return createRootBundle(title, owner);
		}
		return null;
	}
	/** Creates a new root bundle. */
	public static Project createRootBundle(String title, User owner){
		// The ACL is named after the title. The type and extension are set after construction, so
		// they replace whatever defaults Project gives.
		Project p = new Project(GUIDFactory.createGUID(), title, owner == null ? null : AclFactory.createAcl(title, owner));
		p.setType(1009);
		p.setExt(".krootbundle");
		return p;
	}
	/** Creates a new root bundle. */
	public static Project createRootBundle(User owner){
		// Without a title the ACL is created under the literal name "NULL" and the project title
		// stays null.
		Project p = new Project(GUIDFactory.createGUID(), null, owner == null ? null : AclFactory.createAcl("NULL", owner));
		p.setType(1009);
		p.setExt(".krootbundle");
		return p;
	}
	/** Creates a new root project. */
	public static Project createRoot(String title, User owner){
		Project p = new Project(GUIDFactory.createGUID(), title, owner == null ? null : AclFactory.createAcl(title, owner));
		p.setType(1007);
		p.setExt(".kroot");
		return p;
	}
	/** Creates a new root project. */
	public static Project createRoot(User owner){
		Project p = new Project(GUIDFactory.createGUID(), null, owner == null ? null : AclFactory.createAcl("NULL", owner));
		p.setType(1007);
		p.setExt(".kroot");
		return p;
	}
	/** Creates a new copy of the specified project. */
	public static Project createRoot(Project root) {
		// The copy constructor carries over the source's ID, so a new GUID must be assigned
		// afterwards. The type and extension are then forced to root values whatever the source
		// was.
		Project p = new Project(root);
		p.setID(GUIDFactory.createGUID());
		p.setType(1007);
		p.setExt(".kroot");
		return p;
	}
	/** Creates a new project bundle. */
	public static Project createProjectBundle(String title, User owner){
		Project p = new Project(GUIDFactory.createGUID(), title, owner == null ? null : AclFactory.createAcl(title, owner));
		p.setType(1008);
		p.setExt(".kprojectbundle");
		return p;
	}
	/** Creates a new project bundle. */
	public static Project createProjectBundle(User owner){
		Project p = new Project(GUIDFactory.createGUID(), null, owner == null ? null : AclFactory.createAcl("NULL", owner));
		p.setType(1008);
		p.setExt(".kprojectbundle");
		return p;
	}
	/** Creates a new copy of the specified project bundle. */
	public static Project createProjectBundle(Project projectBundle) {
		Project p = new Project(projectBundle);
		p.setID(GUIDFactory.createGUID());
		p.setType(1008);
		p.setExt(".kprojectbundle");
		return p;
	}
	/** Creates a new project with the specified title and owner. */
	public static Project createProject(String title, User owner){
		return new Project(GUIDFactory.createGUID(), title, owner == null ? null : AclFactory.createAcl(title, owner));
	}
	/** Creates a new project with the specified owner. */
	public static Project createProject(User owner){
		// Unlike the titled overload, this uses the two-argument Project constructor, so no title
		// is passed.
		return new Project(GUIDFactory.createGUID(), owner == null ? null : AclFactory.createAcl("NULL", owner));
	}
	/** Creates a new project that describes the specified directory and has the specified owner. */
	public static Project createProject(File dir, User owner){
		// Only an existing directory yields a project. A plain file or a missing path returns
		// null, and a null dir throws NullPointerException.
		if(dir.isDirectory()) {
			Project concept = ConceptFactory.createProject(dir.getName(), owner);
			// The absolute path is stored so the project still locates the directory regardless of
			// the working directory.
			concept.setDocumentPath(dir.getAbsolutePath());
			return concept;
		}
		return null;
	}
	/** Creates a new copy of the specified project. */
	public static Project createProject(Project project) {
		// Plain projects keep the source's type and extension; only the ID is replaced.
		Project n = new Project(project);
		n.setID(GUIDFactory.createGUID());
		return n;
	}
	/** Creates a new relationship between the specified concepts. */
	public static Relationship createRelationship(Concept primary, Concept secondary){
		// The relationship type defaults to 0.
		return createRelationship(GUIDFactory.createGUID(), primary, secondary, 0);
	}
	/** Creates a new relationship of the specified type between the specified concepts. */
	public static Relationship createRelationship(Concept primary, Concept secondary, int type){
		return createRelationship(GUIDFactory.createGUID(), primary, secondary, type);
	}
	/** Creates a new relationship with the specified ID and relationship of the specified type between the specified concepts. */
	public static Relationship createRelationship(String id, Concept primary, Concept secondary, int type){
		// The caller-supplied ID is used as given, with no uniqueness check.
		return new Relationship(id, primary, secondary, type);
	}
	/** Creates a new copy of the specified relationship. */
	public static Relationship createRelationship(Relationship r) {
		Relationship n = new Relationship(r);
		n.setID(GUIDFactory.createGUID());
		return n;
	}
	/** Creates a new unnamed line. */
	public static Line createLine(){ return new Line(GUIDFactory.createGUID()); }
	/** Creates a new line with the specified name. */
	public static Line createLine(String title){ return new Line(GUIDFactory.createGUID(), title); }
	/** Creates a new document for the specified path and owner. */
	public static Document createDocument(String file, User owner){
		// Document type defaults to 100 for path and File inputs.
		return createDocument(new File(file), owner, 100);
	}
	/** Creates a new document for the specified file and owner. */
	public static Document createDocument(File file, User owner){
		return createDocument(file, owner, 100);
	}
	/** Creates a new document for the specified URL, name and owner. */
	public static Document createDocument(URL url, String name, User owner) {
		// The ACL is named after the URL path, so a null url throws even when owner is null only
		// if the owner is set; the Document constructor receives the url regardless.
		return new Document(GUIDFactory.createGUID(), url, name, owner == null ? null : AclFactory.createAcl(url.getPath(), owner));
	}
	/** Creates a new document of the specified type for the specified file and owner. */
	public static Document createDocument(File file, User owner, int type){
		// The ACL is named after the file's last path segment rather than the full path.
		return new Document(GUIDFactory.createGUID(), file, type, owner == null ? null : AclFactory.createAcl(file.getName(), owner));
	}
	/** Creates a new copy of the specified document. */
	public static Document createDocument(Document doc) {
		Document n = new Document(doc);
		n.setID(GUIDFactory.createGUID());
		return n;
	}
	/** Creates a new child with the specified concept refers to the specified layout. */
	public static Child createChild(Concept concept, Layout layout) { return new Child(concept, layout); }
	/** Creates a new copy of the specified child. */
	public static Child createChild(Child c) { return new Child(c); }
	/** Creates a new trash with the specified user. */
	public static Trash createTrash(User owner){
		return createTrash(owner, null);
	}
	/** Creates a new trash with the specified user and the name of whoever is using it. */
	public static Trash createTrash(User owner, String beingUsedBy){
		// The title and ACL name are always "Trash". beingUsedBy may be null, which is what the
		// one-argument overload passes.
		return new Trash(GUIDFactory.createGUID(), "Trash", owner == null ? null : AclFactory.createAcl("Trash", owner), beingUsedBy);
	}
	/** Creates a new remark for the specified text and owner. */
	public static Remark createRemark(String text, User owner) {
		// The second text field starts empty. Every remark ACL shares the name "remark", unlike
		// projects and documents, which are named after their title.
		return new Remark(GUIDFactory.createGUID(), text, "", owner == null ? null : AclFactory.createAcl("remark", owner));
	}
	/** Creates a new copy of the specified remark. */
	public static Remark createRemark(Remark r) {
		Remark n = new Remark(r);
		n.setID(GUIDFactory.createGUID());
		return n;
	}
	/** Creates a new task for the specified text and owner. */
	public static Task createTask(String text, User owner) {
		return new Task(GUIDFactory.createGUID(), text, "", owner == null ? null : AclFactory.createAcl("task", owner));
	}
	/** Creates a new copy of the specified task. */
	public static Task createTask(Task t) {
		Task n = new Task(t);
		n.setID(GUIDFactory.createGUID());
		return n;
	}
	/* (non-Javadoc)
	 * @see java.lang.Class#forName(java.lang.String)
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
	static Class conceptFactoryClass;
}
