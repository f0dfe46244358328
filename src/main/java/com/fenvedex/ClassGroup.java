package com.fenvedex;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The ClassGroup class provides organizational services for ClassEntry objects.
 */
public final class ClassGroup implements Serializable {

  private String name;
  // Flag passed to each new ClassEntry
  private boolean persistent;

  // List of ClassEntry instances
  private ArrayList classEntries;


  public ClassGroup(String name, boolean isPersistent) {
    this.name = name;
    // This flag is given to every ClassEntry created by this group.
    this.persistent = isPersistent;

    classEntries = new ArrayList();
  }

  public void setName(String newName) {
    name = newName;
  }

  public String getName() {
    return name;
  }

  int classCount() {
    return classEntries.size();
  }

  /**
   * Returns the string forms of the class entries.
   */
  public String[] getClassNames() {
    String[] classNames = new String[classEntries.size()];

    // The array is filled from the end, but each slot keeps its list position, so the order
    // matches the list.
    for (int i=classEntries.size();  i > 0;  i--) {
      classNames[i-1] = classEntries.get(i-1).toString();
    }
    return classNames;
  }

  /**
   * Returns the ClassEntry that is used for a specified ObjectField instance.
   *
   *@param field the OBJECT field for which a ClassEntry is searched.
   *
   *@return the ClassEntry that is used for the specified ObjectField instance.
   */
  public ClassEntry getOrAddClass(ClassMeta field) {
    // Look for an existing ClassEntry
    ClassEntry classEntry = findClassEntry(field.getClassName());

    // If none is found, create a new one
    if (classEntry != null) return classEntry;
    // addClass does not check for duplicates. findClassEntry searches from the end, so the newest
    // entry with a name wins.
    return addClass(field);
  }

  /**
   * Searches for a specified name in the list of class-store entries for an existing ClassEntry instance and returns
   * it if found. Return null otherwise.
   */
  private ClassEntry findClassEntry(String className) {
    for (int i=classEntries.size();  i > 0;  i--) {
      ClassEntry classEntry = (ClassEntry) classEntries.get(i-1);

      // className must not be null. A match is marked as used before it is returned.
      if (className.equals(classEntry.getClassName())) {
        classEntry.markUsed();
        return classEntry;
      }
    }

    return null;
  }

  /**
   * Creates a new ClassEntry instance that is used for a specified ObjectField instance.
   *
   *@param field the ObjectField instance for which a ClassEntry is created.
   *
   *@return the new ClassEntry instance.
   */
  public ClassEntry addClass(ClassMeta field) {
    // Create a new ClassEntry from the specified class
    ClassEntry classEntry = new ClassEntry(field, persistent);

    // Add the new entry to the list of class entries
    classEntries.add(classEntry);

    // Return the entry
    return classEntry;
  }

  /**
   * Resets all class entries.
   */
  public void resetClasses() {
    // Every entry is reset in list order. An empty group does nothing.
    for (int i=0;  i < classEntries.size();  i++) {
      // Reset the class entry
      ClassEntry classEntry = (ClassEntry) classEntries.get(i);
      classEntry.reset();
    }
  }

  public String toString() {
    return name;
  }

}
