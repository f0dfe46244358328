/*
 * Toggles a small undecorated floating window that holds a given drawing toolbar. The window is
 * created lazily on first show and placed centered below a parent component, or where it was last
 * hidden. A custom title bar lets the user drag the window, and its close button shows only while
 * a close listener is set through setCloseAction. Each show or hide fires a "toolsWindowIsVisible"
 * property change, and a canvas-load listener enables the action only for some project types.
 * setParent must be called before the first show, because the dialog owner and its position come
 * from the parent.
 */
package com.caltavel.ui.actions;

import com.caltavel.CanvasLoader;
import com.caltavel.ProjectView;
import com.caltavel.event.CanvasLoadAdapter;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;

/**
 * Show the toolbar of drawing tools
 */
public class ShowDrawToolbarAction extends AbstractAction {

    private static transient Logger LOG = Logger.getLogger(ShowDrawToolbarAction.class);

    private JToolBar toolbar;
    private Component parent;
    private JDialog dialog;
    private JButton closeBtn;
    private ActionListener closeBtnActionListener;
    /**
     * Screen position at the last hide; once set, it replaces the computed position on every later
     * show.
     */
    private Point lastClosePoint;
    private ProjectView projectView;

    /**
     * Creates a new ShowDrawToolbarAction
     * 
     * @param text
     * @param icon
     */
    public ShowDrawToolbarAction(String text, Icon icon, JToolBar toolbar, ProjectView projectView) {
        super(text, icon);
        this.toolbar = toolbar;
        this.projectView = projectView;
        this.projectView.getCanvasView().getCanvasLoader().addCanvasLoadListener(new EnableController());
    }

    /**
     * Set the component to be the relative parent for positioning the tools
     * window.
     * 
     * @param parent
     */
    public void setParent(Component parent) {
        this.parent = parent;
    }

    protected Frame getParentFrame() {
        return (Frame) SwingUtilities.windowForComponent(parent);
    }

    /**
     * Implementation of ActionListener.actionPerformed() to toggle the display
     * of the toolbar
     */
    public void actionPerformed(ActionEvent e) {
        // A dialog that exists but is hidden is shown again rather than recreated.
        if (dialog == null || !toolsWindowIsVisible()) {
            showTools();
        } else {
            hideTools();
        }
    }

    /**
     * Determine if the toolbar is visible
     * 
     * @return
     */
    public boolean toolsWindowIsVisible() {
        if (dialog != null) {
            return dialog.isVisible();
        } else {
            return false;
        }
    }

    /**
     * Show the tools
     */
    public void showTools() {
        if (dialog == null) {
            createDialog();
        }

        // old is captured before showing; if the window was already visible, old and new are both
        // true and AbstractAction does not fire the event.
        Boolean old = new Boolean(toolsWindowIsVisible());
        dialog.setLocation(calculateDisplayLocation());
        dialog.show();

        firePropertyChange("toolsWindowIsVisible", old, new Boolean(true));
    }

    /**
     * Hide the tools
     */
    public void hideTools() {
        if (dialog != null) {
            Boolean old = new Boolean(toolsWindowIsVisible());
            // Remembering the position here makes the next show reopen the window where the user
            // left it.
            lastClosePoint = dialog.getLocation();
            dialog.hide();
            firePropertyChange("toolsWindowIsVisible", old, new Boolean(false));
        }
    }

    /**
     * May be called before the dialog exists; the stored listener is read when the button is
     * created and on each click, so a later change takes effect without rebuilding.
     */
    public void setCloseAction(ActionListener action) {
        closeBtnActionListener = action;
        if (closeBtn != null) {
            closeBtn.setVisible(action != null);
        }
    }

    protected void createDialog() {
        dialog = new JDialog(getParentFrame(), "");
        // The tool window cannot take keyboard focus, so clicking its tools leaves focus where it
        // was.
        dialog.setFocusableWindowState(false);

        JPanel pane = new JPanel(new BorderLayout());
        if (!Utilities.isMacOSX()) {
            pane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, KColor.COMPONENT_BORDER_COLOR));
        }
        dialog.setContentPane(pane);

        dialog.getContentPane().add(createTitleBar(), BorderLayout.NORTH);
        // Adding the toolbar moves it into this dialog, since a Swing component has only one
        // parent at a time.
        dialog.getContentPane().add(toolbar, BorderLayout.SOUTH);
        // setUndecorated must run before pack makes the dialog displayable, or Swing throws
        // IllegalComponentStateException.
        dialog.setUndecorated(true);
        dialog.pack();
    }

    protected Point calculateDisplayLocation() {
        if (lastClosePoint != null) {
            return lastClosePoint;
        }

        Point p = parent.getLocation();
        SwingUtilities.convertPointToScreen(p, parent);

        // p starts as the parent's location in its container, and convertPointToScreen adds the
        // parent's screen origin, so subtracting getY and getX leaves the parent's own screen
        // corner; a parent at screen (100, 200) that is 300 wide and 40 high, with a 400-wide
        // dialog, gives y = 240 and x = 100 - (400 - 300) / 2 = 50, just under the parent and
        // centered on it.
        p.y = p.y + parent.getHeight() - parent.getY();
        // dialog.getWidth is meaningful here only because showTools creates and packs the dialog
        // before asking for the location.
        p.x = p.x - parent.getX() - (dialog.getWidth() - parent.getWidth()) / 2;

        return p;
    }

    protected JPanel createTitleBar() {
        JPanel titlePane = new JPanel();
        titlePane.setLayout(new BorderLayout());
        titlePane.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        // We need an additional pane so that we can have a bg color
        JPanel outerPane = new JPanel(new BorderLayout());
        outerPane.putClientProperty("useMainWindowBackground", "true");
        outerPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, KColor.COMPONENT_BORDER_COLOR));
        outerPane.add(titlePane, BorderLayout.CENTER);

        createCloseButton();
        if (!Utilities.isMacOSX()) {
            titlePane.add(closeBtn, BorderLayout.EAST);
        } else {
            titlePane.add(closeBtn, BorderLayout.WEST);
        }

        titlePane.putClientProperty("useMainWindowBackground", "true");
        TitlePaneMouseAdapter adapter = new TitlePaneMouseAdapter();
        // One adapter receives press, release and drag events, because they share its recorded
        // click point.
        titlePane.addMouseListener(adapter);
        titlePane.addMouseMotionListener(adapter);

        return outerPane;
    }

    protected void createCloseButton() {
        closeBtn = new JButton(Resources.getInstance().getIconResource("windowcloseon.png"));
        closeBtn.setRolloverIcon(Resources.getInstance().getIconResource("windowcloseover.png"));
        closeBtn.setPressedIcon(Resources.getInstance().getIconResource("windowclosepress.png"));
        closeBtn.setOpaque(false);
        // Sized exactly to its icon, so the button adds no padding to the title bar.
        closeBtn.setPreferredSize(new Dimension(closeBtn.getIcon().getIconWidth(), closeBtn.getIcon().getIconHeight()));
        // The wrapper reads closeBtnActionListener at click time rather than capturing it, so
        // setCloseAction can replace it later.
        closeBtn.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (closeBtnActionListener != null) {
                    closeBtnActionListener.actionPerformed(e);
                }
            }
        });
        closeBtn.setVisible(closeBtnActionListener != null);
        closeBtn.setToolTipText("Closes the drawing toolbar");
    }

    /**
     * Class TitlePaneMouseAdapter is used to track movement of mouse events
     * from the title pane to allow the window to be dragged around.
     * 
     */
    class TitlePaneMouseAdapter extends MouseInputAdapter {
        /**
         * Press position in title-pane coordinates; null between a release and the next press.
         */
        private Point clickPoint;

        public void mousePressed(MouseEvent e) {
            clickPoint = e.getPoint();
        }

        public void mouseReleased(MouseEvent e) {
            clickPoint = null;
        }

        public void mouseDragged(MouseEvent e) {
            Point dragLocation = e.getPoint();
            Point dialogLocation = dialog.getLocation();
            // The pane moves with the dialog, so the pointer's offset from the press point is the
            // distance still to move; pressed at (10, 5) and dragged to (14, 3), the window moves
            // by (4, -2).
            Point delta = getDelta(dragLocation);
            dialog.setLocation(dialogLocation.x + delta.x, dialogLocation.y + delta.y);
        }

        public Point getDelta(Point dragLocation) {
            if (clickPoint == null) {
                // A drag with no recorded press moves nothing.
                return new Point();
            }
            return new Point(dragLocation.x - clickPoint.x, dragLocation.y - clickPoint.y);
        }
    }

    /**
     * Class EnableController listens to canvas loading to enable or disable
     * this action, based on the type of the loaded project
     */
    class EnableController extends CanvasLoadAdapter {
        public void loadStarted(CanvasLoadEvent e) {
            // The toolbar action stays disabled for the whole load.
            setEnabled(false);
        }

        public void loadFinished(CanvasLoadEvent e) {
            CanvasLoader loader = (CanvasLoader) e.getSource();
            // drawing tools are unavailable for project types 1007 and 1009
            setEnabled(loader.getProject().getType() != 1007 && loader.getProject().getType() != 1009);
        }
    }
}
