package com.fenvedex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;

import javax.jdo.JDOUserException;

/**
 * The MetadataLoader class provides access to metadata XML descriptor files.
 */
public class MetadataLoader {

  // Mapping from class loaders to meta-data loaders
  private static WeakHashMap instances = new WeakHashMap();

  // The jdo_2_0.dtd DTD (as the JDO API jar holds it) is used to validate JDO XML descriptors
  private static String dtdContent = DatabaseFileFilter.readResource("javax/jdo/jdo_2_0.dtd", null);

  // The metadata.manager logger
  private static Logger logger = Logger.getLogger("metadata.manager");

  // Class loader to use for load metadata XML descriptor files
  protected ClassLoader classLoader;

  // Optional primary source of meta-data XML
  private MetadataSource metadataSource;


  /**
   * Returns the single instance of MetadataManager for the specified class loader.
   */
  public static MetadataLoader getInstance(ClassLoader classLoader) {
    // There is one loader per class loader. It is created on first request and has no metadata
    // source.
    MetadataLoader metadataManager = (MetadataLoader) instances.get(classLoader);
    if (metadataManager == null) {
      metadataManager = new MetadataLoader(classLoader, null);
      instances.put(classLoader, metadataManager);
    }

    return metadataManager;
  }

  /**
   * Returns the meta-data for the specified class.
   */
  public static ClassMetadata getMetadata(Class persistentClass) {
    // A bootstrap class has a null class loader, which WeakHashMap accepts as a key.
    return getInstance(persistentClass.getClassLoader()).lookupClassMetadata(persistentClass.getName());
  }


  //
  // Non-static members:
  //


  // Meta-data types
  private HashMap classMetadataMap = new HashMap(31);
  /**
   * These are class names whose search found nothing, so repeated lookups skip the file search.
   */
  private HashSet missingClassNames = new HashSet(5);
  private HashMap queryMap = new HashMap(11);
  private HashMap sequenceMap = new HashMap(5);


  /**
   * Initializes the class loader and meta-data source.
   */
  public MetadataLoader(ClassLoader classLoader, MetadataSource metadataSource) {
    this.classLoader = classLoader;
    this.metadataSource = metadataSource;

    // Level 2 or lower enables trace output, and level 1 or lower also enables debug output.
    if (logger.getLevel() <= 2) {
      // Trace instances
      if (logger.getLevel() <= 1) logger.logDebug(instances.size() + " MetadataManager instances in cache");
      logger.logTrace("+" + TypeUtil.idOf(this) + "(" + TypeUtil.idOf(classLoader) + ")");
    }
  }

  /**
   * Returns meta-data for the specified persistent class.
   */
  public final ClassMetadata lookupClassMetadata(String className) {
    if (logger.getLevel() <= 2) logger.logTrace(">getClassMetadata(\"" + className + "\")");

    // Check cache
    ClassMetadata classMetadata = (ClassMetadata) classMetadataMap.get(className);
    if (classMetadata != null) {
      if (logger.getLevel() <= 2) logger.logTrace("^getClassMetadata: found in cache");
      return classMetadata;
    }
    // The map is checked before this set, so a class added later through loadMetadata is still
    // found.
    if (missingClassNames.contains(className)) {
      if (logger.getLevel() <= 2) logger.logTrace("^getClassMetadata: cached as non exists");
      return null;
    }

    // Build file names list
    ArrayList sourceList = new ArrayList();
    // Files are searched in order: general locations, then each package prefix, then the class
    // file, then the package file. For "a.b.C" the order is META-INF/package.jdo,
    // WEB-INF/package.jdo, package.jdo, a/package.jdo, a/b/package.jdo, a/b/C.jdo, a/b.jdo.
    sourceList.add("META-INF/package.jdo");
    sourceList.add("WEB-INF/package.jdo");
    sourceList.add("package.jdo");

    String path = className.replace('.', '/');

    for (int slash = -1;  (slash= path.indexOf('/', slash+1)) > 0;)
      sourceList.add(path.substring(0, slash) + "/package.jdo");
    sourceList.add(path + ".jdo");

    int slash;
    // A class in the default package has no slash, so it gets no package-named file.
    if ((slash = path.lastIndexOf('/')) > 0)
      sourceList.add(path.substring(0, slash) + ".jdo");

    // Look for the meta-data file
    for (int i=0;  i < sourceList.size();  i++) {
      String source = (String)sourceList.get(i);

      if (logger.getLevel() <= 1) logger.logDebug("Looking for metadata at '" + source + "'");

      // Try to read the meta-data from the primary source
      String xmlData = null;
      // The metadata source is asked first for each name. A resource is read only when the source
      // returns null.
      if (metadataSource != null)
        xmlData = metadataSource.readMetadata(source);

      // Else, try to read the file as resource
      if (xmlData == null) {
        xmlData = DatabaseFileFilter.readResource(source, classLoader);
        if (xmlData == null) continue;
      }

      // Parse the file and return the meta-data if found or continue otherwise
      loadMetadata(xmlData, source);

      // A parsed file may hold metadata for other classes too, and those stay cached. A file
      // without this class lets the search continue.
      classMetadata = (ClassMetadata) classMetadataMap.get(className);
      if (classMetadata != null) {
        if (logger.getLevel() <= 2) logger.logTrace("^getClassMetadata: found at '" + source + "'");
        return classMetadata;
      }
    }

    // Cache the file name as non present
    missingClassNames.add(className);

    if (logger.getLevel() <= 2) logger.logTrace("^getClassMetadata: not found");
    return null;
  }

  /**
   * Parses the specified XML string to add missing class meta-data.
   *
   * @param xml XML to parse
   */
  public void loadMetadata(String xml, String source) {
    // Only JDOUserException is rewrapped with the source name. Other exceptions pass through
    // unchanged.
    try {
      if (logger.getLevel() <= 1) logger.logDebug("Metadata found at '" + source + "'");

      // Merge the additional meta-data structure
      parseMetadata(xml);
    }
    catch (JDOUserException e) {
      // Add source file name to error message
      throw new JDOUserException("Metadata error at " + source + ": " +  e.getMessage());
    }
  }

  /**
   * Parses the specified XML string and adds its meta-data structure.
   *
   * @param xml XML to parse
   */
  private void parseMetadata(String xml) {
    // Parse the XML
    XmlElement xmlRoot = new XmlParser(true, false).parse(xml);

    // Validate with the jdo_2_0.dtd DTD if found
    if (dtdContent != null)
      new DtdValidator(dtdContent).validate(xmlRoot);

    // Parse the package elements
    for (XmlElement pkg : xmlRoot.getChildren("package")) {
      String packageName = pkg.getAttribute("name");

      // Parse class elements
      XmlElement[] classElements = pkg.getChildren("class");
      for (int i=0; i < classElements.length; i++) {
        String className = classElements[i].getAttribute("name");
        // Names are qualified by the package unless the package name is missing or empty.
        if (packageName != null && packageName.length() > 0) className = packageName + '.' + className;
        // The first definition of a name wins. Later duplicates, within one file or across files,
        // are ignored. Sequences and queries follow the same rule.
        if (classMetadataMap.get(className) == null) {
          classMetadataMap.put(className, new ClassMetadata(className, classElements[i]));
        }
      }

      // Parse interface elements
      XmlElement[] interfaceElements = pkg.getChildren("interface");
      for (int i=0; i < interfaceElements.length; i++) {
        String className = interfaceElements[i].getAttribute("name");
        if (packageName != null && packageName.length() > 0) className = packageName + '.' + className;
        if (classMetadataMap.get(className) == null) {
          classMetadataMap.put(className, new ClassMetadata(className, interfaceElements[i]));
        }
      }

      // Parse the sequence elements
      XmlElement[] sequenceElements = pkg.getChildren("sequence");
      for (int i=0; i < sequenceElements.length; i++) {
        String sequenceName = sequenceElements[i].getAttribute("name");
        if (sequenceMap.get(sequenceName) == null) {
          sequenceMap.put(sequenceName, new SequenceMetadata(sequenceElements[i]));
        }
      }
    }

    // Parse the global query elements
    XmlElement[] queryElements = xmlRoot.getChildren("query");
    // Queries are read only at the root level, not inside packages, and are keyed by their bare
    // name.
    for (int i=0; i < queryElements.length; i++) {
      String queryName = queryElements[i].getAttribute("name");
      if (queryMap.get(queryName) == null) {
        queryMap.put(queryName, new QueryMetadata(queryElements[i]));
      }
    }
  }

  /**
   * @return a Collection of ClassMetadata objects found in the meta-data files.
   */
  public Collection getAllClassMetadata() {
    // This is a live view of the map, so it reflects classes loaded later.
    return classMetadataMap.values();
  }

  /**
   * Returns the query that matches the specified name.
   */
  public final QueryMetadata getQuery(String name) {
    if (queryMap == null) return null;

    return (QueryMetadata) queryMap.get(name);
  }

  /**
   * Returns the sequence that matches the specified name.
   */
  public final SequenceMetadata getSequence(String name) {
    return (SequenceMetadata) sequenceMap.get(name);
  }

}
