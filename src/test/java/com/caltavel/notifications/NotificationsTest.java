/*
 * Checks the notifications package on fresh objects in each test. An Alarm takes its time from a
 * named getter of its concept. An AlertRepository stores alerts, finds them by event type and
 * concept type, trims old ones and tells its listeners. A NotificationEventFilterRepository has
 * filters that can drop an event. The alert() helper stores the concept type as the "type"
 * delivery property, which getNotificationsFor matches together with the alert's event type.
 */
package com.caltavel.notifications;

import static org.junit.Assert.*;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.notifications.event.NotificationEvent;
import com.caltavel.user.UserFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Alarms read their time from their concept; the alert repository keeps alerts and tells its
 * listeners; event filters decide whether a notification goes out.
 */
public class NotificationsTest {

    /**
     * JUnit makes a new test instance for each method, so each test starts with an empty list.
     */
    private final List events = new ArrayList();

    private Alert alert(String id, int eventType, int conceptType) {
        Alert alert = new Alert(id, "subject " + id, "message", false, eventType);
        // The concept type is stored as a decimal string, for example 1001 becomes "1001".
        alert.putDeliveryProperty("type", String.valueOf(conceptType));
        return alert;
    }

    @Test
    public void anAlarmReadsItsTimeFromTheConceptMethod() {
        Project project = ConceptFactory.createProject("Plan", UserFactory.createPerson("A", "B", "a@b.example"));
        project.setDueDate(123456789L);
        Alarm alarm = new Alarm();
        alarm.setTime(42L);
        alarm.setConcept(project);
        // The getter is looked up by name on the concept, so the alarm now reports the due date
        // 123456789 instead of its own 42.
        alarm.setTimeMethodName("getDueDate");
        assertEquals(123456789L, alarm.getTime());
        // A method the concept does not have leaves the alarm's own time.
        alarm.setTimeMethodName("getNoSuchDate");
        assertEquals(42L, alarm.getTime());
    }

    @Test
    public void theAlertRepositoryKeepsAlertsAndTellsItsListeners() {
        AlertRepository repository = new AlertRepository("application");
        repository.addNotificationEventListener(e -> events.add(e));
        Alert added = alert("a1", 101, 1001);
        repository.addAlert(added);
        repository.addAlert(alert("a2", 101, 1002));
        repository.addAlert(alert("a3", 201, 1001));

        assertEquals(3, repository.size());
        // Only a1 matches both values: a2 differs in concept type (1002) and a3 in event type
        // (201).
        List found = repository.getNotificationsFor(101, 1001);
        assertEquals(1, found.size());
        assertSame(added, found.get(0));
        NotificationEvent first = (NotificationEvent) events.get(0);
        assertEquals(NotificationRepository.ADDED_NOTIFICATION, first.getEventType());
        assertSame(added, first.getNotification());

        repository.removeAlert(added);
        // Index 3 because the three additions fired first, making the removal the fourth event.
        assertEquals(NotificationRepository.REMOVED_NOTIFICATION, ((NotificationEvent) events.get(3)).getEventType());
        assertTrue(repository.getNotificationsFor(101, 1001).isEmpty());
    }

    // Rules and error paths

    @Test
    public void removingAnAlertThatIsNotThereTellsNobody() {
        AlertRepository repository = new AlertRepository("application");
        repository.addNotificationEventListener(e -> events.add(e));
        repository.removeAlert(alert("a1", 101, 1001));
        assertTrue(events.isEmpty());
        // With the third argument given, a lookup that finds nothing returns null rather than an
        // empty list.
        assertNull(repository.getNotificationsFor(101, 1001, null));
    }

    @Test
    public void trimmingDropsTheOldestAlerts() {
        AlertRepository repository = new AlertRepository("application");
        for (int i = 0; i < 5; i++) repository.addAlert(alert("a" + i, 101, 1001));
        // Trimming to 2 of a0 to a4 keeps the two newest alerts, so a3 comes first, followed by
        // a4.
        repository.trimToSize(2);
        List left = repository.getNotificationsFor(101, 1001);
        assertEquals(2, left.size());
        assertEquals("a3", ((Alert) left.get(0)).getID());
        // A negative size leaves all the remaining alerts in place.
        repository.trimToSize(-1);
        assertEquals(2, repository.size());
    }

    @Test
    public void aFilterThatDropsTheEventStopsIt() {
        NotificationEventFilterRepository filters = new NotificationEventFilterRepository();
        NotificationEvent event = new NotificationEvent(this, 1, alert("a1", 101, 1001));
        // With no filters, every event may go out.
        assertTrue(filters.canNotifiy(event));
        // A filter that returns its event lets it pass; one that returns null stops it.
        filters.addFilter(e -> e);
        assertTrue(filters.canNotifiy(event));
        filters.addFilter(e -> e.getNotification().getID().equals("a1") ? null : e);
        assertFalse(filters.canNotifiy(event));
        // Only a1 is dropped; a2 passes both filters.
        assertTrue(filters.canNotifiy(new NotificationEvent(this, 1, alert("a2", 101, 1001))));
    }
}
