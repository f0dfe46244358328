/*
 * Declares the operations that attach one object to another in the stored model. Most take the
 * requesting user, the container that receives the item, and the item itself. Concrete subclasses
 * do the persistence, and DataAccessManager passes a new Add for this role when no tool is given.
 */
package com.caltavel.dataaccess;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.Trash;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.Alert;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;

public abstract class AddTool extends DataAccessTool {

  public abstract void child(User requestor, Project source, Child target);

  /**
   * The three child overloads differ only in how placement arrives: inside an existing Child, as a
   * raw double array, or as a Layout object.
   */
  public abstract void child(User requestor, Project source, Concept target, double[] layout);

  public abstract void child(User requestor, Project source, Concept target, Layout layout);

  public abstract void relationship(User requestor, Concept source, Relationship target);

  public abstract void document(User requestor, Project source, Document target);

  /**
   * The user and principal variants carry a Permissions value alongside the target.
   */
  public abstract void user(User requestor, Concept source, User target, Permissions permissions);

  public abstract void principal(User requestor, Concept source, Principal target,
      Permissions permissions);

  public abstract void remark(User requestor, Concept source, Remark target);

  public abstract void task(User requestor, Concept source, Task target);

  public abstract void alert(User requestor, Concept source, Alert target);

  public abstract void alarm(User requestor, Concept source, Alarm target);

  /**
   * Roles are reversed here: the Trash is the source and the concept is the item that goes into
   * it.
   */
  public abstract void trash(User requestor, Trash source, Concept target);

  public abstract void location(User requestor, Concept source, Concept target);

  /**
   * buddy and invitation take a Person rather than a User as requestor and have no container
   * argument, and invitation accepts any Object as its target.
   */
  public abstract void buddy(Person requestor, Person target);
  
  public abstract void invitation(Person requestor, Object target);
}
