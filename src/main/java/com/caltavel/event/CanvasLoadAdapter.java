package com.caltavel.event;

/**
 * Empty implementation of CanvasLoadListener
 * @see CanvasLoadListener
 * @see CanvasLoadEvent
 * @see com.caltavel.ui.KCanvas
 */
public class CanvasLoadAdapter implements CanvasLoadListener
{
	/* *****************************************************************
	 *                      CanvasLoadListener                         *
	 *******************************************************************/
    /**
	 * Called to notify that the KCanvas is about to load.
	 */
    public void loadStarted(CanvasLoadEvent e)
    {
    }

    /**
     * Gets called while loading the file. If e.getLength() !=
     * CanvasLoadEvent.UNKNOWN_LENGTH then the current load percentage related to the file size can be
     * retrieved being e.getLoaded() * 100 /e.getLength().
     */
    public void loading(CanvasLoadEvent e)
    {
    }

    /**
     * Gets called after the file has finished loading.
     */
    public void loadFinished(CanvasLoadEvent e)
    {
    }
}
