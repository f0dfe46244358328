/*
 * Installs CaltavelLookAndFeel once for the class and checks it from several sides. The tests
 * cover which UI delegates common Swing widgets receive and whether they paint, whether every
 * delegate class named in the defaults can be loaded, and how cell renderers colour alternating
 * rows. They also cover how menu items react to the mouse, to the keyboard and to being disabled.
 * All tests share the UIManager state, so install() and restore() bracket them, and the menu tests
 * reset the UIManager keys they read before acting.
 */
package com.caltavel.ui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltavel.ui.VerticalFlowLayout;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CaltavelLookAndFeelTest {

    /**
     * The look and feel that was active before the class ran; restore() puts it back so later test
     * classes see the usual one.
     */
    private static LookAndFeel previous;

    @BeforeClass
    public static void install() throws Exception {
        previous = UIManager.getLookAndFeel();
        // Components take their delegate when they are created, so the look and feel must be set
        // before any test builds a widget.
        UIManager.setLookAndFeel(new CaltavelLookAndFeel());
    }

    @AfterClass
    public static void restore() throws Exception {
        UIManager.setLookAndFeel(previous);
    }

    /** A window of common widgets: they take the look and feel's delegates and paint. */
    @Test
    public void widgetsTakeTheDelegatesAndPaint() {
        JPanel panel = new JPanel(new VerticalFlowLayout());
        JButton button = new JButton("Button");
        JToggleButton toggle = new JToggleButton("Toggle", true);
        JTextField field = new JTextField("field");
        JTextArea area = new JTextArea("area\ntwo lines");
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JTextArea("left"), new JTextArea("right"));
        JScrollPane table = new JScrollPane(new JTable(new Object[][] { { "a", "1" }, { "b", "2" } }, new Object[] { "x", "y" }));
        JScrollPane tree = new JScrollPane(new JTree());
        Component[] widgets = { button, toggle, field, area, split, table, tree };
        for (int i = 0; i < widgets.length; i++) {
            panel.add(widgets[i]);
        }
        // Each widget received its delegate at construction from the installed look and feel,
        // including the panel, whose UI does not depend on the children added later.
        assertEquals(KBasicPanelUI.class, panel.getUI().getClass());
        assertEquals(KBasicButtonUI.class, button.getUI().getClass());
        assertEquals(KBasicToggleButtonUI.class, toggle.getUI().getClass());
        assertEquals(KBasicTextFieldUI.class, field.getUI().getClass());
        assertEquals(KBasicTextAreaUI.class, area.getUI().getClass());
        assertEquals(KBasicSplitPaneUI.class, split.getUI().getClass());
        // The scroll bar and table header are made by their scroll pane and table, so these checks
        // show that the delegates reach nested parts too.
        assertEquals(KBasicScrollBarUI.class, table.getVerticalScrollBar().getUI().getClass());
        assertEquals(KBasicTableHeaderUI.class, ((JTable) table.getViewport().getView()).getTableHeader().getUI().getClass());
        assertEquals(KBasicTreeUI.class, ((JTree) tree.getViewport().getView()).getUI().getClass());

        // Sizing the panel lays out only its direct children, so layout() then lays out every
        // level and gives nested scroll panes and split panes bounds before painting.
        panel.setSize(panel.getPreferredSize());
        layout(panel);
        // An ARGB image starts fully transparent with every pixel 0, so a non-zero pixel at the
        // button's centre proves something was painted there.
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        panel.paint(image.getGraphics());
        assertTrue(image.getRGB(panel.getWidth() / 2, button.getY() + button.getHeight() / 2) != 0);
    }

    /** Every delegate the look and feel names can be made for its component. */
    @Test
    public void everyNamedDelegateExists() throws Exception {
        // Only values that are class names with the package's KBasic prefix are checked, and other
        // defaults such as colours and fonts are skipped.
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        int named = 0;
        for (Iterator it = defaults.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() instanceof String && ((String) e.getValue()).startsWith("com.caltavel.ui.swing.KBasic")) {
                Class c = Class.forName((String) e.getValue());
                // Swing creates a delegate through a static createUI(JComponent), so each named
                // class must have that method and be a ComponentUI.
                assertNotNull(e.getKey().toString(), c.getMethod("createUI", new Class[] { JComponent.class }));
                assertTrue(ComponentUI.class.isAssignableFrom(c));
                named++;
            }
        }
        // The count must equal the number of such names, 34, so adding or removing a delegate
        // means changing this number.
        assertEquals(34, named);
    }

    /** Table, tree and list rows alternate white and the row colour; a selected row shows the selection. */
    @Test
    public void rowsAlternateAndSelectionWins() {
        javax.swing.JLabel cell = new javax.swing.JLabel();
        // Row 4 is even and gets white, row 5 is odd and gets the row colour, and selection
        // overrides the row parity.
        KUtilities.setCellRendererComponentAlternatingBackgroundColor(cell, 4, false);
        assertEquals(java.awt.Color.white, cell.getBackground());
        KUtilities.setCellRendererComponentAlternatingBackgroundColor(cell, 5, false);
        assertEquals(KColor.TABLE_ROW_COLOR, cell.getBackground());
        KUtilities.setCellRendererComponentAlternatingBackgroundColor(cell, 5, true);
        assertEquals(KColor.TABLE_ROW_SELECTED_COLOR, cell.getBackground());
        // The renderer is made opaque, since a transparent label would not paint its background.
        assertTrue(cell.isOpaque());
    }

    /** A clicked menu item flashes, then runs its action on the event thread. */
    @Test
    public void clickedMenuItemActsOnTheEventThread() throws Exception {
        JMenuItem item = new JMenuItem("Open");
        item.setSize(80, 20);
        CompletableFuture<Boolean> onEventThread = new CompletableFuture<>();
        // The listener records whether it ran on the event dispatch thread, and completing the
        // future also shows that it ran at all.
        item.addActionListener(e -> onEventThread.complete(SwingUtilities.isEventDispatchThread()));
        // The events are dispatched on the event thread, as real mouse input would be, with an
        // enter first so the item is under the mouse before the release.
        SwingUtilities.invokeAndWait(() -> {
            item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
            item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        // The five-second wait allows for a delayed action and makes the test fail instead of
        // hanging if the action never comes.
        assertTrue(onEventThread.get(5, TimeUnit.SECONDS));
    }

    /** The mouse over a disabled menu item neither highlights it nor marks it for a flash. */
    @Test
    public void disabledMenuItemIsNotHighlighted() {
        // The key is cleared first so a value left by an earlier test cannot decide the result; it
        // must still be null after the mouse enters the disabled item.
        UIManager.put("Menu.armedMenuItemComponetUI", null);
        JMenuItem item = new JMenuItem("Disabled");
        item.setEnabled(false);
        item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
        assertNull(UIManager.get("Menu.armedMenuItemComponetUI"));
    }

    /** A menu item chosen with the arrow keys stays armed when it paints. */
    @Test
    public void keyboardArmedMenuItemKeepsItsHighlight() {
        // Flashing is turned off so the paint takes the ordinary path, which must not clear the
        // armed state set by the selection change.
        UIManager.put("MenuItem.isFlashing", Boolean.FALSE);
        JMenuItem item = new JMenuItem("Save");
        item.setSize(80, 20);
        // menuSelectionChanged(true) arms the item the way moving through a menu with the arrow
        // keys does.
        item.menuSelectionChanged(true);
        item.paint(new BufferedImage(80, 20, BufferedImage.TYPE_INT_ARGB).getGraphics());
        assertTrue(item.isArmed());
    }

    /**
     * Lays out parents before children, since a parent's doLayout sets the child bounds that the
     * child's own layout then uses.
     */
    private static void layout(Component c) {
        c.doLayout();
        if (c instanceof java.awt.Container) {
            Component[] children = ((java.awt.Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                layout(children[i]);
            }
        }
    }
}
