package com.caltavel;

import com.caltavel.event.ModelUpdateEvent;

/**
 * Receives the updates of a Model it was added to.
 * @see Model#addObserver(Observer)
 */
public interface Observer
{
    public void update(ModelUpdateEvent e);
}
