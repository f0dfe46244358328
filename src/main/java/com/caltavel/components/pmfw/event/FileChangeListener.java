package com.caltavel.components.pmfw.event;

import java.util.EventListener;

/**
 * Told of the changes of the files being watched.
 */
public interface FileChangeListener extends EventListener
{
    /**
     * Called on the thread running check, the FileWatcher timer thread once started.
     */
    public void fileChangeEvent(FileChangeEvent e);
}
