/*
 * Holds a pool of named Descriptor constants, each created once from a fixed string: JVM internal
 * names of classes with slashes for dots, package prefixes, method and field names, and method and
 * field type descriptors as the class-file format writes them. Interface fields are implicitly
 * public, static and final, so an implementing class can use them without qualification; the
 * interface declares no methods. Names and type descriptors are kept in separate constants, so one
 * name can pair with whichever descriptor a use needs.
 */
package com.fenvedex;

public interface RewriteListener {

	/**
	 * Prefixes end with a slash, so a match covers every class in the package and its subpackages,
	 * e.g. "java/util/ArrayList" begins with "java/".
	 */
	Descriptor PREFIX_JAVA = Descriptor.create("java/");
	Descriptor PREFIX_JAVAX = Descriptor.create("javax/");
	/**
	 * Unlike the prefixes above, this begins with the L that opens an object type inside a
	 * descriptor, so it fits text such as "Ljava/lang/String;" rather than a bare class name.
	 */
	Descriptor DESC_PREFIX_JAVA = Descriptor.create("Ljava/");
	Descriptor PREFIX_JAVA_UTIL = Descriptor.create("java/util/");
	Descriptor SET_STATE_MANAGER_NAME = Descriptor.create("setStateManager");
	/**
	 * These two are descriptor tails, a closing parenthesis then the return type, so any method
	 * returning Iterator or ListIterator ends with one of them whatever its parameters, e.g.
	 * "(I)Ljava/util/ListIterator;" ends with the second.
	 */
	Descriptor DESC_ITERATOR_RETURN = Descriptor.create(")Ljava/util/Iterator;");
	Descriptor DESC_LIST_ITERATOR_RETURN = Descriptor.create(")Ljava/util/ListIterator;");
	/**
	 * Fully qualified class names in internal form, the shape class-file constant pools use for
	 * class references: "java.lang.Object" with its dots replaced by slashes.
	 */
	Descriptor JAVA_LANG_OBJECT = Descriptor.create("java/lang/Object");
	Descriptor JAVA_LANG_CLASS = Descriptor.create("java/lang/Class");
	Descriptor JAVA_LANG_STRING = Descriptor.create("java/lang/String");
	Descriptor JAVA_LANG_LONG = Descriptor.create("java/lang/Long");
	Descriptor JAVA_LANG_THROWABLE = Descriptor.create("java/lang/Throwable");
	Descriptor JAVA_LANG_SYSTEM = Descriptor.create("java/lang/System");
	Descriptor JAVA_LANG_SECURITY_MANAGER = Descriptor.create("java/lang/SecurityManager");
	Descriptor CLONE_NOT_SUPPORTED_EXCEPTION = Descriptor.create("java/lang/CloneNotSupportedException");
	Descriptor CLASS_NOT_FOUND_EXCEPTION = Descriptor.create("java/lang/ClassNotFoundException");
	Descriptor NO_CLASS_DEF_FOUND_ERROR = Descriptor.create("java/lang/NoClassDefFoundError");
	Descriptor ILLEGAL_ARGUMENT_EXCEPTION = Descriptor.create("java/lang/IllegalArgumentException");
	Descriptor IO_EXCEPTION = Descriptor.create("java/io/IOException");
	Descriptor OBJECT_OUTPUT_STREAM = Descriptor.create("java/io/ObjectOutputStream");
	Descriptor JAVA_UTIL_COLLECTION = Descriptor.create("java/util/Collection");
	Descriptor JAVA_UTIL_LIST = Descriptor.create("java/util/List");
	Descriptor JAVA_UTIL_ITERATOR = Descriptor.create("java/util/Iterator");
	Descriptor JAVA_UTIL_LIST_ITERATOR = Descriptor.create("java/util/ListIterator");
	/**
	 * JDO API types; the spi package holds StateManager and PersistenceCapable, whose member names
	 * are spelled out by many constants below.
	 */
	Descriptor JDO_STATE_MANAGER = Descriptor.create("javax/jdo/spi/StateManager");
	Descriptor JDO_PERSISTENCE_MANAGER = Descriptor.create("javax/jdo/PersistenceManager");
	Descriptor JDO_PERSISTENCE_CAPABLE = Descriptor.create("javax/jdo/spi/PersistenceCapable");
	Descriptor JDO_IMPL_HELPER = Descriptor.create("javax/jdo/spi/JDOImplHelper");
	Descriptor JDO_PERMISSION = Descriptor.create("javax/jdo/spi/JDOPermission");
	Descriptor JDO_UNSUPPORTED_OPTION_EXCEPTION = Descriptor.create("javax/jdo/JDOUnsupportedOptionException");
	Descriptor JDO_USER_EXCEPTION = Descriptor.create("javax/jdo/JDOUserException");
	Descriptor JDO_FATAL_USER_EXCEPTION = Descriptor.create("javax/jdo/JDOFatalUserException");
	Descriptor JDO_FATAL_INTERNAL_EXCEPTION = Descriptor.create("javax/jdo/JDOFatalInternalException");
	/**
	 * Internal names of two classes in this code base's com.fenvedex.jdo package.
	 */
	Descriptor PM_IMPL_CLASS = Descriptor.create("com/fenvedex/jdo/PMImpl");
	Descriptor OID_CLASS = Descriptor.create("com/fenvedex/jdo/OID");
	/**
	 * Special method names from the JVM specification: <clinit> is a class's static initializer
	 * and <init> any constructor; neither is a legal Java identifier.
	 */
	Descriptor STATIC_INIT_NAME = Descriptor.create("<clinit>");
	Descriptor CONSTRUCTOR_NAME = Descriptor.create("<init>");
	/**
	 * Method names of the JDO PersistenceCapable interface, each stored without its descriptor.
	 */
	Descriptor JDO_NEW_INSTANCE_NAME = Descriptor.create("jdoNewInstance");
	Descriptor JDO_COPY_FIELDS_NAME = Descriptor.create("jdoCopyFields");
	Descriptor JDO_COPY_FIELD_NAME = Descriptor.create("jdoCopyField");
	Descriptor CLONE_NAME = Descriptor.create("clone");
	Descriptor JDO_NEW_OBJECT_ID_INSTANCE_NAME = Descriptor.create("jdoNewObjectIdInstance");
	/**
	 * In the JDO API these take an ObjectIdFieldSupplier or ObjectIdFieldConsumer plus an object
	 * id, the shapes spelled out by DESC_VOID_ID_FIELD_SUPPLIER_OBJECT and
	 * DESC_VOID_ID_FIELD_CONSUMER_OBJECT.
	 */
	Descriptor JDO_COPY_KEY_FIELDS_TO_OBJECT_ID_NAME = Descriptor.create("jdoCopyKeyFieldsToObjectId");
	Descriptor JDO_COPY_KEY_FIELDS_FROM_OBJECT_ID_NAME = Descriptor.create("jdoCopyKeyFieldsFromObjectId");
	Descriptor JDO_IS_PERSISTENT_NAME = Descriptor.create("jdoIsPersistent");
	Descriptor JDO_IS_TRANSACTIONAL_NAME = Descriptor.create("jdoIsTransactional");
	Descriptor JDO_IS_NEW_NAME = Descriptor.create("jdoIsNew");
	Descriptor JDO_IS_DIRTY_NAME = Descriptor.create("jdoIsDirty");
	Descriptor JDO_IS_DELETED_NAME = Descriptor.create("jdoIsDeleted");
	Descriptor JDO_GET_OBJECT_ID_NAME = Descriptor.create("jdoGetObjectId");
	Descriptor JDO_GET_TRANSACTIONAL_OBJECT_ID_NAME = Descriptor.create("jdoGetTransactionalObjectId");
	Descriptor JDO_GET_MANAGED_FIELD_COUNT_NAME = Descriptor.create("jdoGetManagedFieldCount");
	/**
	 * Members that JDO 2 added to PersistenceCapable and StateManager.
	 */
	Descriptor JDO_GET_VERSION_NAME = Descriptor.create("jdoGetVersion");
	Descriptor JDO_IS_DETACHED_NAME = Descriptor.create("jdoIsDetached");
	Descriptor GET_VERSION_NAME = Descriptor.create("getVersion");
	/**
	 * A method taking one Object and returning Object; parameters sit between the parentheses and
	 * the return type follows them.
	 */
	Descriptor DESC_OBJECT_OBJECT = Descriptor.create("(Ljava/lang/Object;)Ljava/lang/Object;");
	Descriptor JDO_REPLACE_STATE_MANAGER_NAME = Descriptor.create("jdoReplaceStateManager");
	Descriptor JDO_GET_PERSISTENCE_MANAGER_NAME = Descriptor.create("jdoGetPersistenceManager");
	Descriptor JDO_REPLACE_FLAGS_NAME = Descriptor.create("jdoReplaceFlags");
	Descriptor JDO_MAKE_DIRTY_NAME = Descriptor.create("jdoMakeDirty");
	/**
	 * Java serialization hooks: writeObject and readObject are the private methods the object
	 * streams look for on a serializable class, writeReplace lets an object put another in its
	 * place before writing, and defaultWriteObject writes the non-transient fields.
	 */
	Descriptor WRITE_OBJECT_NAME = Descriptor.create("writeObject");
	Descriptor DEFAULT_WRITE_OBJECT_NAME = Descriptor.create("defaultWriteObject");
	Descriptor WRITE_REPLACE_NAME = Descriptor.create("writeReplace");
	Descriptor JDO_PRE_SERIALIZE_NAME = Descriptor.create("jdoPreSerialize");
	Descriptor JDO_PROVIDE_FIELD_NAME = Descriptor.create("jdoProvideField");
	Descriptor JDO_PROVIDE_FIELDS_NAME = Descriptor.create("jdoProvideFields");
	Descriptor JDO_REPLACE_FIELD_NAME = Descriptor.create("jdoReplaceField");
	Descriptor JDO_REPLACE_FIELDS_NAME = Descriptor.create("jdoReplaceFields");
	/**
	 * None of these four begins with jdo, so none is a JDO PersistenceCapable member name.
	 */
	Descriptor OBJECTDB_JDO_MAKE_READY_NAME = Descriptor.create("objectdbjdoMakeReady");
	Descriptor OBJECTDB_JDO_MAKE_DIRTY_NAME = Descriptor.create("objectdbjdoMakeDirty");
	Descriptor OBJECTDB_JDO_ITERATOR_NAME = Descriptor.create("objectdbjdoIterator");
	Descriptor OBJECTDB_JDO_LIST_ITERATOR_NAME = Descriptor.create("objectdbjdoListIterator");
	Descriptor JDO_POST_LOAD_NAME = Descriptor.create("jdoPostLoad");
	Descriptor JDO_PRE_CLEAR_NAME = Descriptor.create("jdoPreClear");
	/**
	 * Standard library method names whose shapes appear below: checkPermission with
	 * DESC_VOID_PERMISSION, forName with DESC_CLASS_STRING, valueOf with DESC_LONG_STRING and
	 * getSecurityManager with DESC_SECURITY_MANAGER_NO_ARGS.
	 */
	Descriptor CHECK_PERMISSION_NAME = Descriptor.create("checkPermission");
	Descriptor FOR_NAME_NAME = Descriptor.create("forName");
	Descriptor GET_MESSAGE_NAME = Descriptor.create("getMessage");
	Descriptor GET_SECURITY_MANAGER_NAME = Descriptor.create("getSecurityManager");
	Descriptor VALUE_OF_NAME = Descriptor.create("valueOf");
	Descriptor READ_OBJECT_NAME = Descriptor.create("readObject");
	/**
	 * JDO StateManager method names; in the JDO API, isDirty and its neighbours take the instance
	 * and return boolean, the shape of DESC_BOOLEAN_PERSISTENCE_CAPABLE.
	 */
	Descriptor IS_PERSISTENT_NAME = Descriptor.create("isPersistent");
	Descriptor IS_TRANSACTIONAL_NAME = Descriptor.create("isTransactional");
	Descriptor IS_NEW_NAME = Descriptor.create("isNew");
	Descriptor IS_DIRTY_NAME = Descriptor.create("isDirty");
	Descriptor IS_DELETED_NAME = Descriptor.create("isDeleted");
	Descriptor IS_LOADED_NAME = Descriptor.create("isLoaded");
	Descriptor GET_OBJECT_ID_NAME = Descriptor.create("getObjectId");
	Descriptor GET_PERSISTENCE_MANAGER_NAME = Descriptor.create("getPersistenceManager");
	Descriptor GET_TRANSACTIONAL_OBJECT_ID_NAME = Descriptor.create("getTransactionalObjectId");
	Descriptor PRE_SERIALIZE_NAME = Descriptor.create("preSerialize");
	/**
	 * Field transfer names of the StateManager; the Int variants carry int fields and the Object
	 * variants reference fields.
	 */
	Descriptor PROVIDED_INT_FIELD_NAME = Descriptor.create("providedIntField");
	Descriptor PROVIDED_OBJECT_FIELD_NAME = Descriptor.create("providedObjectField");
	Descriptor REPLACING_INT_FIELD_NAME = Descriptor.create("replacingIntField");
	Descriptor REPLACING_OBJECT_FIELD_NAME = Descriptor.create("replacingObjectField");
	Descriptor REPLACING_STATE_MANAGER_NAME = Descriptor.create("replacingStateManager");
	Descriptor REPLACING_FLAGS_NAME = Descriptor.create("replacingFlags");
	Descriptor REGISTER_CLASS_NAME = Descriptor.create("registerClass");
	Descriptor MAKE_READY_NAME = Descriptor.create("makeReady");
	Descriptor MAKE_DIRTY_NAME = Descriptor.create("makeDirty");
	Descriptor ITERATOR_NAME = Descriptor.create("iterator");
	Descriptor LIST_ITERATOR_NAME = Descriptor.create("listIterator");
	Descriptor DESC_VOID_NO_ARGS = Descriptor.create("()V");
	Descriptor DESC_BOOLEAN_NO_ARGS = Descriptor.create("()Z");
	Descriptor DESC_INT_NO_ARGS = Descriptor.create("()I");
	Descriptor DESC_LONG_NO_ARGS = Descriptor.create("()J");
	Descriptor DESC_OBJECT_NO_ARGS = Descriptor.create("()Ljava/lang/Object;");
	Descriptor DESC_STRING_NO_ARGS = Descriptor.create("()Ljava/lang/String;");
	/**
	 * An object return type is written as L, the internal class name and a semicolon, so
	 * "()Ljava/util/Iterator;" returns java.util.Iterator.
	 */
	Descriptor DESC_PERSISTENCE_MANAGER_NO_ARGS = Descriptor.create("()Ljavax/jdo/PersistenceManager;");
	Descriptor DESC_ITERATOR_NO_ARGS = Descriptor.create("()Ljava/util/Iterator;");
	Descriptor DESC_LIST_ITERATOR_NO_ARGS = Descriptor.create("()Ljava/util/ListIterator;");
	Descriptor DESC_SECURITY_MANAGER_NO_ARGS = Descriptor.create("()Ljava/lang/SecurityManager;");
	/**
	 * Each parameter is written in order inside the parentheses: "(I)V" takes an int and "([I)V"
	 * an int array, since [ marks an array of the type after it.
	 */
	Descriptor DESC_VOID_INT = Descriptor.create("(I)V");
	Descriptor DESC_VOID_INT_ARRAY = Descriptor.create("([I)V");
	Descriptor DESC_LIST_ITERATOR_INT = Descriptor.create("(I)Ljava/util/ListIterator;");
	Descriptor DESC_VOID_OBJECT = Descriptor.create("(Ljava/lang/Object;)V");
	Descriptor DESC_VOID_OBJECT_INT_ARRAY = Descriptor.create("(Ljava/lang/Object;[I)V");
	/**
	 * Parameter types can be class types too: "(Ljavax/jdo/spi/PersistenceCapable;I)Z" takes a
	 * PersistenceCapable and an int and returns boolean.
	 */
	Descriptor DESC_VOID_PERSISTENCE_CAPABLE = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable;)V");
	Descriptor DESC_OBJECT_PERSISTENCE_CAPABLE = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable;)Ljava/lang/Object;");
	Descriptor DESC_VOID_PERSISTENCE_CAPABLE_STRING = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable;Ljava/lang/String;)V");
	Descriptor DESC_PM_PERSISTENCE_CAPABLE = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable;)Ljavax/jdo/PersistenceManager;");
	Descriptor DESC_BOOLEAN_PERSISTENCE_CAPABLE = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable;)Z");
	Descriptor DESC_BYTE_PERSISTENCE_CAPABLE = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable;)B");
	Descriptor DESC_BOOLEAN_PERSISTENCE_CAPABLE_INT = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable;I)Z");
	/**
	 * Takes a PersistenceCapable and a StateManager and returns a StateManager, the shape of
	 * replacingStateManager in the JDO API.
	 */
	Descriptor DESC_STATE_MANAGER_PERSISTENCE_CAPABLE = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable;Ljavax/jdo/spi/StateManager;)Ljavax/jdo/spi/StateManager;");
	Descriptor DESC_VOID_STRING = Descriptor.create("(Ljava/lang/String;)V");
	Descriptor DESC_OBJECT_STRING = Descriptor.create("(Ljava/lang/String;)Ljava/lang/Object;");
	Descriptor DESC_LONG_STRING = Descriptor.create("(Ljava/lang/String;)Ljava/lang/Long;");
	Descriptor DESC_CLASS_STRING = Descriptor.create("(Ljava/lang/String;)Ljava/lang/Class;");
	Descriptor DESC_ITERATOR_COLLECTION = Descriptor.create("(Ljava/util/Collection;)Ljava/util/Iterator;");
	Descriptor DESC_LIST_ITERATOR_LIST = Descriptor.create("(Ljava/util/List;)Ljava/util/ListIterator;");
	Descriptor DESC_LIST_ITERATOR_LIST_INT = Descriptor.create("(Ljava/util/List;I)Ljava/util/ListIterator;");
	Descriptor DESC_VOID_STATE_MANAGER = Descriptor.create("(Ljavax/jdo/spi/StateManager;)V");
	Descriptor DESC_PERSISTENCE_CAPABLE_STATE_MANAGER = Descriptor.create("(Ljavax/jdo/spi/StateManager;)Ljavax/jdo/spi/PersistenceCapable;");
	Descriptor DESC_PERSISTENCE_CAPABLE_STATE_MANAGER_OBJECT = Descriptor.create("(Ljavax/jdo/spi/StateManager;Ljava/lang/Object;)Ljavax/jdo/spi/PersistenceCapable;");
	Descriptor DESC_OBJECT_CLASS_STRING = Descriptor.create("(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Object;");
	Descriptor DESC_VOID_PERMISSION = Descriptor.create("(Ljava/security/Permission;)V");
	/**
	 * Six parameters, Class, String[], Class[], byte[], Class and PersistenceCapable, returning
	 * void: the shape of JDOImplHelper.registerClass in the JDO API.
	 */
	Descriptor DESC_VOID_CLASS_STRING_ARRAY = Descriptor.create("(Ljava/lang/Class;[Ljava/lang/String;[Ljava/lang/Class;[BLjava/lang/Class;Ljavax/jdo/spi/PersistenceCapable;)V");
	/**
	 * In internal names $ joins a nested type to its outer class, so this names
	 * PersistenceCapable.ObjectIdFieldSupplier; the next line does the same for
	 * ObjectIdFieldConsumer.
	 */
	Descriptor DESC_VOID_ID_FIELD_SUPPLIER_OBJECT = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable$ObjectIdFieldSupplier;Ljava/lang/Object;)V");
	Descriptor DESC_VOID_ID_FIELD_CONSUMER_OBJECT = Descriptor.create("(Ljavax/jdo/spi/PersistenceCapable$ObjectIdFieldConsumer;Ljava/lang/Object;)V");
	/**
	 * Void method taking an ObjectOutputStream, the signature a serialization writeObject hook
	 * must have.
	 */
	Descriptor DESC_VOID_OBJECT_OUTPUT_STREAM = Descriptor.create("(Ljava/io/ObjectOutputStream;)V");
	Descriptor DESC_SERIALIZABLE_SERIALIZABLE = Descriptor.create("(Ljava/io/Serializable;)Ljava/io/Serializable;");
	Descriptor DESC_SERIALIZABLE_SERIALIZABLE_ALT = Descriptor.create("(Ljava/io/Serializable;)Ljava/io/Serializable;");
	/**
	 * Field names rather than methods: in the JDO enhancement contract jdoStateManager and
	 * jdoFlags are per-instance fields, and the next five are static class metadata fields.
	 */
	Descriptor JDO_STATE_MANAGER_FIELD_NAME = Descriptor.create("jdoStateManager");
	Descriptor JDO_FLAGS_FIELD_NAME = Descriptor.create("jdoFlags");
	Descriptor JDO_INHERITED_FIELD_COUNT_FIELD_NAME = Descriptor.create("jdoInheritedFieldCount");
	Descriptor JDO_FIELD_NAMES_FIELD_NAME = Descriptor.create("jdoFieldNames");
	Descriptor JDO_FIELD_TYPES_FIELD_NAME = Descriptor.create("jdoFieldTypes");
	Descriptor JDO_FIELD_FLAGS_FIELD_NAME = Descriptor.create("jdoFieldFlags");
	Descriptor JDO_PERSISTENCE_CAPABLE_SUPERCLASS_FIELD_NAME = Descriptor.create("jdoPersistenceCapableSuperclass");
	/**
	 * serialVersionUID is the static long field serialization reads as a class's version, a type
	 * matching DESC_LONG below.
	 */
	Descriptor SERIAL_VERSION_UID_NAME = Descriptor.create("serialVersionUID");
	/**
	 * TYPE is the static field on each primitive wrapper class, such as Integer.TYPE, that holds
	 * the Class object of the primitive.
	 */
	Descriptor TYPE_NAME = Descriptor.create("TYPE");
	Descriptor OBJECTDB_JDO_SKIP_SAFE_CALL_NAME = Descriptor.create("objectdbjdoSkipSafeCall");
	/**
	 * Field descriptors have no parentheses: one letter for a primitive, [ before an element type
	 * for an array, and L, name and semicolon for a class, so "[Ljava/lang/String;" is String[].
	 */
	Descriptor DESC_BOOLEAN = Descriptor.create("Z");
	Descriptor DESC_BYTE = Descriptor.create("B");
	Descriptor DESC_BYTE_ARRAY = Descriptor.create("[B");
	Descriptor DESC_INT = Descriptor.create("I");
	Descriptor DESC_LONG = Descriptor.create("J");
	Descriptor DESC_STATE_MANAGER = Descriptor.create("Ljavax/jdo/spi/StateManager;");
	Descriptor DESC_STRING_ARRAY = Descriptor.create("[Ljava/lang/String;");
	Descriptor DESC_STRING = Descriptor.create("Ljava/lang/String;");
	Descriptor DESC_CLASS = Descriptor.create("Ljava/lang/Class;");
	Descriptor DESC_CLASS_ARRAY = Descriptor.create("[Ljava/lang/Class;");
	
}
