/*
 * Picks the tree-item class that shows a value in the explorer tree, using the value's runtime
 * type, its class metadata and its parent item. Metadata is looked up through the explorer
 * window's database unless the value is null, a collection wrapper, an error or an id label, or
 * the caller already passed a ClassMeta. The order of the if-chain matters: errors and children of
 * a map win over any metadata.
 */
package com.fenvedex;

import java.util.Map;

/**
 * Factory for creating the tree item wrappers of values.
 */
public class ValueWrapperFactory {

  static Class collectionClass;

  public static TreeItem wrapValue(Object obj, String name) {
    // A ClassMeta gets a ClassNode directly, with no initialize call and no parent.
    if (obj instanceof ClassMeta) return new ClassNode((ClassMeta) obj);
    return createWrapper(obj, null, 0, name, null, null);
  }

  static TreeItem createWrapper(Object obj, TreeItem parent, int childIndex, String label, ClassMetaBase cmo, String rootEntityName) {

    ClassMetaBase actualCmo;
    if (obj == null || obj instanceof ObjectCollection || obj instanceof Throwable || obj instanceof TreeItem.ObjectIdLabel || cmo instanceof ClassMeta) {
      //Don't override cmo
      actualCmo = cmo;
    }
    else {
      //Look up the class meta of the runtime class
      actualCmo = ExplorerWindow.instance.getDatabase().getMetadata().getClassInfoFor(obj);
    }

    TreeItem treeItem = null;

    if (obj instanceof Throwable) {
      treeItem = new BrokenReference((Throwable) obj, actualCmo);
    }
    else if (parent != null && parent.getObject() instanceof Map) {
      treeItem = new MapValue(obj);
    }
    else if (obj instanceof TreeItem.ObjectIdLabel) {
      treeItem = new ValueTreeNode(obj, null);
    }
    else if (obj instanceof ObjectCollection) {
      treeItem = new CollectionNode2((ObjectCollection)obj);
    }
    else if (actualCmo instanceof ClassMeta) {
      treeItem = new ObjectNode(obj, actualCmo);
    }
    else if (actualCmo instanceof CollectionType) {
      treeItem = new CollectionNode(obj, actualCmo);
    }
    else if (actualCmo instanceof MapType) {
      treeItem = new CollectionNode(obj, actualCmo);
    }
    else if (actualCmo instanceof ArrayType2) {
      treeItem = new ArrayValue(obj, actualCmo);
    }
    else if (actualCmo instanceof CollectionType2) {
      Class javaClass = actualCmo.getJavaClass();
      // The Collection class is looked up once and cached; metadata whose Java class is a
      // Collection is shown as a collection, anything else as a plain value.
      if (javaClass != null && (collectionClass != null ? collectionClass : (collectionClass = classForName("java.util.Collection"))).isAssignableFrom(javaClass)) {
        treeItem = new CollectionNode(obj, actualCmo);
      }
      else {
        treeItem = new ValueTreeNode(obj, actualCmo);
      }
    }
    else if (cmo == null && actualCmo == null) {
      treeItem = new ObjectNode(obj, actualCmo);
    }
    else {
      treeItem = new ValueTreeNode(obj, actualCmo);
    }

    // Receives the caller's cmo, not the looked-up actualCmo.
    treeItem.initialize(cmo, rootEntityName, label, parent, childIndex);
    return treeItem;
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
