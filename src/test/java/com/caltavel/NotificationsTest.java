/*
 * Opens a store in a temporary folder before each test, with the local user's id in a system
 * property, and closes it afterwards. The first test listens on the notification alert repository
 * while the local user and another member each rename a project, and expects only the member's
 * rename to yield one alert. The second test has the member add a note and change a visual
 * property inside a nested project, then fires a file event by hand. It checks the delivery
 * properties of the resulting alerts: the ids of the note and of both projects, the concept class,
 * an event group type, the file path and the sender.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Remark;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.notifications.Alert;
import com.caltavel.notifications.event.NotificationEvent;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A change another member makes to a project reaches the notification view's repository as an
 * alert; the local user's own changes do not.
 */
public class NotificationsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both people are made once per test instance; the first one's id becomes the local user in
     * openStore, and the second acts as another member.
     */
    private final Person me = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
    private final Person pat = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
    private DefaultDataAccess da;

    @Before
    public void openStore() {
        System.setProperty("com.caltavel.user.id", me.getID());
        da = new DefaultDataAccess(new File(tmp.getRoot(), "test.odb").getPath());
    }

    @After
    public void closeStore() {
        System.clearProperty("com.caltavel.user.id");
        da.getPersistenceManager().close();
    }

    @Test
    public void aMembersChangeBecomesAnAlertAndTheLocalUsersOwnDoesNot() {
        // Created before the project exists and before any change, so its repository hears every
        // event that follows.
        Notifications notifications = new Notifications(new DataServices(da, me));
        final List<NotificationEvent> seen = new ArrayList<NotificationEvent>();
        notifications.getApplicationAlertRepository().addNotificationEventListener(e -> seen.add(e));
        Project project = ConceptFactory.createProject("Plan", me);
        da.insert().project(me, project);
        // The second person joins the project with write permission, so the later rename comes
        // from a member.
        da.add().user(me, project, pat, Permissions.Write());

        // The local user's own rename must leave the listener empty, while the member's rename
        // right after must add exactly one event.
        da.change().title(me, project, "Plan A");
        assertTrue(seen.isEmpty());
        da.change().title(pat, project, "Plan B");
        assertEquals(1, seen.size());
        Alert alert = (Alert) seen.get(0).getNotification();
        // The type is checked both as the alert's event type and as the string form of its "type"
        // delivery property, whose default "0" would show if the property were missing.
        assertEquals(301, alert.getEventType());
        assertSame(project, alert.getConcept());
        assertEquals("301", alert.getDeliveryProperty("type", "0"));
        // The repository itself holds the same single alert the listener saw.
        assertEquals(1, notifications.getApplicationAlertRepository().size());
    }

    @Test
    public void aMembersNoteOnAShapeAndAReceivedTemplateCarryWhatTheViewOpensThemBy() throws Exception {
        DataServices ds = new DataServices(da, me);
        Notifications notifications = new Notifications(ds);
        Project plan = ConceptFactory.createProject("Plan", me), crane = ConceptFactory.createProject("Crane", me);
        da.insert().project(me, plan);
        da.insert().project(me, crane);
        // The second project is nested as a child of the first under a new Layout, and only the
        // nested one gets the member, so the note and the colour change happen inside it.
        da.add().child(me, plan, crane, new Layout());
        da.add().user(me, crane, pat, Permissions.Write());
        Remark note = ConceptFactory.createRemark("Ask for a discount", pat);
        da.add().remark(pat, crane, note);
        da.change().visualProperty(pat, crane, "bgColor", "#ffffff");
        File template = tmp.newFile("Harbour.template");
        // The file event is fired straight on the store, with the member as its source and the
        // file's name, rather than through a store call.
        da.fireDataAccessEvent(new com.caltavel.dataaccess.event.DataAccessEvent(da, pat, template, 960, template.getName(), null, false));

        // The same value is passed as both bounds to pick alerts of that one type, and get(0)
        // throws if no such alert was made.
        Alert noted = (Alert) notifications.getApplicationAlertRepository().getNotificationsFor(106, 106).get(0);
        // The note's own id, the outer project's id and the nested project's id arrive as three
        // separate properties.
        assertEquals(note.getID(), noted.getDeliveryProperty("value-id", null));
        assertEquals(plan.getID(), noted.getDeliveryProperty("location-id", null));
        assertEquals(crane.getID(), noted.getDeliveryProperty("source-id", null));
        // The class name is checked by creating an instance reflectively, which needs a public
        // no-argument constructor, and that instance must be a Project.
        assertTrue(Class.forName(noted.getDeliveryProperty("class-name", null)).newInstance() instanceof Project);
        assertEquals("100", noted.getDeliveryProperty("event-group-type", null));
        // For the visual property change, value-id carries the property name rather than a concept
        // id.
        assertEquals("bgColor", ((Alert) notifications.getApplicationAlertRepository().getNotificationsFor(311, 311).get(0)).getDeliveryProperty("value-id", null));
        Alert received = (Alert) notifications.getApplicationAlertRepository().getNotificationsFor(960, 960).get(0);
        assertEquals(template.getPath(), received.getDeliveryProperty("file-path", null));
        // The received file's alert names its sender by the member's formatted name.
        assertEquals(pat.getFormattedName(), received.getSender());
    }
}
