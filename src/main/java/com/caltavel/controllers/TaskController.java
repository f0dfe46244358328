package com.caltavel.controllers;

import com.caltavel.concept.Task;
import com.caltavel.models.ConceptModel;

/**
 * The controller of a task: the concept's changes, applied to the task it is set to.
 */
public class TaskController extends ConceptController
{
    public TaskController(ConceptModel model)
    {
        super(model);
    }

    public TaskController(ConceptController controller)
    {
        // A plain ConceptModel with no concept, on the same data services. Set a Task before
        // calling getTask.
        this(new ConceptModel(controller.getConceptModel().getDataServices(), null));
    }

    public void setConcept(Task task)
    {
        super.setConcept(task);
    }

    public Task getTask()
    {
        // Throws ClassCastException when the concept set is not a Task.
        return (Task) getConcept();
    }
}
