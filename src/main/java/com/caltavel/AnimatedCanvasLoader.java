/*
 * Loads a Project into the canvas as a chain of camera animations, telling the inherited
 * CanvasLoader listeners when loading starts, progresses and finishes. loadProject resets the
 * canvas and calls runActivityTwo. Each fade it starts reports to CanvasDelegate, which uses the
 * shared loadStep counter to pick the next stage: runActivityThree rebuilds the canvas through
 * LoadingThread, and runActivityFour restores input. The loader also watches the canvas model,
 * following controller changes, and keeps the empty-page label that model updates remove.
 */
package com.caltavel;

import com.caltavel.concept.Project;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.ui.KCanvas;
import com.caltavel.ui.KComponentFactory;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KShape;
import com.caltavel.ui.actions.NewProjectFolderAction;
import com.caltavel.util.Utilities;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.activities.PActivity;
import edu.umd.cs.piccolo.util.PAffineTransform;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PDimension;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class loads a Project into the canvas using animation and
 * notifies any registered CanvasLoadListeners when there are
 * important events.
 * 
 */
public class AnimatedCanvasLoader extends CanvasLoader implements
		Observer {
	
    private static transient Logger LOG = Logger.getLogger(AnimatedCanvasLoader.class);
	
	private KComposite waitingToLoadShape;
	private KComposite emptyProjectShape;
	private Project project;
	/**
	 * Shared by every fade this loader starts, so each finished animation drives the next load
	 * stage through activityFinished.
	 */
	private PActivity.PActivityDelegate canvasDelegate; 
	/**
	 * Stage counter read by CanvasDelegate: 1 means the fade-out is running, 2 the fade-in, and 3
	 * or more means finished, so later callbacks do nothing.
	 */
	private int loadStep;
	
	private CanvasView canvasView;
	private ProjectView projectView;
	
    public AnimatedCanvasLoader(CanvasView canvasView) {
    	this(canvasView, null);
    }
    
    public AnimatedCanvasLoader(CanvasView canvasView, ProjectView projectView) {
		this.canvasDelegate = new CanvasDelegate();
		this.loadStep = 0;
		this.canvasView = canvasView;
		this.projectView = projectView;

		// Registers with the current model here; the listener below moves that registration
		// whenever the view's controller is replaced, so updates never come from a stale model.
		if (canvasView.getModel() != null)
			canvasView.getModel().addObserver(this);

		canvasView.addPropertyChangeListener("controller",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						Controller oldController = (Controller) e.getOldValue();
						if (oldController != null)
							oldController.getModel().removeObserver(
									AnimatedCanvasLoader.this);

						Controller newController = (Controller) e.getNewValue();
						if (newController != null)
							newController.getModel().addObserver(
									AnimatedCanvasLoader.this);
					}
				});
	}
    
    public CanvasView getCanvasView() {
    	return this.canvasView;
    }
    
	public KCanvas getCanvas() {
		return canvasView.getCanvas();
	}
	
	protected PActivity.PActivityDelegate getActivityDelegate() {
		return canvasDelegate;
	}

	@Override
	public Project getProject() {
		return project;
	}
	
	protected KComposite getWaitToLoadShape() {
		if (this.waitingToLoadShape == null)
			this.waitingToLoadShape = createWaitingToLoadShape();

		return waitingToLoadShape;
	}

	protected KComposite getEmptyProjectShape() {
		return this.emptyProjectShape;
	}

	protected void clearEmptyProjectShape() {
		this.emptyProjectShape = null;
	}
	
	public void update(ModelUpdateEvent e) {
		if (e.getType() != 901) {
			// The label is cached as one instance, so this identity lookup finds it if it was
			// added; any update except type 901 removes it from the layer.
			if (getCanvas().getLayer().indexOfChild(getEmptyProjectLabel()) > -1) 
				getCanvas().getLayer().removeChild(getEmptyProjectLabel());
			else if (this.project != null && this.project.getChildren().size()==0) {
			}
		}
	}
	
	public boolean canLoad(final Project project, int uiComponentType) {
		
		// Reloading the same project, one with no locations, or uiComponentType 10 is always
		// allowed without asking.
		if (project.equals(this.project) || project.getLocations().size()==0 || uiComponentType == 10)
			return true;
		
		// Only a type 1001 project with no children asks the user; a result of 0 allows the load
		// and any other answer refuses it.
		if (project.getType() == 1001 && project.getChildren().size() == 0) {
			int result = Confirmation.confirmMessage("Extend Shape",
					"Would you like to extend \""
							+ Utilities.truncateStringInMiddle(project.getTitle(), 30)
							+ "\" to a new Idea Page?",
					Confirmation.YES_NO_OPTIONS,
					Confirmation.YES_OPTION,
					Confirmation.NO_OPTION);
			
			if (result == 0)
				return true;
			
			return false;
		}
		
		return true;
	}
	
	@Override
	public void loadProject(Project project) {
        LOG.debug ("AnimatedCanvasLoader ( Version 1 )" );
        
		// Without a canvas or a project nothing is changed and no listener is notified.
		if(getCanvas() == null || project == null)
			return;

		notifyCanvasLoadListenerofStart();
		
		this.project = project;
		this.loadStep = 0;

		// Outlines and input listeners are cleared so the user can't edit while the canvas is
		// rebuilt; runActivityFour restores the listeners.
		getCanvas().getSelectionHandler().removeAllOutlines();
		getCanvas().removeAllInputEventListener();
		
		// Set to 1 before the fade-out starts, so its finish runs runActivityThree.
		this.loadStep = 1;
		runActivityTwo();
	}
	
	/**
	 * Reads this.project, so it needs a project to be loaded first. Titles over 20 characters are
	 * cut to their first 20 plus "...", e.g. a 25-character title shows 23 characters.
	 */
	protected KComposite createEmptyProjectShape() {
		KComposite c = KComponentFactory.createShape(1);
		String title = project.getTitle();
		if (title.length() > 20)
			title = title.substring(0, 20) + "...";		 

		c.setText("The IdeaPage \"" + title
				+ "\" is empty.\n\nTo add a new project to this IdeaPage\nsimply select the type of shape...");   
		c.setBackgroundColor(new Color(255, 128, 0));
		c.setForegroundColor(Color.black);
		c.setTransparency(0.7f);
		c.setTextAlignment(1);
		c.setIsSelectable(false);
		c.updateBounds();

		return c;
	}
	
	
	/**
	 * Type 1001 and 1008 projects open the empty page wizard; type 1007 runs the new folder action
	 * with no event; other types get nothing.
	 */
	protected void loadEmptyProject(Project project) {
		if (project.getType() == 1001 ||
				project.getType() == 1008) {
			EmptyPageWizard wizard = new EmptyPageWizard(this.projectView);
			wizard.showDialog(canvasView, "");
		} else if (project.getType() == 1007) {
			NewProjectFolderAction newProjectFolderAction = new NewProjectFolderAction(this.projectView);
			newProjectFolderAction.actionPerformed(null);
		} 
	}
	
	
	/*************************** displaying empty label starts here *******************************/

	private String emptyViewMsg = "Empty Page\n\nSelect a new shape\nthen click anywhere on this page\nto add that shape.";
	private KShape emptyProjectLabel = null;

	/**
	 * The shape is built once and reused. Each call resets its text to the current emptyViewMsg
	 * and recomputes its bounds, so a message set through setEmptyProjectLabel shows on the next
	 * call.
	 */
	public PNode getEmptyProjectLabel() {  
		if (emptyProjectLabel == null)  {
			KShape text = new KShape(0);
			text.setText("  " + emptyViewMsg + "  ");
			text.setIsEditable(false);
			text.setIsConnectable(false);
			text.setIsDragable(false);
			text.setIsSelectable(false);
			// Not pickable, with children not pickable either, so clicks pass through the label to
			// the canvas below.
			text.setPickable(false);
	        text.setChildrenPickable(false);
			text.setFont(new Font("Helvetica", Font.BOLD, 24));
			text.setForegroundColor(Color.LIGHT_GRAY);
			text.setBorderColor(Color.WHITE);
			text.setTextAlignment(1);
			emptyProjectLabel = text;
		}

		emptyProjectLabel.setText(emptyViewMsg);
		emptyProjectLabel.updateBounds();
		return emptyProjectLabel;
	}

	public void setEmptyProjectLabel(String msg) {
		emptyViewMsg = msg;
	}

	/*************************** displaying empty label ends here *********************************/
	
	public void sizeToFit(PBounds bounds) {
		center(bounds, true);
	}
	
	public void center(PBounds bounds, boolean sizeToFit) {
		// A duration of 0 makes the camera jump to the bounds at once instead of animating.
		getCanvas().getCamera().animateViewToCenterBounds(bounds,sizeToFit,0L); 
	}
	
	public void moveToCenter(PNode node, boolean shouldScaleToFit ) {
		// The transform is reset first so the global bounds measured next are the node's
		// untransformed size.
		node.setTransform(new PAffineTransform());
		
		// Get the Node's bounds
		Rectangle2D centerBounds = node.getGlobalFullBounds();

		// calculate the bounds of the viewport
		PBounds viewBounds = getCanvas().getCamera().getViewBounds();
		
		// Calculate amount needed to translate to place the Node's center at the center of the viewport in global coordinates.
		PDimension delta = viewBounds.deltaRequiredToCenter(centerBounds);
		
		// Built on the camera's view transform, so the node is placed in view coordinates.
		PAffineTransform newTransform = getCanvas().getCamera().getViewTransform();
		newTransform.translate(delta.width, delta.height);
		
		if (shouldScaleToFit) {

			// The smaller ratio keeps the whole node visible: an 800x600 view and a 400x100 node
			// give min(2, 6) = 2.
			double s = Math.min(viewBounds.getWidth()/centerBounds.getWidth(), viewBounds.getHeight()/centerBounds.getHeight());

			newTransform.scaleAboutPoint(s, centerBounds.getCenterX(), centerBounds.getCenterY());
		}
		node.setTransform(newTransform);
	}
	
	protected String getWaitMessage() {
		return "Loading please wait...";
	}
	
	protected KComposite createWaitingToLoadShape() {
		KComposite waitingToLoadShape = KComponentFactory.createShape(3);
		waitingToLoadShape.setText(getWaitMessage());
		waitingToLoadShape.setBackgroundColor(new Color(102,102,255));
		waitingToLoadShape.setForegroundColor(Color.white);
		waitingToLoadShape.setBorderColor(new Color(102,102,255));
		waitingToLoadShape.setTextAlignment(1);
		waitingToLoadShape.setIsSelectable(false);
		waitingToLoadShape.updateBounds();
		
		return waitingToLoadShape;
	}
	
	class CanvasDelegate implements PActivity.PActivityDelegate {

        public void activityStarted(PActivity activity) {
		}

		public void activityStepped(PActivity activity) {
		}

		public void activityFinished(PActivity activity) {

			// advance to the next loading step
			switch (loadStep) {
				case 0: // done with activityOne
					runActivityTwo();
					break;
				case 1: // done with activityTwo
					runActivityThree();
					break;
				case 2: // done with activityThree
					runActivityFour();
					break;
			}
			loadStep++;

		}

    }
	
	protected void runActivityOne() {
	}
	
	protected void runActivityTwo() {
		// The camera view is reset and the layer emptied before fading, so no part of the previous
		// project stays visible.
		getCanvas().getCamera().setViewTransform(new PAffineTransform());

		clearEmptyProjectShape();
		getCanvas().getLayer().removeAllChildren();

		// The camera fades to fully transparent over 500 ms; when it finishes, the delegate moves
		// on to runActivityThree.
		PActivity a = getCanvas().getCamera().animateToTransparency(0f, 500L);  
		a.setDelegate(getActivityDelegate());     
	}
	
	class LoadingThread extends Thread {
		
		public LoadingThread() {
		}

		@Override
	    public void run() {
	        try {
	    	try {
					getCanvasView().updateCanvas();
	    	}
	    	catch(Exception x){
	    		LOG.error("LOAD PROJECT ERROR",x);
	    	}
	        notifyCanvasLoadListenerofLoading(2);
	        
	        	// An empty project only fades back in; otherwise the camera first moves to the
	        	// stored view transform, or the layout's transform if there is none, and the
	        	// fade-in starts after that move.
	        	if (getProject().getChildren().size() == 0) {
	        		PActivity fade = getCanvas().getCamera().animateToTransparency(1f, 500L);
    				fade.setDelegate(getActivityDelegate());
	        	}
	        	else {
		        	AffineTransform camerasFinalTransform = getCameraViewTransform();
		        	if (camerasFinalTransform == null)
		        		camerasFinalTransform = getProject().getLayout().getTransform();

			        PActivity move = getCanvas().getCamera().animateViewToTransform(camerasFinalTransform, 10);
			        
					PActivity fade = getCanvas().getCamera().animateToTransparency(1f, 500L);   
	        		fade.setDelegate(getActivityDelegate());
					fade.startAfter(move);
	        	}
	        }
	        catch (Exception e) {
	        	LOG.error("LOAD PROJECT ERROR",e);
	        }
	   }
	}
	
	protected void runActivityThree() {
		notifyCanvasLoadListenerofLoading(1);
				
		// Posted to the event queue so the canvas rebuild runs after this delegate callback
		// returns.
		SwingUtilities.invokeLater(new LoadingThread());
	}
	
	protected void runActivityFour() {
		// A read-only canvas keeps the input listeners removed in loadProject.
		if (!getCanvas().isReadOnly()) {
			getCanvas().restoreDefaultInputListeners();
			getCanvas().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		if (getWaitToLoadShape() != null) {
		} 

		
		notifyCanvasLoadListenerofFinish();
		
		// The wizard is posted to the event queue so it opens after the finish notification has
		// been handled.
		if (getProject().getChildren().size() == 0) {
			// Bring up the empty page wizard asynchronously
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					loadEmptyProject(getProject());
				}
			});
		}
	}

}
