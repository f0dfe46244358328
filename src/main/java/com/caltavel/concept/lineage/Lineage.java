package com.caltavel.concept.lineage;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptTemplate;

import java.util.List;

/**
 * Class to represent the lineage of a concept object.
 */
public class Lineage {
  private Path path;

  public Lineage() { path = new Path(); }

  public Lineage(Concept concept) {
    this();
    setConcept(concept);
  }

  /**
   * Builds the location path to the given concept.
   *
   * @param concept The concept object for which to build the lineage 
   */
  public void setConcept(Concept concept) {
    // Clearing first matters because the location walk skips anything already in the path, so
    // leftover parts would cut the new lineage short.
    reset();
    // Each ancestor is inserted at index 0, so the path runs from the outermost location down to
    // the direct parent, and the concept itself is appended last.
    buildLocationsPath(concept);
    path.addPart(new PathPart(concept));
  }

  /**
   * Adds the given object to the path.
   *
   * @param concept The concept object to be added to this path
   */
  public void addConcept(Concept concept) {
    path.addPart(new PathPart(concept));
  }

  /**
   * Adds the given list of objects to the path.
   *
   * @param concepts The list of concept objects to be added to this path
   */
  public void addConcepts(List concepts) {
    // Every element must be a Concept, or the cast throws ClassCastException.
    for (int i = 0, ct = concepts.size(); i < ct; ++i) {
      addConcept ((Concept)concepts.get (i));
    }
  }

  /**
   * Reset this path by removing all the members.
   */
  public void reset() {
    path.reset ();
  }

  public Path getPath() { return path; }

  /**
   * Scans from the root end and returns null when no part has the type.
   */
  public PathPart getFirstPathPartForConceptType(int conceptType) {
    for (int i = 0; i < path.size(); ++i) {
      PathPart thisPathPart = path.getPathPart(i);
      if (thisPathPart.getConcept().getType() == conceptType) { return thisPathPart; }
    }
    return null;
  }

  /**
   * Scans from the concept end, so the match nearest the concept wins.
   */
  public PathPart getLastPathPartForConceptType(int conceptType) {
    for (int i = path.size()-1; i >= 0; --i) {
      PathPart thisPathPart = path.getPathPart(i);
      if (thisPathPart.getConcept().getType() == conceptType) { return thisPathPart; }
    }
    return null;
  }

  /**
   * On an empty path this asks for index -1, which Path logs and answers with null rather than
   * throwing.
   */
  public PathPart getLastPathPart() { return getPathPart (path.size()-1); }
  public PathPart getFirstPathPart() { return getPathPart (0); }

  public PathPart getPathPart(int index) {
    return path.getPathPart(index);
  }

  /**
   * Builds the location path to the given concept object.
   *
   * @param concept The concept object for which to build the lineage 
   */
  private void buildLocationsPath (Concept concept) {
    ConceptTemplate locations = concept.getLocations ();

    //  Retrieve the last location for the given concept object.
    Concept location = getLastAccessed(0, locations);

    if (location != null) {
      //  Insert the location obect into the path in the first position and
      //  recurse to iteratively build the full path.
      path.addPart(0, new PathPart(location));
      buildLocationsPath(location);
    }
  }

  /**
   * Retrieves the last accessed concept object, starting at the given index
   * of the given locations list, that is not already in the path.
   *
   * @param index The index into the locations list
   * @param locations The list of locations
   *
   * @return The last accessed concept not yet in the path, or null
   */
  private Concept getLastAccessed(int index, ConceptTemplate locations) {
    Concept lastAccessed = locations.getLastAccessed(index);
    // A location already in the path is skipped in favour of the next most recent one, so no
    // location is inserted twice and a loop of locations is not walked round again.
    if (lastAccessed != null && path.contains(new PathPart(lastAccessed))) {
      lastAccessed = getLastAccessed(++index, locations);
    }
    return lastAccessed;
  }
}
