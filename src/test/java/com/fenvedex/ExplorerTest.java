/*
 * Runs the explorer's main jobs against a small store of people and layouts that open() writes
 * through JDO before it builds an ExplorerWindow on the file. The tests reach the window's panels
 * and their private Swing fields by reflection, drive them as a user would, and check the outcome
 * in the window's models or by reading the file again with a separate PersistenceManager.
 * user.home is pointed at a class-wide temporary folder for the whole run, so saved settings and
 * recent files land there. Every test calls open(), and the @After method closes the database and
 * disposes the frame that call left behind.
 */
package com.fenvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltavel.concept.Layout;
import com.caltavel.user.Email;
import com.caltavel.user.Group;
import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.user.Profile;
import com.caltavel.user.UserFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The explorer's jobs on a store written by the program's classes, through the models and actions
 * behind its windows. It builds the main window, so it runs under a display (xvfb-run).
 */
public class ExplorerTest {

    /**
     * Class-scoped because user.home is switched to it once for all the tests, and the settings
     * file read by preferencesAndRecentFilesKept lives under it.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * A new folder per test, so each open() writes people.odb into an empty directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open(); manager() and preferencesAndRecentFilesKept read it, so open() must run
     * before either.
     */
    private File file;

    /**
     * The previous value that System.setProperty returns, put back by restoreHome after the last
     * test.
     */
    private static String userHome;

    /** The explorer keeps its settings under user.home/.objectdb: a temporary one here. */
    @BeforeClass
    public static void privateHome() {
        userHome = System.setProperty("user.home", home.getRoot().getPath());
    }

    @AfterClass
    public static void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @After
    public void closeWindow() {
        // A window exists only if open() got as far as building it. Its database is closed first
        // and its frame disposed after, so the next test's open() starts with no store held by the
        // previous window.
        if (ExplorerWindow.instance != null) {
            ExplorerWindow.instance.closeDatabase(true);
            ExplorerWindow.getFrame().dispose();
        }
    }

    /**
     * Each call builds a new factory from the same properties; callers close only the manager they
     * receive.
     */
    private PersistenceManager manager() {
        Properties props = new Properties();
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
        props.setProperty("javax.jdo.option.ConnectionURL", file.getPath());
        PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(props);
        return pmf.getPersistenceManager();
    }

    /** Two people (the first with its e-mail as main contact) and three layouts, then the window. */
    private ExplorerWindow open() {
        file = new File(tmp.getRoot(), "people.odb");
        PersistenceManager pm = manager();
        pm.currentTransaction().begin();
        for (int i = 1; i <= 2; i++) {
            Person p = UserFactory.createPerson("Given" + i, "Family", "person" + i + "@mail.example");
            // Only the first person gets its first contact, an Email, as main contact; the XML
            // export test looks for that reference.
            if (i == 1) p.setMainContact((Email) p.getProfile().getContacts().get(0));
            pm.makePersistent(p);
        }
        // Three Layout objects, built from i = 0, 1 and 2 with 1.0; each test that counts layouts
        // starts from these three.
        for (int i = 0; i < 3; i++) pm.makePersistent(new Layout(i, 1.0));
        pm.currentTransaction().commit();
        pm.close();
        // The path goes in as the window's single argument string, and the tests then use the
        // store it opens through getDatabase().
        return new ExplorerWindow(new String[] {file.getPath()});
    }

    /**
     * Reads a possibly private field by name, starting at the runtime class and walking up through
     * its superclasses. The NoSuchFieldException is rethrown only at the class whose superclass is
     * null, which is Object.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /**
     * Returns the first child whose title matches; if none matches, the test fails with an
     * AssertionError.
     */
    private static TreeItem child(TreeItem item, String title) {
        for (int i = 0; i < item.getChildCount(); i++) {
            if (title.equals(item.getChild(i).getTitle())) return item.getChild(i);
        }
        throw new AssertionError("no field " + title);
    }

    private static ClassMeta listed(ExplorerWindow explorer, String className) throws Exception {
        // classList is a private field of the frame's private classPanel, so both steps go through
        // field().
        ListModel classes = ((JList) field(field(ExplorerWindow.getFrame(), "classPanel"), "classList")).getModel();
        for (int i = 0; i < classes.getSize(); i++) {
            // Matches on toString, which is how each ClassMeta appears in the list.
            if (classes.getElementAt(i).toString().equals(className)) return (ClassMeta) classes.getElementAt(i);
        }
        throw new AssertionError(className + " not listed");
    }

    /**
     * The Person extent shows the two stored people. The first person's node follows the profile
     * reference into a Profile and its contacts collection, which holds exactly the one Email.
     */
    @Test
    public void classesListedAndExtentFollowsReferencesAndCollections() throws Exception {
        ExplorerWindow explorer = open();
        TreeItem extent = new ClassNode(listed(explorer, "com.caltavel.user.Person"));
        assertEquals(2, extent.getChildCount());
        TreeItem person = extent.getChild(0);
        assertTrue(child(person, "name").getObject() instanceof Name);
        TreeItem profile = child(person, "profile");
        assertTrue(profile.getObject() instanceof Profile);
        TreeItem contacts = child(profile, "contacts");
        assertEquals(1, contacts.getChildCount());
        assertTrue(contacts.getChild(0).getObject() instanceof Email);
    }

    /**
     * A removal that is then discarded brings back all three layouts; a second removal that is
     * committed leaves two in the file.
     */
    @Test
    public void deleteFromExtentDiscardAndSave() throws Exception {
        ExplorerWindow explorer = open();
        ClassNode layouts = new ClassNode(listed(explorer, "com.caltavel.concept.Layout"));
        // Removes the third layout; refresh re-reads the children, which now number 2.
        layouts.removeChild(2);
        layouts.refresh();
        assertEquals(2, layouts.getChildCount());

        // Discarding the uncommitted removal brings the count back to 3.
        explorer.discardChanges(explorer.getDatabase());
        layouts.refresh();
        assertEquals(3, layouts.getChildCount());
        // Each Layout's matrix field holds a double[6].
        assertEquals(6, ((double[]) child(layouts.getChild(0), "matrix").getObject()).length);

        layouts.removeChild(0);
        explorer.getDatabase().commit();
        PersistenceManager pm = manager();
        // A separate manager reads the file, so this count reflects only what the commit wrote.
        assertEquals(2, ((Collection) pm.newQuery(Layout.class).execute()).size());
        pm.close();
    }

    /**
     * Fills in the query form as a user would: Person as candidate class, a filter with two
     * parameters, their types, names and values in the parameters table, and a descending ordering
     * on publicID.
     */
    @Test
    public void queryPanelWithParameterAndOrdering() throws Exception {
        ExplorerWindow explorer = open();
        AppContext.getInstance().setShowSummary(true); // results in a table
        QueryPanel form = (QueryPanel) field(ExplorerWindow.getFrame(), "queryPanel");
        ((JComboBox) field(form, "classCombo")).setSelectedItem(listed(explorer, "com.caltavel.user.Person"));
        ((JTextField) field(form, "filterField")).setText("publicID.startsWith(prefix) && isBuddy == buddy");
        ClausePanel parameters = (ClausePanel) field(form, "parametersPanel");
        // The parameters table holds the type in column 0, the name in column 1 and the value in
        // column 2: row 0 declares String prefix = "person", row 1 boolean buddy = true.
        parameters.tableModel.setValueAt("String", 0, 0);
        parameters.tableModel.setValueAt("prefix", 0, 1);
        parameters.tableModel.setValueAt("person", 0, 2);
        parameters.tableModel.setValueAt("boolean", 1, 0);
        parameters.tableModel.setValueAt("buddy", 1, 1);
        parameters.tableModel.setValueAt(Boolean.TRUE, 1, 2);
        ClausePanel ordering = (ClausePanel) field(form, "orderingPanel");
        // The ordering table holds the field in column 0 and the direction in column 1.
        ordering.tableModel.setValueAt("publicID", 0, 0);
        ordering.tableModel.setValueAt("descending", 0, 1);
        ((JButton) field(form, "executeButton")).doClick();

        // The first internal frame holds the results. Both people match, so publicID descending
        // gives person2 before person1.
        QueryFrame results = (QueryFrame) explorer.getViewContainer().getAllFrames()[0];
        TreeItem rows = ((ObjectTable) results.content).tableModel.getRoot();
        assertEquals(2, rows.getChildCount());
        assertEquals("person2@mail.example", ((Person) rows.getChild(0).getObject()).getPublicID());
        assertEquals("person1@mail.example", ((Person) rows.getChild(1).getObject()).getPublicID());
    }

    @Test
    public void valueEditedInTableIsStored() throws Exception {
        ExplorerWindow explorer = open();
        explorer.openExtentView(listed(explorer, "com.caltavel.user.Person"), 1);
        ObjectTable table = (ObjectTable) ((QueryFrame) explorer.getViewContainer().getAllFrames()[0]).content;
        int column = table.getModel().getColumnCount();
        while (!"homeID".equals(table.getModel().getColumnName(--column))) assertTrue(column > 1);
        // Only the person in row 1 gets "home-7", so the query below expects exactly one match.
        table.getModel().setValueAt("home-7", 1, column);
        explorer.getDatabase().commit();
        // The explorer's database is closed before a second manager opens the same file.
        explorer.closeDatabase(true);

        PersistenceManager pm = manager();
        Collection found = (Collection) pm.newQuery(Person.class, "homeID == \"home-7\"").execute();
        assertEquals(1, found.size());
        pm.close();
    }

    @Test
    public void mapOpensAsTableOfKeysAndValues() throws Exception {
        ExplorerWindow explorer = open();
        java.util.Map map = new java.util.HashMap();
        map.put("key", "value");
        explorer.openObjectView(map, "map", 1, null);
        ObjectTable table = (ObjectTable) ((QueryFrame) explorer.getViewContainer().getAllFrames()[0]).content;
        assertEquals(3, table.getModel().getColumnCount());
        assertEquals("value", ((TreeItem) table.getModel().getValueAt(0, 2)).getObject());
        final ExplorerWindow closing = explorer; // on the event thread, so no paint finds the store gone
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() { closing.closeDatabase(true); } });
    }

    @Test
    public void dialogEditorOpensAfterFocusWhileNotShowing() throws Exception {
        open();
        final StringCellEditor editor = new StringCellEditor();
        for (java.awt.event.FocusListener l : editor.textField.getFocusListeners()) {
            l.focusGained(new java.awt.event.FocusEvent(editor.textField, java.awt.event.FocusEvent.FOCUS_GAINED));
        }
        // An empty task run through invokeAndWait returns only after the events queued before it,
        // including any posted by the focus handlers, have run.
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.add(editor.textField);
        frame.pack();
        frame.setVisible(true);
        javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { editor.showDialog(); } });
        javax.swing.JDialog shown = null;
        // Polls every 100 ms, up to 5 s, for a showing JDialog with that title.
        for (int i = 0; i < 50 && shown == null; i++) {
            Thread.sleep(100);
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w.isShowing() && w instanceof javax.swing.JDialog
                        && "String Editing".equals(((javax.swing.JDialog) w).getTitle())) shown = (javax.swing.JDialog) w;
            }
        }
        // The frame is disposed before the assertion, so a failure does not leave it on screen.
        frame.dispose();
        assertTrue(shown != null);
        shown.dispose();
    }

    @Test
    public void preferencesAndRecentFilesKept() throws Exception {
        ExplorerWindow explorer = open();
        OptionsDialog options = new OptionsDialog(ExplorerWindow.getFrame(), true);
        PreferencesPanel preferences = (PreferencesPanel) field(options, "preferences");
        // Taking the opposite of the current state makes the check fail if OK stored nothing.
        boolean table = !preferences.tableViewerBox.isSelected();
        preferences.tableViewerBox.setSelected(table);
        options.actionPerformed(new ActionEvent(options, 0, "OK"));

        // Drops the cached context, so getInstance builds a new one and the flag must come from
        // what OK saved.
        AppContext.clearInstance();
        assertEquals(table, AppContext.getInstance().isShowSummary());
        // The settings file sits in a hidden directory under user.home, which privateHome
        // redirected to the class folder.
        AppSettings kept = (AppSettings) PersistentCache.load(new File(home.getRoot(), ".objectdb/settings.dat"));
        assertEquals(file.getPath(), kept.getLocalPaths().get(0));
    }

    @Test
    public void xmlExportWritesInterfaceTypedReference() throws Exception {
        ExplorerWindow explorer = open();
        File xml = new File(tmp.getRoot(), "people.xml");
        ToolThread export = Utilities.startExport(explorer.getDatabase().getPersistenceManager(), xml.getPath());
        export.join();
        assertNull(export.getError());
        String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // (?s) lets .* cross line breaks; the ref id must be one or more digits.
        assertTrue(text.matches("(?s).*<mainContact>\\s*<ref id=\"\\d+\">.*"));
        assertTrue(text.contains("class=\"com.caltavel.user.Email\""));
        // After trimming, the text must end with the closing root tag, which an export that
        // stopped partway would not have written.
        assertTrue(text.trim().endsWith("</database>"));
    }

    @Test
    public void pasteIntoExtentStoresACopy() throws Exception {
        ExplorerWindow explorer = open();
        ClassNode layouts = new ClassNode(listed(explorer, "com.caltavel.concept.Layout"));
        TreeItem[] pasted = {layouts.getChild(1)};
        // The values are cloned before the drop, so the comparison uses values taken before any
        // change.
        double[] matrix = ((Layout) pasted[0].getObject()).getMatrix().clone();
        assertTrue(layouts.canAcceptDrop(pasted));
        layouts.drop(pasted);
        explorer.getDatabase().commit();

        PersistenceManager pm = manager();
        int same = 0;
        for (Object l : (Collection) pm.newQuery(Layout.class).execute()) {
            if (java.util.Arrays.equals(matrix, ((Layout) l).getMatrix())) same++;
        }
        assertEquals(2, same);
        pm.close();
    }

    @Test
    public void loadingEnhancedClassFileNamesItsClass() throws Exception {
        open();
        // The code source location of Group is the classes directory, turned into a File through
        // its URI.
        File classes = new File(Group.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ClassEnhancer enhancer = new ClassEnhancer();
        // prepare and configure are called in this order before enhance.
        enhancer.prepare();
        enhancer.configure();
        enhancer.enhance(null, java.util.Arrays.asList(new File(classes, "com/caltavel/user/Group.class")), false);
        assertEquals("[com.caltavel.user.Group]", java.util.Arrays.toString(enhancer.getResult().getClassNames()));
    }
}
