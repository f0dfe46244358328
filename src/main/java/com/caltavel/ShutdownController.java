package com.caltavel;

import com.caltavel.util.Shutdownable;

/**
 * Decides how the program shuts down: asked for each shutdown hook, then for the program.
 * @see ShutdownService
 */
public interface ShutdownController
{
    /** Shuts the hook down; false stops the program's shutdown. */
    public boolean shutdown(Shutdownable shutdownable);

    /**
     * Called by ShutdownService only after every hook has agreed to shut down.
     */
    public void shutdown();
}
