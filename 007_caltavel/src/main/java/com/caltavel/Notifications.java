package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.notifications.Alert;
import com.caltavel.notifications.AlertRepository;
import com.caltavel.notifications.Notification;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.GUIDFactory;

/**
 * The program's notifications: each change another user makes to a concept (an add, remove,
 * change or restore the data access reports) becomes an Alert in the application's alert
 * repository, whose listeners (the notification view) are told of it.
 */
public class Notifications implements DataAccessEventListener
{
    private DataServices dataServices;
    private AlertRepository applicationAlertRepository = new AlertRepository("application");

    public Notifications(DataServices dataServices)
    {
        this.dataServices = dataServices;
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
        if (!(e.getSource() instanceof Concept) || e.getRequester() == null
                || e.getRequester().equals(dataServices.getLocalUser()))
            return;
        if (!(e.isAddEvent() || e.isRemoveEvent() || e.isChangeEvent() || e.isRestoreEvent()))
            return;
        Concept concept = (Concept) e.getSource();
        Alert alert = new Alert(GUIDFactory.createGUID(), concept.getTitle(), DataUtilities.createEventLabel(e), false, e.getType());
        alert.setConcept(concept);
        alert.setSender(e.getRequester().getFormattedName());
        alert.setDeliveryTime(System.currentTimeMillis());
        alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_TYPE, String.valueOf(e.getType()));
        alert.putDeliveryProperty(Notification.DELIVERY_PROPERTY_SOURCE_ID, concept.getID());
        applicationAlertRepository.addAlert(alert);
    }
}
