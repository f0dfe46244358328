package com.fenvedex;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Per-class enhancement state. resolveSuperClasses must run before collectFields, which reads
 * superClass, and collectFields must run before enhance and isFieldPersistent.
 */
public final class ClassEnhancer2 implements RewriteListener {

  //------------------------------------------------------------------------------------
  //  data members
  //------------------------------------------------------------------------------------

  //  true if class should be enhanced, set in constructor
  private boolean needsEnhancement;

  //  class file
  private File classFile;
  private URLConnection connection;

  //  class info from bytecode and persistence metadata
  private ClassFile classInfo;
  private ClassMetadata persistenceInfo;

  //  first persistent super class, NULL if none, set by resolveSuperClasses
  private ClassEnhancer2 superClass;

  //  name of the first persistent super class found
  private Descriptor firstPersistentSuper;

  //  name of the last persistent super class found, set by resolveSuperClasses
  private Descriptor lastPersistentSuper;

  //  getter and setter names
  private String getterName;
  private String setterName;

  //  serial version id and a flag indicating whether it exists
  private boolean hasSerialVersion;
  private long serialVersionUID;

  //  fields collected by collectFields
  private List persistentFields;
  private List nonPersistentFields;

  //------------------------------------------------------------------------------------
  //  constructor
  //------------------------------------------------------------------------------------

  public ClassEnhancer2( ClassFile classInfo, ClassMetadata persistentInfo,
                         File classFile, URLConnection connection, boolean isEnhanceable ) throws IOException {

    this.classFile = classFile;
    this.connection = connection;

    this.classInfo = classInfo;

    this.persistenceInfo = persistentInfo;

    // Enhancement needs an enhanceable class that does not already implement PERSISTENCE_CAPABLE.
    // A synthetic class qualifies only if it has persistence metadata.
    if( isEnhanceable &&
        !classInfo.hasInterface( JDO_PERSISTENCE_CAPABLE ) &&
         (!classInfo.hasSyntheticAttribute() || persistentInfo != null ) ) {
      needsEnhancement = true;
    }
  }


  //------------------------------------------------------------------------------------
  //  operations
  //------------------------------------------------------------------------------------

  void resolveSuperClasses( ClassResolver classFinder ) {

    //  persistence info present only for persistent classes
    if( persistenceInfo == null ) {
      return;
    }

    //  traverse all super classes (skip over non-persistent classes)
    for( ClassFile superInfo = classInfo; ; ) {

      //  get the super class name
      Descriptor internalName = superInfo.getSuperInternalName();

      // The walk ends at Object. Any ancestor that cannot be found, persistent or not, throws.
      if( internalName.equals( JAVA_LANG_OBJECT ) ) {
        //  no more super classes left
        break;
      }

      //  get super class name
      String javaName = superInfo.getSuperClassName().toString();

      //  find super class
      ClassEnhancer2 superEnhancer = classFinder.findClass( javaName );
      if( superEnhancer == null ) {
        throw new IllegalArgumentException( "Class '" + javaName + "' is not found" );
      }

      //  get super class file
      superInfo = superEnhancer.getClassInfo();

      // The first and last persistent ancestors are recorded. For C extends B extends A, with A
      // and B persistent, superClass and firstPersistentSuper point to B and lastPersistentSuper
      // to A.
      if( superEnhancer.isPersistent() ) {
        if( superClass == null ) {
          superClass = superEnhancer;
          firstPersistentSuper = internalName;
        }
        lastPersistentSuper = internalName;
      }
    }
  }


  void computeSerialVersion( ClassResolver classFinder ) {

    // Only enhanceable persistent classes need the id. Without a stream class, hasSerialVersion
    // stays false.
    if( !needsEnhancement  ||  !isPersistent() ) {
      return;
    }

    ObjectStreamClass osClass = classFinder.lookupStreamClass( classInfo );

    //  copy serial version id if exists
    if( osClass != null ) {
      hasSerialVersion = true;
      serialVersionUID = osClass.getSerialVersionUID();
    }
  }


  File getFile() {
    return classFile;
  }


  URLConnection getConnection() {
    return connection;
  }


  ClassFile getClassInfo() {
    return classInfo;
  }


  ClassMetadata getPersistenceInfo() {
    return persistenceInfo;
  }


  ClassEnhancer2 getSuperClass() {
    return superClass;
  }


  Descriptor getLastPersistentSuper() {
    return lastPersistentSuper;
  }


  //------------------------------------------------------------------------------------
  //  operations of persistence enhancement
  //------------------------------------------------------------------------------------

  void collectFields( TypeDescriptorFilter typeFilter ) {
    // Non-persistent classes leave both field lists null.
    if( persistenceInfo == null ) {
      return;
    }

    if( classInfo == null ) {
      throw Logger.newInternalException();
    }

    //  get all fields from class byte code
    List myFields = classInfo.getFields();

    persistentFields = new ArrayList( myFields.size() );

    for( Iterator i = myFields.iterator(); i.hasNext(); ) {
      ConstantValueAttribute fieldAttr = (ConstantValueAttribute) i.next();

      //  try to get the persistent info associated with the class field
      FieldMetadata fieldInfo = persistenceInfo.getField( fieldAttr.getName().toString() );

      //  if not found, try the persistence info of the super class
      if( fieldInfo == null  &&  superClass != null ) {
        // The fallback covers only the nearest persistent superclass, not further ancestors.
        ClassMetadata superInfo = superClass.getPersistenceInfo();
        if( superInfo != null ) {
          fieldInfo = superInfo.getField( fieldAttr.getName().toString() );
        }
      }

      FieldMetadata2 myField = FieldMetadata2.create( fieldAttr, this, fieldInfo, typeFilter );
      // Fields for which create returns null are left out of both lists.
      if( myField == null ) {
        continue;
      }

      if( myField.isManaged() ) {
        persistentFields.add( myField );
      } else {
        //  initialize list when needed
        if( nonPersistentFields == null ) {
          // Stays null when every field is managed, so callers may receive null rather than an
          // empty list.
          nonPersistentFields = new ArrayList( 4 );
        }
        nonPersistentFields.add( myField );
      }
    }

    // Sorted by FieldMetadata2's natural ordering, so only managed fields are ordered.
    Collections.sort( persistentFields );
  }


  boolean isPersistent() {
    return persistenceInfo != null;
  }

  boolean isEnhanceable() {
    return needsEnhancement;
  }

  List getPersistentFields() {
    return persistentFields;
  }

  List getNonPersistentFields() {
    return nonPersistentFields;
  }


  boolean isFieldPersistent( Descriptor name ) {
    List list = persistentFields;
    // Returns the field's own isPersistent, which can be false for a managed field. Unknown names
    // give false.
    for( int i = list.size(); i-- > 0; ) {
      FieldMetadata2 field = (FieldMetadata2) list.get( i );
      if( field.getName().equals( name ) ) {
        return field.isPersistent();
      }
    }
    return false;
  }


  boolean enhance( TypeDescriptorFilter typeFilter,
                   MethodEnhancer methodEnhancer,
                   PersistenceEnhancer persistenceEnhancer ) {

    //  only classes that need enhancement use this method
    if( !needsEnhancement ) {
      // Returns false and leaves the class unchanged.
      return false;
    }

    if( classInfo == null ) {
      throw Logger.newInternalException();
    }

    ClassFile classFile = classInfo;

    classFile.addSourceFileAttribute();
    classFile.useTypeInference();

    //  initialize constant entries in the class constant pool
    ConstantPool pool = classInfo.getConstantPool();
    // Constants are resolved against the type filter before any method is rewritten.
    pool.resolveClassConstants( typeFilter );
    pool.resolveMemberConstants( typeFilter );

    // The flag is true when no persistent ancestor was found.
    methodEnhancer.enhance( classFile, lastPersistentSuper == null );

    if( this.isPersistent() ) {
      persistenceEnhancer.enhance( classFile, firstPersistentSuper, lastPersistentSuper,
                                   persistentFields, nonPersistentFields, hasSerialVersion, serialVersionUID );
    }
    return true;
  }


  //--------------------------------------------------------------------------------------
  //  getter and setter names
  //--------------------------------------------------------------------------------------

  String getGetterName() {
    if( getterName == null ) {
      // Computed once and cached.
      getterName = getterNameFor( classInfo.getInternalName() );
    }
    return getterName;
  }


  static String getterNameFor( Descriptor type ) {
    // An internal name printing as com/x/Foo gives "jdoGetcom_x_Foo_".
    return "jdoGet" + type.toString().replace( '/', '_' ) + '_';
  }


  String getSetterName() {
    if( setterName == null ) {
      setterName = setterNameFor( classInfo.getInternalName() );
    }
    return setterName;
  }


  static String setterNameFor( Descriptor type ) {
    // An internal name printing as com/x/Foo gives "jdoSetcom_x_Foo_".
    return "jdoSet" + type.toString().replace( '/', '_' ) + '_';
  }
}
