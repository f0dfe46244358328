package com.caltavel;

/**
 * Shows a Model, observing its updates, and hands the user's requests to a Controller.
 */
public interface View extends Observer
{
    /**
     * As an Observer, the view receives updates of the Model set here.
     */
    public void setModel(Model model);

    public Model getModel();

    public void setController(Controller controller);

    public Controller getController();
}
