package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.Model;
import com.caltavel.Observer;
import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of one concept: it holds the concept and the data services it is changed through,
 * and turns each change that the data access reports about a concept into a ConceptUpdateEvent
 * for its observers (the event's type is the data access code).
 */
public class ConceptModel implements Model, DataAccessEventListener
{
    protected DataServices dataServices;
    protected Concept concept;
    private final List observers = new ArrayList();
    private boolean listen;
    private boolean listening;

    public ConceptModel(DataServices dataServices, Concept concept)
    {
        this(dataServices, concept, true);
    }

    /**
     * @param listen false for a model that only serves its controller's requests and tells no
     *               observer of the store's changes; else the model listens to the data access
     *               while it has observers
     */
    public ConceptModel(DataServices dataServices, Concept concept, boolean listen)
    {
        this.dataServices = dataServices;
        this.concept = concept;
        // Without data services there is nothing to listen to, so listening is turned off.
        this.listen = listen && dataServices != null;
    }

    public DataServices getDataServices()
    {
        return dataServices;
    }

    public DataAccess getDataAccess()
    {
        return dataServices.getDataAccess();
    }

    /** The local user, a person, who makes the requests. */
    public Person getLocalUser()
    {
        // The local user must be a Person, or this cast throws ClassCastException.
        return (Person) dataServices.getLocalUser();
    }

    public Concept getConcept()
    {
        return concept;
    }

    public void setConcept(Concept concept)
    {
        this.concept = concept;
    }

    public boolean isOwner()
    {
        return concept != null && isOwner(concept);
    }

    /** True when the local user owns the concept. */
    public boolean isOwner(Concept concept)
    {
        // Throws on a null concept; the no-argument form checks for null first.
        return concept.isOwner(getLocalUser().getID());
    }

    /** True when the local user holds the given permission (Permissions.READ, WRITE, ...) on the concept. */
    public boolean hasPermission(int permission)
    {
        return concept != null && concept.checkPermission(getLocalUser().getID(), permission);
    }

    public boolean canAddUsersTo(Concept concept)
    {
        // Owners and holders of CONTROL may add users.
        return concept.isOwner(getLocalUser().getID()) || concept.checkPermission(getLocalUser().getID(), Permissions.CONTROL);
    }

    public void addObserver(Observer o)
    {
        synchronized (observers) {
            // An observer added twice is kept only once, so a single removal takes it out.
            if (!observers.contains(o))
                observers.add(o);
            // The model registers with the data access once, on the first observer. This happens
            // under the lock, so two callers cannot register it twice.
            if (listen && !listening) {
                dataServices.getDataAccess().addDataAccessListener(this);
                listening = true;
            }
        }
    }

    public void removeObserver(Observer o)
    {
        synchronized (observers) {
            observers.remove(o);
            // When the last observer leaves, the model stops listening. A later addObserver
            // registers it again.
            if (observers.isEmpty())
                dispose();
        }
    }

    public void notifyObservers(ModelUpdateEvent e)
    {
        Object[] list;
        synchronized (observers) {
            // Observers are called on a copy, outside the lock. An update may therefore add or
            // remove observers without a ConcurrentModificationException, and other threads are
            // not blocked while it runs.
            list = observers.toArray();
        }
        for (int i = 0; i < list.length; i++)
            ((Observer) list[i]).update(e);
    }

    /**
     * Each change the data access reports about a concept reaches the observers, which pick the
     * types and concepts they show.
     */
    public void dataAccessCallback(DataAccessEvent event)
    {
        // Events about anything other than a concept are dropped. Events about every concept are
        // passed on, not only those about this model's concept.
        if (event.getSource() instanceof Concept)
            notifyObservers(new ConceptUpdateEvent(this, event.getType(), (Concept) event.getSource(), event.getValue()));
    }

    /** Whether the model listens to the data access now. */
    public boolean isListening()
    {
        return listening;
    }

    /** Stops listening to the data access. */
    public void dispose()
    {
        synchronized (observers) {
            // Calling dispose while not listening does nothing.
            if (listening) {
                dataServices.getDataAccess().removeDataAccessListener(this);
                listening = false;
            }
        }
    }
}
