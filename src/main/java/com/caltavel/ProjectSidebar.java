/*
 * Builds a sidebar whose views live as named cards, each wrapped by createCardComponent in a
 * titled pane around a scroll pane. Tabs are toggle buttons in one ButtonGroup, so at most one is
 * selected, and their actions switch cards by calling cards.show with the button's name. Each card
 * must therefore be added under the same string that labels its button. SidebarButtonController
 * maps string keys to buttons and turns data access events, moved onto the Swing thread, into
 * clicks that select a button and show its card. The scroll-pane factory methods create the views
 * and replace the fields that the getters return.
 */
package com.caltavel;

import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.ui.KScrollUp;
import com.caltavel.ui.KScrollUpSidebar;
import com.caltavel.ui.swing.KBasicPanelUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.MainToolBarButton;
import com.caltavel.ui.toolbars.MainToolBar;
import com.caltavel.ui.util.Resources;
import com.caltavel.ui.util.Utilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * <p>
 * The default project sidebar view
 * </p>
 */
public class ProjectSidebar extends JPanel {

    private static transient Logger LOG = Logger.getLogger(ProjectSidebar.class);

    /**
     * Shared by every sidebar and loaded once when the class initializes; createAddButton uses the
     * over and pressed icons.
     */
    private static Icon addIcon = Resources.getInstance().getIconResource("addon.png");
    private static Icon addIconOver = Resources.getInstance().getIconResource("addover.png");
    private static Icon addIconPressed = Resources.getInstance().getIconResource("addpresscolor.png");

    protected DocumentsView documentsView;
    protected RemarksView remarksView;
    protected TasksView tasksView;
    protected PeopleView peopleView;
    protected VersionsView versionsView;

    protected JScrollPane documentsScrollPane;
    protected JScrollPane tasksScrollPane;
    protected JScrollPane remarksScrollPane;
    protected JScrollPane peopleScrollPane;
    protected JScrollPane versionsScrollPane;

    protected JButton addDocumentsButton;
    protected JButton addTaskButton;
    protected JButton addRemarkButton;

    protected JPanel cardPane;

    protected SidebarButtonController sidebarButtonController;

    protected InspectorWindowController inspectorWindowController;

    protected JToolBar toolbar;
    protected CardLayout cards;

    AbstractAction showVersionsAction;
    AbstractAction showPeopleAction;
    AbstractAction showTasksAction;
    AbstractAction showNotesAction;

    /**
     * Gradient end colours for the card title bars, chosen once in the static block below: the top
     * is white everywhere, the bottom is gray 190 on Windows and 150 elsewhere.
     */
    static Color topColor;
    static Color bottomColor;

    static {
        if (Utilities.isWindowsOS()) {
            topColor = new Color(255, 255, 255);
            bottomColor = new Color(190, 190, 190);
        } else {
            topColor = new Color(255, 255, 255);
            bottomColor = new Color(150, 150, 150);
        }
    }

    /**
     * Only the layout, the controllers and a people view are set up here; the card views and
     * document add button appear when the create...ScrollPaneView factories run, and the show
     * actions when addButtonsToMainToolbar runs.
     */
    public ProjectSidebar(InspectorWindowController c) {
        this.setLayout(new BorderLayout());
        // A zero minimum size lets a parent that honours minimum sizes shrink the sidebar to
        // nothing.
        this.setMinimumSize(new Dimension(0, 0));

        this.inspectorWindowController = c;
        this.sidebarButtonController = new SidebarButtonController();

        // createPeopleScrollPaneView replaces this instance if it runs, so getPeopleView returns
        // whichever view was made last.
        peopleView = new PeopleView();
    }

    public DocumentsView getDocumentsView() {
        return documentsView;
    }

    public RemarksView getRemarksView() {
        return remarksView;
    }

    public TasksView getTasksView() {
        return tasksView;
    }

    public PeopleView getPeopleView() {
        return peopleView;
    }

    public VersionsView getVersionsView() {
        return versionsView;
    }

    public SidebarButtonController getSidebarButtonController() {
        return sidebarButtonController;
    }

    /**
     * Overridden so the tab buttons, which sit in the main toolbar rather than in this panel,
     * appear and disappear with the sidebar.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        setToolbarButtonsVisible(visible);
    }

    /*
     * Shows or hides all sidebar buttons registered in the tab group.
     */
    public void setToolbarButtonsVisible(boolean visible) {
        // tabs holds both the toolbar buttons and any tabs from createCardTab, so all of them
        // change; an empty group makes this loop do nothing.
        for (Enumeration e = tabs.getElements(); e.hasMoreElements();) {
            AbstractButton b = (AbstractButton) e.nextElement();
            b.setVisible(visible);
        }
    }

    /**
     * Adds four toggle-style buttons, one per card, each registered with the controller under a
     * key and joined to tabs. cardPane is read now and kept by each action, so it must already
     * refer to the card container.
     */
    public void addButtonsToMainToolbar(MainToolBar toolbar) {
        this.toolbar = toolbar;
        toolbar.addExpandableSeperator();
        toolbar.addSeparator(new Dimension(20, 36));

        // Selected-button highlight running vertically, both x values being 0, from white at alpha
        // 225 at y 0 to green at alpha 175 at y 15.
        GradientPaint selectedPaint = new GradientPaint(0, 0, new Color(255, 255, 255, 225), 0, 15, new Color(
                98, 173, 57, 175));

        showPeopleAction = new MainToolbarButtonAction(this.cardPane, "People",
                Resources.getInstance().getIconResource("peopleoncolor26x22.png"));
        JButton pButton = toolbar.add(showPeopleAction);
        // A toggle model gives the button a lasting selected state, which the ButtonGroup needs to
        // keep a single selection and which the controller's doClick checks.
        pButton.setModel(new JToggleButton.ToggleButtonModel());
        ((MainToolBarButton) pButton).setAllowMutipleEvents(false);
        ((MainToolBarButton) pButton).setSelectedPaint(selectedPaint);
        this.sidebarButtonController.put(sidebarButtonController.SHOW_PEOPLE_BUTTON, pButton);
        this.tabs.add(pButton);
        // The people button starts selected, so a later createCardTab finds a non-null selection
        // and leaves its own tab unselected.
        this.tabs.setSelected(pButton.getModel(), true);

        showNotesAction = new MainToolbarButtonAction(this.cardPane, "Notes",
                Resources.getInstance().getIconResource("noteoncolor26x22.png"));
        JButton rButton = toolbar.add(showNotesAction);
        rButton.setModel(new JToggleButton.ToggleButtonModel());
        ((MainToolBarButton) rButton).setAllowMutipleEvents(false);
        ((MainToolBarButton) rButton).setSelectedPaint(selectedPaint);
        this.sidebarButtonController.put(sidebarButtonController.SHOW_REMARKS_BUTTON, rButton);
        this.tabs.add(rButton);

        showTasksAction = new MainToolbarButtonAction(this.cardPane, "Tasks",
                Resources.getInstance().getIconResource("taskoncolor26x22.png"));
        JButton tButton = toolbar.add(showTasksAction);
        tButton.setModel(new JToggleButton.ToggleButtonModel());
        ((MainToolBarButton) tButton).setAllowMutipleEvents(false);
        ((MainToolBarButton) tButton).setSelectedPaint(selectedPaint);
        this.sidebarButtonController.put(sidebarButtonController.SHOW_TASKS_BUTTON, tButton);
        this.tabs.add(tButton);

        showVersionsAction = new MainToolbarButtonAction(this.cardPane, "Versions",
                Resources.getInstance().getIconResource("filesoncolor26x22.png"));

        JButton dButton = toolbar.add(showVersionsAction);
        dButton.setModel(new JToggleButton.ToggleButtonModel());
        ((MainToolBarButton) dButton).setAllowMutipleEvents(false);
        ((MainToolBarButton) dButton).setSelectedPaint(selectedPaint);
        // The button that shows the Versions card is registered under the documents key, so
        // changeView with type 1001 clicks it.
        this.sidebarButtonController.put(sidebarButtonController.SHOW_DOCUMENTS_BUTTON, dButton);
        this.tabs.add(dButton);
    }

    public AbstractAction getShowVersionsAction() {
        return showVersionsAction;
    }

    public AbstractAction getShowPeopleAction() {
        return showPeopleAction;
    }

    public AbstractAction getShowTasksAction() {
        return showTasksAction;
    }

    public AbstractAction getShowNotesAction() {
        return showNotesAction;
    }

    /**
     * Shows, in the given container, the card whose name equals this action's name, which is also
     * the button label.
     */
    protected class MainToolbarButtonAction extends AbstractAction {

        protected Container parent;
        protected String name;

        public MainToolbarButtonAction(Container parent, String name, Icon icon) {
            super(name, icon);
            this.parent = parent;
            this.name = name;
        }

        public void actionPerformed(ActionEvent e) {
            cards.show(parent, name);
        }
    };

    /**
     * Field initializers run before the constructor body, so methods called after construction
     * always find this group non-null.
     */
    protected ButtonGroup tabs = new ButtonGroup();

    /**
     * This is the button 'controller' that keeps button states in sync between the toolbar and sidebar.
     */
    public class SidebarButtonController implements DataAccessEventListener {
        public String SHOW_DOCUMENTS_BUTTON = "documents";
        public String SHOW_TASKS_BUTTON = "tasks";
        public String SHOW_REMARKS_BUTTON = "remarks";
        public String SHOW_PEOPLE_BUTTON = "people";

        /**
         * Raw map from the key strings above to buttons; putting an existing key replaces the
         * earlier button.
         */
        protected Map buttons = new HashMap();

        public SidebarButtonController() {
        }

        public void put(String key, AbstractButton button) {
            buttons.put(key, button);
        }

        /* implements DataAccessEventListener */
        public void dataAccessCallback(DataAccessEvent dae) {
            // Listeners may be called from any thread, but Swing components must be touched on the
            // event dispatch thread, so events from other threads are queued with invokeLater and
            // run there in order.
            int eventType = dae.getType();
            // Handle asynchronous events on the Swing thread
            if (EventQueue.isDispatchThread()) {
                this.changeView(eventType);
            } else {
                SwingUtilities.invokeLater(new ChangeView(eventType));
            }
        }

        /**
         * Unknown keys are ignored. A button that is already selected is not clicked again, so its
         * action and card switch do not fire twice; otherwise doClick selects it within the group
         * and runs its action.
         */
        public void doClick(String buttonType) {
            AbstractButton button = (AbstractButton) buttons.get(buttonType);
            if (button != null) { // If the button is registered
                if (!button.isSelected()) // and it's not already showing
                {
                    button.doClick(); // select it
                }
            }
        }

        /**
         * Types other than 1001, 1002, 1003 and 1007 fall through the switch and change nothing.
         * Example: type 1003 calls doClick with the tasks key.
         */
        public void changeView(int viewType) {
            switch (viewType) {
                case 1001:
                    doClick(SHOW_DOCUMENTS_BUTTON);
                    break;
                case 1002:
                    doClick(SHOW_REMARKS_BUTTON);
                    break;
                case 1003:
                    doClick(SHOW_TASKS_BUTTON);
                    break;
                case 1007:
                    doClick(SHOW_PEOPLE_BUTTON);
                    break;
            }
        }

        /**
         * Switches the view on the Swing thread.
         */
        class ChangeView implements Runnable {

            /**
             * Event type captured when the event is queued and used by the deferred changeView
             * call.
             */
            int type;

            public ChangeView(int t) {
                type = t;
            }

            public void run() {
                changeView(type);
            }
        }
    }

    /**
     * Creates buttons that will swap cards in the sidebar's CardLayout
     * 
     * @param parent The container holding the cards
     * @param title The title (and cardlayout name)
     * @return The created tab button
     */
    protected AbstractButton createCardTab(Container parent, String title) {
        // Tabs join the same group as the toolbar buttons, and only the first member of an empty
        // group becomes selected: with no toolbar buttons added, the first tab made starts
        // selected and later ones do not.
        JToggleButton tab = new JToggleButton(title);
        tab.setFocusable(false);
        tabs.add(tab);
        if (tabs.getSelection() == null) {
            tabs.setSelected(tab.getModel(), true);
        }

        Font oldFont = tab.getFont();
        // Keeps the platform font family and style but fixes the size at 10 points.
        tab.setFont(new Font(oldFont.getName(), oldFont.getStyle(), 10));

        tab.addActionListener(new CardTabAction(parent, title));

        return tab;
    }

    /*
     * Action that will change cards
     *
     */
    class CardTabAction implements ActionListener {
        private String name;
        private Container parent;

        public CardTabAction(Container parent, String name) {
            this.name = name;
            this.parent = parent;
        }

        public void actionPerformed(ActionEvent e) {
            // CardLayout's show throws if parent does not use cards as its layout, and does
            // nothing if no card has this name.
            cards.show(parent, name);
        }
    }

    protected void addCardComponent(Container c, String title, Container container, JComponent addButton) {
        // The title becomes the card's constraint, so the tab or action that shows this card must
        // use the same title.
        c.add(title, this.createCardComponent(title, container, addButton));
    }

    protected JPanel createCardComponent(String title, Container container, JComponent addButton) {
        JPanel pane = new JPanel(new BorderLayout());
        JPanel titlePane = new JPanel(new BorderLayout());
        titlePane.setUI(new KBasicPanelUI() {
            // The gradient is not cyclic and spans the first 16 pixels; rows below that take the
            // bottom colour.
            GradientPaint paint = new GradientPaint(0, 0, ProjectSidebar.topColor, 0, 16, ProjectSidebar.bottomColor);

            public void paint(Graphics g, JComponent c) {
                Graphics2D g2d = (Graphics2D) g;
                g2d.setPaint(paint);
                // Replaces the default background fill; the label and the optional button paint on
                // top as children.
                g2d.fill(c.getBounds());
            }
        });
        // Draws a one-pixel line along the bottom edge only.
        titlePane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, KColor.COMPONENT_BORDER_COLOR));
        JLabel label = new JLabel(title, JLabel.CENTER);
        Font oldFont = label.getFont();
        label.setFont(new Font(oldFont.getName(), oldFont.getStyle(), 12));
        label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        titlePane.add(label, BorderLayout.CENTER);
        // With a null addButton the east region stays empty, so the label centres across the full
        // width.
        if (addButton != null) {
            titlePane.add(addButton, BorderLayout.EAST);
        }
        pane.add(container, BorderLayout.CENTER);
        pane.add(titlePane, BorderLayout.NORTH);

        return pane;
    }

    protected KScrollUp createDetailWindowScrollUp(KScrollUpSidebar su, String title, JComponent c, JComponent addButton) {

        // The scroll-up is created by su; the add button, if one is given, is attached on its
        // right.
        KScrollUp u = su.createScrollUp(c, title, "id");
        if (addButton != null) {
            u.addRightComponent(addButton);
        }

        return (u);
    }

    protected JButton createAddButton() {

        JButton addButton = new JButton(addIconPressed);
        addButton.setPressedIcon(addIconPressed);
        addButton.setRolloverIcon(addIconOver);
        addButton.setRolloverEnabled(true);
        addButton.setBorderPainted(false);
        addButton.setMargin(new Insets(0, 0, 0, 0));

        // The custom border takes precedence over the zero margin, leaving 3 pixels of space on
        // the right of the icon.
        addButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));

        addButton.setFocusable(false);
        // With no border painted and no opaque background, only the icon shows over the title bar
        // gradient.
        addButton.setOpaque(false);

        return (addButton);
    }

    /**
     * Builds a one-column Name model from fixed sample rows.
     */
    protected TableModel createTableModel() {

        Object[][] data = { { "Alex Sample" }, { "Pat Example" }, { "jordan@mail.example" }, { "casey@mail.example" },
                { "Robin Test" }, { "taylor@mail.example" } };

        Object[] columns = { "Name" };

        return (new DefaultTableModel(data, columns));
    }

    protected JScrollPane createDocumentScrollPaneView() {

        documentsView = new DocumentsView(inspectorWindowController);

        // The vertical bar always shows, so the width stays steady as rows come and go; horizontal
        // scrolling is turned off.
        JScrollPane documentViewScrollPane = new JScrollPane(documentsView, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JTableHeader documentViewTableHeader = documentsView.getTableHeader();
        // The width of 0 is a placeholder that the column header viewport stretches; the height
        // fixes the header at 15 pixels.
        documentViewTableHeader.setPreferredSize(new Dimension(0, 15));

        // In the column header view the header stays put while the rows scroll beneath it.
        documentViewScrollPane.setColumnHeaderView(documentViewTableHeader);

        // Clicking the empty viewport area clears the selection
        documentViewScrollPane.getViewport().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Clicks on the table go to the table, so this listener only receives clicks on
                // the empty viewport area below the rows.
                documentsView.getListSelectionGroup().clearSelection();
            }
        });

        addDocumentsButton = createAddButton();
        // A JButton starts enabled, so the button stays enabled until the first selection event
        // below arrives.
        addDocumentsButton.addActionListener(documentsView.getAddAction());

        documentsView.addPropertyChangeListener("canvasSelectionChanged", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                List selection = (List) e.getNewValue();
                // Enabled only when exactly one item is selected: selections of 0 or 2 items
                // disable it. The new value must be a non-null List or this line throws.
                addDocumentsButton.setEnabled(selection.size() == 1);
            }
        });

        return (documentViewScrollPane);
    }

    public JScrollPane createPeopleScrollPaneView() {

        // Replaces the view made in the constructor.
        peopleView = new PeopleView();
        JScrollPane rsp = new JScrollPane(peopleView, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        rsp.getViewport().setBackground(Color.white);
        // Taking the scroll pane and its bars out of focus traversal keeps keyboard focus on the
        // views themselves.
        rsp.setFocusable(false);
        rsp.getVerticalScrollBar().setFocusable(false);
        rsp.getHorizontalScrollBar().setFocusable(false);

        return rsp;
    }

    public JScrollPane createVersionsScrollPaneView() {

        versionsView = new VersionsView();
        // Unlike the people pane, the vertical bar appears only when the content is taller than
        // the viewport.
        JScrollPane rsp = new JScrollPane(versionsView, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        rsp.getViewport().setBackground(Color.white);
        rsp.setFocusable(false);
        rsp.getVerticalScrollBar().setFocusable(false);
        rsp.getHorizontalScrollBar().setFocusable(false);

        return rsp;
    }

}
