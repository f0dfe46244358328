package com.caltavel.dataaccess;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * This class defines the different
 * access groups a DataAccessService has.
 * <p>
 * While the other groups in this class all control
 * a set amount of events, the {@link #ALL_GROUP}
 * controls all events
 * </p>
 */
public class EventGroup implements DataAccessConstants, Externalizable{

	/**
	 * Identifies the class version for Java serialization; the externalized stream carries its own
	 * separate version below.
	 */
	static final long serialVersionUID = 1L;

	/** The version written in front of the externalized data */
    static final long localSerialVersionUID = 1L;

	/**
	 * Written in place of a null events array, so a group read back from a stream always has a
	 * non-null array.
	 */
	public static final int[] EMPTY_INT_ARRAY = new int[0];

	/** This is reserved so that ALL_GROUP will contain everything */
    public static final int ALL = 0;

    public static final EventGroup NODE_GROUP = new EventGroup(
            new int[]{
                    INSERT_CONCEPT,
                    DELETE_CONCEPT,
                    SELECT_CONCEPT
            });

    public static final EventGroup CHILD_GROUP = new EventGroup(
            new int[]{
                    ADD_CHILD,
                    REMOVE_CHILD,
                    CHANGE_CHILD_LAYOUT
            });

    public static final EventGroup RELATIONSHIP_GROUP = new EventGroup(
            new int[]{
                    ADD_RELATIONSHIP,
                    REMOVE_RELATIONSHIP,
                    INSERT_RELATIONSHIP
            });

    public static final EventGroup DOCUMENT_GROUP = new EventGroup(
            new int[]{
                    ADD_DOCUMENT,
                    REMOVE_DOCUMENT,
                    CHANGE_DOCUMENT,
    				INSERT_DOCUMENT
            });

    public static final EventGroup USER_GROUP = new EventGroup(
            new int[]{
                    ADD_USER,
                    REMOVE_USER,
                    CHANGE_USERS_NAME,
                    CHANGE_PASSWORD,
                    DELETE_USER,
                    SELECT_USER
                    
            });
    
    public static final EventGroup TRASH_GROUP = new EventGroup(
            new int[]{
                    ADD_TRASH,
                    REMOVE_TRASH
            });

    public static final EventGroup LOCATION_GROUP = new EventGroup(
            new int[]{
                    ADD_LOCATION,
                    REMOVE_LOCATION
            });

    public static final EventGroup ACL_GROUP = new EventGroup(
            new int[]{
                    ADD_ACL_USER,
                    ADD_ACL_USERS,
                    REMOVE_ACL_USER,
                    CHANGE_USERS_PERMISSIONS,
                    CHANGE_OWNER
            });

    /**
     * CHANGE_STATUS is listed twice. Sorting keeps both copies, and binarySearch still finds the
     * value, so hasEvent is unaffected.
     */
    public static final EventGroup MANAGEMENT_GROUP = new EventGroup(
            new int[]{
    				CHANGE_DUE_DATE,
    				CHANGE_COMPLETION_DATE,
                    CHANGE_STATUS,
                    CHANGE_STATUS,
                    CHANGE_PRIORITY,
                    CHANGE_INTERVAL
            });

    public static final EventGroup ATTRIBUTES_GROUP = new EventGroup(
            new int[]{
                    CHANGE_TITLE,
                    CHANGE_TYPE,
                    CHANGE_DESCRIPTION,
                    CHANGE_SIZE
            });
    
    public static final EventGroup ADDED_GROUP = new EventGroup(ADDED);

    public static final EventGroup REMOVED_GROUP = new EventGroup(REMOVED);

    public static final EventGroup CHANGED_GROUP = new EventGroup(CHANGED);

    public static final EventGroup INSERTED_GROUP = new EventGroup(INSERTED);

    public static final EventGroup DELETED_GROUP =  new EventGroup(DELETED);

    public static final EventGroup SELECTED_GROUP =  new EventGroup(SELECTED);

    
    /**
     * Holds only the value ALL (0). hasEvent on this group returns true only for 0, so any wider
     * "all events" meaning comes from callers checking for this group.
     */
    public static final EventGroup ALL_GROUP =  new EventGroup(ALL);

    private int[] events;

    /**
     * Needed by Externalizable. events stays null until readExternal fills it, and hasEvent
     * returns false in that state.
     */
    public EventGroup() {
    }

    /**
     * Convience method when only a single event is needed
     *
     * @param  event - the single type event
     */
    public EventGroup(int event) {
        this(new int[]{event});
    }

    /**
     * A list of events which this event group refers to.
     * @param events
     */
    public EventGroup(int[] events) {
        // The caller's array is kept, not copied, and is sorted in place, so the caller sees it
        // reordered, e.g. {9, 2, 5} becomes {2, 5, 9}.
        this.events = events;
        // hasEvent uses binarySearch, which gives correct answers only on a sorted array.
        Arrays.sort(events);
    }

    /**
     * Returns the internal sorted array itself; hasEvent depends on it staying sorted.
     */
    public int[] getEvents() {
        return events;
    }

    /**
     * Queries the event to see if it has this event group.
     * @param event - the event type to look for
     * @return <code>true</code> if the type exists inside the event group, <code>false</code> otherwise.
     */
    public boolean hasEvent(int event) {
        if (events == null) {
            return false;
        }
        // binarySearch returns the index (0 or more) when found and a negative insertion point
        // otherwise, so any result above -1 means present.
        return (Arrays.binarySearch(events, event) > -1);
    }

    public String toString() {
        // Every value is followed by ", ", including the last, e.g. {2, 5} gives "2, 5, ".
        String str = "";
        for (int i = 0; i < events.length; i++) {
            str += events[i] + ", ";
        }
        return str;
    }

	public void writeExternal(ObjectOutput out) throws IOException {
		// The version goes first; readExternal must read the fields in this same order.
		out.writeLong(localSerialVersionUID);
        out.writeObject(events == null ? EMPTY_INT_ARRAY : events);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version is read and discarded; it only has to be consumed so the array read lines
		// up.
		in.readLong();
		// Not re-sorted here, so this relies on the writer having held an already sorted array.
		events = (int[])in.readObject();
	}
}
