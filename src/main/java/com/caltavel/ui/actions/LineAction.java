package com.caltavel.ui.actions;

import com.caltavel.ui.KCanvas;
import com.caltavel.ui.KLineInputEventHandler;
import com.caltavel.ui.util.Resources;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Adds line to canvas.
 */
public class LineAction extends AbstractAction {
    /* Line type */
    public static final String PROPERTY_LINE_TYPE_BASIC = "basic";
    /**
     * These constants are the action commands handed to the line event handler through
     * setActionCommand.
     */
    public static final String PROPERTY_LINE_TYPE_DEPENDENCY = "dependency";

    /* The drawing cursor */
    private Cursor lineCursor;

    /* Canvas associated with this canvas action */
    private KCanvas canvas;

    /* Popup AbstractActions associated with this canvas action */
    private AbstractAction[] actions;

    /* Event handler used for drawing lines */
    private KLineInputEventHandler eventHandler;

    /* The current line type */
    private String lineType;

    /* Popup contains Popup actions */
    private JPopupMenu popup;

    /**
     * Adds a line to canvas.
     *
     * @param text button text
     * @param icon button icon
     * @param canvas canvas
     * @param handler line event handler
     */
    public LineAction(String text, Icon icon, KCanvas canvas, KLineInputEventHandler handler) {
        super(text, icon);

        // Get line drawing cursor
        lineCursor = CustomCursor.createCustomCursor("line_cursor.gif");

        this.canvas = canvas;
        this.eventHandler = handler;

        // Create actions for popup menu
        initActions();
    }

    /**
     * Creates an array of <code>AbstractAction</code>, each one of which
     * when executed will draw the line of the specified type.
     */
    protected void initActions() {
        // Index 0 is the dependency line and index 1 is the basic line. getAction and the popup
        // order both rely on this layout.
        actions = new AbstractAction[2];

        // Dependency line
        actions[0] =
            new MenuItemAction("",
                Resources.getInstance().getIconResource("arrowoncolortoolbar.png"), 
                PROPERTY_LINE_TYPE_DEPENDENCY);

        // Basic line
        actions[1] =
            new MenuItemAction("", 
                Resources.getInstance().getIconResource("lineoncolortoolbar.png"),
                PROPERTY_LINE_TYPE_BASIC);
    }

    /**
     * Returns a popup menu with menu items for each action.
     * 
     * @return a <code>JPopupMenu</code> with the actions created by 
     * <code>initActions()</code> as <code>JCheckBoxMenuItem</code> menu items.
     */
    public JPopupMenu getPopupMenu() {
        // The popup is built once and then reused, so repeated calls return the same items.
        if (popup == null) {
            popup = new JPopupMenu();

            JMenuItem menuItem1 = new JCheckBoxMenuItem(actions[0]);
            JMenuItem menuItem2 = new JCheckBoxMenuItem(actions[1]);
            popup.add(menuItem1);
            popup.add(menuItem2);
        }

        return popup;
    }

    /**
     * Returns the current line type.
     * @return the current line type or null
     */
    public String getLineType() {
        return lineType;
    }

    /**
     * Returns the actions for the different line types.
     * @return the actions for the different line types.
     */
    public AbstractAction[] getActions() {
        return actions;
    }

    /**
     * Get the specified action.
     * @param index action to get
     */
    public AbstractAction getAction(int index) {
        // index must be 0 or 1, or the array access throws.
        return actions[index];
    }

    /**
     * Start the default action.
     */
    public void startAction() {
        // The null event is never read by actionPerformed.
        actionPerformed(null);
    }

    /**
     * Sets the current action.
     *
     * @param cmd command
     */
    public void setActionCommand(String cmd) {
        lineType = cmd;
        // The field and the handler are updated together, so getLineType always matches what is
        // being drawn.
        eventHandler.setLineType(cmd);
    }

    /**
     * @param icon The icon to set.
     */
    public void setIcon(Icon icon) {
        // This changes the icon of the outer action, so its buttons show the last chosen line
        // type.
        putValue(SMALL_ICON, icon);
    }

    /**
     * Implementation of <code>ActionListener</code>.
     *
     * @param e event
     */
    public void actionPerformed(ActionEvent e) {
        // Remove select handler and other event handlers
        canvas.getSelectionHandler().unselectAll();
        // The selection is cleared first. After that, every listener is removed so that only the
        // line handler receives input.
        canvas.removeAllInputEventListener();

        // Add line input event handler
        canvas.addInputEventListener(eventHandler);

        // Set cursor
        canvas.setCursor(lineCursor);
    }

    /**
     * Special <code>AbstractAction</code> subclass used for popup menus.
     */
    class MenuItemAction extends AbstractAction {
        /**
         * This is the line type this menu item selects, one of the PROPERTY_LINE_TYPE constants.
         */
        private String actionCommand;

        /**
         * Create an <code>AbstractAction</code> that has a name, icon and action command.
         * @param text the name of the action.
         * @param icon the icon of the action (can be null).
         * @param actionCommand the action command of the action.
         */
        public MenuItemAction(String text, Icon icon, String actionCommand) {
            super(text, icon);
            this.actionCommand = actionCommand;
        }

        /**
         * Implementation of <code>ActionListener</code>.
         *
         * @param e event
         */
        public void actionPerformed(ActionEvent e) {
            // set icon
            setIcon((Icon) getValue(SMALL_ICON));

            // set action command and start
            if (e != null) {
                // A null event only copies the icon, without entering drawing mode.
                setActionCommand(actionCommand);
                startAction();
            }
        }
    }
}
