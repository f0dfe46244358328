/*
 * Tracks one person for its observers. While at least one observer is registered, it listens to
 * the data access and passes on each non-select change that has a User as source or value, as a
 * UserUpdateEvent. That change may be about any user, not only this person. Changes go straight
 * through the data access, and getHome looks the concept up again each time.
 */
package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.Model;
import com.caltavel.Observer;
import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.event.UserUpdateEvent;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of one person: each change the data access reports about a user reaches the
 * observers as a UserUpdateEvent.
 */
public class PersonModel implements Model, DataAccessEventListener
{
    private DataServices dataServices;
    private Person person;
    private final List observers = new ArrayList();

    public PersonModel(DataServices dataServices, Person person)
    {
        this.dataServices = dataServices;
        this.person = person;
    }

    public DataServices getDataServices()
    {
        return dataServices;
    }

    public Person getPerson()
    {
        return person;
    }

    public void setPerson(Person person)
    {
        this.person = person;
    }

    public User getUser()
    {
        return person;
    }

    public Person getLocalUser()
    {
        return (Person) dataServices.getLocalUser();
    }

    /** The concept the person calls home, or null. */
    public Concept getHome()
    {
        String id = person.getHomeID();
        return id == null ? null : dataServices.getDataAccess().select().concept(id);
    }

    /** Changes how the person gets updates: PERSON (over Caltavel) or NON_CALTAVEL_PERSON (e-mail). */
    public void setType(String type)
    {
        // 334 is the same field NonCaltavelUserConverter writes "PERSON" to.
        dataServices.getDataAccess().change().stringValue(person, type, 334);
    }

    /** The model listens to the data access while it has observers. */
    public void addObserver(Observer o)
    {
        synchronized (observers) {
            // Registers only for the first observer, checked before adding, so the model joins the
            // data access once.
            if (observers.isEmpty())
                dataServices.getDataAccess().addDataAccessListener(this);
            if (!observers.contains(o))
                observers.add(o);
        }
    }

    public void removeObserver(Observer o)
    {
        synchronized (observers) {
            // Unregisters only when this call removed the last observer; removing an absent
            // observer leaves listening as it is.
            if (observers.remove(o) && observers.isEmpty())
                dataServices.getDataAccess().removeDataAccessListener(this);
        }
    }

    public void dataAccessCallback(DataAccessEvent e)
    {
        // The source is preferred; the value is looked at only when the source is not a User.
        User user = e.getSource() instanceof User ? (User) e.getSource()
                : e.getValue() instanceof User ? (User) e.getValue() : null;
        if (user == null || e.isSelectEvent())
            return;
        ModelUpdateEvent event = new UserUpdateEvent(this, e.getType(), user);
        Object[] list;
        synchronized (observers) {
            // Copied under the lock and notified outside it, so an observer may add or remove
            // observers during update.
            list = observers.toArray();
        }
        for (int i = 0; i < list.length; i++)
            ((Observer) list[i]).update(event);
    }
}
