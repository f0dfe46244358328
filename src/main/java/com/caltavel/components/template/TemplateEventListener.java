package com.caltavel.components.template;

import java.util.EventListener;

/**
 * Follows the progress of a template's export or import.
 */
public interface TemplateEventListener extends EventListener
{
    /**
     * Called on the thread running exportTemplate or importTemplate, during that call.
     */
    public void templateEvent(TemplateEvent e);
}
