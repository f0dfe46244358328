/*
 * Describes a finished data access operation for listeners: the requester, the affected source, an
 * optional location, the operation type code, the value and extra data, and the DataAccess
 * instance. The type code falls into numeric ranges. The constructor derives a group from that
 * range once. A flag records whether the event should be turned into a message.
 */
package com.caltavel.dataaccess.event;

import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.user.User;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.EMEventObject;

import org.apache.log4j.Logger;

public class DataAccessEvent extends EMEventObject implements DataAccessConstants {

    private static transient Logger logger = Logger.getLogger(DataAccessEvent.class);

    /**
     * Holds 0 when the event should be turned into a message and -1 when not; convertToMsg()
     * compares it against 0.
     */
    private int ctm;
    private int type;
    private Object location;
    private Object data;
    private Object value;
    private User requester;
    private int group;
    private DataAccess da;

    public DataAccessEvent(DataAccess da, User requester, Object source, int type, Object value, Object data) {
	this(da, requester, source, type, value, data, true);
    }

    public DataAccessEvent(DataAccess da, User requester, Object source, int type, Object value, Object data, boolean convertToMsg) {
        this(da, requester, null, source, type, value, data, convertToMsg);
    }

    /**
     * Both shorter constructors end here with a null location, and the shortest one passes true
     * for convertToMsg.
     */
    public DataAccessEvent(DataAccess da, User requester, Object location, Object source, int type, Object value, Object data, boolean convertToMsg) {
	super(source);
        this.location = location;
	this.da = da;
	this.requester = requester;
	this.type = type;
	this.data = data;
	this.value = value;
	convertToMsg(convertToMsg);
	// Must run after type is assigned, because setGroup classifies the stored type.
	setGroup();
    }
    
    // methods
    // getters

    public Object getLocation() {
	return location;
    }

    public int getType() {
	return type;
    }
    
    public Object getData() {
	return data;
    }

    public Object getValue() {
	return value;
    }
    
    public User getRequester() {
	return requester;
    }
    
    public DataAccess getDataAccess() {
	return da;
    }

    // setters

    public void convertToMsg(boolean convert) {
	ctm = convert ? 0 : -1;
    }

    public boolean convertToMsg() {
	return ctm == 0;
    }

    public String typeToString() {
	return DataUtilities.typeToString(type);
    }

    /*
      define the reanges that seperate each dataAccess category
    */
	
    public boolean isAddEvent() {
	// Both bounds are exclusive, so a type of exactly 100 or 200 is not an add event.
	return type > 100 & type < 200;
    }

    public boolean isRemoveEvent() {
 	return type > 200 & type < 300;
    }	

    public boolean isChangeEvent() {
	return type > 300 && type < 400;
    }

    public boolean isInsertEvent(){
	return type > 600 & type < 700;
    }

    public boolean isDeleteEvent(){
	return type > 700 & type < 800;
    }
    
    public boolean isSelectEvent() {
	return type > 800 & type < 900;
    }

    public boolean isRestoreEvent() {
	return type > 400 & type < 500;
    }	

    public int getGroup() {
	return group;
    }	

    /**
     * Tests the ranges in turn and stores the lower bound of the match, so type 305 gives group
     * 300. A type outside every range, such as 500 or 950, leaves group at 0.
     */
    private void setGroup() {
	if(isAddEvent()) {
	    group = 100;
	} else if (isRemoveEvent()) {
	    group = 200;
	} else if (isChangeEvent()) {
	    group = 300;
	} else if (isInsertEvent()) {
	    group = 600;
	} else if (isDeleteEvent()) {
	    group = 700;
	} else if (isSelectEvent()) {
	    group = 800;
	} else if (isRestoreEvent()) {
	    group = 400;
	}
    }	

    public String toString() {
                 
	return DataAccessEvent.class.getName() + "[typeName=" + DataUtilities.typeToString(getType()) + ";requester=" + getRequester() + ";type=" + 
	    getType() + ";source=" + ((getSource() == null) ? "null" : getSource()) + ";value=" + ((getValue() == null) ? "null" : getValue()) +
            ";data=" + ((getData() == null) ? "null" : getData()) + "]";
    }

}
