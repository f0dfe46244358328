package com.caltavel;

import com.caltavel.concept.Project;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;

import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Base class for classes that load projects into the canvas.
 */
public abstract class CanvasLoader {

	/**
	 * The notify methods fire from the list held at call time.
	 */
	private static transient org.apache.log4j.Logger LOG = Logger.getLogger(CanvasLoader.class);
	
	private AffineTransform camerasFinalTransform;
	private List loadListeners;

	public abstract void loadProject(Project project);
	public abstract Project getProject();
	
	/**
	 * Checks to see if the project can be loaded by this CanvasLoader.
	 * @param project
	 * @return true if this CanvasLoader can handle loading for the specified Project
	 */
	public boolean canLoad(Project project) {
		return true;
	}


	public void setCameraViewTransform(AffineTransform camerasFinalTransform) {
		this.camerasFinalTransform = camerasFinalTransform;
	}

	public AffineTransform getCameraViewTransform() {
		return camerasFinalTransform;
	}

	/**
	 * The list is created lazily, so it stays null until the first listener is added.
	 */
	public void addCanvasLoadListener(CanvasLoadListener listener) {
		if (loadListeners == null) {
			loadListeners = new Vector();
		}
		loadListeners.add(listener);
	}
	
	public void removeCanvasLoadListener(CanvasLoadListener listener) {
		if(loadListeners != null) {
			loadListeners.remove(listener);
		}
	}
	
	/**
	 * A non-Vector list is copied into a Vector; a Vector is kept as the same instance.
	 */
	public void setCanvasLoadListeners(List listeners) {
		if(!(listeners instanceof Vector)) {
			loadListeners = new Vector(listeners);
		}
		else {
			loadListeners = listeners;
		}
	}
	
	/**
	 * May return null when no listener was ever added.
	 */
	public List getCanvasLoadListeners() {
		return loadListeners;
	}
	
	public int loadListenerSize() {
		return loadListeners == null ? 0 : loadListeners.size();
	}
	
	protected void notifyCanvasLoadListenerofStart() {
		if(loadListeners != null) {
			// A copy is taken first, so listeners removed during notification do not affect the loop.
			Object[] listeners = loadListeners.toArray();
			int size = listeners.length;
			// State 0 marks the start and state 3 marks the finish.
			CanvasLoadEvent event = new CanvasLoadEvent(this, 0);
			for(int i = 0 ; i < size; i++ ) {
				CanvasLoadListener l = (CanvasLoadListener) listeners[i];
				l.loadStarted(event);
			}
		}
	}
	
	protected void notifyCanvasLoadListenerofLoading(int state) {
		if(loadListeners != null) {
			Object[] listeners = loadListeners.toArray();
			int size = listeners.length;
			CanvasLoadEvent event = new CanvasLoadEvent(this, state);
			for(int i = 0 ; i < size; i++ ) {
				CanvasLoadListener l = (CanvasLoadListener) listeners[i];
				l.loading(event);
			}
		}
	}
	
	protected void notifyCanvasLoadListenerofFinish() {
		if(loadListeners != null) {
			Object[] listeners = loadListeners.toArray();
			int size = listeners.length;
			// The loop runs over a copy, so a listener removed while it runs does not shift the others.
			CanvasLoadEvent event = new CanvasLoadEvent(this, 3);
			for(int i = 0 ; i < size; i++ ) {
				try {
					CanvasLoadListener l = (CanvasLoadListener) listeners[i];
					l.loadFinished(event);
				} catch (IndexOutOfBoundsException e) {
					LOG.debug("IndexOutOfBoundsException: " + i + " of " + size);
				}
			}
		}
	}
}
