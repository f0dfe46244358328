package com.caltavel.datatransfer;

import com.caltavel.util.Utilities;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.TooManyListenersException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.plaf.UIResource;

import org.apache.log4j.Logger;

/**
 * This is a our transfer handler which
 * handles the DND import, export actions
 */
public abstract class KTransferHandler extends TransferHandler {
  private static transient Logger LOG = Logger.getLogger(KTransferHandler.class);

  // Client property keys read (and then cleared) by setHandlersVisualRepresentationProperties.
  public static final String PROPERTY_CURSOR_LOCATION = "cursorLocation";
  public static final String PROPERTY_VISUAL_REPRESENTATION = "visualRepresentation";

  /**
   * An Icon used as the drag image on Mac OS X.
   */
  private Icon visualRepresentation;
  
  /**
   * The cursor location of the component that this DND event is initiated from.
   * NOTE: This should be set if using a VisualRepresentation icon on a component.
   */
  private Point2D cursorLocation;

  private DefaultDropTargetListener dropTargetListener;
 
  public KTransferHandler(JComponent c, DefaultDropTargetListener dropTargetListener) {
    // Starts at (0,0), so without a set location the drag image is placed at the cursor with no
    // offset.
    cursorLocation = new Point2D.Double();

    // The drop target is installed only when both are given. Otherwise importData falls back to
    // TransferHandler.
    if (dropTargetListener != null && c != null) {
      this.dropTargetListener = dropTargetListener;
      c.setDropTarget(new DropTarget(c, dropTargetListener));
    }
  }

  /**
   * A convenience method for setting the DND properties of a component at one time.
   * The properties are cleared (nulled) on the component once read.
   * 
   * @param c The component to use these properties of.
   */
  public void setHandlersVisualRepresentationProperties(JComponent c) {
    setCursorLocation((Point2D) c.getClientProperty(KTransferHandler.PROPERTY_CURSOR_LOCATION));
    // Clearing stops a later drag from the same component reusing stale values.
    c.putClientProperty(KTransferHandler.PROPERTY_CURSOR_LOCATION, null);
    
    setVisualRepresentation((Icon) c.getClientProperty(KTransferHandler.PROPERTY_VISUAL_REPRESENTATION));
    c.putClientProperty(KTransferHandler.PROPERTY_VISUAL_REPRESENTATION, null);
  }

  public Point2D getCursorLocation() {
    return cursorLocation;
  }
  
  /**
   * Set a new Cursor Location.
   * 
   * @param cursorLocation Use an AWT Point2D type.
   */
  public void setCursorLocation(Point2D cursorLocation) {
    // null keeps the previous location rather than clearing it.
    if (cursorLocation == null) return;
    this.cursorLocation = cursorLocation;
  }
  
  /**
   * Set a new Visual Representation.
   * 
   * @param visualRepresentation Use an Icon.
   */
  public void setVisualRepresentation(Icon visualRepresentation) {
    this.visualRepresentation = visualRepresentation;
  }
  
  public Icon getVisualRepresentation(Transferable t) {
    // The stored icon is used only on Mac OS X. Elsewhere TransferHandler decides.
    if (!Utilities.isMacOSX()) return super.getVisualRepresentation(t);
    else return visualRepresentation;
  }
  
  public int getSourceActions(JComponent c) {
    return COPY;
  }

  public DefaultDropTargetListener getDropTargetListener() { return dropTargetListener; }

  // --- exportToClipboard -----

  public void exportToClipboard(JComponent c, Clipboard clip, int action) {
    // Any action other than COPY exports nothing and never reaches exportDone.
    if (canExportToClipboard(c, action)) super.exportToClipboard(c,clip,action);
  }

  public boolean canExportToClipboard(JComponent c, int action) {
    return action==COPY;
  }

  // --- exportDone ------------------------------------------------

  /** This method is called after data has been exported.
   * It logs the action that was performed.
   *
   * @param action the action that was performed
   * @param data the Transferable that was the result of the export
   */
  protected void exportDone(JComponent c, Transferable data, int action) {

    if (data != null) {
      // MOVE is tested first, so COPY_OR_MOVE (3 = 1|2) is logged as MOVE.
      if ((action & MOVE) == MOVE) {
          LOG.debug("Export Done. [action=MOVE (2), class=" + c.getClass() + ", action=" + action + "]");

      } else if ((action & COPY) == COPY) {
        LOG.debug("Export Done. [action=COPY (1), class=" + c.getClass() + ", action=" + action + "]");
        
      } else {
        LOG.debug("Export Done. [unknown action=" + action + ", class=" + c.getClass() + ", action=" + action + "]");
      }
      
    } else {
      LOG.debug("Export Done. Transferable is null. [class=" + c.getClass() + ", action=" + action + "]");
    }
  }
  
  // --- importData ------------------------------------------------

  public boolean canImport(JComponent c, DataFlavor[] flavors) {
    System.out.println("CAN IMPORT");
    int length = flavors.length;
    
    for (int i = 0; i < length; i++) {
      if (flavors[i].equals(ConceptTransfer.CONCEPT_FLAVOR)) {
        return true;
        
      } else if (flavors[i].equals(DataFlavor.javaFileListFlavor)) {
        return true;
        
      } else if (flavors[i].equals(DataFlavor.stringFlavor)) {
        return true;
      }
    }

    return false;
  }

  /**
   * The actual data import handler. This is called after we have specified 
   * that we have support for the item being dragged&dropped.
   *
   * @param c the component receiving the data
   * @param t the Transferable to import data from
   *
   * @return true on success else false
   */
  public boolean importData(JComponent c, Transferable t)
  {
    System.out.print("Import data");

    if (dropTargetListener != null) {
      LOG.debug(" [Default Drop Target Listener]");
      // The flag is false only while this non-drag import runs, then set back to true.
      dropTargetListener.setDnDEvent(false);
      boolean result = dropTargetListener.importData(c, t);
      dropTargetListener.setDnDEvent(true);
      return result;

    } else {
      LOG.debug(" [Super]");
      return super.importData(c, t);
    }
  }
  
  /**
   * Determine if the specified DataFlavor's are supported by
   * this DataTransferHandler.
   * @param c - The JComponent onto which the DataFlavor's are dropped
   * @param flavors - An array of the DataFlavor's that are being dropped
   * @return true if any of the DataFlavor's are supported, false if none
   *          of the DataFlavor's are supported.
   */
  public boolean canImportDataAlternative(JComponent c, DataFlavor[] flavors) {
      return false;
  }

  /**
   * Import the data transfered by the drop by an alternative method.<br>
   * Determine if the data transfer was successful or not. 
   * @param c - The JComponent onto which the DataFlavor's are dropped
   * @param t - The Transferable representing the data.
   * @return true if the data transfer was successful, false if not.
   */
  public boolean importDataAlternative(JComponent c, Transferable t) {
      return true;
  }

  /**
   * Label describing the alternative import.
   * @param c The component into which the drop was made.
   * @param t The Transferable representing the data.
   * @return The label text; empty by default.
   */
  public String importDataAlternativeLabel(JComponent c, Transferable t) {
      return "";
  }

  /*
   * Starts the drag and reports the end of it back to this handler.
   */
  private class DragHandler implements DragGestureListener, DragSourceListener {

      /**
       * Autoscroll is turned off for the drag. This keeps the prior value so every end path can
       * restore it.
       */
      private boolean scrolls;

      public void dragGestureRecognized(DragGestureEvent dge) {
          
          JComponent c = (JComponent)dge.getComponent();

          Transferable t = createTransferable(c);
          if (t != null) {
              scrolls = c.getAutoscrolls();
              c.setAutoscrolls(false);
              try {
              	  // Use the visual representation as the drag image when there is one
              	  Image img = null;
                  Icon icn = KTransferHandler.this.getVisualRepresentation(t);
                  
                  if (icn != null) {
                  	if (icn instanceof ImageIcon) img = ((ImageIcon)icn).getImage();
                  	else {
                  		// A zero-sized icon makes BufferedImage throw IllegalArgumentException.
                  		// The catch below then restores autoscroll and ends the export with NONE.
                  		img = new BufferedImage(icn.getIconWidth(), icn.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                  		Graphics g = img.getGraphics();
                  		icn.paintIcon(c, g, 0, 0);
                  	}                     
                  }

                  if (img == null) {
                  	dge.startDrag(null, t, this);

                  } else {
                  	// The offset is the negated cursor location, so the cursor keeps its place on
                  	// the image. A cursor at (12,5) gives an offset of (-12,-5).
                  	dge.startDrag(null, img, new Point(-(int)KTransferHandler.this.getCursorLocation().getX(), -(int)getCursorLocation().getY()), t, this);
                  }

              } catch (RuntimeException re) {
                  c.setAutoscrolls(scrolls);
                  exportDone(c, null, NONE);
              }
          } else {
              exportDone(c, null, NONE);
          }
      }

      public void dragEnter(DragSourceDragEvent dsde) {
      }

      public void dragOver(DragSourceDragEvent dsde) {
      }

      public void dragExit(DragSourceEvent dsde) {
      }

      public void dragDropEnd(DragSourceDropEvent dsde) {
          DragSourceContext dsc = dsde.getDragSourceContext();
          JComponent c = (JComponent)dsc.getComponent();
          // Only a successful drop passes the transferable and real action. Failure reports null
          // and NONE.
          if (dsde.getDropSuccess()) {
              exportDone(c, dsc.getTransferable(), dsde.getDropAction());
          } else {
              exportDone(c, null, NONE);
          }
          c.setAutoscrolls(scrolls);
      }
      
      /* ignore */
      public void dropActionChanged(DragSourceDragEvent dsde) {}
  }

  /**
   * A DragGestureRecognizer that fires a drag gesture directly from a given mouse event
   * instead of listening to the component itself.
   */
  private static class SwingDragGestureRecognizer extends DragGestureRecognizer
  {
      SwingDragGestureRecognizer(DragGestureListener dgl) {
          // Starts with no source actions. gestured sets them for each drag.
          super(DragSource.getDefaultDragSource(), null, NONE, dgl);
      }

      void gestured(JComponent c, MouseEvent e, int srcActions, int action) {
          setComponent(c);
          setSourceActions(srcActions);
          appendEvent(e);
          this.action = action;
          fireDragGestureRecognized(action, e.getPoint());
      }

      /**
       * Register this DragGestureRecognizer's Listeners with the Component
       */
      protected void registerListeners() {}

      /**
       * Unregister this DragGestureRecognizer's Listeners with the Component
       */
      protected void unregisterListeners() {}

      int action;
  };

  protected SwingDragGestureRecognizer recognizer = null;

  public void exportAsDrag(JComponent comp, InputEvent e, int action)
  {
      int srcActions = action;
      // only mouse events supported for drag operations
      int dragAction = (e instanceof MouseEvent) ? action : NONE;

      if ((dragAction == NONE) || GraphicsEnvironment.isHeadless()) {
          exportDone(comp, null, NONE);
          return;
      }

      // Created lazily on the first drag, then reused by every later drag from this handler.
      if (recognizer == null) {
          recognizer = new SwingDragGestureRecognizer(new DragHandler());
      }

      recognizer.gestured(comp, (MouseEvent)e, srcActions, dragAction);
  }

  static class SwingDropTarget extends DropTarget implements UIResource
  {
      public SwingDropTarget(JComponent c)
      {
          setComponent(c);

          try {
              super.addDropTargetListener(new DefaultDropTargetListener());
          } catch (TooManyListenersException tmle) {
              // ignored
          }
      }
  }
  // ---------------------------------------------------------------
}
