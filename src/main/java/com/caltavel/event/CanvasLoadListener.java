package com.caltavel.event;

/**
 * The KCanvas class can provide notifications on loading events so a loading progress bar, for
 * example, can show the loading status to the user. User should implement a CanvasLoadListener,
 * register this listener on a KCanvas instance so in the loadStarted(), loading(), and loadFinished()
 * methods it can show the user how loading is progressing.
 *
 * @see CanvasLoadEvent
 * @see com.caltavel.ui.KCanvas
 */
public interface CanvasLoadListener
{
    /**
     * Called to notify that the KCanvas is about to load.
     * @param e CanvasLoadEvent with the CanvasLoader that is loading and the length of the file, set
     *           to CanvasLoadEvent.UNKNOWN_LENGTH if unknown
     */
    public void loadStarted(CanvasLoadEvent e);

    /**
     * Gets called while loading the file. If e.getLength() != CanvasLoadEvent.UNKNOWN_LENGTH then
     * the current load percentage related to the file size can be retrieved being
     * e.getLoaded()*100/e.getLength().
     * @param e CanvasLoadEvent with the CanvasLoader that is loading, the length of the file, set to
     *           CanvasLoadEvent.UNKNOWN_LENGTH if unknown, the current loaded size, and the delta from
     *           the previous loaded size
     */
    public void loading(CanvasLoadEvent e);

    /**
     * Gets called after the file has finished loading.
     * @param e CanvasLoadEvent with the CanvasLoader that has finished loading
     */
    public void loadFinished(CanvasLoadEvent e);
}
