package com.caltavel.controllers;

import com.caltavel.Controller;
import com.caltavel.Model;
import com.caltavel.models.PersonModel;
import com.caltavel.user.Person;

/**
 * Changes a person as the local user asks: buddy or not, and how the person gets updates.
 */
public class PersonController implements Controller
{
    private PersonModel model;

    public PersonController(PersonModel model)
    {
        this.model = model;
    }

    /** A controller for persons on the same data services as the project controller. */
    public PersonController(ProjectController controller)
    {
        // The model starts with no person, on the same data services as the project controller.
        // setPerson must come first.
        this(new PersonModel(controller.getConceptModel().getDataServices(), null));
    }

    public Model getModel()
    {
        return model;
    }

    public void setModel(Model model)
    {
        // A model other than a PersonModel throws ClassCastException.
        this.model = (PersonModel) model;
    }

    public PersonModel getPersonModel()
    {
        return model;
    }

    public void setPerson(Person person)
    {
        model.setPerson(person);
    }

    /** Adds the person to the local user's buddies, or takes them off. */
    public void setIsBuddy(boolean isBuddy)
    {
        // This goes straight to data access for the model's person. The model itself is not told
        // here.
        if (isBuddy)
            model.getDataServices().getDataAccess().add().buddy(model.getLocalUser(), model.getPerson());
        else
            model.getDataServices().getDataAccess().remove().buddy(model.getLocalUser(), model.getPerson());
    }

    public void setType(String type)
    {
        model.setType(type);
    }
}
