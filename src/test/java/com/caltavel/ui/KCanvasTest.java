/*
 * Tests KCanvas with four shapes and a line joining two of them, built before each test. The tests
 * cover painting into an image, selection with its handles and notifications, the map from canvas
 * selection to concepts, resizing by handle, zoom and the grid, and adding and editing a shape
 * through the event handler. They also cover auto text resize and writing visual properties back
 * as text. Helpers add shapes to the canvas layer, test whether a point lies on a shape's outline
 * and collect a node's handles.
 */
package com.caltavel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolox.event.PNotification;
import edu.umd.cs.piccolox.event.PNotificationCenter;
import edu.umd.cs.piccolox.event.PSelectionEventHandler;
import edu.umd.cs.piccolox.util.PBoundsLocator;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.text.Document;

import org.junit.Before;
import org.junit.Test;

public class KCanvasTest {

    /** Counts the selection handler's notifications. */
    public static class SelectionCounter {
        /**
         * PNotificationCenter calls selectionChanged by the name it was registered with, so the
         * class, the method and its PNotification parameter are public.
         */
        public int count;

        public void selectionChanged(PNotification n) {
            count++;
        }
    }

    private KCanvas canvas;
    private KComposite rectangle, sticky, folder, document;
    private KLine line;

    @Before
    public void setUp() {
        canvas = new KCanvas();
        // The size matches the 500 by 400 image the paint test draws into.
        canvas.setSize(500, 400);
        rectangle = add(KComponent.RECTANGLE, 20, 20, "Plan");
        sticky = add(KComponent.STICKY, 300, 30, "Note");
        folder = add(KComponent.FOLDER, 20, 200, "Folder");
        document = add(KComponent.DOCUMENT, 300, 200, "Doc");
        line = KComponentFactory.createLine("dependency");
        canvas.getLayer().addChild(line);
        // The delegate is made only for what its constructor does to the line and the two shapes;
        // the instance is not kept.
        new LineConnectionsDelegate(rectangle, folder, line);
    }

    /** Shapes, a sticky, a folder, a document and a line joining two of them paint. */
    @Test
    public void canvasWithShapesAndALinePaints() {
        BufferedImage image = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
        canvas.paint(image.getGraphics());
        // The pixel 20 to the right along the top edge of the rectangle's full bounds is on its
        // outline, which paints black.
        assertEquals(Color.black.getRGB(), image.getRGB((int) rectangle.getFullBounds().getX() + 20, (int) rectangle.getFullBounds().getY()));
        // the line ends on the outlines of the two shapes, not in their middles
        assertTrue(onOutline(rectangle, line.getP1()));
        assertTrue(onOutline(folder, line.getP2()));
        // The rectangle sits at y 20, above the folder at y 200, so the line runs downward.
        assertTrue(line.getY1() < line.getY2());
        int x = (line.getX1() + line.getX2()) / 2;
        int y = (line.getY1() + line.getY2()) / 2;
        // The line's midpoint or the pixel to its right must be painted, which allows for rounding
        // of the integer midpoint.
        assertTrue(image.getRGB(x, y) != Color.white.getRGB() || image.getRGB(x + 1, y) != Color.white.getRGB());
    }

    /** A folder's text starts under its icon, counted from the folder's own top. */
    @Test
    public void folderTextStartsUnderItsIcon() {
        KCompositeIcon icon = (KCompositeIcon) folder;
        // Only the folder's top changes, to 40; x, width and height stay the same.
        icon.setBounds(icon.getX(), 40, icon.getWidth(), icon.getHeight());
        // The text starts at 40 plus the icon's height, counted from the folder's own top rather
        // than from the canvas.
        assertEquals(40 + icon.getIconNode().getHeight(), icon.getStyledTextBounds().getY(), 0);
    }

    /** Selecting marks the components, gives them handles and tells the listeners. */
    @Test
    public void selectionMarksComponentsAndNotifies() {
        SelectionCounter counter = new SelectionCounter();
        // The last argument limits the notifications counted to those from this canvas's selection
        // handler.
        PNotificationCenter.defaultCenter().addListener(counter, "selectionChanged",
                PSelectionEventHandler.SELECTION_CHANGED_NOTIFICATION, canvas.getSelectionHandler());
        KSelectionHandler handler = canvas.getSelectionHandler();

        handler.select(rectangle);
        assertTrue(rectangle.isSelected());
        // Selecting the rectangle gives it eight handle children, and unselecting removes them
        // again.
        assertEquals(8, handles(rectangle).size());
        assertTrue(counter.count > 0);

        handler.selectAll();
        // All five items count: the four shapes and the line.
        assertEquals(5, handler.getSelection().size());
        handler.unselectAll();
        assertFalse(sticky.isSelected());
        assertEquals(0, handles(rectangle).size());

        // a shape without text is not taken into the selection
        KComposite empty = add(KComponent.ELLIPSE, 200, 300, "");
        handler.select(empty);
        // After unselectAll the selection is empty, and selecting the shape without text leaves it
        // empty.
        assertEquals(0, handler.getSelection().size());
        assertFalse(empty.isSelected());
    }

    /** The concept selection model follows the canvas's selection through the map. */
    @Test
    public void selectionModelReportsTheSelectedConcepts() {
        ConceptSelectionModel model = new ConceptSelectionModel();
        // The map links the canvas's selection handler to the concept model; only three of the
        // five items are mapped.
        ConceptCanvasSelectionMap map = new ConceptCanvasSelectionMap(model, canvas.getSelectionHandler());
        map.put("plan", rectangle);
        map.put("note", sticky);
        map.put("folder", folder);

        canvas.getSelectionHandler().select(sticky);
        assertEquals(java.util.Collections.singletonList("note"), model.getSelected());
        canvas.getSelectionHandler().selectAll();
        // selectAll takes in five items, but only the three mapped ones appear as concepts.
        assertEquals(3, model.getSelectionCount());
        canvas.getSelectionHandler().unselectAll();
        assertTrue(model.isSelectionEmpty());

        // The unknown concept "gone" is skipped, and the other two come back in the order they
        // were asked for.
        List components = map.conceptSelectionToCanvasSelection(java.util.Arrays.asList(new Object[] { "folder", "gone", "plan" }));
        assertEquals(java.util.Arrays.asList(new Object[] { folder, rectangle }), components);
        map.remove("plan");
        // After remove, the rectangle maps to no concept.
        assertEquals(null, map.getConcept(rectangle));
    }

    /** Dragging the east handle resizes the shape, whose final bounds are reported at the end. */
    @Test
    public void handleResizesTheShape() {
        canvas.getSelectionHandler().select(rectangle);
        final List reported = new ArrayList();
        rectangle.addPropertyChangeListener(KComponent.BOUNDS, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                reported.add(e.getNewValue());
            }
        });
        double width = rectangle.getWidth();
        KBoundsHandle east = null;
        // The east handle is the one whose PBoundsLocator reports the EAST side.
        for (Iterator it = handles(rectangle).iterator(); it.hasNext();) {
            KBoundsHandle h = (KBoundsHandle) it.next();
            if (((PBoundsLocator) h.getLocator()).getSide() == SwingConstants.EAST) {
                east = h;
            }
        }
        east.startHandleDrag(new Point2D.Double(), null);
        east.dragHandle(new edu.umd.cs.piccolo.util.PDimension(30, 0), null);
        // Counts the bounds events so far, so the check below can tell that ending the drag adds
        // exactly one more.
        int duringDrag = reported.size();
        east.endHandleDrag(new Point2D.Double(), null);
        // The drag of 30 widens the shape by 30, within half a unit.
        assertEquals(width + 30, rectangle.getWidth(), 0.5);
        assertEquals(duringDrag + 1, reported.size());
        // The event fired at the end of the drag carries the shape's final bounds.
        assertEquals(rectangle.getBounds(), reported.get(duringDrag));
    }

    /** Zooming the camera keeps the grid over the whole view. */
    @Test
    public void zoomKeepsTheGridOverTheView() {
        canvas.getCamera().setViewScale(2.0);
        assertEquals(canvas.getCamera().getViewBounds(), canvas.getGridLayer().getBounds());
        // Scale 2 halves the view: a 500-wide canvas shows 250 units, and the grid layer covers
        // those bounds.
        assertEquals(250, canvas.getGridLayer().getWidth(), 0.5);
    }

    /** The text tool adds the chosen shape where the canvas is pressed and edits its text in place. */
    @Test
    public void canvasEventHandlerAddsAndEditsAShape() throws Exception {
        KCanvasEventHandler handler = canvas.getCanvasEventHandler();
        KShapeManager shapes = new KShapeManager();
        // "Sticky" as the selected shape makes addComponent create a KSticky.
        shapes.setSelectedShape("Sticky");
        handler.setShapeManager(shapes);
        final List editing = new ArrayList();
        // Records the new value of each editing change; starting and then stopping the edit gives
        // two values, the second false.
        handler.addPropertyChangeListener("editing", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                editing.add(e.getNewValue());
            }
        });

        KComposite added = handler.addComponent(new Point2D.Double(100, 300));
        assertTrue(added instanceof KSticky);
        assertSame(canvas.getLayer(), added.getParent());
        assertTrue(handler.isEditing());
        Document doc = added.getStyledText().getDocument();
        // The text is replaced in the document being edited, and stopEditing copies it into the
        // shape's text.
        doc.remove(0, doc.getLength());
        doc.insertString(0, "Call the printer", null);
        handler.stopEditing();
        assertFalse(handler.isEditing());
        assertEquals("Call the printer", added.getText());
        assertEquals(2, editing.size());
        assertEquals(Boolean.FALSE, editing.get(1));
    }

    /** Auto text resize turned on for one shape leaves the text of the others at its size. */
    @Test
    public void autoTextResizeIsTheShapesOwn() {
        sticky.setAutoTextResize(true);
        int size = rectangle.getFont().getSize();
        rectangle.setBounds(0, 0, 400, 300);
        // Turning auto text resize on for the sticky leaves the rectangle's font size unchanged
        // when the rectangle is resized to 400 by 300.
        assertEquals(size, rectangle.getFont().getSize());
    }

    /** A line's type stays among its properties written back as text. */
    @Test
    public void lineTypeIsWrittenBackAsText() {
        VisualPropertyConverter converter = new VisualPropertyConverter();
        java.util.Map props = converter.createPropertiesFromStringValues(java.util.Collections.singletonMap("lineType", "dependency"), null);
        // The line type read from text comes back unchanged when the properties are written back
        // to text.
        assertEquals("dependency", converter.convertPropertiesToStringValues(props, null).get("lineType"));
    }

    /**
     * Places the shape by offset rather than by bounds and adds it directly to the canvas layer.
     */
    private KComposite add(int type, double x, double y, String text) {
        KComposite c = KComponentFactory.createShape(type);
        c.setText(text);
        c.setOffset(x, y);
        canvas.getLayer().addChild(c);
        return c;
    }

    private static boolean onOutline(KComponent c, Point2D p) {
        // The shape is moved into the parent's coordinates by the component's transform, and a
        // stroke 3 wide counts points within 1.5 of the outline as on it.
        java.awt.Shape placed = c.getTransform().createTransformedShape(c.getShape());
        return new java.awt.BasicStroke(3).createStrokedShape(placed).contains(p);
    }

    /**
     * Collects only the direct children that are KBoundsHandle, so other child nodes are not
     * counted.
     */
    private static List handles(PNode node) {
        List list = new ArrayList();
        for (Iterator it = node.getChildrenIterator(); it.hasNext();) {
            Object child = it.next();
            if (child instanceof KBoundsHandle) {
                list.add(child);
            }
        }
        return list;
    }
}
