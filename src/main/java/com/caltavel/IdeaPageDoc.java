/*
 * Shows projects as a vertical column of small read-only canvas thumbnails under a title label.
 * The thumbnails sit inside a vertically scrolling viewport unless a subclass turns that off.
 * Projects arrive through addProject, for example from concepts dropped on the component, and each
 * is stored by its ID in projectToCanvasMapCache so it appears only once. Each thumbnail gets its
 * own ProjectController and ProjectModel, built on the data services of the document's model, so a
 * model must be set before any project is added. A click on a thumbnail fires a data access event
 * of type 901 for that project, and the thumbnails ignore updates of that type.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.ProjectModel;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.swing.KBasicViewportUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.plaf.basic.BasicPanelUI;

import org.apache.log4j.Logger;

public class IdeaPageDoc extends JComponent implements Observer
{
    private static transient Logger LOG = Logger.getLogger(IdeaPageDoc.class.getName());

    protected static final Color BACKGROUND_COLOR = new Color(235, 235, 235);

    /**
     * Instance field read once by the constructor for the label's initial text; setTitle changes
     * the label without touching this field.
     */
    protected String TITLE = "Doc";

    /**
     * Maps the value of a project's getID() to the panel built for it; addProject is its only
     * writer.
     */
    protected Map projectToCanvasMapCache;

    protected ProjectModel model;
    protected JPanel view;
    protected JScrollPane scrollPane;
    protected JLabel titleLabel;

    /**
     * The view panel comes from the createViewPanel and addViewPanelToScrollPane hooks, which run
     * before subclass fields are set and before projectToCanvasMapCache exists, so overrides must
     * not rely on either.
     */
    public IdeaPageDoc()
    {
        setLayout(new BorderLayout());

        JPanel titlePanel = new JPanel(new BorderLayout());
        titleLabel = new JLabel(TITLE, JLabel.CENTER);
        titlePanel.add(titleLabel, BorderLayout.CENTER);

        add(titlePanel, BorderLayout.NORTH);

        view = createViewPanel();
        if (addViewPanelToScrollPane())
        {
            // The vertical bar is always shown and the horizontal one never, which fits ViewPanel
            // tracking the viewport width.
            scrollPane = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.getViewport().setUI(new VPUI());
            scrollPane.getViewport().setAutoscrolls(true);
            add(scrollPane, BorderLayout.CENTER);
        }
        else
        {
            add(view, BorderLayout.CENTER);
        }

        // Must follow the scroll pane setup, because installDropTargetListener chooses its drop
        // target by whether scrollPane is null.
        installDropTargetListener();

        projectToCanvasMapCache = new HashMap();
    }

    public IdeaPageDoc(ProjectModel model)
    {
        this();
        this.model = model;
        // The model must be non-null, since this doc registers itself as its observer.
        this.model.addObserver(this);
    }

    protected void setTitle(String title)
    {
        this.titleLabel.setText(title);
    }

    protected boolean addViewPanelToScrollPane()
    {
        return true;
    }

    public void setProjectModel(ProjectModel model)
    {
        // Detaches from the previous model first so the doc no longer observes it once the new one
        // is set.
        if (this.model != null)
        {
            this.model.removeObserver(this);
        }

        this.model = model;
        this.model.addObserver(this);
    }

    public boolean containsProject(Project project)
    {
        // Membership is by the value of getID(), not object identity, so two Project objects with
        // equal IDs count as one.
        return (projectToCanvasMapCache.get(project.getID()) != null);
    }

    public void addProject(Project project)
    {
        if (!containsProject(project))
        {
            // The panel is cached before it is added to the view, then the view scrolls to its end
            // so the new thumbnail shows.
            JComponent canvasView = createCanvasView(project);
            projectToCanvasMapCache.put(project.getID(), canvasView);
            view.add(canvasView);

            scrollToEnd();
        }
    }

    protected void refresh()
    {
        // Validates and repaints the outermost component: the scroll pane when present, otherwise
        // the bare view panel.
        if (scrollPane != null)
        {
            scrollPane.validate();
            scrollPane.repaint();
        }
        else
        {
            view.validate();
            view.repaint();
        }
    }

    protected void scrollToEnd()
    {
        if (scrollPane != null)
        {
            // revalidate plus the validate inside refresh lays the view out now, so getSize below
            // already includes a panel just added.
            view.revalidate();
            refresh();
            Rectangle bounds = new Rectangle(view.getSize());
            // The rectangle keeps the view's size but starts at its bottom edge; for a view 400
            // pixels tall it spans y 400 to 800, and the viewport clamps that to its furthest
            // scroll position, showing the end.
            bounds.setLocation(bounds.x, (int)(bounds.y + bounds.getHeight()));
            view.scrollRectToVisible(bounds);
        }
        else
        {
            refresh();
        }
    }

    public ProjectModel getModel()
    {
        return model;
    }

    public void update(ModelUpdateEvent e)
    {
    }

    protected JComponent createCanvasView(Project project)
    {
        JPanel panel = new JPanel(new BorderLayout());

        // Each thumbnail gets a controller over a fresh ProjectModel rather than the doc's model,
        // so it loads and shows its project on its own.
        CanvasView canvasView = new StaticCanvasView(createProjectController(project));
        canvasView.setIsReadOnly(true);
        canvasView.setCanvasLoader(new ScaleAnimatedCanvasLoader(canvasView));
        canvasView.getCanvas().addMouseListener(createViewMouseListener(canvasView.getLoadedProject(), canvasView.getProjectModel()));

        panel.add(canvasView.getCanvas(), BorderLayout.CENTER);
        // The wrapping panel's preferred size, from createViewPreferredSize, fixes the thumbnail
        // size inside the vertical layout.
        panel.setPreferredSize(createViewPreferredSize());
        canvasView.loadProject(project);
        return panel;
    }

    /**
     * Default thumbnail size of 125 by 125 pixels; subclasses override this to change it.
     */
    protected Dimension createViewPreferredSize()
    {
        return new Dimension(125, 125);
    }

    protected class StaticCanvasView extends CanvasView
    {
        public StaticCanvasView(ProjectController controller)
        {
            super(controller);
        }

        public void update(ModelUpdateEvent e)
        {
            // Drops update events of type 901, the same type CanvasMouseAdapter fires, and passes
            // every other type on to CanvasView.
            if (e.getType() != 901)
            {
                super.update(e);
            }
        }
    }

    protected ProjectController createProjectController(Project project)
    {
        // getModel() must be non-null here; only its data services are shared with the new model.
        return new ProjectController(new ProjectModel(getModel().getDataServices(), project));
    }

    protected MouseListener createViewMouseListener(Project project, ProjectModel model)
    {
        return new CanvasMouseAdapter(project, model);
    }

    protected class CanvasMouseAdapter extends MouseAdapter
    {
        private Project project;
        private ProjectModel model;

        public CanvasMouseAdapter(Project project, ProjectModel model)
        {
            this.project = project;
            this.model = model;
        }

        public void mouseClicked(MouseEvent e)
        {
            // Sends a type 901 event naming this thumbnail's project through the data access of
            // the thumbnail's own model.
            model.getDataServices().getDataAccess().fireDataAccessEvent(new DataAccessEvent(model.getDataServices().getDataAccess(), null, project, 901, project, null, false));
        }
    }

    protected JPanel createViewPanel()
    {
        return new ViewPanel();
    }

    protected class ViewPanel extends JPanel implements Scrollable
    {
        private final Dimension EMPTY_DIMENSION = new Dimension();

        public ViewPanel()
        {
            setLayout(new VerticalFlowLayout(1, 10));
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            setUI(new UI());
        }

        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            // Both scroll increments are a fixed 12 pixels, whatever the direction or visible
            // area.
            return 12;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            // Stretches to the viewport's height only while empty, so an empty doc is still
            // painted in the background colour; once thumbnails exist, its preferred height sets
            // the scroll range.
            return getComponentCount() == 0;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            // Always matching the viewport width keeps thumbnails within it, so no horizontal
            // scrolling is needed.
            return true;
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            return 12;
        }
    }

    protected class UI extends BasicPanelUI
    {
        public void paint(Graphics g, JComponent c)
        {
            // Fills with the flat grey background in place of the default panel painting.
            g.setColor(BACKGROUND_COLOR);
            g.fillRect(c.getX(), c.getY(), c.getWidth(), c.getHeight());
        }
    }

    protected class VPUI extends KBasicViewportUI
    {
        public void paint(Graphics g, JComponent c)
        {
            // Runs the superclass painting first, then fills the area with the same grey as the
            // view panel.
            super.paint(g, c);

            g.setColor(BACKGROUND_COLOR);
            g.fillRect(c.getX(), c.getY(), c.getWidth(), c.getHeight());
        }
    }

    protected void installDropTargetListener()
    {
        if (scrollPane != null)
        {
            // When a scroll pane exists, drops are accepted over the whole of it, viewport
            // included.
            scrollPane.setDropTarget(new DropTarget(scrollPane, new DocDropTargetListener()));
        }
        else
        {
            view.setDropTarget(new DropTarget(scrollPane, new DocDropTargetListener()));
        }
    }

    protected class DocDropTargetListener extends DefaultDropTargetListener
    {
        public DocDropTargetListener()
        {
        }

        public void conceptsDropped(List concepts)
        {
            // Every dropped item must be a Concept; each is unwrapped if needed and passed to
            // addConcept in list order.
            for (int i = 0; i < concepts.size(); i++)
            {
                Concept concept = (Concept)concepts.get(i);
                if (concept.getType() == 1004)
                {
                    // Unwrap child references to the concept they point at
                    Child child = (Child)concept;
                    concept = child.getConcept();
                }

                addConcept(concept);
            }
        }

        public void addConcept(Concept concept)
        {
            // Only concepts of types 1001, 1008 and 1007 are cast to Project and added; other
            // types are ignored, and repeats are filtered by addProject.
            if (concept.getType() == 1001 ||
                    concept.getType() == 1008 ||
                    concept.getType() == 1007)
            {
                System.out.println(concept.getTitle() + " (" + getClass().getName() + ")");
                Project project = (Project)concept;

                IdeaPageDoc.this.addProject(project);
            }
        }
    }
}
