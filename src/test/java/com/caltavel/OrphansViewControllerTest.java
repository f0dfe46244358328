/*
 * Checks that the pending items dialog rebuilds its list each time it is shown. A temporary store
 * holds two people, and an Application proxy serves a DataServices for the current person. The
 * dialog is shown on the event thread, a project owned by the other person is inserted, and the
 * dialog is shown again to find it listed.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File > Pending Items lists the projects and documents of others that stand on no page. Runs under a display. */
public class OrphansViewControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DefaultDataAccess da;

    @After
    public void closeStore() {
        System.clearProperty("com.caltavel.user.id");
        if (da != null && !da.getPersistenceManager().isClosed()) da.getPersistenceManager().close();
    }

    @Test
    public void anOrphanArrivingAfterTheDialogWasShownIsListedWhenItIsShownAgain() throws Exception {
        Person me = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
        Person sender = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
        // The current user id property names me before the store opens; closeStore clears it so it
        // does not carry into later tests.
        System.setProperty("com.caltavel.user.id", me.getID());
        da = new DefaultDataAccess(new File(tmp.getRoot(), "test.odb").getPath());
        da.insert().user(me);
        da.insert().user(sender);
        final DataServices ds = new DataServices(da, me);
        // The proxy answers getDataServices with ds and any other Application method with a new
        // UserServices over ds.
        final Application app = (Application) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Application.class },
                (proxy, m, args) -> m.getName().equals("getDataServices") ? ds : new UserServices(ds));
        final OrphansViewController[] controller = new OrphansViewController[1];
        final Runnable show = new Runnable() { public void run() { controller[0].showDialog(new JPanel(), "Pending Items"); } };
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            controller[0] = new OrphansViewController(new OrphansView("Pending Items", null), app, null);
            show.run();
        }});
        Field f = OrphansView.class.getDeclaredField("table");
        f.setAccessible(true);
        JTable table = (JTable) f.get(controller[0].getView());
        assertEquals(0, table.getRowCount());

        da.insert().project(sender, ConceptFactory.createProject("Budget", sender));
        // invokeAndWait returns only after showDialog has run again on the event thread, so the
        // count read next includes the project inserted since the first showing; column 1 holds
        // its title.
        SwingUtilities.invokeAndWait(show);
        assertEquals(1, table.getRowCount());
        assertEquals("Budget", table.getValueAt(0, 1));
    }
}
