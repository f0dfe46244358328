package com.caltavel.event;

import java.util.EventListener;

/**
 * Told when the Application has loaded its services.
 */
public interface ApplicationListener extends EventListener
{
    /**
     * Called after the Application has loaded. The event carries only its source.
     */
    public void loaded(ApplicationEvent e);
}
