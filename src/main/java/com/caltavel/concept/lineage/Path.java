package com.caltavel.concept.lineage;

import com.caltavel.concept.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class Path {
  private static transient Logger LOG = Logger.getLogger(Path.class);

  /**
   * A raw list of PathPart objects; getParts hands out this same list, so edits made through it
   * change this path.
   */
  protected List parts;

  public Path() { parts = new ArrayList(); }
  public Path(PathPart[] ppa) { parts = new ArrayList (Arrays.asList(ppa)); }
  public PathPart[] toArray() {
    PathPart[] ppa = new PathPart[parts.size()];
    parts.toArray(ppa);
    return ppa;
  }

  public List getParts() { return parts; }
  public void addPart(PathPart pathPart) { parts.add (pathPart); }
  public void addPart(int index, PathPart pathPart) { parts.add (index, pathPart); }
  public boolean contains(PathPart pathPart) { return parts.contains (pathPart); }
  /**
   * Accepts any object, so a Concept can be looked up directly; ArrayList.contains calls equals on
   * the argument, so the argument's own equals decides the match.
   */
  public boolean contains(Object object) { return parts.contains (object); }
  public int indexOf(PathPart pathPart) { return parts.indexOf (pathPart); }

  public PathPart getPathPart(int index) {
    // Out-of-range indexes, including -1 from an empty path, are logged and give null instead of
    // an exception.
    if (rangeCheck(index)) {
      return (PathPart)parts.get (index);
    } else {
      return null;
    }

  }

  public int size() { return parts.size(); }
  public void reset() { parts.clear(); }

  /**
   * Check if the given index is within the range of valid list indices.
   *
   * @param index The list index
   *
   * @return True if the list index is within valid range
   */
  private boolean rangeCheck(int index) {
    if (index >= parts.size() || index < 0) {		
      LOG.error("IndexOutOfBoundsException [Index=" +
                   index + ", Size=" + parts.size() + "]");
      return false;
    }
    return true;
  }

  /**
   * Utility method to return the path as a string.
   *
   * @return The string representation of this path
   */
  public String toString() {
    // Titles are joined with "/" behind a leading "/": parts A, B give "/A/B", or "/A/B/" when B's
    // concept is a Project; an empty path gives "/".
    PathPart[] pathPart = this.toArray();
    StringBuffer path = new StringBuffer ("/");
    for (int j = 0; j < pathPart.length; ++j) {
      if (j + 1 < pathPart.length) {
        path.append (pathPart[j].getConcept().getTitle() + "/");
      } else {
        path.append (pathPart[j].getConcept().getTitle() +
          (pathPart[j].getConcept() instanceof Project ? "/" : ""));
      }
    }
    return path.toString();
  }

  /**
   * Looks up a class by name, turning a missing class into NoClassDefFoundError.
   */
  static Class class$(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
