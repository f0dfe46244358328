/*
 * Draws a small read-only overview of another canvas. It shows the viewed canvas's layer at index
 * 0 of its own camera, fits that layer into its bounds, and outlines in red the part currently
 * visible in the viewed canvas. Dragging or clicking in the overview moves the viewed camera, and
 * camera property changes on the viewed canvas feed back into the outline. Around each canvas load
 * it detaches the shared layer and outline, then reattaches them when loading finishes. It also
 * keeps each project's last view transform so the loader can restore it. Redraws are queued to the
 * Swing event thread through updateFromViewed().
 */
package com.caltavel;

import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;
import com.caltavel.ui.KCanvas;

import edu.umd.cs.piccolo.event.PDragSequenceEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PDimension;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class NavigatorView extends KCanvas {
    private transient static Logger LOG = Logger.getLogger(NavigatorView.class);
    
    /**
     * Identity transform returned for projects with no cached view.
     */
    private static AffineTransform DEFAULT_TRANSFORM = new AffineTransform();

    private PPath areaVisiblePNode;
    private KCanvas viewedCanvas;
    private CanvasView canvasView;
    private java.beans.PropertyChangeListener cameraChangeListener;
    private int BORDER_WIDTH = 2;
    /**
     * Each cached transform is owned by this map; setCameraViewTransform copies values into it
     * rather than keeping the caller's object.
     */
    private Map cameraViewTransformCache; // project id --> camera view transform
    /**
     * True from loadStarted to loadFinished; while set, camera changes neither redraw the overview
     * nor update the cache.
     */
    private boolean canvasViewIsLoading = false;
    
    public NavigatorView(CanvasView aCanvasView) {
        super();
        canvasView = aCanvasView;
        viewedCanvas = canvasView.getCanvas();
        cameraViewTransformCache = new HashMap();        
        setPreferredSize(new Dimension(150, 150));
        setIsReadOnly(true);
        createVisibleAreaNode();
        // With panning and zooming removed, the drag handler added in addListeners is the only way
        // to move anything from here, and it moves the viewed camera.
        removeInputEventListener(getPanEventHandler());
        removeInputEventListener(getZoomEventHandler());
        addListeners();
        setFocusable(false);
    }

    public void update() {
        updateFromViewed();
    }

    public CanvasView getCanvasView() {
        return canvasView;
    }

    public KCanvas getViewedCanvas() {
        return viewedCanvas;
    }

    protected void createVisibleAreaNode() {
        areaVisiblePNode = PPath.createRectangle(0, 0, 10, 10);
        areaVisiblePNode.setPaint(null);
        areaVisiblePNode.setStroke(new java.awt.BasicStroke(BORDER_WIDTH));
        areaVisiblePNode.setStrokePaint(java.awt.Color.red);
    }

    public void translate(int x, int y) {
        viewedCanvas.getCamera().translateView(0 - x, 0 - y);
    }

    protected void addListeners() {       
        getCamera().addInputEventListener(new PDragSequenceEventHandler() {          
            private Rectangle2D.Double rect = new Rectangle2D.Double();
            private Dimension emptyDimension = new Dimension();
            protected void startDrag(PInputEvent e) {
                super.startDrag(e);              
            }
            
            protected void drag(PInputEvent e) {
                PDimension dim = e.getDelta();

                // The viewed camera's view is translated by the negated drag delta.
                viewedCanvas.getCamera().translateView((0 - dim.getWidth()), (0 - dim.getHeight()));
            }
            
            public void mouseClicked(PInputEvent e) {             
                rect.setFrame(e.getPosition(), emptyDimension);
                // Centers the viewed camera on the clicked point over 1000 ms without changing its
                // scale; the zero-size rectangle means only its position matters.
                viewedCanvas.getCamera().animateViewToCenterBounds(rect, false, 1000);
            }
        });
                
        canvasView.getCanvasLoader().addCanvasLoadListener(new CanvasLoadListener() {
            public void loadStarted(CanvasLoadEvent e) {
                try {
                    canvasViewIsLoading = true;
                    // The outline is removed only when attached, so a load that starts before any
                    // load has finished does not fail here.
                    if ( areaVisiblePNode.getParent() == getCamera() ) {
                        getCamera().removeChild(areaVisiblePNode);
                    }
                    getLayer().removeAllChildren();
                    // Removes the camera's first layer, which after a finished load is the viewed
                    // canvas's layer, so the overview stops drawing it while it is rebuilt.
                    getCamera().removeLayer(0);
                   // The loader gets the cached transform for the project ID current at load
                   // start, or the identity transform if none was cached.
                   canvasView.getCanvasLoader().setCameraViewTransform(getCameraViewTransform(canvasView.getProjectModel().getProject().getID()));
                }catch( Exception x ) {
                    // Failures are only logged; the load itself carries on.
                    LOG.error("NOT FULLY USING THE NAVIGATOR VIEW [" + x.getMessage() + "]");
                }
            }

            public void loading(CanvasLoadEvent e) {                
            }

            public void loadFinished(CanvasLoadEvent e) {
                try {
                    // Starts from the viewed camera's transform; _updateFromViewed then refits to
                    // the whole layer.
                    getCamera().setViewTransform(viewedCanvas.getCamera().getViewTransform());
                    // The same layer object is added, so both canvases draw the same nodes and
                    // edits show in the overview without copying.
                    getCamera().addLayer(0, viewedCanvas.getLayer());         
                    getCamera().addChild(areaVisiblePNode);
                    updateFromViewed();
                    canvasViewIsLoading = false;
                }catch( Exception x ) {
                    LOG.error("NOT FULLY USING THE NAVIGATOR VIEW [" + x.getMessage() + "]");
                }
            }
        });

        cameraChangeListener = 
            new java.beans.PropertyChangeListener() {
                public void propertyChange(java.beans.PropertyChangeEvent e) {
                    if ( !canvasViewIsLoading ) {
                        updateFromViewed();
                        
                        // Only view-transform changes are cached, keyed by the current project's
                        // ID.
                        if ( e.getPropertyName().equals("viewTransform") ) {
                            if ( !canvasViewIsLoading ) {
                                String key = canvasView.getProjectModel().getProject().getID();
                                setCameraViewTransform(key, (AffineTransform)e.getNewValue());
                            }
                        }
                    }
                }
            };

        canvasView.getCanvas().getCamera().addPropertyChangeListener(cameraChangeListener);

        // A resize changes the area the layer is fitted into, so the overview is refitted.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent e) {
                updateFromViewed();
            }
        });
    }

    protected AffineTransform getCameraViewTransform(String key) {
        AffineTransform transform = (AffineTransform)cameraViewTransformCache.get(key);
                
        if ( transform != null ) {
            return transform;
        }
        
        return DEFAULT_TRANSFORM;
    }
    
    protected void setCameraViewTransform(String key, AffineTransform cameraViewTransform) {
        // Reuses the entry's transform object for a key seen before and creates it on first use.
        AffineTransform transform = (AffineTransform)cameraViewTransformCache.get(key);
        if ( transform == null ) {   
            transform = new AffineTransform();
            cameraViewTransformCache.put(key, transform);
        }
        transform.setTransform(cameraViewTransform);
    }
    
    /**
     * May be called from any thread; each call queues one _updateFromViewed run on the event
     * dispatch thread.
     */
    public void updateFromViewed() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _updateFromViewed();
            }
        });
    }
    
    protected void _updateFromViewed() {
        // A view laid out with no area (parked in the utility controller's 0 x 0 window) has a
        // negative size, and fitting to it would mirror the overview for good.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        double ul_camera_x = viewedCanvas.getCamera().getViewBounds().getX();
        double ul_camera_y = viewedCanvas.getCamera().getViewBounds().getY();
        double lr_camera_x = ul_camera_x + viewedCanvas.getCamera().getViewBounds().getWidth();
        double lr_camera_y = ul_camera_y + viewedCanvas.getCamera().getViewBounds().getHeight();
        
        // Union of the full bounds of all layers in the overview, which after a load is the viewed
        // canvas's layer.
        Rectangle2D drag_bounds = getCamera().getUnionOfLayerFullBounds();
        
        double ul_layer_x = drag_bounds.getX();         
        double ul_layer_y = drag_bounds.getY();
        
        double lr_layer_x = drag_bounds.getX() + drag_bounds.getWidth();        
        double lr_layer_y = drag_bounds.getY() + drag_bounds.getHeight();

        // The next four blocks intersect the viewed view bounds with the layer bounds. Example:
        // view (100, 50, 400, 300) and layer (0, 0, 300, 1000) give x = 100 and y = 50, width =
        // 300 - 100 = 200 because the view's right edge 500 passes the layer's 300, and height =
        // 350 - 50 = 300.
        double viewedX;
        if ( ul_camera_x < ul_layer_x ) {
            viewedX = ul_layer_x;
        }else {
            viewedX = ul_camera_x;
        }

        double viewedY;
        if ( ul_camera_y < ul_layer_y ) {
            viewedY = ul_layer_y;
        }else {
            viewedY = ul_camera_y;
        }

        double viewedWidth;
        if ( lr_camera_x < lr_layer_x ) {
            viewedWidth = lr_camera_x - viewedX;
        }else {
            viewedWidth = lr_layer_x - viewedX;
        }
        double viewedHeight;
        if ( lr_camera_y < lr_layer_y ) {
            viewedHeight = lr_camera_y - viewedY;
        }else {
            viewedHeight = lr_layer_y - viewedY;
        }

        Rectangle2D.Double bounds = new Rectangle2D.Double(viewedX, viewedY, viewedWidth, viewedHeight);
        // Fits the whole layer into this component at once (scale to fit, zero duration) before
        // converting, so the rectangle is mapped with the fitted transform.
        getCamera().animateViewToCenterBounds(drag_bounds, true, 0);
        bounds = (Rectangle2D.Double)getCamera().viewToLocal(bounds);
        // With no overlap the width or height is zero or negative, and the outline keeps its
        // previous bounds.
        if ( bounds.width > 0.0 && bounds.height > 0.0 ) {
            // Width and height are reduced by BORDER_WIDTH, 2 pixels.
            areaVisiblePNode.setBounds(bounds.x, bounds.y, bounds.width - BORDER_WIDTH, bounds.height - BORDER_WIDTH);       
        }
    }
    
}
