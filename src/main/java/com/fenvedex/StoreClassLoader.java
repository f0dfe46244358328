package com.fenvedex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The StoreClassLoader class generates classes from type entities in the class
 * store and loads them.
 */
public class StoreClassLoader extends ClassLoader {

  /**
   * Mapping from database file names to class loaders.
   */
  private static HashMap instances = new HashMap();

  /**
   * Reference to StoreManager.
   */
  public StoreInterface storeManager;

  /**
   * Cache of all generated classes.
   */
  private HashMap loadedClasses = new HashMap();


  /**
   * Returns the singleton instance of StoreClassLoader that is based on the specified parent class loader for a specific
   * database file.
   */
  public static synchronized StoreClassLoader getInstance(ClassLoader parentClassLoader, StoreInterface manager) {
    // Loaders are cached by database path. A loader with a different parent replaces the cached
    // one for that path.
    String path = manager.getPath();

    StoreClassLoader loader = (StoreClassLoader) instances.get(path);
    // A reused loader keeps its generated classes. Its store manager is replaced because a
    // different instance may serve the same path.
    if (loader == null || parentClassLoader != loader.getParent()) {
      // Create a new StoreClassLoader instance
      loader = new StoreClassLoader(parentClassLoader, path, manager);
      instances.put(path, loader);
    }
    else
      // Store the store manager, since it might be different
      loader.storeManager = manager;

    return loader;
  }

  private StoreClassLoader(ClassLoader parentClassLoader, String path, StoreInterface manager) {
    super(parentClassLoader);
    storeManager = manager;
  }

  /**
   * Loads the named class. User classes that are not PersistenceCapable are replaced by classes generated from the
   * class store.
   */
  protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
    // Ask the parent class loader first
    Class loadedClass = super.loadClass(className, resolve);

    // Replace a non PersistenceCapable user class by a class from the local class-store
    if (isUserClassName(className) && !isPersistenceCapable(loadedClass)) {
      // Only user classes without a direct PersistenceCapable interface are replaced. If
      // generation fails, the error is logged and the parent's class is kept.
      try {
        loadedClass = findClass(className);
      }
      catch (Throwable e) {
        // Logged, the parent's class is kept
        Logger.getRoot().logFatal(e);
      }
    }

    // Throw an exception if still not found
    if (loadedClass == null)
      throw new ClassNotFoundException(className);

    // Resolution happens after any replacement, so the returned class is the one that gets
    // resolved.
    if (resolve)
      resolveClass(loadedClass);

    return loadedClass;
  }

  /**
   * Returns if the specified class name is an user class name.
   *
   * @param className the name to check
   *
   * @return if the specified class name is an user class name
   */
  private static boolean isUserClassName(String className) {

    // All these prefixes are system packages
    return className.charAt(0) != '[' && !className.startsWith("java.") && !className.startsWith("javax.") && !className.startsWith("sun.") && !className.startsWith("com.sun.");
  }

  /**
   * A cache for PersistenceCapable class to optimize isPersistenceCapable performance.
   */
  static Class persistenceCapableClass;

  /**
   * Returns whether the specified class implements PersistenceCapable.
   */
  private static boolean isPersistenceCapable(Class loadedClass) {
    // Check if the loaded class implements PersistenceCapable
    Class[] interfaces = loadedClass.getInterfaces();
    // Only directly declared interfaces are checked, so a class that inherits PersistenceCapable
    // from a superclass counts as not capable.
    if (interfaces != null) for (int i=interfaces.length; i > 0; i--)
      if (interfaces[i-1] == (persistenceCapableClass != null ? persistenceCapableClass : (persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable"))))
        return true;

    return false;
  }

  /**
   * Finds, loads, and resolves the named class (if found) in the data store.
   */
  protected Class findClass(String className) throws ClassNotFoundException {
    // First, check the loaded classes cache
    Class loadedClass = (Class) loadedClasses.get(className);

    // Check if already cached
    if (loadedClass != null) return loadedClass;

    // Look it on the local class-store (may throw ClassNotFoundException)
    try {
      // A null result means the class is not in the store. The base findClass then throws
      // ClassNotFoundException.
      // A plain class of the class path that has metadata is enhanced, else the class is generated
      byte[] buffer = enhanceClass(className);
      if (buffer == null) {
        ClassFile classFile = generateClass(className, true);
        if (classFile == null) return super.findClass(className);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        classFile.writeTo(out);
        buffer = out.toByteArray();
        out.close();
      }

      // Define the class
      loadedClass = defineClass(null, buffer, 0, buffer.length);
      // Classes are cached so that each name is defined only once per loader. Defining the same
      // name twice fails with LinkageError.
      loadedClasses.put(className, loadedClass);

      return loadedClass;
    }
    catch (ClassNotFoundException e) {
      // This is rethrown as is, so callers see ClassNotFoundException rather than the wrapped
      // store exception.
      throw e;
    }
    catch (Exception e) {
      // Wrap any other error
      throw Logger.newDataStoreException("Error finding class'" + className + "'", e);
    }
  }

  /**
   * Returns the enhanced class file of a plain class that the parent class loader finds with its
   * metadata, or null if there is no such class or it needs no enhancement.
   */
  private byte[] enhanceClass(String className) throws Exception {
    String path = className.replace('.', '/') + ".class";
    if (getParent() == null || getParent().getResource(path) == null) return null;
    ClassEnhancer enhancer = new ClassEnhancer();
    enhancer.setClassLoader(getParent());
    enhancer.enhance(Collections.singletonList(className), null, false);
    URL[] urls = enhancer.getResult().getUrls();
    return (urls.length == 0) ? null : Files.readAllBytes(new File(new File(urls[0].toURI()), path).toPath());
  }

  /**
   * Returns a local URL for the specified resource name.
   *
   *@param name the resource name.
   *
   *@return a local URL for the resource.
   */
  public URL getResourceUrl(String name) {

    // Handle only class resources
    if (!name.endsWith(".class")) return null;

    // For "a/b/C.class" the class "a.b.C" is generated unenhanced. A class missing from the store
    // ends in the catch below and returns null.
    File tmpFile = null;
    try {
      // Generate the class without enhancing it
      ClassFile classFile = generateClass(name.replace('/', '.').substring(0, name.length() - 6), false);

      // Save it to a temporary file
      tmpFile = File.createTempFile("objectdb_tmpClass", ".class");
      // The temporary file is removed only when the JVM exits.
      tmpFile.deleteOnExit();
      FileOutputStream fileOut = new FileOutputStream(tmpFile);
      classFile.writeTo(fileOut);
      fileOut.close();

      return tmpFile != null ? tmpFile.toURL() : null;
    }
    catch (Exception e) {
      Logger.getRoot().logFatal(e);
      return null;
    }
  }

  /**
   * Generates a ClassFile object for the specified class name based on its page in the class store.
   *
   *@param className the class to generate.
   *
   *@return the ClassFile object if found in the class store or null if not found .
   */
  private ClassFile generateClass(String className, boolean followReferences) {
    // A loader needs a store manager before it can generate any class.
    if (storeManager == null)
      throw Logger.newInternalException("storeManager is null in TypeClassLoader");

    // Make sure only one thread is accessing the store manager at a given time
    synchronized (storeManager) {
      // Look for the class meta-data store page
      byte[] pageContent = storeManager.getClassBytes(className);
      // A null result means the store has no page with this name.
      if (pageContent == null) return null;

      // Read the page
      DataBuffer buffer = new DataBuffer(pageContent, 0);

      // Read the number of the first super-class page and skip the rest of the entry header
      buffer.advance(14);
      // The header layout is 14 bytes, a packed short, the super-class page number, a packed
      // short, then strings. The reads must follow this exact order.
      buffer.skipPackedShort();
      int pageNumber = buffer.readInt();
      buffer.skipPackedShort();
      buffer.skipString();

      buffer.skipString();

      buffer.skipString();

      String lastClassName = "";
      String superClassName = "";
      // The super-class chain is walked until page 0. For C extends B extends A, superClassName is
      // B and lastClassName ends as A.
      if (pageNumber != 0) {
        // Follow the chain of super-class pages (first is the super-class, last is the last super-class)
        do {
          byte[] superPageContent = storeManager.getClassBytes(pageNumber);
          DataBuffer superBuffer = new DataBuffer(superPageContent, 0);

          superBuffer.advance(14);
          superBuffer.skipPackedShort();
          pageNumber = superBuffer.readInt();                      // Number of the next super-class page
          superBuffer.skipPackedShort();
          lastClassName = superBuffer.readString();
          if (superClassName.length() == 0)
            superClassName = lastClassName;
        }
        while (pageNumber != 0);
      }

      // Parse class name and super-class name
      Descriptor classNameDesc = new Descriptor(className.replace('.', '/'));
      Descriptor superClassNameDesc = new Descriptor(superClassName.replace('.', '/'));
      Descriptor lastClassNameDesc = new Descriptor(lastClassName.replace('.', '/'));
      // An empty last name means there is no super-class chain, which is passed on as null.
      if (0 == lastClassNameDesc.length()) lastClassNameDesc = null;

      // The second boolean is read and discarded only to keep the buffer position.
      boolean isPersistent = buffer.readBoolean();
      buffer.readBoolean();

      // Create a class file for the new class
      ClassFile newClassFile = new ClassFile(classNameDesc, superClassNameDesc, isPersistent);

      ConstantPool cp = newClassFile.getConstantPool();

      // Create fields
      int fieldCount = buffer.readCompactInt();
      ArrayList fieldList = new ArrayList(fieldCount);
      while (fieldCount-- > 0) {
        FieldInfo fieldInfo = new FieldInfo(0, buffer, null);

        // Replace any non-primitive field type other than String with Object type
        String descriptor = fieldInfo.getDescriptor();
        // Primitive descriptors such as "I" are kept. "Ljava/util/Date;" and arrays such as "[I"
        // become Object.
        if (descriptor.length() > 1 && !descriptor.equals("Ljava/lang/String;")) descriptor = "Ljava/lang/Object;";

        Descriptor fieldTypeDesc = new Descriptor(descriptor);
        Descriptor fieldNameDesc = new Descriptor(fieldInfo.getName());

        newClassFile.addField(new ConstantValueAttribute(cp, 1, fieldNameDesc, fieldTypeDesc));
        fieldList.add(new FieldMetadata2(null, classNameDesc, fieldNameDesc, fieldTypeDesc, false, 0, fieldInfo.isPersistent() ? "persistent" : "transactional", fieldInfo.isTransactional()));
      }

      // Enhance the new class
      if (followReferences)
        new PersistenceEnhancer(new ByteCodeEditor()).enhance(newClassFile, superClassNameDesc, lastClassNameDesc, fieldList, Collections.EMPTY_LIST, false, 0L);

      // When followReferences is false, as in getResourceUrl, the class is returned unenhanced.
      return newClassFile;
    }
  }

  /**
   * An internal variant of the static Class.forName method.
   */
  static Class classForName(String className) {
    try {
      // The failure becomes an Error, so callers that catch only Exception do not see it.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
