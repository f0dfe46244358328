package com.caltavel;

/**
 * The data side of a model-view-controller triple: it tells its observers of each change.
 */
public interface Model
{
    /**
     * Each observer added here is told of every later change to the model until it is removed.
     */
    public void addObserver(Observer o);

    public void removeObserver(Observer o);
}
