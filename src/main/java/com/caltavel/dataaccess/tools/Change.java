package com.caltavel.dataaccess.tools;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.ChangeTool;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.security.acl.AccessControlledItem;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Contact;
import com.caltavel.user.ContactInfo;
import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.awt.geom.AffineTransform;

import javax.jdo.JDOCanRetryException;
import javax.jdo.JDOHelper;

import org.apache.log4j.Logger;

/**
 * A data access mechanism for managing the Database Management Service methods related to changing
 * or reassigning Idea Puzzle resources.
 */
public class Change extends ChangeTool {
	/**
	 * Logger handed to the error-report helpers so failures are logged under this class.
	 */
	private static Logger logger = Logger.getLogger(Change.class);

	private DataAccess da;

	private DataAccessErrorListener errListener;

	/** Creates a new instance of Change */
	public Change() {
	}

	/**
	 * Creates a new instance of Change
	 * 
	 * @param da the parent data access manager
	 */
	public Change(DataAccess da) {
		this.da = da;
	}

	/**
	 * @return the DataAccess object from which this Change object was instantiated
	 */
	public DataAccess getDataAccess() {
		return da;
	}

	/**
	 * Sets the DataAccess object from which this Change object was instantiated
	 * 
	 * @param da the DataAccess object from which this Change object was instantiated
	 */
	public void setDataAccess(DataAccess da) {
		this.da = da;
	}

	/**
	 * Changes the title of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept to change the title on
	 * @param value the new title
	 */
	public void title(User requester, Concept source, String value) {
		changeString(CHANGE_TITLE, Permissions.WRITE, requester, source, value);
	}

	/**
	 * Changes the description of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept to change the description on
	 * @param value the new description
	 */
	public void description(User requester, Concept source, String value) {
		changeString(CHANGE_DESCRIPTION, Permissions.WRITE, requester, source, value);
	}

	/**
	 * Changes a document's path
	 * 
	 * @param requester the user making the request
	 * @param source the concept to change the document path on
	 * @param value the new path
	 */
	public void documentPath(User requester, Concept source, String value) {
		changeString(CHANGE_DOCUMENT_PATH, Permissions.WRITE, requester, source, value);
	}

	/**
	 * Changes the type of concept being managed
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the type
	 * @param value the new type
	 */
	public void type(User requester, Concept source, int value) {
		changeInt(CHANGE_TYPE, Permissions.WRITE, requester, source, value);
	}

	/**
	 * Changes the size of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the size
	 * @param value the new size
	 */
	public void size(User requester, Concept source, long value) {
		// Message conversion is switched off only for the size change and back on afterwards;
		// changeLong reports its own failures instead of throwing, so the second call is reached
		// in the normal flow.
		getDataAccess().convertToMsg(false);
		changeLong(CHANGE_SIZE, Permissions.WRITE, requester, source, value);
		getDataAccess().convertToMsg(true);
	}

	/**
	 * Changes the last view date of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the last view date
	 * @param value the last view date
	 */
	public void lastViewedDate(User requester, Concept source, long value) {
		getDataAccess().convertToMsg(false);
		// Only READ permission is needed here, unlike the other date setters, so a user who can
		// only view a concept can still record that it was viewed.
		changeLong(CHANGE_LAST_VIEWED_DATE, Permissions.READ, requester, source, value);
		getDataAccess().convertToMsg(true);
	}

	/**
	 * Changes the start date of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the start date
	 * @param value the start date
	 */
	public void startDate(User requester, Concept source, long value) {
		changeLong(CHANGE_START_DATE, Permissions.WRITE, requester, source, value);
	}

	/**
	 * Changes the due date of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the due date
	 * @param value the due date
	 */
	public void dueDate(User requester, Concept source, long value) {
		changeLong(CHANGE_DUE_DATE, Permissions.WRITE, requester, source, value);
	}

	/**
	 * Changes the completion date of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the completion date
	 * @param value the completion date
	 */
	public void completionDate(User requester, Concept source, long value) {
		changeLong(CHANGE_COMPLETION_DATE, Permissions.WRITE, requester, source, value);
	}

	/**
	 * Changes the modified date of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the modified date
	 * @param value the modified date
	 */
	public void modifiedDate(User requester, Concept source, long value) {
		getDataAccess().convertToMsg(false);
		// Modified date also needs only READ permission, and is written with message conversion
		// switched off.
		changeLong(CHANGE_MODIFIED_DATE, Permissions.READ, requester, source, value);
		getDataAccess().convertToMsg(true);
	}

	/**
	 * Changes the priority level of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the priority level
	 * @param value the priority level
	 */
	public void priority(User requester, Concept source, int value) {
		changeInt(CHANGE_PRIORITY, Permissions.WRITE, requester, source, value);
	}

	/**
	 * Updates the "recurring" settings for a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the recurrence setting
	 * @param isRecurring the setting indicating whether the concept is recurring
	 */
	public void isRecurring(User requester, Concept source, boolean isRecurring) {
		// No try block here: an exception from begin or commit goes to the caller, and no change
		// event fires.
		if (authorized(requester, Permissions.WRITE, source)) {
			synchronized (transactionLock) {
				da.getTransaction().begin();
				source.setIsRecurrence(isRecurring);
				da.getTransaction().commit();
			}
			// The event fires after transactionLock is released, so listeners run outside the
			// lock.
			fireDataAccessEvent(requester, source, CHANGE_IS_RECURRENCE, new Boolean(isRecurring), null);
		} else {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_IS_RECURRENCE, source, new Boolean(
					isRecurring), null, exception.fillInStackTrace());
		}
	}

	/**
	 * Changes the layout matrix of the concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the layout
	 * @param value the new layout matrix
	 */
	public void layout(User requester, Concept source, double[] value) {
		// Layout changes need only READ permission on the concept.
		if (authorized(requester, Permissions.READ, source)) {
			try {
				synchronized (transactionLock) {
					da.getTransaction().begin();
					// Marks the matrix field dirty before the change so it is written at commit
					// even if the persistence layer would not notice the new value on its own.
					JDOHelper.makeDirty(source.getLayout(), "matrix");
					source.getLayout().setMatrix(value);
					da.getTransaction().commit();
				}
				// Child concepts report CHANGE_CHILD_LAYOUT so listeners can tell a placement
				// inside a project from a top-level layout; failures are still reported as
				// CHANGE_LAYOUT.
				if (source instanceof Child) {
					fireDataAccessEvent(requester, source, CHANGE_CHILD_LAYOUT, value, null);
				} else {
					fireDataAccessEvent(requester, source, CHANGE_LAYOUT, value, null);
				}
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION, CHANGE_LAYOUT,
						source, value, null, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR, CHANGE_LAYOUT,
						source, value, null, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_LAYOUT, source, value, null,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Changes the layout matrix of a child concept within a project
	 * 
	 * @param requester the user making the request
	 * @param source the project concept on which to change the layout
	 * @param child the child concept to change
	 * @param value the new layout matrix for the child
	 */
	public void layout(User requester, Project source, Concept child, double[] value) {
		// A null project or child returns quietly, with no event and no error report.
		if (source == null || child == null) {
			return;
		}
		// Permission is checked on the child, not on the project that holds it.
		if (authorized(requester, Permissions.READ, child)) {
			try {
				synchronized (transactionLock) {
					da.getTransaction().begin();
					// The project's children map is keyed by the child concept and returns the
					// Child entry that holds the per-project layout.
					Child c = (Child) source.getChildren().get(child);
					if (c != null) {
						// The Layout is created here when missing, so makeDirty and setMatrix
						// always have a target.
						if (c.getLayout() == null) c.setLayout(new Layout());
						JDOHelper.makeDirty(c.getLayout(), "matrix");
						c.getLayout().setMatrix(value);
					} else {
						// A child that is not in the project only produces a warning; the empty
						// transaction still commits and the event below still fires.
						LOG.warn(new StringBuffer()
								.append("The child concept [title='")
								.append(child.getTitle())
								.append("'; id=")
								.append(child.getID())
								.append("] is not located in the children list of [title='")
								.append(source.getTitle())
								.append("'; id=")
								.append(source.getID())
								.append("]. Unable to process request.")
								.toString());
					}
					da.getTransaction().commit();
				}
				// The event carries the child and the new matrix, with the project as source.
				fireDataAccessEvent(requester, source, CHANGE_CHILD_LAYOUT, child, value);
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION,
						CHANGE_CHILD_LAYOUT, source, child, value, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR,
						CHANGE_CHILD_LAYOUT, source, child, value, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_CHILD_LAYOUT, source, child, value,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Changes the layout matrix of the concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the layout
	 * @param value the new layout matrix
	 */
	public void layout(User requester, Concept source, AffineTransform value) {
		if (authorized(requester, Permissions.READ, source)) {
			try {
				synchronized (transactionLock) {
					da.getTransaction().begin();
					JDOHelper.makeDirty(source.getLayout(), "matrix");
					source.getLayout().setMatrix(value);
					da.getTransaction().commit();
				}
				if (source instanceof Child) {
					fireDataAccessEvent(requester, source, CHANGE_CHILD_LAYOUT, value, null);
				} else {
					fireDataAccessEvent(requester, source, CHANGE_LAYOUT, value, null);
				}
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION, CHANGE_LAYOUT,
						source, value, null, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR, CHANGE_LAYOUT,
						source, value, null, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_LAYOUT, source, value, null,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Changes the layout matrix of a child concept within a project
	 * 
	 * @param requester the user making the request
	 * @param source the project concept on which to change the layout
	 * @param child the child concept to change
	 * @param value the new layout matrix for the child
	 */
	public void layout(User requester, Project source, Concept child, AffineTransform value) {
		// Unlike the array overload, there is no null check and no Layout creation; a null project
		// or a child without a Layout ends in the generic catch as UNDEFINED_ERROR.
		if (authorized(requester, Permissions.READ, child)) {
			try {
				synchronized (transactionLock) {
					da.getTransaction().begin();
					Child c = (Child) source.getChildren().get(child);
					// A child that is not in the project changes nothing and logs nothing, but the
					// event below still fires.
					if (c != null) {
						JDOHelper.makeDirty(c.getLayout(), "matrix");
						c.getLayout().setMatrix(value);
					}
					da.getTransaction().commit();
				}
				fireDataAccessEvent(requester, source, CHANGE_CHILD_LAYOUT, child, value);
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION,
						CHANGE_CHILD_LAYOUT, source, child, value, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR,
						CHANGE_CHILD_LAYOUT, source, child, value, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_CHILD_LAYOUT, source, child, value,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Changes the name for a person
	 * 
	 * @param source the user to change
	 * @param value the new name
	 */
	public void name(Person source, Name value) {
		// No authorization check: the person is both requester and source, so callers must decide
		// who may rename.
		try {
			String oldData = "";
			synchronized (transactionLock) {
				da.getTransaction().begin();
				// The old formatted name is read inside the same transaction, before setName, so
				// the event can report the previous value.
				oldData = source.getFormattedName();
				source.setName(value);
				da.getTransaction().commit();
			}
			fireDataAccessEvent(source, source, CHANGE_USERS_NAME, value, oldData);
		} catch (Exception e) {
			fireDataAccessExceptionError(logger, source, UNDEFINED_ERROR, CHANGE_USERS_NAME, source,
					value, null, "", e);
		}
	}

	/**
	 * Changes a contact information field in a person's profile
	 * 
	 * @param source the user to change
	 * @param contact the contact record to change
	 * @param field the name of the field to change
	 * @param value the new value
	 */
	public void contactInfo(Person source, ContactInfo contact, String field, String value) {
		try {
			Contact oldData = null;
			synchronized (transactionLock) {
				da.getTransaction().begin();
				// The field is written into the contact record first; putContact then returns the
				// contact it replaced, which the event reports as old data.
				contact.getContactData().put(field, value);
				oldData = source.getProfile().putContact(contact);
				da.getTransaction().commit();
				// Unlike the other methods, this event fires while transactionLock is still held.
				fireDataAccessEvent(source, source, CHANGE_CONTACT_INFO, contact, oldData);
			}
		} catch (Exception e) {
			// On failure the field name, not the new value, is reported as the value.
			fireDataAccessExceptionError(logger, source, UNDEFINED_ERROR, CHANGE_CONTACT_INFO,
					source, field, null, "", e);
		}
	}

	/**
	 * Changes the password for a user
	 * 
	 * @param source the user to change the password on
	 * @param value the new password
	 */
	public void password(Person source, String value) {
		// Passwords can only be changed for local users; any other user gets an authorization
		// error.
		if (isLocalUser(source)) {
			try {
				synchronized (transactionLock) {
					da.getTransaction().begin();
					source.setPassword(value.getBytes());
					da.getTransaction().commit();
				}
				fireDataAccessEvent(source, source, CHANGE_PASSWORD, value, null, false);
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, source, JDO_CAN_RETRY_EXCEPTION, CHANGE_PASSWORD,
						source, value, null, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, source, UNDEFINED_ERROR,
						CHANGE_PASSWORD, source, value, null, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, source, CHANGE_PASSWORD, source, value, null,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Changes the permissions that another user has to a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the permissions for another user
	 * @param value the other user who is getting new permissions
	 * @param permissions the new permissions
	 */
	public void permissions(User requester, Concept source, User value, Permissions permissions) {
		// Changing another user's permissions requires CONTROL on the concept.
		if (authorized(requester, Permissions.CONTROL, source)) {
			try {
				synchronized (transactionLock) {
					da.getTransaction().begin();
					// The requester's ID is passed along with the target's; the return value tells
					// whether the stored permissions actually changed.
					boolean changed = source.setPermissions(requester.getID(), value.getID(),
							permissions);
					da.getTransaction().commit();
					// An unchanged result is logged as an error only; no event and no error report
					// are fired.
					if (changed) {
						fireDataAccessEvent(requester, source, CHANGE_USERS_PERMISSIONS, value, permissions);
					} else {
						logger.error(new StringBuffer()
								.append("The user \"")
								.append(value.getFormattedName())
								.append("\" permissions did not change fo the concept \"")
								.append(source.getTitle())
								.append("\".")
								.toString());
					}
				}
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION,
						CHANGE_USERS_PERMISSIONS, source, value, permissions, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR,
						CHANGE_USERS_PERMISSIONS, source, value, permissions, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_USERS_PERMISSIONS, source, value,
					permissions, exception.fillInStackTrace());
		}
	}

	/**
	 * Changes the permissions that another user has to a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to change the permissions for another user
	 * @param value the other user who is getting new permissions
	 * @param permissions the permissions string
	 */
	public void permissions(User requester, Concept source, User value, String permissions) {
		// The string form is turned into a Permissions object and handled by the overload above.
		permissions(requester, source, value, new Permissions(permissions));
	}

	/**
	 * Changes a relationship between two concepts
	 * 
	 * @param requester the user making the request
	 * @param source the relationship to change
	 * @param value the concept to change in the relationship
	 * @param role the new role for the concept in the relationship.
	 */
	public void role(User requester, Relationship source, Concept value, String role) {
		// Authorization is checked on the concept being placed into the role, not on the
		// relationship.
		if (authorized(requester, Permissions.WRITE, value)) {
			try {
				// Any concept already holding this role is detached first, so each role ends up
				// with a single concept.
				Concept n = source.getNode(role);
				if (n != null) {
					da.remove().relationship(requester, n, source);
				}
				synchronized (transactionLock) {
					da.getTransaction().begin();
					source.setRole(value, role);
					da.getTransaction().commit();
				}
				// The event fires before the new concept is linked back to the relationship by
				// da.add().
				fireDataAccessEvent(requester, source, CHANGE_ROLE, value, role);
				da.add().relationship(requester, value, source);
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION, CHANGE_ROLE,
						source, value, role, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR, CHANGE_ROLE,
						source, value, role, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_ROLE, source, value, role,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Changes the owner of a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept to change the ownership for
	 * @param value the new owner of the concept
	 */
	public void owner(User requester, Concept source, User value) {
		// Ownership can only be transferred by the current owner; permissions alone are not
		// enough.
		if (source.isOwner(requester.getID())) {
			try {
				synchronized (transactionLock) {
					da.getTransaction().begin();
					source.setOwner(requester.getID(), value.getID());
					da.getTransaction().commit();
				}
				fireDataAccessEvent(requester, source, CHANGE_OWNER, value, null);
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION, CHANGE_OWNER,
						source, value, null, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR, CHANGE_OWNER,
						source, value, null, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_OWNER, source, value, null,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Places a visual property into a concept
	 * 
	 * @param requester the user making the request
	 * @param source the concept on which to set the visual property
	 * @param key the key to the property
	 * @param value the new value of the property
	 */
	public void visualProperty(User requester, Concept source, String key, String value) {
		// The "bounds" key may be set without WRITE permission; every other key needs it.
		if (!authorized(requester, Permissions.WRITE, source) && !"bounds".equals(key)) {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_VISUAL_PROP, source, key,
					value, exception.fillInStackTrace());
		} else {
			String oldData = (String) source.getVisualProperties().get(key);
			// A null value or one equal to the stored value is skipped: no transaction and no
			// event.
			if (value != null && !value.equals(oldData)) {
				synchronized (transactionLock) {
					da.getTransaction().begin();
					source.putVisualProperty(key, value);
					da.getTransaction().commit();
				}
				// The event location is the first entry of the concept's locations, or null when
				// the list is missing or empty.
				Object location = null;
				try {
					location = source.getLocations().get(0);
				} catch (NullPointerException npe) {
					// No location -- keep it null
				} catch (IndexOutOfBoundsException iobe) {
					// No location -- keep it null
				}
				fireDataAccessEvent(requester, location, source, CHANGE_VISUAL_PROP, key, value);
			}
		}
	}

	/**
	 * Notifies the system of a document change.
	 * 
	 * @param requester the user making the request
	 * @param source the document concept that is being acted upon
	 * @param path the path of the document file
	 * @param action the action performed on the document
	 */
	public void document(User requester, Document source, String path, String action) {
		// Only fires an event; nothing is checked or stored.
		fireDataAccessEvent(requester, source, CHANGE_DOCUMENT, path, action);
	}

	/**
	 * Changes the access control list for an access controlled item
	 * 
	 * @param requester the user making the request
	 * @param source the object to change the access control list for
	 * @param acl the new access control list
	 */
	public void acl(User requester, AccessControlledItem source, Acl acl) {
		// Needs WRITE permission; a successful change fires no event.
		if (authorized(requester, Permissions.WRITE, source)) {
			source.getAcl();

			synchronized (transactionLock) {
				da.getTransaction().begin();
				source.setAcl(acl);
				da.getTransaction().commit();
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, CHANGE_ACL, source, acl, null,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Copies the properties of a concept to another concept
	 * 
	 * @param ofConcept the concept to copy values from
	 * @param toConcept the concept to copy values to
	 */
	public void propertiesOfTheConceptToTheConcept(Concept ofConcept, Concept toConcept) {
		// No authorization check and no event; the copy runs inside one transaction.
		synchronized (transactionLock) {
			da.getTransaction().begin();
			ofConcept.setThePropertiesTo(toConcept);
			da.getTransaction().commit();
		}
	}

	/**
	 * The type selects the field; a type other than title, description or document path changes
	 * nothing but still commits and fires an event.
	 */
	public void stringValue(User requester, Concept source, String value, int type) {
		changeString(type, 8, requester, source, value);
	}

	/**
	 * User-level change with no authorization check.
	 */
	public void stringValue(User source, String value, int type) {
		changeString(type, source, value);
	}

	public void booleanValue(User source, boolean value, int type) {
		changeBoolean(type, source, value);
	}

	public void longValue(User requester, Concept source, long value, int type) {
		changeLong(type, 8, requester, source, value);
	}

	public void intValue(User requester, Concept source, int value, int type) {
		changeInt(type, 8, requester, source, value);
	}

	/**
	 * For an unlisted type the transaction commits with no change, and the event reports an empty
	 * string as old data.
	 */
	private void changeString(int type, int permissions, User requester, Concept source, String value) {
		if (authorized(requester, permissions, source)) {
			try {
				String oldData = "";
				Object location = null;
				synchronized (transactionLock) {
					da.getTransaction().begin();
					switch (type) {
					case CHANGE_TITLE:
						oldData = source.getTitle();
						source.setTitle(value);
						break;
					case CHANGE_DESCRIPTION:
						oldData = source.getDescription();
						source.setDescription(value);
						break;
					case CHANGE_DOCUMENT_PATH:
						oldData = source.getDocumentPath();
						source.setDocumentPath(value);
						break;
					}
					da.getTransaction().commit();
					location = null;
				}
				// The location is looked up after commit and outside the lock; any failure leaves
				// it null.
				try {
					location = source.getLocations().get(0);
				} catch (Exception x) {
					// Couldn't get location -- keep it null
				}
				switch (type) {
				case CHANGE_DOCUMENT_PATH:
					fireDataAccessEvent(requester, location, source, type, value, oldData,
							false);
					break;
				default:
					fireDataAccessEvent(requester, location, source, type, value, oldData);
				}
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION, type, source,
						value, null, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR, type,
						source, value, null, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, type, source, value, null,
					exception.fillInStackTrace());
		}
	}

	/**
	 * No authorization check; the user is both requester and source of the event.
	 */
	private void changeString(int type, User source, String value) {
		try {
			String oldData = "";
			synchronized (transactionLock) {
				da.getTransaction().begin();
				switch (type) {
				case CHANGE_USERS_TYPE:
					oldData = source.getType();
					source.setType(value);
					break;
				case CHANGE_PUBLIC_ID:
					oldData = source.getPublicID();
					source.setPublicID(value);
					break;
				case CHANGE_USERS_ID:
					oldData = source.getID();
					source.setID(value);
					break;
				case CHANGE_HOME_ID:
					// Home ID is only changed for users whose type is "PERSON"; for others the
					// event still fires with empty old data.
					if (source.getType().equals("PERSON")) {
						Person person = (Person) source;
						oldData = person.getHomeID();
						person.setHomeID(value);
					}
					break;
				}
				da.getTransaction().commit();
			}
			fireDataAccessEvent(source, source, type, value, oldData);
		} catch (JDOCanRetryException jdocre) {
			fireDataAccessExceptionError(logger, source, JDO_CAN_RETRY_EXCEPTION, type, source, value,
					null, "", jdocre);
		} catch (Exception e) {
			fireDataAccessExceptionError(logger, source, UNDEFINED_ERROR, type, source,
					value, null, "", e);
		}
	}

	/**
	 * Only CHANGE_USER_IS_BUDDY on a Person changes anything; otherwise the event reports false as
	 * old data.
	 */
	private void changeBoolean(int type, User source, boolean value) {
		try {
			boolean oldData = false;
			synchronized (transactionLock) {
				da.getTransaction().begin();
				switch (type) {
				case CHANGE_USER_IS_BUDDY:
					if (source instanceof Person) {
						oldData = ((Person) source).isBuddy();
						((Person) source).setIsBuddy(value);
					}
					break;
				}
				da.getTransaction().commit();
			}
			fireDataAccessEvent(source, source, type, new Boolean(value),
					new Boolean(oldData));
		} catch (JDOCanRetryException jdocre) {
		} catch (Exception e) {
		}
	}

	/**
	 * For an unlisted type nothing changes and the event reports 0 as old data.
	 */
	private void changeLong(int type, int permissions, User requester, Concept source, long value) {
		if (authorized(requester, permissions, source)) {
			try {
				long oldData = 0;
				Object location = null;
				synchronized (transactionLock) {
					da.getTransaction().begin();
					switch (type) {
					case CHANGE_SIZE:
						oldData = source.getSize();
						source.setSize(value);
						break;
					case CHANGE_DUE_DATE:
						oldData = source.getDueDate();
						source.setDueDate(value);
						break;
					case CHANGE_COMPLETION_DATE:
						oldData = source.getCompletionDate();
						source.setCompletionDate(value);
						break;
					case CHANGE_MODIFIED_DATE:
						oldData = source.getModifiedDate();
						source.setModifiedDate(value);
						break;
					case CHANGE_LAST_VIEWED_DATE:
						oldData = source.getLastViewedDate();
						source.setLastViewedDate(value);
						break;
					case CHANGE_START_DATE:
						oldData = source.getStartDate();
						source.setStartDate(value);
						break;
					}
					da.getTransaction().commit();
					location = null;
				}
				try {
					location = source.getLocations().get(0);
				} catch (Exception x) {
					// Couldn't get location -- keep it null
				}
				fireDataAccessEvent(requester, location, source, type, new Long(value), new Long(
						oldData));
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION, type, source,
						new Long(value), null, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR, type,
						source, new Long(value), null, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, type, source, new Long(value), null,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Handles only CHANGE_TYPE and CHANGE_PRIORITY; other types commit nothing and report 0 as old
	 * data.
	 */
	private void changeInt(int type, int permissions, User requester, Concept source, int value) {
		if (authorized(requester, permissions, source)) {
			try {
				int oldData = 0;
				Object location = null;
				synchronized (transactionLock) {
					da.getTransaction().begin();
					switch (type) {
					case CHANGE_TYPE:
						oldData = source.getType();
						source.setType(value);
						break;
					case CHANGE_PRIORITY:
						oldData = source.getPriorityLevel();
						source.setPriorityLevel(value);
						break;
					}
					da.getTransaction().commit();
					location = null;
				}
				try {
					location = source.getLocations().get(0);
				} catch (Exception x) {
					// Couldn't get location -- keep it null
				}
				fireDataAccessEvent(requester, location, source, type,
						new Integer(value), new Integer(oldData));
			} catch (JDOCanRetryException jdocre) {
				fireDataAccessExceptionError(logger, requester, JDO_CAN_RETRY_EXCEPTION, type, source,
						new Integer(value), null, "", jdocre);
			} catch (Exception e) {
				fireDataAccessExceptionError(logger, requester, UNDEFINED_ERROR, type,
						source, new Integer(value), null, "", e);
			}
		} else {
			fireDataAccessAuthorizedError(logger, requester, type, source, new Integer(value), null,
					exception.fillInStackTrace());
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
	 * catch.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
