/*
 * Transfer handler for the canvas view. It exports the selected concepts as a ConceptTransfer, or
 * the whole project when none are selected, and it accepts concepts, documents, file lists and URL
 * strings. For a drop onto the canvas, exactly one selection is required and, unless it is the
 * loaded project, its component must accept transfers. A completed move removes the exported
 * concepts through the project controller. createTransferable also stores the selected canvas
 * nodes the macOS drag image is built from, so it must run before getVisualRepresentation.
 */
package com.caltavel.datatransfer;

import com.caltavel.CanvasView;
import com.caltavel.concept.Concept;
import com.caltavel.models.ProjectModel;
import com.caltavel.ui.KComponent;
import com.caltavel.util.Utilities;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.nodes.PImage;
import edu.umd.cs.piccolo.util.PBounds;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class CanvasTransferHandler extends KTransferHandler
{
	private CanvasView canvasView;
	private List selectedCanvasComponents;

	public CanvasTransferHandler (CanvasView canvasView, DefaultDropTargetListener dropTargetListener)
	{
		super (canvasView.getCanvas (), dropTargetListener);

		this.canvasView = canvasView;
	}

	public int getSourceActions (JComponent c)
	{
		return COPY_OR_MOVE;
	}

	public boolean canImport (JComponent c, DataFlavor [] flavors)
	{
		if (c instanceof CanvasView.CanvasViewCanvas) {
			CanvasView.CanvasViewCanvas canvas = (CanvasView.CanvasViewCanvas)c;

			// Zero or several selections make the canvas refuse every import.
			if (canvas.getSelections ().size () != 1) {
				return false;
			} else {
				Concept concept = (Concept)canvas.getSelections ().get (0);
				if (!concept.equals (canvasView.getLoadedProject ())) {
					KComponent component = canvas.getComponentForConcept (concept);
					if (component == null || !component.acceptsDataTransfers ()) {
						return false;
					}
				}
			}
		}

		// The first recognised flavor decides; a string flavor counts only if the string is a URL.
		int len = flavors.length;
		for (int i = 0; i < len; i++){
			if (flavors[i].equals (ConceptTransfer.CONCEPT_FLAVOR)) {
				return true;
			} else if (flavors[i].equals (DocumentTransfer.DOCUMENT_FLAVOR)) {
				return true;
			} else if (flavors[i].equals (DataFlavor.javaFileListFlavor)) {
				return true;
			} else if (flavors[i].equals (DataFlavor.stringFlavor)) {
				try {
					// Reads the system clipboard rather than the incoming data; if that fails, the
					// trace is printed and the scan moves to the next flavor.
					Transferable tr = c.getToolkit ().getSystemClipboard ().getContents (null);
					String string = (String)tr.getTransferData (DataFlavor.stringFlavor);
					if (getDropTargetListener ().isURL (string)) {
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace ();
				}
			}
		}
		return false;
	}

	public boolean canExportToClipboard (JComponent c, int action)
	{
		if ((canvasView.getSelectionModel ().getSelected ().isEmpty ()) || (canvasView.getSelectionModel ().getSelected ().contains (canvasView.getLoadedProject ()))) {
			return false;
		}
		// Only exact COPY or MOVE qualify, so COPY_OR_MOVE returns false.
		return ((action == COPY) || (action == MOVE));
	}		

	protected void exportDone (JComponent c, Transferable data, int action)
	{
		// Tests the MOVE bit, so any action containing MOVE removes the concepts; an exception
		// stops removal at the failing concept and is only printed.
		if (data != null && ((action & MOVE) == MOVE)) {
			try {
				List concepts = (List)data.getTransferData (ConceptTransfer.CONCEPT_FLAVOR);
				int size = concepts.size ();
				for (int i = 0; i < size; i++) {
					Concept concept = (Concept)concepts.get (i);
					canvasView.getProjectController ().removeConcept (concept);
				}
			} catch (Exception e) {
				e.printStackTrace ();
			}
		}
	}

	protected Transferable createTransferable (JComponent c)
	{
		Transferable transferable = null;

		setHandlersVisualRepresentationProperties (c);

		List selectedConcepts = canvasView.getSelectionModel ().getSelected (canvasView.getSelectionModel ().getRelationshipSelectionFilter ());
		selectedCanvasComponents = canvasView.getConceptCanvasSelectionMap ().conceptSelectionToCanvasSelection (selectedConcepts);
		if (selectedConcepts.isEmpty ()) {
			// Nothing selected: the drag source is the entire project
			ProjectModel projectModel = (ProjectModel)canvasView.getModel ();
			selectedConcepts.add (projectModel.getProject ());
		}
		transferable = new ConceptTransfer (selectedConcepts);

		return transferable;	
	}

	public Icon getVisualRepresentation (Transferable t)
	{
		if (!Utilities.isMacOSX ()) {
			return super.getVisualRepresentation (t);
		}

        Icon icon = super.getVisualRepresentation (t);
        if (icon != null) {
        	return icon;
        }

		try {
			PNode dragImage = new PNode ();
			Object [] nodes = selectedCanvasComponents.toArray ();
			int size = nodes.length;
			for (int i = 0; i < size; i++) {
				PNode n = (PNode)nodes [i];
				PBounds b = n.getFullBoundsReference ();
				PImage image = new PImage (n.toImage ());
				// Each node's image is placed at its full-bounds origin so the composite keeps the
				// selection's layout; half transparency lets the canvas show through.
				image.setOffset (b.getOrigin ());
				dragImage.addChild (image);
			}		
			dragImage.setTransparency (0.5f);
			// Cleared after use, so a second call without a new createTransferable fails inside
			// the try and returns null.
			selectedCanvasComponents = null;
			return new ImageIcon (dragImage.toImage ());
		} catch (Exception e) {
			return null;
		}
	}
}
