package com.caltavel.dataaccess.tools;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.RestoreTool;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * This class will support the ability to restore an item to a given tree structure.
 *
 *  @see     com.caltavel.concept.Concept
 *  @see     com.caltavel.concept.Trash 
 */
public class Restore extends RestoreTool {
	
	private static Logger LOG = Logger.getLogger(com.caltavel.dataaccess.tools.Restore.class);
	
	// To prevent creating a new object, if there is no data
	private static final Collection EMPTY_COLLECTION = new ArrayList(0);
	
	/** The single class that interfaces to the datastore. */
	private DataAccess da;
	
	/** Listeners on this DataAccess instance. */
	private DataAccessErrorListener errListener;
	
	private static Trash trash;
	
	/**
	 * Create a Restore object.
	 */
	public Restore() {
		
	}
	
	/**
	 * @param  da DataAccess interface to the datastore.
	 */
	public Restore(DataAccess da) {
		this.da = da;
	}
	
	
	/**
	 * @see    com.caltavel.dataaccess.DataAccess
	 * @return DataAccess object, 
	 */
	public DataAccess getDataAccess() { return da; }
	
	/**
	 * @see   com.caltavel.dataaccess.DataAccess
	 * @param da DataAccess object, 
	 */
	public void setDataAccess(DataAccess da) { this.da = da; }
	
	
	/**
	 * itemToRestoreTo names both the target concept and its trash can, which Remove.location keys
	 * by that ID. itemToRestore is looked up inside that can. Each failed check logs and returns
	 * before anything changes or any event fires.
	 */
	public void concept(User requester, String itemToRestoreTo, String itemToRestore) { 
		LOG.debug("Restore Selection");
		Trash can = da.select().trash(itemToRestoreTo);
		if (can == null) {
			LOG.warn("", new NullPointerException("Trash can is null."));
			return;
		}
		Concept beingUsedByConcept = da.select().concept(itemToRestoreTo);
		// a project placed on a page is found as the page's child
		if (beingUsedByConcept instanceof Child) beingUsedByConcept = ((Child) beingUsedByConcept).getConcept();
		if (!authorized(requester, Permissions.READ, beingUsedByConcept)) {
			LOG.warn("Restore was refused. Insufficient permission.");
			return;
		}
		 
		if (beingUsedByConcept == null) {
			LOG.warn("", new NullPointerException("Concept to restore to is missing."));
			return;
		}
		Concept garbageItem = can.get(itemToRestore);
		if (garbageItem == null) {
			LOG.warn("The Concept to restore is not in the trash can.");
			return;
		}
		// Conversion is off for the nested add() calls and back on before the single
		// RESTORE_CONCEPT event below.
		da.convertToMsg(false);
		// only project-like concepts can receive restored items
		switch (beingUsedByConcept.getType()) { 
		case 1001:
		case 1007:
		case 1008:
		// 1009 is accepted only as a target; it is not a restorable item type below.
		case 1009:
			switch (garbageItem.getType()) { 
			case 1001:
			case 1007:
			case 1008:
				LOG.debug("RESTORE PROJECT");
				// Project-typed items go back as a new child with a fresh Layout. A 1004 item
				// already is a Child and is re-added as it is.
				da.add().child(requester, (Project) beingUsedByConcept, garbageItem, new Layout());
				break;
			case 1002:
				LOG.debug("RESTORE DOCUMENT");
				da.add().document(requester, (Project) beingUsedByConcept, (Document) garbageItem);
				break;
			case 1004:
				LOG.debug("RESTORE CHILD");
				da.add().child(requester, (Project) beingUsedByConcept, (Child) garbageItem);
				break;
			case 1005:
				LOG.debug("RESTORE TASK");
				da.add().task(requester, (Project) beingUsedByConcept, (Task) garbageItem);
				break;
			case 1006:
				LOG.debug("RESTORE REMARK");
				da.add().remark(requester, (Project) beingUsedByConcept, (Remark) garbageItem);
				break;
			default:
				LOG.error("Unable to restore item because the type [" + garbageItem.getType() + "] is not recognized as a restorable item.");
				break;
			}
			break;
		default:
			LOG.error("Unable to restore item because the type [" + beingUsedByConcept.getType() + "] is not recognized as a restorable item.");
			break;
		}
		da.convertToMsg(true);
		// Also fires when a type was only logged as not restorable above.
		fireDataAccessEvent(requester, beingUsedByConcept, RESTORE_CONCEPT, garbageItem, null);
	}
}
