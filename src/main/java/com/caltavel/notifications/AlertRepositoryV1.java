/*
 * Stores alerts in a two-level map, keyed first by event type and then by the integer "type"
 * delivery property, with each leaf holding a list of alerts. Registered listeners are told after
 * each add or remove. addAlert creates missing inner maps and lists as needed, and removeAlert
 * prunes lists and maps once they empty.
 */
package com.caltavel.notifications;

import com.caltavel.notifications.event.NotificationEvent;
import com.caltavel.notifications.event.NotificationEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlertRepositoryV1 implements NotificationRepository {

	protected String name;
	
	protected Map repository;
	
	/**
	 * Created on the first addNotificationEventListener call, so it stays null until a listener
	 * registers.
	 */
	protected transient List listeners;
	
	public AlertRepositoryV1(String name) { 
		repository = new HashMap(); 
		setName(name);
	}
	
	public void addAlert(Alert alert) {
		int eventType = alert.getEventType();
		Map conceptTypeMap = getMapForEventType(eventType);
		if (conceptTypeMap == null) {
			conceptTypeMap = new HashMap();
			addEventTypeMap(eventType, conceptTypeMap);
		}
		
		// A missing "type" defaults to "0", and non-numeric text throws NumberFormatException. For
		// example, "3" files the alert under key 3.
		int conceptType = new Integer(alert.getDeliveryProperty("type", "0")).intValue();
		// Type 0 is never stored, although an empty event-type map may already have been created
		// above.
		if(conceptType != 0) {
			List alertList = getListForConceptType(conceptType, conceptTypeMap);
			if(alertList == null) {
				alertList = new ArrayList();
				addConceptTypeList(conceptType, alertList, conceptTypeMap);
			}

			alertList.add(alert);
			fireNotificationEvent(new NotificationEvent(this, ADDED_NOTIFICATION, alert));
		}
	}
	
	public void removeAlert(Alert alert) {
		int eventType = alert.getEventType();
		Map conceptTypeMap = getMapForEventType(eventType);
		if (conceptTypeMap != null) {
			int conceptType = new Integer(alert.getDeliveryProperty("type", "0")).intValue();
			if(conceptType != 0) {
				List alertList = getListForConceptType(conceptType, conceptTypeMap);
				if (alertList != null) {
					alertList.remove(alert);
					// there are no more notification for this conceptType
					if(alertList.isEmpty()) {
						// Dropping emptied entries makes getNotificationsFor return null rather
						// than an empty list.
						conceptTypeMap.remove(createTypeKey(conceptType));
						// there are no more notification associated with the eventType
						if(conceptTypeMap.isEmpty()) {
							repository.remove(createTypeKey(eventType));
						}
					}
					// The event fires whenever a list existed, even if the alert was not in it.
					fireNotificationEvent(new NotificationEvent(this, REMOVED_NOTIFICATION, alert));
				}
			}
		}				
	}
	
	public List getNotificationsFor(int eventType, int conceptType) {
		List alertList = null;
		Map conceptTypeMap = getMapForEventType(eventType);
		if (conceptTypeMap != null) {
			// Returns the stored list itself, so changes to it alter the repository.
			alertList = getListForConceptType(conceptType, conceptTypeMap);
		}				
		return alertList;
	}
	
	public boolean isEmpty() {
		return repository.isEmpty();
	}

	protected Map getMapForEventType(int eventType) {
		return (Map)repository.get(createTypeKey(eventType));
	}
	
	protected List getListForConceptType(int conceptType, Map map) {
		return (List)map.get(createTypeKey(conceptType));
	}
	
	protected void addEventTypeMap(int eventType, Map map) {
		repository.put(createTypeKey(eventType), map);
	}

	protected void addConceptTypeList(int conceptType, List list, Map eventMap) {
		eventMap.put(createTypeKey(conceptType), list);
	}

	/**
	 * Integer keys compare by value, so equal type numbers reach the same entry.
	 */
	protected Object createTypeKey(int type) {
		return new Integer(type);
	}
	

	public int size() {
		// Counts event types, not alerts: two alerts under event 1 with types 2 and 3 give 1.
		return repository.values().size();
	}
	
	public void addNotificationEventListener(NotificationEventListener listener) {
		if(listeners == null) {
			listeners = new ArrayList();
		}
		listeners.add(listener);
	}

	public void removeNotificationEventListener(NotificationEventListener listener) {
		if(listeners != null) {
			listeners.remove(listener);
		}				
	}

	protected void fireNotificationEvent(NotificationEvent event) {
		if(listeners != null) {
			// The size is read once, so listeners added during dispatch are not called for this
			// event.
			int l = listeners.size();
		
			if(l > 0) {
				for(int i=0; i<l; i++) {
					NotificationEventListener listener = (NotificationEventListener)listeners.get(i);
					if(listener != null) {
						listener.notificationEvent(event);
					}
				}
			}
		}
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public Set getTypes() {
		// Returns the map's live key set of event types.
		return repository.keySet();
	}
}
