/*
 * Declares the operations that overwrite one stored property at a time, usually taking the
 * requesting user, the concept to change and the new value. Dates are passed as long values and
 * flags as booleans. Concrete subclasses do the persistence, and DataAccessManager passes a new
 * Change for this role when none is given. The user-level changes (name, contactInfo, password)
 * take a Person requestor and no separate source object.
 */
package com.caltavel.dataaccess;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.security.acl.AccessControlledItem;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.ContactInfo;
import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.awt.geom.AffineTransform;

public abstract class ChangeTool extends DataAccessTool {

  public abstract void title(User requestor, Concept source, String title);

  public abstract void description(User requestor, Concept source, String description);

  public abstract void type(User requestor, Concept source, int type);

  public abstract void size(User requestor, Concept source, long size);

  public abstract void documentPath(User requestor, Concept source, String path);

  public abstract void lastViewedDate(User requestor, Concept source, long lastViewedDate);

  public abstract void startDate(User requestor, Concept source, long startDate);

  public abstract void dueDate(User requestor, Concept source, long dueDate);

  public abstract void completionDate(User requestor, Concept source, long completionDate);

  public abstract void modifiedDate(User requestor, Concept source, long modifiedDate);

  public abstract void priority(User requestor, Concept source, int priority);

  public abstract void isRecurring(User requestor, Concept source, boolean isRecurring);

  /**
   * Four layout overloads take the placement either as a double array or as an AffineTransform,
   * each with or without a containing Project. The Project forms name the project and a target
   * concept, matching the shape of AddTool.child.
   */
  public abstract void layout(User requestor, Concept source, double[] layout);

  public abstract void layout(User requestor, Project source, Concept target, double[] layout);

  public abstract void layout(User requestor, Concept source, AffineTransform layout);

  public abstract void layout(User requestor, Project source, Concept target, AffineTransform layout);
  
  /**
   * Both the property and its value are plain strings, so any visual attribute can be set through
   * this one method.
   */
  public abstract void visualProperty(User requestor, Concept source, String property, String value);

  public abstract void name(Person requestor, Name name);
  
  /**
   * Updates one keyed entry of the contact info rather than replacing the whole object.
   */
  public abstract void contactInfo(Person requestor, ContactInfo contactInfo, String key, String value);

  /**
   * The same change is offered with a Permissions object or with a String form of the permissions.
   */
  public abstract void permissions(User requestor, Concept source, User target,
      Permissions permissions);

  public abstract void permissions(User requestor, Concept source, User target,
      String permissions);

  public abstract void role(User requestor, Relationship source, Concept target, String role);

  public abstract void owner(User requestor, Concept source, User owner);

  public abstract void password(Person requestor, String password);

  public abstract void document(User requestor, Document source, String documentID, String publicID);
  
  public abstract void acl(User requestor, AccessControlledItem source, Acl acl);

  /**
   * Copies properties from one concept to another and, unlike the other methods, takes no
   * requestor.
   */
  public abstract void propertiesOfTheConceptToTheConcept(Concept source, Concept target);
  
  /**
   * These generic setters take an int public_id alongside the value. One stringValue overload and
   * booleanValue have no Concept argument.
   */
  public abstract void stringValue(User requestor, Concept source, String value, int public_id);

  public abstract void stringValue(User requestor, String value, int public_id);

  public abstract void booleanValue(User requestor, boolean value, int public_id);

  public abstract void longValue(User requestor, Concept source, long value, int public_id);

  public abstract void intValue(User requestor, Concept source, int value, int public_id);
}
