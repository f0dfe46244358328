/*
 * Wraps one Concept as a step of a lineage path; equality compares only the wrapped concept, so a
 * part matches another part or a bare Concept that equals its concept.
 */
package com.caltavel.concept.lineage;

import com.caltavel.concept.Concept;

/**
 * Class to represent individual parts within a lineage path.
 *
 */
public class PathPart {
  //  Variable to store the concept.
  protected Concept concept;

  /**
   * Leaves the concept null until setConcept is called.
   */
  public PathPart() { }

  public PathPart(Concept concept) {
    this.concept = concept;
  }

  public Concept getConcept() { return this.concept; }

  public void setConcept(Concept concept) { this.concept = concept; }

  /**
   * Calls equals on this part's concept, so that concept must be set unless obj is this same part.
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof PathPart) {
      PathPart ThatPathPart = (PathPart)obj;
      return this.concept.equals(ThatPathPart.concept);
    } else if (obj instanceof Concept) {
      Concept ThatConcept = (Concept)obj;
      return this.concept.equals(ThatConcept);
    } else {
      return false;
    }
  }
}
