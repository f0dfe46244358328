/*
 * Shows a lineage path as a horizontal row of clickable, rounded title labels separated by "> "
 * markers, for use inside a scroll pane. The view observes the model of the CanvasView it is given
 * and follows that view's "controller" property, moving its registration to the new controller's
 * model. A model update of the handled type, or a direct setLineage call, feeds a concept or a
 * list into the shared Lineage. updateView then turns the Lineage's path into child labels.
 * Clicking a label asks the canvas's project controller to load that part's concept as a project.
 */
package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.concept.lineage.Lineage;
import com.caltavel.concept.lineage.Path;
import com.caltavel.concept.lineage.PathPart;
import com.caltavel.controllers.ProjectController;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.Tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;

/**
 * A view for a lineage path.
 *
 */
public class LineageView extends JPanel implements Observer, Scrollable {

    private static transient Logger LOG = Logger.getLogger(LineageView.class.getName());

	private Lineage lineage;
    private CanvasView canvasView;

	/**
	 * Registering with the initial model here is needed because the property listener below only
	 * reacts to later controller changes.
	 */
	public LineageView(CanvasView canvasView) {
		super();
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		putClientProperty ("Panel.useBackground", "true");
        setBackground(Color.WHITE);
        this.canvasView = canvasView;
        lineage = new Lineage();
        Model m = canvasView.getModel();
        if (m != null) {
            m.addObserver(this);
        }
	    // Listen for controller changes on the canvas view
        // and remove/add LineageView as an observer to the model on the 
        // controller
        canvasView.addPropertyChangeListener("controller",
                new PropertyChangeListener() {
                    // Both old and new values are cast to ProjectController, so the "controller"
                    // property must carry ProjectController values or null.
                    public void propertyChange(PropertyChangeEvent e) {
                        CanvasView canvasView = (CanvasView) e.getSource();
                        ProjectController oldController = (ProjectController) e
                                .getOldValue();
                        ProjectController newController = (ProjectController) e
                                .getNewValue();
                        if (oldController != null) {
                            Model model = oldController.getModel();
                            if (model != null) {
                                model.removeObserver(LineageView.this);
                            }
                        }
                        if (newController != null) {
                            Model model = newController.getModel();
                            if (model != null) {
                                model.addObserver(LineageView.this);
                            }
                        }
                    }
                });
	}
		
    /**
     * Updates the view when an update is made in the
     * model.
     *
     * @param e ModelUpdateEvent
     */
    public void update(ModelUpdateEvent e) {
        // Only events of this one type change the lineage; such an event is treated as a
        // ConceptUpdateEvent and its concept is passed to setLineage.
        if (e.getType() == 901) {
            ConceptUpdateEvent event = (ConceptUpdateEvent) (Object) e;
            setLineage(event.getConcept());
        }
    }

	/**
	 * Sets the concept of interest.
	 * 
	 * @param concept Concept
	 */
	public void setLineage(Concept concept) {
		// The Lineage derives the path from the concept; this view only renders the result of
		// lineage.getPath().
		lineage.setConcept(concept);
		updateView(lineage.getPath());
	}

	/**
	 * Sets the lineage to a literal path.
	 * 
	 * @param path List
	 */
	public void setLineage(List path) {
		// Resets first so earlier parts do not carry over, then appends the given list and finally
		// the canvas's loaded project, which is therefore the last concept added.
		lineage.reset();
		lineage.addConcepts(path);
        lineage.addConcept(canvasView.getLoadedProject());
		updateView(lineage.getPath());
	}

	/**
	 * Rebuilds all children from scratch: a three-part path gives part, "> ", part, "> ", part,
	 * then glue that keeps the row left-aligned. getParent() must be non-null because it is
	 * validated. Scrolling to x = getWidth() brings the right end of the row, holding the last
	 * part, into view.
	 */
	protected void updateView(Path path) {
		removeAll();
		PathPart[] pathPart = path.toArray();
		int size = pathPart.length;
		for (int i = 0; i < size; i++) {
			LineagePathPartPane part = new LineagePathPartPane(pathPart[i]);
			this.add(part);
			if (i < size - 1) {
				this.add(new JLabel("> "));	
			}
		}
		this.add(Box.createHorizontalGlue());
		getParent().validate();
		scrollRectToVisible(new Rectangle(getWidth(), 0, 0, 0));
	}
	
	protected class LineagePathPartPane extends JLabel {
		
		private PathPart pathPart;
		/**
		 * One adapter serves as both mouse and motion listener; it highlights the label while
		 * hovered and loads the part's concept when clicked.
		 */
		private MouseInputAdapter backgroundColorChanger;

		public LineagePathPartPane(PathPart pathPart) {
			this.pathPart = pathPart;
			setFont(new Font(getFont().getName(), Font.PLAIN, 12));
			setText(getLabel());
			setBackground(Color.WHITE);
			setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
			backgroundColorChanger = new MouseInputAdapter() {
				
				public void mouseEntered(MouseEvent e) {
					setBackground(KColor.COMPONENT_BORDER_COLOR);
					setForeground(Color.WHITE);
				}
				
				public void mouseExited(MouseEvent e) {
					setBackground(Color.WHITE);
					setForeground(Color.BLACK);
				}

				public void mouseClicked(MouseEvent e) {
                    // The project controller is looked up at click time, so a controller swapped
                    // on the canvas after this label was built is still the one used. The part's
                    // concept must be a Project for the cast to succeed.
                    ProjectController controller = canvasView.getProjectController();
                    Project project = (Project)getConcept();
                    controller.loadProject(project);
				}
		
			};
			addMouseListener(backgroundColorChanger);
			addMouseMotionListener(backgroundColorChanger);
		}
		
		public PathPart getPathPart() {
			return pathPart;	
		}
		
		public com.caltavel.concept.Concept getConcept() {
			return pathPart.getConcept();
		}
		
		public String getLabel() {
			// The two trailing spaces add room after the title inside the rounded background.
			return getConcept().getTitle() + "  ";
		}
		
	    /**
	     * Fills a rounded rectangle inset one pixel on each side, using its height as the corner
	     * diameter so the ends are semicircles. For example, a 20-pixel-tall label gets an
	     * 18-pixel-high fill with 18×18 arcs. The fill is drawn between the two
	     * setAntialiasOnGraphcis calls, on and then off, before super draws the text.
	     */
	    public void paintComponent(Graphics g)	{
	    	Graphics2D g2d = Tools.setAntialiasOnGraphcis(g, true);
			g2d.setColor(getBackground());
			int x = 1;
			int y = 1;
			int w = getWidth() - 2;
			int h = getHeight() - 2;
			g2d.fillRoundRect(x, y, w, h, h, h);
			Tools.setAntialiasOnGraphcis(g, false);
	        super.paintComponent(g);
		}
		
	}

	// Scrollable methods--------------------------------------------------------------------
	public Dimension getPreferredScrollableViewportSize()	{
		// Keeps the layout's preferred width but fixes the viewport height at 14 pixels; tracking
		// the viewport height below stretches the row to fit.
		Dimension size = getLayout().preferredLayoutSize(this);
		return new Dimension(size.width, 14);
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,	int orientation, int direction) {
		return 12;
	}

	public boolean getScrollableTracksViewportHeight() {
		return true;
	}

	public boolean getScrollableTracksViewportWidth() {
		// While empty the panel takes the viewport's width. Once it has children it keeps its
		// preferred width, so the scroll pane can scroll it sideways.
		return getComponentCount() == 0;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (direction == SwingConstants.WEST) {
			return -12;
		}
		return 12;
	}
	
}
