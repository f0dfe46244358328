/*
 * Shows the locations of the concept held by a ConceptController's concept model as a
 * single-selection list under a "Locations" label. The pane registers itself as an Observer on the
 * controller's model. Each model update whose type is not filtered out calls updateView, which
 * reloads ConceptListModel from the current concept. Inner listeners swap the selection colours
 * when the list gains or loses focus. On a double click they ask the controller to open the
 * selected concept when it has one of three types. A custom renderer draws each row with a fixed
 * icon and an 11-point font.
 */
package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class KLocationsPane extends JPanel implements Observer {
	
	/**
	 * The controller whose model this pane observes; replace it only through setController so the
	 * observer registration moves with it.
	 */
	protected ConceptController controller;
	protected FocusController focusController;
    protected OpenFileController openFileController;
	
	protected ConceptListModel locationsModel;
	protected JList locations;
	protected JLabel label;

	/**
	 * setController runs first, so the pane is observing the model before the list exists. The
	 * list stays empty until the first accepted update or an explicit updateView call.
	 */
	public KLocationsPane(ConceptController controller) {
		setController(controller);
		setLayout(new BorderLayout());
		focusController = new FocusController();
        openFileController = new OpenFileController();
		
		locationsModel = new ConceptListModel();
		locations = new JList(locationsModel);
		locations.setBorder(BorderFactory.createMatteBorder(1,1,1,1,KColor.COMPONENT_BORDER_COLOR));
		locations.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		locations.addFocusListener(focusController);
        locations.addMouseListener(openFileController);
        locations.setCellRenderer(new ListCellRenderer());
		
		label = new JLabel("Locations", SwingConstants.CENTER);
		
		add(label, BorderLayout.NORTH);
		add(locations, BorderLayout.CENTER);
	}
	
	public void showLabel(boolean visible) {
		label.setVisible(visible);
	}
	
	public void setLabelHorizontalAlignment(int alignment) {
		label.setHorizontalAlignment(alignment);
	}
	
	public void setLabelFont(Font font) {
		label.setFont(font);
	}
	
	public void setListBorder(Border border) {
		locations.setBorder(border);
	}
	
	/**
	 * Moves the observer registration from the old controller's model to the new one's, so the
	 * pane stops getting updates from a model it no longer shows; null on either side just skips
	 * that step.
	 */
	public void setController(ConceptController controller)	{
		if (this.controller != null)	{
			this.controller.getModel().removeObserver(this);
		}
		this.controller = controller;
		if (this.controller != null) {
			this.controller.getModel().addObserver(this);
		}
	}
	
	public void update(ModelUpdateEvent e)	{
		int eventType = e.getType();
		// Event types 110 and 210 do not refresh the locations list
		if (eventType != 110 &&
				eventType != 210) {
			updateView();
		}
	}
	
	/**
	 * Reads the concept from the controller's concept model each time rather than from an event,
	 * so a controller must be set before this is called. With no concept the list is emptied
	 * instead of left showing stale locations.
	 */
	public void updateView()	{
		Concept concept = this.controller.getConceptModel().getConcept();
		if (concept != null) {
			this.locationsModel.setConcepts(concept.getLocations().getConcepts());
		}
		else {
			this.locationsModel.setConcepts(new ArrayList());
		}
	}
	
	/**
	 * List model that wraps each Concept in a ConceptNode. The list shows the concept's title
	 * through toString, while getSelectedValue still gives back a node holding the concept.
	 */
	protected class ConceptListModel extends AbstractListModel	{
		
		public class ConceptNode {
			
			private Concept concept;
			
			public ConceptNode(Concept concept)	{
				this.concept = concept;
			}
			
			public Concept getConcept() {
				return concept;	
			}
			
			public String toString() {
				return concept.getTitle();
			}
		}
		
		private List concepts;
		
		public ConceptListModel() {
			super();
			this.concepts = new ArrayList();
		}
		
		public int getSize() {
			return this.concepts.size();
		}
		
		public Object getElementAt(int index) {
			return this.concepts.get(index);
		}

		/**
		 * Rebuilds the wrapped list from the given concepts, then fires a removal of the old range
		 * followed by an addition of the new one, so the JList re-reads every row. For example,
		 * going from 3 to 2 locations fires removed 0..3 and then added 0..2. The argument is only
		 * read, and each element must be a Concept or the cast fails.
		 */
		public void setConcepts(List concepts) {
			int oldSize = this.concepts.size();
			this.concepts.clear();
			int size = concepts.size();
			for (int i = 0; i < size; i++) {
				this.concepts.add(new ConceptNode((Concept)concepts.get(i)));
			}
			fireIntervalRemoved(this, 0, oldSize);
			fireIntervalAdded(this, 0, this.concepts.size());
		}
	}

	/**
	 * Keeps the selected row highlighted in both states, using the look-and-feel's focused
	 * selection colours while the list has focus and its no-focus colours otherwise.
	 */
	protected class FocusController extends FocusAdapter 	{

		public void focusGained(FocusEvent e)	{
			JList list = (JList)e.getSource();
			list.setSelectionBackground(UIManager.getColor("selectionBackground"));
			list.setSelectionForeground(UIManager.getColor("selectionForeground"));
		}

		public void focusLost(FocusEvent e)	{
			JList list = (JList)e.getSource();
			list.setSelectionBackground(UIManager.getColor("noFocusSelectionBackground"));
			list.setSelectionForeground(UIManager.getColor("noFocusSelectionForeground"));
		}
	}

    protected class OpenFileController extends MouseAdapter	{

        /**
         * Acts on a press with click count 2 and uses the list's current selection rather than the
         * row under the pointer, so nothing happens while the list has no selection.
         */
        public void mousePressed(MouseEvent e)	{
            if (e.getClickCount() == 2) {
                JList list = (JList)e.getSource();
                ConceptListModel.ConceptNode node = (ConceptListModel.ConceptNode) list.getSelectedValue();
                if (node != null)	{
                    Concept c = node.getConcept();
                    // Only project-like concept types can be opened
                    if ((c.getType() == 1001) ||
                            (c.getType() == 1008) ||
                            (c.getType() == 1007)) {
                        // The cast relies on the type check above; a concept of any other type is
                        // ignored and nothing is opened.
                        Project project = (Project)c;
                        controller.open(project);
                    }
                }
            }
        }

    }

    /**
     * Reuses DefaultListCellRenderer's text and selection colours and only overrides the icon and
     * the font.
     */
    protected class ListCellRenderer extends DefaultListCellRenderer {

        private Icon icon;
        private Font font;
        private Font cvFont;

        public ListCellRenderer() {
            super();
            icon = Resources.getInstance().getIconResource("flower14x14.png");
            // Derives an 11-point font from the renderer's default font name and style, built once
            // here instead of for every cell.
            font = new Font(getFont().getName(), getFont().getStyle(), 11);
            cvFont = new Font(getFont().getName(), Font.BOLD | Font.ITALIC, 11);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // setIcon and setFont act on this renderer, which is the component
            // DefaultListCellRenderer returns, so they take effect on the returned c.
            setIcon(icon);
            setFont(font);
            return c;
        }
                
   }
    
}
