package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.ui.KComponent;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.nodes.PText;
import edu.umd.cs.piccolo.util.PAffineTransform;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PDimension;
import edu.umd.cs.piccolox.event.PNotification;
import edu.umd.cs.piccolox.event.PNotificationCenter;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

/**
 * <p>
 * A canvas view that is "read only", i.e. it can only display a project, but does not allow any editing. It can either
 * be instantiated with a {@link ProjectController} or with a {@link CanvasView}. In the latter case the canvas
 * listens to a watched canvas and loads a project based on the mouse-over state in the watched canvas. It starts with
 * the same {@link ProjectController} as the watched canvas.
 * </p>
 * 
 */
public class QuickPeekView extends CanvasView {

    private static transient Logger LOG = Logger.getLogger(QuickPeekView.class);

    private CanvasView watchedCanvas;
    private Project unloadedProject;
    private boolean scaleToFit = true;

    public QuickPeekView(ProjectController controller) {
        super(controller, null, null);
        init();
    }

    public QuickPeekView(CanvasView watchedCanvas) {
        super(watchedCanvas.getProjectController());
        this.watchedCanvas = watchedCanvas;

        addListenersToWatchedCanvas();
        init();
    }

    public void scaleToFit(boolean b) {
        this.scaleToFit = b;
    }

    protected void init() {
        setIsReadOnly(true);
        setCanvasLoader(new QuickPeekCanvasLoader());
        getCanvas().setFocusable(false);

        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                // A project passed over while the view was hidden is loaded once it is shown, then
                // forgotten so a later show does not reload it.
                if (unloadedProject != null) {
                    System.out.println("Load Unloaded Project.");
                    loadProject(unloadedProject);
                }
                unloadedProject = null;
            }
        });
    }

    /**
     * Overridden to do nothing so that previewing a project does not change its last-accessed
     * record.
     */
    protected void setLastAccessedByConcept(Concept project, Concept concept) {
        // Do nothing. Don't update last accessed by!
        return;
    }

    protected void addListenersToWatchedCanvas() {
        PNotificationCenter.defaultCenter().addListener(this, "canvasMouseOverChanged", "MOUSE_OVER_CHANGE_NOTIFICATION",
                null);

        watchedCanvas.addPropertyChangeListener("controller", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                System.out.println("UPDATE QUICK VIEW CONTROLLER");

                ProjectController c = (ProjectController) e.getNewValue();
                // Wraps the watched canvas's new controller in a new ProjectController instead of
                // sharing that instance.
                setController(new ProjectController(c));
            }
        });
    }

    /**
     * Loads the project under the mouse, or remembers it while the view is hidden.
     * 
     * @param notification
     */
    public void canvasMouseOverChanged(PNotification notification) {

        // Only preview when the view is shown.
        if (this.isVisible()) {
            Project project = extractProjectFromNotification(notification);
            if (project != null) {
                System.out.println("Load MouseOver Project.[title=" + project.getTitle() + "]");
                loadProject(project);
            }
        } else {
            // While hidden, only the latest hovered project is kept; a null result clears any
            // earlier one.
            unloadedProject = extractProjectFromNotification(notification);
        }
    }

    /**
     * Maps the component of a mouse-over notification to a project.
     * 
     * @param notification
     * @return Project that is mouse overed
     */
    protected Project extractProjectFromNotification(PNotification notification) {

        Object object = notification.getObject();
        if (object instanceof KComponent) // Handle canvas component node
        {
            KComponent component = (KComponent) notification.getObject();

            // Get concept for the component.
            Concept concept = watchedCanvas.getConceptForCanvasComponent(component);
            if (concept == null) {
                System.out.println("QuickPeekView get concept for canvas component returned null.");
                return null;
            }

            // Ignore if the concept is the same as the preview concept.
            if (concept.equals(this.getLoadedProject()))
            {
                if (this.getLoadedProject() != null) {
                    return null;
                }
            }

            // A type 1004 concept is a Child wrapper; the concept it wraps is tested instead.
            if (concept.getType() == 1004) {
                concept = ((Child) concept).getConcept();
            }

            // Only types 1001, 1008 and 1007 are cast to Project and previewed; every other type
            // yields null.
            if (concept.getType() == 1001)
            {
                return (Project) concept;
            } else if (concept.getType() == 1008) {
                return (Project) concept;
            } else if (concept.getType() == 1007) {
                return (Project) concept;
            }
        }

        return null;
    }

    protected class QuickPeekCanvasLoader extends CanvasLoader {

        private PNode emptyProjectLabel;
        private Project project;

        public void loadProject(Project project) {
            this.project = project;
            notifyCanvasLoadListenerofStart();

            QuickPeekView.this.reset();
            QuickPeekView.this.updateCanvas();

            // Resets the bounds object returned by the camera before the content is measured and
            // centred.
            QuickPeekView.this.getCanvas().getCamera().getViewBounds().reset();
            LOG.debug("QUICK PEEK CAMERA UNION OF LAYER FULL BOUNDS: "
                    + QuickPeekView.this.getCanvas().getCamera().getUnionOfLayerFullBounds());
            // An empty project shows the placeholder label centred without scaling; otherwise the
            // view scales to fit all layer content.
            if (QuickPeekView.this.getLoadedProject().getChildren().size() == 0) {
                PNode node = getEmptyProjectLabel();
                QuickPeekView.this.getCanvas().getLayer().addChild(node);
                center(node.getGlobalFullBounds(), false);
            } else {
                sizeToFit(QuickPeekView.this.getCanvas().getCamera().getUnionOfLayerFullBounds());
            }

            notifyCanvasLoadListenerofFinish();
        }

        public Project getProject() {
            return project;
        }

        /**
         * <p>
         * Size to fit a slide to a bounding rectangle. It centers and then scales the slide so one of its dimensions
         * fit the smallest dimension of the bounding rectangle, which could go outside of the bounding rectangle in one
         * dimension.
         * </p>
         * 
         * @param bounds The bounding rectangle to size to fit to.
         */
        public void sizeToFit(PBounds bounds) {
            center(bounds, true);
        }

        /**
         * <p>
         * Center the slide to a bounding rectangle as close as possible. If size to fit is true, the slide is scaled so
         * one of its dimensions perfectly fit the smallest dimension of the bounding rectangle, which might go outside
         * of the bounding rectangle in one dimension.
         * </p>
         * 
         * @param bounds The bounding rectangle to center as close as possible.
         * @param sizeToFit Whether to size the slide so it fits into the bounding rectangle.
         */
        public void center(PBounds bounds, boolean sizeToFit) {
            // With scaleToFit off, neither centring nor scaling is applied, including for the
            // empty label.
            if (!scaleToFit) {
                return;
            }
            // A view laid out with no area (parked in the utility controller's 0 x 0 window) has
            // a negative size, and fitting to it would mirror the page for good.
            if (getCanvas().getWidth() <= 0 || getCanvas().getHeight() <= 0) {
                return;
            }

            PBounds viewBounds = QuickPeekView.this.getCanvas().getCamera().getViewBounds();
            PDimension delta = viewBounds.deltaRequiredToCenter(bounds);

            PAffineTransform newTransform = QuickPeekView.this.getCanvas().getCamera().getViewTransform();
            newTransform.translate(delta.width, delta.height);

            if (sizeToFit) {
                // Takes the smaller ratio so the whole content fits; a 400x300 view on 800x300
                // content gives min(0.5, 1.0) = 0.5.
                double s = Math.min(viewBounds.getWidth() / bounds.getWidth(), viewBounds.getHeight()
                        / bounds.getHeight());
                newTransform.scaleAboutPoint(s, bounds.getCenterX(), bounds.getCenterY());
            }

            QuickPeekView.this.getCanvas().getCamera().setViewTransform(newTransform);
        }

        public PNode getEmptyProjectLabel() {
            // The label is made once and reused on later loads.
            if (emptyProjectLabel == null) {
                PText text = new PText("Empty Page");
                text.setFont(new java.awt.Font("Helvetica", java.awt.Font.BOLD, 24));
                text.setTextPaint(Color.LIGHT_GRAY);
                text.setJustification(0.5F);
                emptyProjectLabel = text;
            }

            return emptyProjectLabel;
        }
    }
}
