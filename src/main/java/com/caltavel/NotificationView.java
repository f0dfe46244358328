/*
 * Shows alert counters as badges and keeps one sortable table of alerts, stored in a PropertyList,
 * that every counter shares. Only the project counter is added to the panel. setNotifications must
 * run first: its property change gives every NotificationViewComponentController the alert
 * repository and data services, and registers an ApplicationNotificationEventController on the
 * repository. That listener sends most incoming alerts, usually after a user preference check, to
 * one controller, whose updateView filters by event type, appends the alert to the shared
 * TableView and adjusts its badge. Clicking a badge requests the alternative view, and
 * double-clicking a row or running an alert opener loads and selects the concepts named in the
 * alert's delivery properties.
 */
package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.controllers.DocumentController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.models.DocumentModel;
import com.caltavel.notifications.Alert;
import com.caltavel.notifications.AlertRepository;
import com.caltavel.notifications.NotificationDeliverer;
import com.caltavel.notifications.event.NotificationEvent;
import com.caltavel.notifications.event.NotificationEventListener;
import com.caltavel.ui.HorizontalFlowLayout;
import com.caltavel.ui.KSortableTable;
import com.caltavel.ui.swing.KTableCellIconRenderer;
import com.caltavel.ui.swing.Tools;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * A horizontal-flow panel whose components and table read the outer ds field, which stays null
 * until the notifications property has fired.
 */
public class NotificationView extends JPanel {



    private static transient Logger LOG = Logger.getLogger(NotificationView.class.getName());

    /**
     * Used as the name of the trigger concept that showAlternativeView fires events on.
     */
    static public String LOAD_ALTERNATIVE_VIEW_COMMAND = "Notifications";

    /**
     * Holds the trigger concept's ID once showAlternativeView has run and is null before that. It
     * is static, so the last instance to request the view sets it.
     */
    static public String LOAD_ALTERNATIVE_VIEW_ID;

    //////////////////////////////////////////////////////////
    /////////////////// EVENT TYPES //////////////////////////
    //////////////////////////////////////////////////////////
    // types of events that we need to listen //

    /// PROJECTS ////
    protected static final int[][] projectAlertEventTypes = {
            {101, 1001}, {101, 1008}, {101, 1007}, {318, 1001},
            {318, 1008}, {311, 1001}, {311, 1008}, {318, 1010}, {311, 1010}, {318, 1006}, {311, 1006}, {318, 1002},
            {311, 1002}, {305, 1001}, {305, 1008}, {103, 1001}, {103, 1008}, {102, 1001}, {102, 1008}, {106, 1001},
            {106, 1008}, {105, 1001}, {105, 1008}, {111, 1001}, {111, 1008}, {301, 1001}, {301, 1008}, {201, 1001},
            {201, 1008}, {201, 1007}, {203, 1001}, {203, 1008}, {202, 1001}, {202, 1008}, {206, 1001}, {206, 1008},
            {205, 1001}, {205, 1008}, {209, 1001}, {209, 1008}, {211, 1001}, {211, 1008}};

    /// DOCUMENTS ///
    protected static final int[][] documentAlertEventTypes = {{106, 1002}, {301, 1002}, {322, 1002}, {206, 1002}};

    /// TASK /////////

    /** events for Task view component */
    protected static final int[][] taskAlertEventTypes = {{105, 1005}, {301, 1005}, {302, 1005}, {205, 1005}};

    /// REMARK /////
    protected static final int[][] remarkAlertEventTypes = {{301, 1006}, {302, 1006}};

    /// TEMPLATES ///

    /** events for Template view component */
    protected static final int[][] templateAlertEventTypes = {{960, 960}};

    /**
     * Read in the constructor from the user PropertyList key
     * com.caltavel.notifications.display.size, or -1 when the key is unset. It is static, so each
     * new NotificationView overwrites it.
     */
    protected static int maxPopupMenuItems;

    /* MODELS */
    protected Notifications notifications;

    /* VIEWS */
    protected NotificationViewComponent projectNotificationView;
    /**
     * Each view is paired with the controller of the same prefix, and only projectNotificationView
     * is placed on the panel.
     */
    protected NotificationViewComponent documentNotificationView;
    protected NotificationViewComponent taskNotificationView;
    protected NotificationViewComponent remarkNotificationView;
    protected NotificationViewComponent templateNotificationView;

    /* CONTROLLERS */
    protected NotificationViewComponentController projectNotificationViewController;
    /**
     * Each controller is built in the constructor from its view, its event-type table and an
     * opener, except the template controller, which gets a null opener.
     */
    protected NotificationViewComponentController documentNotificationViewController;
    protected NotificationViewComponentController taskNotificationViewController;
    protected NotificationViewComponentController remarkNotificationViewController;
    protected NotificationViewComponentController templateNotificationViewController;

    /**
     * Copied from notifications in the property listener. showAlternativeView and the table's
     * double-click handler both dereference it.
     */
    protected DataServices ds;

    /**
     * Field initializers such as tableView and notificationLoadEventTriggerObject have already run
     * when this body starts, so each controller constructor can call tableView.setModel. The
     * repository and data services arrive later, when the notifications property fires.
     */
    public NotificationView() {
        setLayout(new HorizontalFlowLayout());
        putClientProperty("useMainWindowBackground", "true");

        Icon projectIcon = Resources.getInstance().getIconResource("flower19x19.png");
        projectNotificationView = new NotificationViewComponent(null, projectIcon);
        projectNotificationView.showStatusIcon(false);
        // The controller registers itself on the badge button, so clicking the badge requests the
        // alternative view.
        projectNotificationViewController = new NotificationViewComponentController(projectNotificationView, projectAlertEventTypes, new ProjectAlertOpener());

        Icon documentIcon = Resources.getInstance().getIconResource("filesoncolor.png");
        documentNotificationView = new NotificationViewComponent(null, documentIcon);
        documentNotificationView.showStatusIcon(false);
        documentNotificationViewController = new NotificationViewComponentController(documentNotificationView, documentAlertEventTypes, new DocumentAlertOpener());

        Icon taskIcon = Resources.getInstance().getIconResource("listoncolor.png");
        taskNotificationView = new NotificationViewComponent(null, taskIcon);
        taskNotificationView.showStatusIcon(false);
        taskNotificationViewController = new NotificationViewComponentController(taskNotificationView, taskAlertEventTypes, new TaskAlertOpener());

        Icon remarkIcon = Resources.getInstance().getIconResource("noteoncolor.png");
        remarkNotificationView = new NotificationViewComponent(null, remarkIcon);
        remarkNotificationView.showStatusIcon(false);
        remarkNotificationViewController = new NotificationViewComponentController(remarkNotificationView, remarkAlertEventTypes, new RemarkAlertOpener());

        // template view is not added to the panel and has no alert opener
        templateNotificationView = new NotificationViewComponent(null, projectIcon);
        templateNotificationView.showStatusIcon(false);
        templateNotificationViewController = new NotificationViewComponentController(templateNotificationView, templateAlertEventTypes, null);

        // PropertyChangeSupport skips the event when old and new values are equal and non-null.
        // Setting the same object again therefore does nothing, while each different object
        // registers one more ApplicationNotificationEventController.
        addPropertyChangeListener("notifications", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // Nothing here removes a listener that was added for an earlier Notifications
                // object.
                AlertRepository repository = notifications.getApplicationAlertRepository();
                repository.addNotificationEventListener(new ApplicationNotificationEventController());
                // Every controller receives the repository and data services. Alert
                // openers read data services from whichever controller sent the event.
                projectNotificationViewController.setAlertRepository(repository);
                documentNotificationViewController.setAlertRepository(repository);
                taskNotificationViewController.setAlertRepository(repository);
                remarkNotificationViewController.setAlertRepository(repository);
                templateNotificationViewController.setAlertRepository(repository);

                // ds is assigned once and then passed on, so the outer field and all five
                // controllers hold the same DataServices.
                ds = notifications.getDataServices();
                projectNotificationViewController.setDataServices(ds);
                documentNotificationViewController.setDataServices(ds);
                taskNotificationViewController.setDataServices(ds);
                remarkNotificationViewController.setDataServices(ds);
                templateNotificationViewController.setDataServices(ds);
            }

        });

        // A 15-pixel strut is placed ahead of the counter panel.
        add(Box.createHorizontalStrut(15));
        JPanel navigatorComponentsView = new JPanel();
        navigatorComponentsView.putClientProperty("useMainWindowBackground", "true");
        navigatorComponentsView.setLayout(new HorizontalFlowLayout());
        // The document, task, remark and template views are built and counted but not added
        // anywhere here.
        navigatorComponentsView.add(projectNotificationView);
        add(navigatorComponentsView);

        maxPopupMenuItems = PropertyList.forUser().get("com.caltavel.notifications.display.size", -1);
    }

    /**
     * Storing a new object triggers the listener set up in the constructor, which does all the
     * wiring. This must happen before any badge click or row double-click, because both of those
     * use ds.
     */
    public void setNotifications(Notifications notifications) {
        Notifications old = this.notifications;
        this.notifications = notifications;
        firePropertyChange("notifications", old, notifications);
    }

    /**
     * Notification View Component for a specific type of
     * ApplicationNotification. To be used in conjunction with
     * NotificationViewComponentController to react to Application events
     *
     */
    protected class NotificationViewComponent extends JPanel {
        protected JLabel statusIconHolder;
        protected StatusIcon statusIcon;
        protected JButton labelButton;
        /**
         * Translucent white (alpha 200), used whenever setStatusColor receives null.
         */
        protected Color defaultStatusColor = new Color(255, 255, 255, 200);
        /**
         * Never negative, because setEventCounter turns values below zero into 0.
         */
        protected int eventCounter;

        /**
         * Create an Alert View with the given label and icon
         */
        public NotificationViewComponent(String label, Icon icon) {
            setLayout(new BorderLayout());
            putClientProperty("useMainWindowBackground", "true");
            // Pads 10 pixels above and below, with no side padding.
            setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

            labelButton = new JButton();
            labelButton.setFocusable(false);
            // Derives a bold font from the button's own font family and size.
            labelButton.setFont(new Font(labelButton.getFont().getFamily(), Font.BOLD, labelButton.getFont().getSize()));
            // A null label becomes a single space, which trims to empty, so no badge is painted
            // until a count arrives.
            setLabel(label);
            if (icon != null) labelButton.setIcon(icon);

            labelButton.putClientProperty("Button.plainButton", "true");
            labelButton.setFocusable(false);
            labelButton.setHorizontalAlignment(SwingConstants.LEFT);
            labelButton.setVerticalAlignment(SwingConstants.CENTER);
            labelButton.setOpaque(false);
            labelButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                }

            });

            labelButton.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
            labelButton.setForeground(Color.WHITE);

            // The status dot starts in the default color, and every view built in this class hides
            // it with showStatusIcon(false).
            statusIcon = new StatusIcon(defaultStatusColor);
            statusIconHolder = new JLabel(statusIcon);
            statusIconHolder.setBorder(BorderFactory.createEmptyBorder());

            add(statusIconHolder, BorderLayout.WEST);
            add(labelButton, BorderLayout.CENTER);
        }

        /**
         * Any text that is non-empty after trimming makes paintComponent draw the green badge
         * behind the button.
         */
        public void setLabel(String label) {
            if (label != null) labelButton.setText(label);
            else labelButton.setText(" "); // if null set to space
        }

        public void setIcon(Icon icon) {
            labelButton.setIcon(icon);
        }

        public void addActionListener(ActionListener listener) {
            labelButton.addActionListener(listener);
        }

        /**
         * Null restores defaultStatusColor. The holder label is repainted so the new color shows
         * at once.
         */
        public void setStatusColor(Color color) {
            if (color == null) {
                statusIcon.setColor(defaultStatusColor);
            } else {
                statusIcon.setColor(color);
            }
            statusIconHolder.repaint();
        }

        public void showStatusIcon(boolean b) {
            statusIconHolder.setVisible(b);
        }

        /**
         * Keeps the button in step with the panel. updateView disables the view when the
         * repository empties and enables it again on the next added alert.
         */
        @Override
        public void setEnabled(boolean enabled) {
            labelButton.setEnabled(enabled);
            super.setEnabled(enabled);
        }

        ////////////////////////////////////////////////////////
        //////////////// Notification Event Counter ////////////
        ////////////////////////////////////////////////////////
        public void incrementEventCounter(int amount) {
            // Goes through setEventCounter, so clamping and the label update still apply; adding 1
            // to a count of 3 shows "4".
            setEventCounter(eventCounter + amount);
        }

        /**
         * Stores the amount, or 0 if it is negative, and writes the number into the button text.
         * Zero blanks the text to a space, so paintComponent skips the badge: setEventCounter(5)
         * shows "5" and setEventCounter(0) shows " ".
         */
        public void setEventCounter(int amount) {
            eventCounter = (amount < 0) ? 0 : amount;
            setLabel((amount != 0) ? String.valueOf(eventCounter) : null);
        }

        public void resetEventCounter() {
            setEventCounter(0);
        }

        public int eventCounterSize() {
            return eventCounter;
        }

        /**
         * The badge is filled with this green at alpha 175 and outlined with the same green fully
         * opaque.
         */
        Color nBadgeBgColor = new Color(98, 173, 57, 175);
        Color nBadgeBgLineColor = new Color(98, 173, 57);

        /**
         * Paints the badge over the panel background, using the button's bounds inside this panel.
         */
        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // draw a rounded green badge behind the label text
            if (labelButton.getText().trim().length() > 0) {
                final int x = labelButton.getX();
                final int y = labelButton.getY();
                // One pixel is taken off the width and height so the outline stroke stays inside
                // the button's area.
                final int w = labelButton.getWidth() - 1;
                final int h = labelButton.getHeight() - 1;
                Graphics2D g2d = Tools.setAntialiasOnGraphcis(g, true);

                g2d.setColor(nBadgeBgColor);
                // The arc width and height both equal h, so the ends are half circles. A 40x20
                // button gives a 39x19 pill with 19-pixel arcs.
                g2d.fillRoundRect(x, y, w, h, h, h);
                g2d.setColor(nBadgeBgLineColor);
                g2d.drawRoundRect(x, y, w, h, h, h);
                // Turns antialiasing off again on the same Graphics after the badge is drawn.
                Tools.setAntialiasOnGraphcis(g, false);
            }
        }
        ////////////////////////////////////////////////////////
    }

    ////////////////////////////////////////////////////////////////////
    /////////////////////// STATUS ICON ////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    protected class StatusIcon implements Icon {
        /**
         * The icon reports 11 by 10 pixels, and paintIcon subtracts one from the width, so the dot
         * is drawn 10 by 10.
         */
        private Dimension size = new Dimension(11, 10);
        private Color color;
        private Color strokeColor = Color.GRAY;

        public StatusIcon(Color color) {
            this.color = color;
        }

        @Override
        public int getIconWidth() {
            return size.width;
        }

        @Override
        public int getIconHeight() {
            return size.height;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        /**
         * Fills an oval in the current color at the given origin and then strokes it in gray.
         */
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            int w = getIconWidth() - 1;
            int h = getIconHeight();
            Graphics2D g2d = Tools.setAntialiasOnGraphcis(g, true);
            g2d.setColor(color);
            g2d.fillOval(x, y, w, h);
            g2d.setColor(strokeColor);
            g2d.drawOval(x, y, w, h);
        }
    }

    ////////////////////////////////////////////////////////////////////
    /////////////////////// CONTROLLER /////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    Concept notificationLoadEventTriggerObject = ConceptFactory.createConcept(1001, LOAD_ALTERNATIVE_VIEW_COMMAND, null);

    /**
     * Stores the trigger concept's ID in the static field, then fires a DataAccessEvent of type
     * 901 on that concept with show as a Boolean. It needs ds, which is null until
     * setNotifications has fired.
     */
    protected void showAlternativeView(boolean show) {
        LOAD_ALTERNATIVE_VIEW_ID = notificationLoadEventTriggerObject.getID();
        ds.getDataAccess().fireDataAccessEvent(new DataAccessEvent(ds.getDataAccess(), null, notificationLoadEventTriggerObject, 901, new Boolean(show), null, false));
    }

    /**
     * This class handles updating and retrieving appropriate information
     * necessary for a particular NotificationViewComponent
     *
     */
    protected class NotificationViewComponentController implements ActionListener {

        /**
         * Must be set before updateView handles a notification event of type 2, because that
         * branch reads isEmpty and size.
         */
        protected AlertRepository alertRepository;
        /**
         * This controller's copy of the data services. Alert openers fetch it through
         * getDataServices from whichever controller is the event source.
         */
        protected DataServices ds;
        protected NotificationViewComponent viewComponent;
        /**
         * An array of int pairs; updateView compares an alert's event type only with the first
         * element of each pair.
         */
        protected int[][] eventTypes;
        protected JPopupMenu popupMenu;
        /**
         * Receives the events built by MenuItemAction; it is null for the template controller.
         */
        protected NotificationDeliverer deliverer;
        protected JMenuItem emptyMenuItem;

        /**
         * Registers on the view's button, points the shared tableView at the stored alerts and
         * adds a selection listener that recounts unread alerts. All five controllers run this
         * against the one tableView, so the table ends up holding the list loaded by the last
         * controller built. Every counter is then computed from that same list.
         */
        public NotificationViewComponentController(NotificationViewComponent viewComponent, int[][] eventTypes, NotificationDeliverer deliverer) {
            this.viewComponent = viewComponent;
            this.viewComponent.addActionListener(this);
            this.eventTypes = eventTypes;
            this.deliverer = deliverer;
            this.popupMenu = new JPopupMenu();

            this.emptyMenuItem = new JMenuItem("   Empty   ");
            emptyMenuItem.setEnabled(false);

            tableView.setModel(loadNotifications());

            tableView.addSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Recounts only after the selection has settled, not while it is still
                    // changing.
                    if (!e.getValueIsAdjusting()) setCounter();

                }

            });

            // Sets the badge's starting unread count from the loaded list.
            setCounter();
        }

        /**
         * invokeLater runs the count after pending Swing events, including the table's own
         * selection listener that marks an alert read. Alerts with view state 0 are counted: for
         * three alerts with states 0, 1 and 0 the badge shows 2.
         */
        private void setCounter() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    List alerts = tableView.getModelData();
                    int numberOfAlertsUnread = 0;

                    for (int i = 0; i < alerts.size(); i++) {
                        Alert alert = (Alert) alerts.get(i);
                        if (alert.getViewState() == 0) numberOfAlertsUnread++;
                    }

                    viewComponent.setEventCounter(numberOfAlertsUnread);
                }
            });
        }

        /**
         * Reads the "alerts" entry of the com.caltavel.notifications PropertyList, with a new
         * empty ArrayList as the default. writeModelDataOut stores the table under the same key.
         */
        public ArrayList loadNotifications() {
            final PropertyList notifications = PropertyList.forObject("com.caltavel.notifications");
            return (ArrayList) notifications.getData("alerts", new ArrayList());
        }

        /**
         * Open the alternative view - implements
         * java.awt.event.ActionListener
         */
        public void actionPerformed(ActionEvent e) {
            // Any click on the badge requests the alternative view with show set to true; the
            // event itself is not read.
            showAlternativeView(true);
        }

        /**
         * Returns the input alerts unfiltered
         */
        protected List getAlertsForTypes(List list, int[][] types) {
            // Ignores the types and hands back the same list.
            return list;
        }

        /**
         * Setup this object with input AlertRepository
         *
         * @see #updateView(NotificationEvent)
         */
        public void setAlertRepository(AlertRepository alertRepository) {
            this.alertRepository = alertRepository;
        }

        /**
         * Setup dataservices
         */
        public void setDataServices(DataServices ds) {
            this.ds = ds;
        }

        public DataServices getDataServices() {
            return ds;
        }

        /**
         * Update all the GUI in this class when an input NotificationEvent has been detected
         */
        public void updateView(NotificationEvent e) {
            // This is the notification event's own kind, where 1 and 2 are handled below. It is
            // separate from the alert's event type, which is used for filtering.
            final int eventType = e.getEventType();
            boolean hasEventType = false;
            final Alert alert = ((Alert) e.getNotification());

            final int alertEventType = alert.getEventType();
            // Scans the first column in a linear pass. For the task controller, an alert of type
            // 302 matches {302, 1005}, while one of type 101 leads to the early return.
            for (int i = 0; i < eventTypes.length; i++) {
                if (alertEventType == eventTypes[i][0]) {
                    hasEventType = true;
                    break;
                }
            }
            if (!hasEventType) return;

            // Every matching alert is appended to the shared table and saved, whatever the
            // notification event type.
            tableView.addValue(alert);

            LOG.debug("Update Counter: " + (eventType == 1));
            // Type 1 enables a disabled view and adds one to its counter. The selection change
            // made by addValue can also schedule setCounter, which later replaces this number with
            // the unread total.
            if (eventType == 1) {
                if (!viewComponent.isEnabled()) viewComponent.setEnabled(true);
                viewComponent.incrementEventCounter(1);
            } else if (eventType == 2) {
                // The repository is set on every controller once the notifications property has
                // fired.
                if (alertRepository.isEmpty()) {
                    // An empty repository disables the badge and blanks its count.
                    viewComponent.setEnabled(false);
                    viewComponent.resetEventCounter();
                } else if (viewComponent.eventCounterSize() > alertRepository.size()) {
                    // Otherwise the count is capped at the repository size, so a counter of 7 with
                    // 4 alerts left becomes 4, and a lower counter is kept.
                    viewComponent.setEventCounter(alertRepository.size());
                }
            }

        }

        /**
         * Contains information about and listener for a particular menu item.
         */
        @SuppressWarnings("serial")
        class MenuItemAction extends AbstractAction {
            protected Alert alert;

            /**
             * Logs the delivery time and builds the menu label from the formatted time, the
             * subject, " - " and the sender.
             */
            public MenuItemAction(Alert alert) {
                this.alert = alert;

                LOG.info("DELIVERY TIME: " + alert.getDeliveryTime());
                setLabel(CustomDateFormat.getInstance().format(alert.getDeliveryTime()) + " " + alert.getSubject() + " - " + alert.getSender());
            }

            public void setLabel(String label) {
                putValue(Action.NAME, label);
            }

            public void setIcon(Icon icon) {
                putValue(Action.SMALL_ICON, icon);
            }

            public void actionPerformed(ActionEvent e) {
                // Wraps the alert in a NotificationEvent whose source is this controller.
                // ApplicationAlertOpener casts that source back to reach the controller's data
                // services.
                deliverer.deliverNotification(new NotificationEvent(NotificationViewComponentController.this, alert.getEventType(), alert));
            }

        }
    }

    /**
     * The shared first step of every opener: it copies the controller, data services, data access
     * and delivery properties out of the event into fields. Each subclass's deliverNotification
     * calls super and then reads those fields. They are overwritten on every delivery.
     */
    protected abstract class ApplicationAlertOpener implements NotificationDeliverer {
        protected NotificationViewComponentController controller;
        protected DataServices ds;
        protected DataAccess da;
        protected Alert alert;
        protected Object classObject;
        protected String sourceId, valueId;
        protected int eventGroupType;


        public void deliverNotification(NotificationEvent e) {

            // The source must be a NotificationViewComponentController, as MenuItemAction
            // supplies; any other source type fails this cast.
            controller = (NotificationViewComponentController) e.getSource();
            ds = controller.getDataServices();
            da = ds.getDataAccess();
            alert = (Alert) e.getNotification();
            // source-id and value-id name concepts; which role each plays depends on the class in
            // class-name, and each subclass decides that.
            sourceId = alert.getDeliveryProperty("source-id", null);
            valueId = alert.getDeliveryProperty("value-id", null);
            // Parsed from event-group-type with "0" as the default; a non-numeric value throws
            // NumberFormatException out of this method.
            eventGroupType = new Integer(alert.getDeliveryProperty("event-group-type", "0")).intValue();

            // The named class is instantiated through its no-argument constructor so that
            // subclasses can test it with instanceof. classObject is assigned only on success, so
            // a missing name or a failed instantiation leaves the value from the previous
            // delivery.
            String className = alert.getDeliveryProperty("class-name", null);
            if (className != null) {
                try {
                    Class myClass = Class.forName(className);
                    classObject = myClass.newInstance();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
            else System.out.println("---- CLASS NAME OF ALERT SOURCE ID IS NULL ----");
        }
    }

    /**
     * Loads the source concept, then selects the value concept and fires a follow-up event on the
     * source, chosen by the value's type.
     */
    protected class ProjectAlertOpener extends ApplicationAlertOpener {

        protected ProjectAlertOpener() {
            super();
        }

        // method, from interface
        public void deliverNotification(NotificationEvent e) {
            super.deliverNotification(e);

            if (classObject instanceof Concept) {
                Concept concept = da.select().concept(sourceId);
                if (concept != null) {
                    // The load event 901 is fired on the source concept before anything is
                    // selected.
                    da.fireDataAccessEvent(new DataAccessEvent(da, null, concept, 901, null, null, false));
                    final Concept value = da.select().concept(valueId);
                    LOG.info("--------- VALUE: " + value);
                    if (value != null) {
                        da.select().concept(value);
                        // A value of type 1002 leads to event 1001, 1005 to 1003 and 1006 to 1002,
                        // each fired on the source concept. Other value types get only the load
                        // and the selection.
                        if (value.getType() == 1002) da.fireDataAccessEvent(new DataAccessEvent(da, null, concept, 1001, null, null, false));
                        else if (value.getType() == 1005) da.fireDataAccessEvent(new DataAccessEvent(da, null, concept, 1003, null, null, false));
                        else if (value.getType() == 1006) da.fireDataAccessEvent(new DataAccessEvent(da, null, concept, 1002, null, null, false));
                    }
                }

            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////

    protected class DocumentAlertOpener extends ApplicationAlertOpener {

        /**
         * Created for the first document an alert resolves and reused for every later one, so its
         * DocumentModel is built from that first document and the ds held at that time.
         */
        private DocumentController dc;

        protected DocumentAlertOpener() {
            super();
        }

        public void deliverNotification(NotificationEvent e) {
            super.deliverNotification(e);

            System.out.println("DocumentAlertOpener called");

            // With a Document class name, source-id is the document; with any other Concept class,
            // value-id is. The Document test is checked first.
            Document doc = null;
            if (classObject instanceof Document) {
                doc = (Document) da.select().concept(sourceId);
            } else if (classObject instanceof Concept) {
                doc = (Document) da.select().concept(valueId);
            }

            if (doc != null) {
                if (dc == null) {
                    dc = new DocumentController(new DocumentModel(ds, doc));
                }

                // Only a file-path that exists on disk is opened as a version or draft; otherwise
                // nothing happens beyond the lookups.
                String path = alert.getDeliveryProperty("file-path", null);
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        dc.openVersionOrDraft(file);
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    protected class TaskAlertOpener extends ApplicationAlertOpener {

        protected TaskAlertOpener() {
            super();
        }

        // method, from interface
        public void deliverNotification(NotificationEvent e) {
            // Resolves a project and a task from the alert, loads the project with event 901, then
            // selects the task and fires event 1003 on the project.
            super.deliverNotification(e);

            Project project = null;
            Task task = null;

            System.out.println("Task Opener source class = " + classObject.getClass());

            // With a Task class name, source-id is the task and the project is found by walking
            // its locations. With a Project class name, source-id is the project and value-id is
            // the task.
            if (classObject instanceof Task) {
                task = (Task) da.select().concept(sourceId);
                project = getProjectAssociatedWithTask(task);
            } else if (classObject instanceof Project) {
                project = (Project) da.select().concept(sourceId);
                task = (Task) da.select().concept(valueId);
            }

            System.out.println("Task Opener project = " + project);
            System.out.println("Task Opener task = " + task);

            // Without a project nothing is loaded; a project without a task is loaded, but nothing
            // is selected.
            if (project != null) {
                // load the project
                da.fireDataAccessEvent(new DataAccessEvent(da, null, project, 901, null, null, false));
                if (task != null) {
                    da.select().concept(task);
                    da.fireDataAccessEvent(new DataAccessEvent(da, null, project, 1003, null, null, false));
                } else System.out.println("---- VALUE WAS NULL WILL NOT SELECT TASK PROJECT UPON LOAD ----");
            }
        }

        /**
         * Follows first locations upward. A parent of type 1001 or 1008 is returned as the
         * Project, a parent of type 1005 is treated as a Task and searched in turn, and any other
         * type gives null. For task A located in task B, which is located in a 1001 concept, the
         * walk goes from A to B and returns that concept. A null task, an empty location list or a
         * failed cast ends in the catch and returns null.
         */
        protected Project getProjectAssociatedWithTask(Task task) {
            try {
                final Concept parent = task.getLocations().get(0);

                if (parent.getType() == 1001 || parent.getType() == 1008) {
                    return (Project) parent;
                } else if (parent.getType() == 1005) {
                    return getProjectAssociatedWithTask((Task) parent);
                } else {
                    return null;
                }
            } catch (Exception x) {
            }
            return null; // if we are here we have an exception
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    protected class RemarkAlertOpener extends ApplicationAlertOpener {
        protected RemarkAlertOpener() {
            super();
        }

        /**
         * Finds a project and a remark from one of three alert shapes, loads the project with
         * event 901, then selects the remark and fires event 1002.
         */
        public void deliverNotification(NotificationEvent e) {
            super.deliverNotification(e);

            Remark remark = null;
            Project project = null;

            // With a Remark class name, source-id is the remark. Its first location is the
            // project, or for a location of type 1002, that location's own first location is.
            if (classObject instanceof Remark) {
                remark = (Remark) da.select().concept(sourceId);
                Concept concept = getFirstLocation(remark);
                if (concept.getType() == 1001 || concept.getType() == 1008) {
                    project = (Project) concept;
                } else if (concept.getType() == 1002) {
                    project = (Project) getFirstLocation(concept);
                } else {
                    // A remark located under any other type ends delivery with nothing loaded.
                    return;
                }
            } else if (classObject instanceof Project) {
                // With a Project class name, source-id is the project and value-id is the remark.
                project = (Project) da.select().concept(sourceId);
                remark = (Remark) da.select().concept(valueId);
            } else if (classObject instanceof Document) {
                // With a Document class name, value-id is the remark and the document's first
                // location is taken as the project.
                Document doc = (Document) da.select().concept(sourceId);
                remark = (Remark) da.select().concept(valueId);
                project = (Project) getFirstLocation(doc);
            }

            if (project != null) {
                da.fireDataAccessEvent(new DataAccessEvent(da, null, project, 901, null, null, false));
                if (remark != null) {
                    da.select().concept(remark);
                    da.fireDataAccessEvent(new DataAccessEvent(da, null, project, 1002, null, null, false));
                } else System.out.println("---- VALUE WAS NULL WILL NOT SELECT REMARK PROJECT UPON LOAD ----");
            }
        }

        /**
         * Returns the first entry of getLocations, or null on any exception, such as a null
         * concept or an empty list.
         */
        protected Concept getFirstLocation(Concept concept) {
            try {
                return concept.getLocations().get(0);
            } catch (Exception x) {
            }
            return null;
        }

    }

    ////////////////////////////////////////////////////////////
    /////////////////// APP NOTIFICATIONS //////////////////////
    ////////////////////////////////////////////////////////////
    protected class ApplicationNotificationEventController implements NotificationEventListener {
        /**
         * A separate logger for each instance, named after this class.
         */
        private Logger LOG = Logger.getLogger(ApplicationNotificationEventController.class.getName());

        public ApplicationNotificationEventController() {

        }

        /**
         * Dispatches on the alert's own event type. Most cases check a user Preferences boolean,
         * with a default, before forwarding the whole event. The receiving controller still
         * filters by its own table, so types forwarded here but missing from its first column,
         * such as 109 or 302 for the project controller, add nothing.
         */
        public void notificationEvent(NotificationEvent e) {
            LOG.info("notificationEvent: " + e);

            final Alert alert = ((Alert) e.getNotification());
            final int eventType = alert.getEventType();

            LOG.info("TYPE: " + DataUtilities.typeToString(eventType));

            final int changeType = new Integer(alert.getDeliveryProperty("type", "0")).intValue();

            switch (eventType) {
                // Cases 101 to 111 share the com.caltavel.alerts.add preference, which defaults to
                // true.
                case 101:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.add", true)) projectNotificationViewController.updateView(e);
                    break;
                case 102:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.add", true)) projectNotificationViewController.updateView(e);
                    break;
                case 103:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.add", true)) projectNotificationViewController.updateView(e);
                    break;
                case 105:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.add", true)) projectNotificationViewController.updateView(e);
                    break;
                case 106:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.add", true)) projectNotificationViewController.updateView(e);
                    break;
                case 109:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.add", true)) projectNotificationViewController.updateView(e);
                    break;
                case 111:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.add", true)) projectNotificationViewController.updateView(e);
                    break;
                // Cases 201 to 211 share the com.caltavel.alerts.remove preference, which defaults
                // to true.
                case 201:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.remove", true)) projectNotificationViewController.updateView(e);
                    break;
                case 202:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.remove", true)) projectNotificationViewController.updateView(e);
                    break;
                case 203:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.remove", true)) projectNotificationViewController.updateView(e);
                    break;
                case 205:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.remove", true)) projectNotificationViewController.updateView(e);
                    break;
                case 206:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.remove", true)) projectNotificationViewController.updateView(e);
                    break;
                case 209:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.remove", true)) projectNotificationViewController.updateView(e);
                    break;
                case 211:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.remove", true)) projectNotificationViewController.updateView(e);
                    break;
                // 301 has its own title preference and 302 uses the general change preference;
                // both default to true.
                case 301:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.change.title", true)) projectNotificationViewController.updateView(e);
                    break;
                case 302:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.change", true)) projectNotificationViewController.updateView(e);
                    break;
                // For 311, the value-id property names what changed. Five groups of keys map to
                // separate preferences that all default to false, and any other key is dropped.
                case 311:
                    try {
                        // Defaults to an empty string so the equals tests below never see null;
                        // the catch drops the event on any failure.
                        final String key = e.getNotification().getDeliveryProperty("value-id", "");
                        LOG.info("KEY: " + key);
                        if (key.equals("borderColor") || key.equals("fgColor") || key.equals("bgColor")) {
                            if (Preferences.forUser().getStore().get("com.caltavel.alerts.change.color", false)) projectNotificationViewController.updateView(e);
                        } else if (key.equals("alignment")) {
                            if (Preferences.forUser().getStore().get("com.caltavel.alerts.change.font.alignment", false)) projectNotificationViewController.updateView(e);
                        } else if (key.equals("italic") || key.equals("underline") || key.equals("bold") || key.equals("font")) {
                            if (Preferences.forUser().getStore().get("com.caltavel.alerts.change.font", false)) projectNotificationViewController.updateView(e);
                        } else if (key.equals("bounds")) {
                            if (Preferences.forUser().getStore().get("com.caltavel.alerts.change.size", false)) projectNotificationViewController.updateView(e);
                        } else if (key.equals("borderStroke")) {
                            if (Preferences.forUser().getStore().get("com.caltavel.alerts.change.border.stroke", false)) projectNotificationViewController.updateView(e);
                        }
                    } catch (Exception x) {
                    }
                    break;
                // 318 is gated by the position preference, which defaults to true.
                case 318:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.change.position", true)) projectNotificationViewController.updateView(e);
                    break;
                // 322 is sent to the document controller rather than the project one.
                case 322:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.change", true)) documentNotificationViewController.updateView(e);
                    break;
                // 960 is sent to the template controller and shares the position preference with
                // 318.
                case 960:
                    if (Preferences.forUser().getStore().get("com.caltavel.alerts.change.position", true)) templateNotificationViewController.updateView(e);
                    break;
                // Any other type, such as 305, reaches the project controller with no preference
                // check.
                default:
                    projectNotificationViewController.updateView(e);
            }

        }

    }


    //////////////////////////////////////////////////////////////
    ///////////////////// TABLE ALERTS ///////////////////////////
    //////////////////////////////////////////////////////////////
    TableView tableView = new TableView();

    /**
     * Returns the single alert table that all five controllers feed.
     */
    public JPanel getAlternativeView() {
        return tableView;
    }

    /**
     * Selects a concept from the Swing event queue, so the selection runs after the events already
     * queued when it was posted.
     */
    class ConceptSelector implements Runnable {

        private DataAccess da;
        private Concept conceptToSelect;

        public ConceptSelector(DataAccess da, Concept conceptToSelect) {
            this.da = da;
            this.conceptToSelect = conceptToSelect;
        }

        public void run() {
            LOG.info("------ conceptToSelect: " + conceptToSelect);
            da.select().concept(conceptToSelect);
        }
    }

    /**
     * Wraps the sortable alert table. Its Model shows the backing list newest first, and every
     * add, removal or read mark is written back to the PropertyList.
     */
    class TableView extends JPanel {
        private ViewTable table;
        private Model model = new Model();

        /**
         * A table that also supplies an Edit menu model holding Delete and Select All.
         */
        class ViewTable extends KSortableTable implements MenuBarControllerModel {

            private MenuBarModel menuBarModel;
            private AbstractAction deleteAction;
            private AbstractAction selectAllAction;

            public ViewTable(TableModel model) {
                super(model);
                buildMenuBarModel();
            }

            public AbstractAction getDeleteAction() {
                return deleteAction;
            }

            public void buildMenuBarModel() {
                menuBarModel = new MenuBarModel();
                MenuModel editModel = new MenuModel("Edit");

                // Delete passes the selected view rows to removeValues, which converts them to
                // model rows.
                deleteAction = new AbstractAction("Delete") {
                    public void actionPerformed(ActionEvent e) {
                        final int[] srows = ViewTable.this.getSelectedRows();
                        removeValues(srows);
                    }
                };

                selectAllAction = new AbstractAction("Select All") {
                    public void actionPerformed(ActionEvent e) {
                        table.selectAll();
                    }
                };

                // Delete starts disabled; any click or selection in the table enables it.
                deleteAction.setEnabled(false);
                editModel.addMenuItemAction(deleteAction);
                editModel.addMenuItemAction(selectAllAction);
                menuBarModel.addMenuModel(editModel);
            }

            public MenuBarModel getMenuBarModel() {
                return menuBarModel;
            }
        }

        public TableView() {
            table = new ViewTable(model);
            // Single-interval selection lets Delete act on one contiguous block. addValue and
            // removeValues switch to single selection briefly and then restore this mode.
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            setLayout(new BorderLayout());
            // Both scroll bars are always shown.
            add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.CENTER);

            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Any click enables Delete, including a click on empty space.
                    table.getDeleteAction().setEnabled(true);
                    final int clickcount = e.getClickCount();
                    // Even click counts (2, 4 and so on) act as a double-click; other counts only
                    // enable Delete.
                    if (clickcount % 2 == 0) {
                        // Uses the outer ds, so setNotifications must have fired before a
                        // double-click.
                        DataAccess da = ds.getDataAccess();

                        // rowAtPoint gives -1 below the last row. getValueAt then reads index
                        // size, throws and returns null, which ends the handler.
                        final int clickedrow = table.rowAtPoint(e.getPoint());
                        final Alert alert = (Alert) model.getValueAt(clickedrow, -1);
                        if (alert == null) return;
                        // source-id and location-id are looked up as concepts, and either lookup
                        // may return null.
                        String conceptid = alert.getDeliveryProperty("source-id", null);
                        Concept concept = da.select().concept(conceptid);
                        String locationid = alert.getDeliveryProperty("location-id", null);
                        Concept location = da.select().concept(locationid);


                        LOG.info("concept: " + concept);

                        // Without a source concept nothing is loaded.
                        if (concept == null) {
                            return;
                        }
                        // Without a location, the concept itself receives the 901 load event.
                        if (location != null) {
                            // load the location, then select the concept
                            da.fireDataAccessEvent(new DataAccessEvent(da, null, location, 901, null, null, false));
                            SwingUtilities.invokeLater(new ConceptSelector(da, concept));
                        } else {
                            da.fireDataAccessEvent(new DataAccessEvent(da, null, concept, 901, null, null, false));
                        }

                        // value-id names a concept to select after the load; a missing value stops
                        // here once the load has been fired.
                        String valueid = alert.getDeliveryProperty("value-id", null);
                        final Concept value = da.select().concept(valueid);

                        LOG.info("value: " + value);

                        if (value == null) {
                            return;
                        }

                        // Queued after the ConceptSelector for the source, so the value is
                        // selected after it.
                        SwingUtilities.invokeLater(new ConceptSelector(da, value));

                        // A value of type 1002 fires event 1001 on the value. Otherwise a source
                        // of type 1005 fires 1003 on the value, and a source of type 1006 queues
                        // one more selection of the source, which runs after the value's and
                        // leaves the source selected.
                        if (value.getType() == 1002) {
                            da.fireDataAccessEvent(new DataAccessEvent(da, null, value, 1001, null, null, false));
                        }
                        // TASK ALERT
                        else if (concept.getType() == 1005) {
                            da.fireDataAccessEvent(new DataAccessEvent(da, null, value, 1003, null, null, false));
                        }
                        else if (concept.getType() == 1006) {
                            SwingUtilities.invokeLater(new ConceptSelector(da, concept));
                        }
                    }
                }
            });

            // Selecting a row marks its alert read with view state 1 and refreshes that row so the
            // unread icon in column 0 disappears. It then saves the list and enables Delete.
            addSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        // The selected view row is converted to a model row before the lookup; a
                        // row the Model cannot map gives null and stops the handler.
                        final int selectedrow = table.getSelectedRowToModel();
                        final Alert alert = (Alert) model.getValueAt(selectedrow, -1);
                        if (alert == null) return;
                        alert.setViewState(1);
                        // The update is fired on the sorter for the view row, because the sorter
                        // sits between the model and the table.
                        table.getTableSorter().fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
                        writeModelDataOut();
                        table.getDeleteAction().setEnabled(true);
                    }

                }

            });

            // The icon column is small.
            table.getColumnModel().getColumn(0).setPreferredWidth(25);
            table.getColumnModel().getColumn(0).setMaxWidth(25);
            table.getColumnModel().getColumn(0).setMinWidth(25);
            // The Message column gets the most room, and the Sender and Received columns start at
            // 100 pixels.
            table.getColumnModel().getColumn(1).setPreferredWidth(300);
            table.getColumnModel().getColumn(1).setMinWidth(15);
            table.getColumnModel().getColumn(2).setPreferredWidth(100);
            table.getColumnModel().getColumn(2).setMinWidth(15);
            table.getColumnModel().getColumn(3).setPreferredWidth(100);
            table.getColumnModel().getColumn(3).setMinWidth(15);

            // Column 0 reports ImageIcon.class, so this renderer draws the unread LED.
            table.setDefaultRenderer(ImageIcon.class, new KTableCellIconRenderer());
        }

        /**
         * Controllers add their recount listeners here, on the same selection model that the
         * read-marking listener uses.
         */
        public void addSelectionListener(ListSelectionListener l) {
            table.getSelectionModel().addListSelectionListener(l);
        }

        /**
         * Replaces the backing list. setData fires a structure change, which can make the table
         * rebuild its columns, so the constructor's column widths are applied again.
         */
        public void setModel(List data) {
            model.setData(data);
            // The icon column is small.
            table.getColumnModel().getColumn(0).setPreferredWidth(25);
            table.getColumnModel().getColumn(0).setMaxWidth(25);
            table.getColumnModel().getColumn(0).setMinWidth(25);
            table.getColumnModel().getColumn(1).setPreferredWidth(300);
            table.getColumnModel().getColumn(1).setMinWidth(15);
            table.getColumnModel().getColumn(2).setPreferredWidth(100);
            table.getColumnModel().getColumn(2).setMinWidth(15);
            table.getColumnModel().getColumn(3).setPreferredWidth(100);
            table.getColumnModel().getColumn(3).setMinWidth(15);
        }

        public JTable getTable() {
            return table;
        }

        /**
         * Returns the Model's own list rather than a copy; setCounter and writeModelDataOut read
         * it directly.
         */
        public List getModelData() {
            return model.getData();
        }

        public void updateView() {
            model.updateView();
        }

        /**
         * Appends an alert, saves the list and moves the selection so the same alert stays
         * selected. The new alert is model row 0 because rows are newest first, and if its view
         * index is at or above the old selection, the selection moves down one. For example, with
         * row 2 selected and the new alert sorted to row 0, row 3 gets selected.
         */
        public void addValue(Object value) {
            /** remember the selected row index */
            final int firstSelectedRow = table.getSelectedRow();
            /** switch to single selection while adding rows */
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            /** add and save to notifications property list */
            model.addValue(value);
            // The save is deferred by invokeLater inside writeModelDataOut, so the selection steps
            // below run first.
            writeModelDataOut();

            /** view index of model row 0 */
            final int rowOfAddedValue = table.getTableSorter().viewIndex(0);
            /** if the added row is above the selection, move the selection down by one */
            final int selectRow = (firstSelectedRow < rowOfAddedValue) ? firstSelectedRow : firstSelectedRow + 1;

            /** reset the selection mode settings */
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            // With toggle true and extend false, changeSelection flips that row's selection, and
            // the selection listeners fire in response.
            table.changeSelection(selectRow, 0, true, false);
        }

        /**
         * Removes the given view rows, then selects the row above the old first selection, or row
         * 0; a selection at row 3 becomes row 2. Any exception is logged, not thrown.
         */
        public void removeValues(int[] rows) {
            // REMOVE A ROW AND SELECT THE ONE ABOVE
            try {
                /** remember the selected row index */
                int firstSelectedRow = table.getSelectedRow();
                /** convert the view rows to model indexes */
                final int[] _rows = table.convertSelectedRowsToModel(rows);
                /** switch to single selection before removing */
                table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // Rows are model indexes at this point, and the Model maps each one to its
                // position in the list.
                model.removeValueForRows(_rows);
                /** save changes to property list */
                writeModelDataOut();
                /** reset the selection mode settings */
                table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
                firstSelectedRow = (firstSelectedRow > 0) ? firstSelectedRow - 1 : 0;
                table.changeSelection(firstSelectedRow, 0, true, false);
            } catch (Exception e) {
                LOG.error("", e);
            }
        }

        /**
         * Saves the live list under "alerts", the key loadNotifications reads, on a later Swing
         * turn. Failures are only logged.
         */
        public void writeModelDataOut() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        final PropertyList notifications = PropertyList.forObject("com.caltavel.notifications");
                        notifications.putData("alerts", (ArrayList) getModelData());
                    } catch (Exception e) {
                        LOG.error("", e);
                    }
                }
            });
        }

        ////////////////////////////////////////////////////////////
        //////////////// DATA MODEL FOR ALERTS REPOSITORY //////////
        ////////////////////////////////////////////////////////////
        @SuppressWarnings("serial")
        class Model extends AbstractTableModel {

            // ArrayList<Alert>
            private List data;

            /**
             * Keeps the caller's list itself, so later additions and removals change that same
             * list.
             */
            public void setData(List data) {
                this.data = data;
                fireTableStructureChanged();
            }

            public List getData() {
                return data;
            }

            public void updateView() {
                fireTableDataChanged();
            }

            /**
             * Appends to the end of the list, which getValueAt shows as row 0.
             */
            public void addValue(Object value) {
                data.add(value);
                updateView();
            }

            /**
             * Deletes the list entry for one row, using the same reversed mapping as getValueAt.
             */
            public void removeValueForRow(int row) {
                data.remove(data.size() - row - 1);
                fireTableRowsDeleted(1, 1);
            }

            /**
             * Removes several rows in one call. The first and last entries are read before
             * sorting, and the ascending sort then walks list indexes from high to low, so earlier
             * removals do not shift later ones. With five alerts and rows {1, 2}, size is 4, so
             * index 3 and then index 2 are removed.
             */
            public void removeValueForRows(final int[] rows) {
                final int firstRowDeleted = rows[0];
                final int lastRowDeleted = rows[rows.length - 1];

                final int size = data.size() - 1;
                Arrays.sort(rows);

                for (int i = 0; i < rows.length; i++) {
                    try {
                        int row = rows[i];
                        // A failed removal is logged and the loop goes on to the next row.
                        data.remove(size - row);
                    } catch (Exception e) {
                        LOG.error("", e);
                    }
                }

                // Notifies listeners with the range that was read before sorting.
                fireTableRowsDeleted(firstRowDeleted, lastRowDeleted);
            }

            public int getColumnCount() {
                return 4;
            }

            /**
             * Column 0 is typed ImageIcon so the icon renderer applies; the other columns are
             * plain Objects.
             */
            public Class getColumnClass(int columnIndex) {
                switch (columnIndex) {
                    case 0:
                        return ImageIcon.class;
                    default:
                        return Object.class;
                }
            }

            public String getColumnName(int columnIndex) {
                switch (columnIndex) {
                    case 0:
                        return "";
                    case 1:
                        return "Message";
                    case 2:
                        return "Sender";
                    case 3:
                        return "Received";
                    default:
                        return "";
                }
            }

            /**
             * A null list, before setData has run, gives an empty table.
             */
            public int getRowCount() {
                if (data == null) return 0;
                return data.size();
            }

            /**
             * One shared LED icon, shown in column 0 for unread alerts.
             */
            ImageIcon icon = Resources.getInstance().getIconResource("led.png");

            /**
             * Rows run in reverse against the list: with five alerts, row 0 reads index 4 and row
             * 4 reads index 0. Column -1 returns the Alert itself for the listeners, and column 0
             * is null once the alert has been read. Any exception, including a row out of range,
             * yields null.
             */
            public Object getValueAt(int rowIndex, int columnIndex) {
                try {
                    final Alert alert = (Alert) data.get(data.size() - rowIndex - 1);
                    switch (columnIndex) {
                        case -1:
                            return alert; // column -1 returns the alert itself
                        case 0:
                            return (alert.getViewState() == 1) ? null : icon;
                        case 1:
                            return alert.getMessage();
                        case 2:
                            return alert.getSender();
                        case 3:
                            return CustomDateFormat.getInstance().format(alert.getDeliveryTime());
                        default:
                            return "";
                    }
                } catch (Exception e) {
                    return null;
                }
            }

        }
    }
}
