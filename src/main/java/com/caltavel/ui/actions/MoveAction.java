package com.caltavel.ui.actions;

import com.caltavel.ui.KCanvas;

import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.event.PPanEventHandler;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action that allows the user to pan the canvas.  After the first user
 * drag, fires property change event and removes itself from the 
 * <code>KCanvas</code> specified in its constructor.
 * <p>
 * A <code>MoveAction</code> is a "one-shot" action.  
 */
public class MoveAction extends AbstractAction {
    /** The panning cursor for this action */
    private Cursor handCursor;
    
    /** The canvas panned by this action */
    private KCanvas canvas;

    /** Whether panning is in progress */
    private boolean panning;

    /**
     * Use hand_cursor for cursor.
     *
     * @param text action name
     * @param icon action button icon
     * @param canvas 
     */
    public MoveAction(String text, Icon icon, KCanvas canvas) {
        super(text, icon);

        //Get panning cursor
        handCursor = CustomCursor.createCustomCursor("hand_cursor.gif");
        this.canvas = canvas;
        // The handler installed here is the one loadPanningEventHandler fetches through
        // getPanEventHandler, which makes panning one-shot.
        canvas.setPanEventHandler(new SelfUnloadingPanEventHandler());        
    }

    /**
     * Performs this action.
     * 
     * @param e the user action event
     */
    public void actionPerformed(ActionEvent e) {
        // don't re-install if already loaded
        if (!panning) {
            loadPanningEventHandler();
        } 
        // cancel panning if the user clicks the panning button again           
        else {
            unloadPanningEventHandler();
        }
    }

    /**
     * Installs a panning event handler.
     */
    protected void loadPanningEventHandler() {
        // All other listeners are removed, so a drag pans the canvas instead of selecting.
        canvas.removeAllInputEventListener();
        canvas.addInputEventListener(canvas.getPanEventHandler());
        panning = true;

        // set panning cursor
        canvas.setCursor(handCursor);

        // loading property change
        firePropertyChange("loaded", null, new Boolean(true));
    }
    
    /**
     * Removes our custom panning event handler.
     */
    protected void unloadPanningEventHandler() {
        // The canvas's default listeners are restored rather than just removing the pan handler,
        // so normal selection input returns.
        canvas.restoreDefaultInputListeners();
        panning = false;

        // restore normal cursor
        canvas.setCursor(Cursor.getDefaultCursor());

        // loading property change
        firePropertyChange("loaded", null, new Boolean(false));
    }

    /**
     * Specialized pan event handler that allows the user to move the canvas
     * once.  Unloads panning event handler after one use.
     */
    class SelfUnloadingPanEventHandler extends PPanEventHandler {
        public SelfUnloadingPanEventHandler() {
            super();
        }
        
        /**
         * Unloads panning after one use.
         * 
         * @param e event
         */
        public void endDrag(PInputEvent e) {
            // super runs first so the drag completes before the handlers are swapped. Unloading
            // after every drag gives exactly one pan per activation.
            super.endDrag(e);
            
            // fire property change & unset event handler
            unloadPanningEventHandler();
        }
    }    
}
