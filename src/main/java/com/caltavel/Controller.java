package com.caltavel;

/**
 * Turns the requests of a View into changes of its Model.
 */
public interface Controller
{
    /**
     * Returns the Model that requests of a View are applied to.
     */
    public Model getModel();

    public void setModel(Model model);
}
