/*
 * Extends Piccolo's selection event handler for the layer of a KCanvas. It decides which nodes can
 * be selected and dragged, adds and removes bounds handles on selected components, and answers
 * Delete, Backspace and Ctrl+A. When a drag starts it records each selected node's starting
 * offset; during the drag it can snap the moved nodes to a grid, and it hands the selection to a
 * Swing TransferHandler once the pointer enters the configured edge insets. The recorded start
 * offsets are shared by drag and exportSelectionAsDrag, which both pair entry i with selection
 * element i. Hovering draws outlines through Outliner and posts mouse-over notifications on the
 * default PNotificationCenter.
 */
package com.caltavel.ui;

import com.caltavel.ui.outliner.Outliner;

import edu.umd.cs.piccolo.PCamera;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.util.PDimension;
import edu.umd.cs.piccolox.event.PNotificationCenter;
import edu.umd.cs.piccolox.event.PSelectionEventHandler;
import edu.umd.cs.piccolox.handles.PBoundsHandle;
import edu.umd.cs.piccolox.util.PBoundsLocator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public class KSelectionHandler extends PSelectionEventHandler {

    private static transient Logger LOG = Logger.getLogger(KSelectionHandler.class);

    /**
     * Notification name posted by postMouseOverChanged. The notification object is the hovered
     * KComposite, or null when outlines are cleared.
     */
    public final static String MOUSE_OVER_CHANGE_NOTIFICATION = "MOUSE_OVER_CHANGE_NOTIFICATION";

    private KCanvas canvas;
    private KCanvasEventHandler canvasEventHandler;
    /**
     * Offsets of the selected nodes captured in startDrag, in the order the selection iterates.
     * Drag snapping and the restore after an export read entry i as the start of selection element
     * i.
     */
    private ArrayList nodeStartPositions;
    /**
     * Grid cell size used for snapping, kept equal to the grid layer's spacing by setGridSpacing.
     * The snapping arithmetic takes a remainder by it, so it must not be zero while snapping is
     * on.
     */
    private int gridSpacing;
    private boolean snapToGrid;
    /**
     * True from startDrag until endDrag. It is exposed through isAjusting.
     */
    private boolean isAjusting;
    private TransferHandler transferHandler;
    /**
     * Distances from each canvas edge that count as leaving the canvas. They are all zero by
     * default, so with no insets set a hand-off needs the pointer beyond an edge.
     */
    private Insets dragInsets;
    private Timer canvasTransferTimer;
    private Timer selectionTransferTimer;
    /**
     * Offset of the press point from the upper-left corner of the selection's bounds. startDrag
     * sets it, and it is published as the canvas's cursorLocation client property when the
     * selection is exported.
     */
    Point2D distanceFromUpperLeft;

    public KSelectionHandler(KCanvas canvas) {
        // The layer serves as both the marquee parent and the selectable parent, so the base
        // handler treats the layer's children as the selectable nodes.
        super(canvas.getLayer(), canvas.getLayer());
        nodeStartPositions = new ArrayList();
        gridSpacing = 10;
        snapToGrid = false;
        dragInsets = new Insets(0,0,0,0);
        this.canvas = canvas;
        setMarqueePaint(new Color(160, 190, 230));
        setMarqueePaintTransparency(0.4f);
        // Piccolo 1.2 has no marquee stroke settings: it draws its own dashed outline.
        // Takes keyboard focus so that keyPressed receives Delete, Backspace and Ctrl+A.
        canvas.getRoot().getDefaultInputManager().setKeyboardFocus(this);
    }

    public KCanvas getCanvas() {
        return canvas;
    }

    public boolean isAjusting() {
        return isAjusting;
    }

    /**
     * sets the TransferHandler to control cross-canvas drags
     * @param transferHandler
     */
    public void setTransferHandler(TransferHandler transferHandler) {
        this.transferHandler = transferHandler;
    }

    /**
     * returns the TransferHandler that handles cross-canvas drags-
     * @return
     */
    public TransferHandler getTransferHandler() {
        return transferHandler;
    }

    /**
     * sets the number of pixels from the top, left, bottom and the right to be used
     * to generate drag events that begin cross-canvas drag
     * @param top
     * @param left
     * @param bottom
     * @param right
     */
    public void setDragInsets(int top, int left, int bottom, int right) {
        dragInsets.top = top;
        dragInsets.left = left;
        dragInsets.bottom = bottom;
        dragInsets.right = right;
    }

    /**
     * This method will be called by PSelectionEventHandler when a node is
     * selected. It adds bounds handles to nodes that are components.
     * @param node
     */
    public void decorateSelectedNode(PNode node) {
        // Only KComponent nodes get handles. undecorateSelectedNode, in contrast, calls the
        // removal for every node whatever its type.
        if (node instanceof KComponent) {
            com.caltavel.ui.KBoundsHandle.addBoundsHandlesTo(node);
        }
    }

    /**
     * This method will be called by PSelectionEventHandler when a node is
     * unselected. It removes the bounds handles from the decorated node.
     * @param node
     */
    public void undecorateSelectedNode(PNode node) {
        com.caltavel.ui.KBoundsHandle.removeBoundsHandlesFrom(node);
    }

    /**
     * Return true if the given node should respond to selection.  This method does not
     * consider the current selection set.
     */
    protected boolean isSelectable(PNode node) {
        // A KComponent must pass both the base test and its own isSelectable flag. Any other node
        // keeps the base result.
        boolean selectable = super.isSelectable(node);
        if (selectable && node instanceof KComponent) {
            KComponent c = (KComponent)node;
            return c.isSelectable();
        }
        return selectable;
    }

    public void keyPressed(PInputEvent e) {
        int c = e.getKeyCode();
        // Delete and Backspace both remove the selection, Ctrl+A selects all, and other keys are
        // ignored.
        if (c == KeyEvent.VK_DELETE || c == KeyEvent.VK_BACK_SPACE) {
            deleteSelectedNodes();
        } else if (c == KeyEvent.VK_A && e.isControlDown()) {
            selectAll();
        }
    }

    public void selectAll() {
        boolean changes = false;
        // Walks the layer and all its descendants, but only KComposite nodes are offered to
        // internalSelect. The change notification is posted once, and only if at least one node
        // was newly added.
        Iterator it = canvas.getLayer().getAllNodes().iterator();
        while (it.hasNext()) {
            PNode p = (PNode)it.next();
            if (p instanceof KComposite) {
                changes |= internalSelect(p);
            }
        }
        if (changes) {
            postSelectionChanged();
        }
    }

    /**
     * Perform any node initialization for the given node before it is added to
     * the current selection. Returns true if this node is successfully added.
     * @param p
     * @return
     */
    protected boolean internalSelect(PNode p) {
        // Outside marquee selection the node is raised above its siblings so the selected node
        // paints on top.
        if (!isMarqueeSelection(null)) {
            p.moveToFront();
        }

        // Composites other than lines whose styled text is empty are refused, so empty text shapes
        // never join the selection and selectAll passes over them.
        if (!(p instanceof KLine) && p instanceof KComposite) {
            if (((KComposite)p).getStyledText().getDocument().getLength() == 0)
                return false;
        }
        if (p instanceof KComponent) {
            KComponent c = (KComponent)p;
            // The component's selected flag is set before the duplicate check. Re-selecting a node
            // that is already selected refreshes the flag but returns false, so selectAll over a
            // full selection posts nothing.
            c.setSelected(true);
        }
        if (isSelected(p)) {
            return false;
        }
        super.select(p);
        return true;
    }

    /**
     * Cleans up the given node that is about to be removed from the current
     * selection. Returns true if this node is successfully removed.
     * @param p
     * @return
     */
    protected boolean internalUnselect(PNode p) {
        // The flag is cleared even for a node that is not in the selection. The return value only
        // reports whether the node was actually removed.
        if (p instanceof KComponent) {
            KComponent c = (KComponent)p;
            c.setSelected(false);
        }
        if (!isSelected(p)) {
            return false;
        }
        super.unselect(p);
        return true;
    }

    // Piccolo 1.2 keeps internalSelect, internalUnselect and postSelectionChanged private: its
    // public select and unselect methods are routed through this class's versions, and the base
    // class records each change and posts its notification (silentUnselectAll can't hush that).
    public void select(PNode node) {
        internalSelect(node);
    }

    public void select(java.util.Collection items) {
        // The loop runs over a copy, so it is unaffected if selecting changes the collection it
        // was given.
        for (Iterator it = new ArrayList(items).iterator(); it.hasNext();) {
            internalSelect((PNode) it.next());
        }
    }

    public void unselect(PNode node) {
        internalUnselect(node);
    }

    public void unselect(java.util.Collection items) {
        for (Iterator it = new ArrayList(items).iterator(); it.hasNext();) {
            internalUnselect((PNode) it.next());
        }
    }

    /**
     * Removes all currently selected nodes from the canvas.
     */
    public void deleteSelectedNodes() {
        // Nodes are detached while the selection still lists them; only afterwards is the
        // selection cleared with unselectAll.
        Iterator it = getSelection().iterator();
        while(it.hasNext()) {
            PNode n = (PNode)it.next();
            n.removeFromParent();
        }
        unselectAll();
    }

    /**
     * Does nothing on drag activity steps.
     */
    protected void dragActivityStep(PInputEvent pie) {

    }

    /**
     * Return true if the given node should be dragable.  This method does not
     * consider the current selection set.
     */
    protected boolean isDragable(PNode node) {
        // A null node is never draggable. A KComponent follows its own isDragable flag, and any
        // other node is draggable.
        if (node != null) {
            if (node instanceof KComponent) {
                KComponent c = (KComponent)node;
                return c.isDragable();
            }
            return true;
        }
        return false;
    }

    /**
     * Drag all the selected figures.
     * @param e
     */
    protected void dragStandardSelection(PInputEvent e) {
        PDimension d = e.getCanvasDelta();
        // The canvas movement is converted into view coordinates, so the move follows the camera's
        // scale and translation.
        e.getTopCamera().localToView(d);
        PDimension gDist = new PDimension();

        Iterator selectionEn = getSelection().iterator();
        while (selectionEn.hasNext()) {
            PNode node = (PNode)selectionEn.next();
            if (isDragable(node)) {
                if (node != null) {
                    gDist.setSize(d);
                    // A node without a parent is only logged and stays where it is.
                    if (node.getParent() != null) {
                        node.getParent().globalToLocal(d);
                        node.offset(d.getWidth(), d.getHeight());
                    } else {
                        LOG.info("Parent is null [child="+ node +"]");
                    }
                } else {
                    LOG.info("Node is null");
                }
            }
        }
    }

    protected void endDrag(PInputEvent e) {
        // The adjusting flag drops before the base handler finishes the drag.
        isAjusting = false;
        stopTransferHandlerTimer();
        super.endDrag(e);
    }

    protected void startDrag(PInputEvent event) {
        // The flag is raised before the base startDrag runs, so anything reacting to the start of
        // the drag already sees isAjusting as true.
        isAjusting = true;
        super.startDrag(event);
        if (event.getPickedNode() instanceof PCamera) {

        }

        // Start offsets are recorded afresh on every drag, and each node is raised to the front as
        // its offset is taken.
        nodeStartPositions.clear();
        Iterator it = getSelection().iterator();
        Point2D p=null;
        Point2D offset = null;
        while (it.hasNext()) {
            PNode n = (PNode)it.next();
            if (n != null) {
                n.moveToFront();
                nodeStartPositions.add(n.getOffset());
                offset = cameraToView(event, n.getFullBounds().getOrigin());
                // The selection's upper-left corner is the minimum x and the minimum y over every
                // node's full-bounds origin in view coordinates. For example, origins (40,10) and
                // (20,30) give (20,10).
                if (p == null)
                    p = offset;
                else
                    p.setLocation(Math.min(p.getX(), offset.getX()), Math.min(p.getY(), offset.getY()));
            }
        }
        //p now has the upper left corner of the bounds of the selection

        if (p != null) {
            Point2D cp = event.getCanvasPosition();
            // Press point minus that corner. A press at (50,25) with the corner at (20,10) gives
            // (30,15), which then goes through cameraToView.
            distanceFromUpperLeft = new Point2D.Double(cp.getX()-p.getX(), cp.getY()-p.getY());
            distanceFromUpperLeft = cameraToView(event, distanceFromUpperLeft);
        }
    }

    protected Point2D cameraToView(PInputEvent event, Point2D point) {
        Point2D r = point;
        // canvasToLocal transforms the given point object itself, so the caller's point changes as
        // well as the returned one.
        event.getPath().canvasToLocal(r, event.getCamera());
        return event.getCamera().localToView(r);
    }

    protected void drag(PInputEvent event) {
        stopTransferHandlerTimer();

        PNode pickedNode = event.getPath().getPickedNode();
        // Dragging on a KComponent that refuses dragging stops here, before the base handler moves
        // anything or a hand-off is checked.
        if (pickedNode instanceof KComponent) {
            KComponent component = (KComponent) pickedNode;
            if (! component.isDragable()) {
                return;
            }
        }
        super.drag(event);
        // With snapping on, the base move is replaced. Positions are recomputed from the recorded
        // start offsets and the total pointer travel since the press, so rounding does not build
        // up across drag events.
        if (!isMarqueeSelection(event) && snapToGrid) {
            // The press point is cloned before conversion, so the base handler's stored press
            // point is left unchanged.
            Point2D start = canvas.getCamera().localToView((Point2D)(getMousePressedCanvasPoint().clone()));
            Point2D current = event.getPositionRelativeTo(canvas.getLayer());
            Point2D dest = new Point2D.Double();
            ArrayList nodes = (ArrayList)getSelection();
            int deltaX, deltaY;
            if (nodes.size() == 1) {
                PNode n = (PNode)nodes.get(0);
                Point2D p = (Point2D)nodeStartPositions.get(0);
                dest.setLocation((int)p.getX() + (int)(current.getX() - start.getX()), (int)p.getY() + (int)(current.getY() - start.getY()));
                // Rounds down to a grid line, adding the node's own bounds x and y so that its
                // drawn edge, not just its offset, lands on the grid.
                dest.setLocation(dest.getX() - ((dest.getX() + n.getX()) % gridSpacing), dest.getY() - ((dest.getY() + n.getY()) % gridSpacing));
                // Distances to the grid lines on either side. With spacing 10, a start x of 33 and
                // a move of 14, the raw x is 47 and the rounded x is 40, so west is 7 and east is
                // 3.
                int closestGridXWest = Math.abs(((int)p.getX() + (int)(current.getX() - (int)start.getX()))-((int)dest.getX()));
                int closestGridXEast = Math.abs(closestGridXWest - gridSpacing);
                int closestGridYNorth = Math.abs(((int)p.getY() + (int)(current.getY() - (int)start.getY()))-((int)dest.getY()));
                int closestGridYSouth = Math.abs(closestGridYNorth - gridSpacing);
                // Moves to the next line only when it is strictly closer. In the example above 7 >
                // 3, so x becomes 50; a tie keeps the lower line.
                if (closestGridXWest > closestGridXEast) dest.setLocation(dest.getX() + gridSpacing, dest.getY());
                if (closestGridYNorth > closestGridYSouth) dest.setLocation(dest.getX(), dest.getY() + gridSpacing);
                n.setOffset(dest.getX(),dest.getY());

            } else {
                for (int i = 0; i < nodes.size(); i++) {
                    PNode n = (PNode)nodes.get(i);
                    Point2D p = (Point2D)nodeStartPositions.get(i);
                    deltaX = (int)(current.getX() - start.getX());
                    deltaY = (int)(current.getY() - start.getY());
                    // With several nodes only the shared movement is snapped, toward zero, so the
                    // nodes keep their layout. A move of 27 becomes 20, and a move of -27 becomes
                    // -20 because Java's % keeps the dividend's sign.
                    deltaX = deltaX - (deltaX % gridSpacing);
                    deltaY = deltaY - (deltaY % gridSpacing);
                    dest.setLocation((int)p.getX() + deltaX, (int)p.getY() + deltaY);
                    dest.setLocation((int)p.getX() + deltaX, (int)p.getY() + deltaY);
                    n.setOffset(dest.getX(),dest.getY());
                }
            }
        }
        // The hand-off is checked after this event's move has been applied, and never during a
        // marquee.
        if (canHandOffToTransferHandler((int)event.getCanvasPosition().getX(), (int)event.getCanvasPosition().getY()) && !isMarqueeSelection(event)) {
            exportSelectionAsDrag(event);
        }
    }

    protected boolean canHandOffToTransferHandler(int x, int y) {
        // True only when a handler is set, the selection is non-empty and the pointer is inside an
        // edge inset. With width 800 and a right inset of 20, x 781 qualifies but x 780 does not.
        boolean result = transferHandler != null &&
           getSelection().size() > 0 &&
           (x > canvas.getWidth()-dragInsets.right ||
           x < dragInsets.left ||
           y > canvas.getHeight()-dragInsets.bottom ||
           y < dragInsets.top);

        return result;
    }

    protected void exportSelectionAsDrag(PInputEvent event) {
        if (!isMarqueeSelection(event)) {
            // The grab offset is published before exportAsDrag starts the Swing drag with COPY.
            canvas.putClientProperty("cursorLocation",distanceFromUpperLeft);
            transferHandler.exportAsDrag(canvas, event.getSourceSwingEvent(), TransferHandler.COPY);
            //After this execution point, I can assume that the node(s) is going to a different canvas, so I will put the node(s) back...that way
            //when the selection is dropped back on this canvas, the previously selected nodes will make their way back to there original spot
            ArrayList nodes = (ArrayList)getSelection();
            int seletionSize = nodes.size();
            // Positions are restored only when the counts match, since entries are paired with
            // selection elements by index.
            if (nodeStartPositions.size() == seletionSize) {
                for (int i = 0; i < seletionSize; i++) {
                    PNode n = (PNode)nodes.get(i);
                    Point2D p = (Point2D)nodeStartPositions.get(i);
                    n.setOffset(p.getX(), p.getY());
                }
            }
        }
    }

    protected void exportCanvasAsDrag(PInputEvent event) {
        // The drag image is a 65 by 65 picture of the layer, with the cursor placed at its centre
        // (33,33).
        Image canvasImage = canvas.getLayer().toImage(65,65,null);
        canvas.putClientProperty("cursorLocation",new Point(33,33));
        canvas.putClientProperty("visualRepresentation",new ImageIcon(canvasImage));
        transferHandler.exportAsDrag(canvas, event.getSourceSwingEvent(), TransferHandler.COPY);
    }

    /**
     * Whether hovering draws outlines. Switching it off through showOutliner also clears existing
     * outlines.
     */
    protected boolean showOutliner = true;

    public void showOutliner(boolean show) {
        showOutliner = show;
        if (!showOutliner)
            removeAllOutlines();
    }

    public void addOutline(KComposite node) {
        // A notification is posted only when the Outliner state actually changes. It carries the
        // node when an outline is added and null when outlines are removed.
        if (!hasOutline(node)) {
            Outliner.addOutline(node);
            postMouseOverChanged(node);
        }
    }

    public void removeOutline(KComposite node) {
        if (hasOutline(node)) {
            Outliner.removeOutline(node);
            postMouseOverChanged(null);
        }
    }

    public void removeAllOutlines() {
        if (hasOutlines()) {
            Outliner.removeAllOutlines();
            postMouseOverChanged(null);
        }
    }

    public boolean hasOutlines() {
        return Outliner.hasOutlines();
    }

    public boolean hasOutline(KComposite node) {
        return Outliner.hasOutline(node);
    }

    protected void postMouseOverChanged(KComposite node) {
        PNotificationCenter.defaultCenter().postNotification(KSelectionHandler.MOUSE_OVER_CHANGE_NOTIFICATION, node);
    }

    /**
     * Set only while silentUnselectAll runs, so postSelectionChanged skips its notification; it is
     * reset at the end, so later changes notify again.
     */
    boolean isUnselectSilent = false;
    public void silentUnselectAll() {
        isUnselectSilent = true;
        super.unselectAll();
        isUnselectSilent = false;
    }

    protected void postSelectionChanged() {
        if (!isUnselectSilent) {
            // The notification object is this handler.
            PNotificationCenter.defaultCenter().postNotification(SELECTION_CHANGED_NOTIFICATION, this);
        }
    }

    public void mouseMoved(PInputEvent event) {
        if (showOutliner) {
            // Hovering a selectable composite that is not editing text outlines it. Hovering any
            // non-composite clears all outlines, while a composite that is editing or unselectable
            // leaves the outlines as they are.
            PNode node = event.getPath().getPickedNode();
            if (node instanceof KComposite) {
                KComposite c = (KComposite)node;
                if (!c.getStyledText().isEditing() && c.isSelectable()){
                    addOutline((KComposite)node);
                }
            } else {
                removeAllOutlines();
            }
        }
    }

    public void setSnapToGrid (boolean b) {
        snapToGrid = b;
    }

    public void showGrid(boolean b) {
        // Grid visibility and spacing live in the canvas's grid layer, and each setter repaints so
        // the change shows at once.
        KGridLayer gl = canvas.getGridLayer();
        gl.showGrid(b);
        canvas.repaint();
    }

    public void setGridSpacing(int space) {
        // The spacing used for snapping changes together with the drawn grid, so snapped nodes
        // land on visible lines.
        gridSpacing = space;
        canvas.getGridLayer().setGridSpacing(space);
        canvas.repaint();
    }

    public int getGridSpacing() {
        return gridSpacing;
    }

    /**
     * Bounds handle whose flip step is empty, so flip requests leave it unchanged.
     */
    class KBoundsHandle extends PBoundsHandle {
        public KBoundsHandle(PBoundsLocator aLocator) {
            super(aLocator);
        }
        public void flipHandleIfNeeded(boolean flipX, boolean flipY){
            return;
        }
    }

    protected void stopTransferHandlerTimer() {
    }

    /**
     * Timer action that exports the whole canvas as a drag, ends the drag, and then drops the
     * stored event so later ticks do nothing until a new event is set.
     */
    class CanvasTransferTimerAction implements ActionListener {
        private PInputEvent inputEvent;
        public void actionPerformed(ActionEvent e) {
            System.out.println("CANVAS TRANSFER TIMER ACTION CALLED");
            if (inputEvent != null) {
                exportCanvasAsDrag(inputEvent);
                endDrag(inputEvent);
                inputEvent = null;
            }
        }
        public void setInputEvent(PInputEvent inputEvent) {
            this.inputEvent = inputEvent;
        }
    }

    class SelectionTransferTimerAction implements ActionListener {
        private PInputEvent inputEvent;
        public void actionPerformed(ActionEvent e) {
            System.out.println("SELECTION TRANSFER TIMER ACTION CALLED");
            // The timer is stopped on its first tick, and only then is the stored event, if any,
            // used for the export.
            selectionTransferTimer.stop();
            if (inputEvent != null) {
                exportSelectionAsDrag(inputEvent);
                endDrag(inputEvent);
                inputEvent = null;
            }
        }
        public void setInputEvent(PInputEvent inputEvent) {
            this.inputEvent = inputEvent;
        }
    }

}
