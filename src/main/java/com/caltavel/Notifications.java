package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.notifications.Alert;
import com.caltavel.notifications.AlertRepository;
import com.caltavel.notifications.Notification;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.GUIDFactory;

import java.io.File;

/**
 * The program's notifications: each change another user makes to a concept (an add, remove,
 * change or restore the data access reports) becomes an Alert in the application's alert
 * repository, whose listeners (the notification view) are told of it, with what the view needs to
 * open it; so does a template received from another user (960, its file the source).
 */
public class Notifications implements DataAccessEventListener
{
    private DataServices dataServices;
    private AlertRepository applicationAlertRepository = new AlertRepository("application");

    public Notifications(DataServices dataServices)
    {
        this.dataServices = dataServices;
        // Registered here, so every later data access event reaches dataAccessCallback.
        dataServices.getDataAccess().addDataAccessListener(this);
    }

    public DataServices getDataServices()
    {
        return dataServices;
    }

    public AlertRepository getApplicationAlertRepository()
    {
        return applicationAlertRepository;
    }

    public void dataAccessCallback(DataAccessEvent e)
    {
        // Type 960 counts as a template only with a File source; with any other source it is
        // handled like any other event.
        boolean template = e.getType() == 960 && e.getSource() instanceof File;
        // Events with no requester, or made by the local user, give no alert, so users are not
        // told of their own changes.
        if ((!template && !(e.getSource() instanceof Concept)) || e.getRequester() == null
                || e.getRequester().equals(dataServices.getLocalUser()))
            return;
        // Templates pass; a concept event must be an add, remove, change or restore to make an
        // alert.
        if (!(template || e.isAddEvent() || e.isRemoveEvent() || e.isChangeEvent() || e.isRestoreEvent()))
            return;
        Alert alert = new Alert(GUIDFactory.createGUID(), template ? ((File) e.getSource()).getName() : ((Concept) e.getSource()).getTitle(), DataUtilities.createEventLabel(e), false, e.getType());
        alert.setSender(e.getRequester().getFormattedName());
        alert.setDeliveryTime(System.currentTimeMillis());
        alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_TYPE, String.valueOf(e.getType()));
        alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_EVENT_GROUP_TYPE, String.valueOf(e.getGroup()));
        if (template)
            alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_FILE_PATH, ((File) e.getSource()).getPath());
        else {
            // A concept that is not a Project and has no event location falls back to its first
            // location, so it needs at least one.
            Concept concept = (Concept) e.getSource();
            // a concept off its page is opened on the page it is on
            Object value = e.getValue(), location = e.getLocation() != null || concept instanceof Project ? e.getLocation() : concept.getLocations().get(0);
            alert.setConcept(concept);
            alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_SOURCE_ID, concept.getID());
            // For type 311 the value must be a String, or the cast throws ClassCastException.
            alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_VALUE_ID, value instanceof Concept ? ((Concept) value).getID() : e.getType() == 311 ? (String) value : null);
            alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_LOCATION_ID, location instanceof Concept ? ((Concept) location).getID() : null);
            alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_CLASS_NAME, concept.getClass().getName());
            // For type 322 the value is taken as the file path and must be a String.
            if (e.getType() == 322)
                alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_FILE_PATH, (String) value);
        }
        // Added last, so repository listeners see the alert with every property already set.
        applicationAlertRepository.addAlert(alert);
    }
}
