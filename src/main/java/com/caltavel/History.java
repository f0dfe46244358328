package com.caltavel;

import com.caltavel.util.PropertyList;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a list of map objects of String keys to String values representing
 * concepts that were accessed by a user. It maintains the list in a property
 * list file.
 */
public class History
{
    private static final String PROPERTY_HISTORY_LIST = "history";
    
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_PATH = "path";
    public static final String PROPERTY_LAST_VIST_DATE = "lastVisitDate";
    public static final String PROPERTY_VISIT_COUNT = "visitCount";
    
    /**
     * Shared fallback returned when the list key is missing; initPropertyList stores a real list
     * so that additions through getItems() do not land in this shared instance.
     */
    private static List EMPTY_LIST = new ArrayList();
    
    /* Serves as the support for the property change event support */
    private PropertyChangeSupport propertyChangeSupport;
    
    /* File property list that manages saving our history list */
    private PropertyList history;
    
    /* The maximum number of history items to maintain */
    private int maxSize = 0;
    
    public History( File file) 
    {
        this.history = new PropertyList( file);
        
        initPropertyList();

        // Created after initPropertyList, which only syncs and fires no events; firing before this
        // line would hit a null support.
        this.propertyChangeSupport = new PropertyChangeSupport( this);
    }
    
    /**
     * Add a new history item to the list
     */
    public void add( Object item) 
    {
        // New items go to the end, so index 0 is the oldest and trimming removes from the front.
        getItems().add( item);
        
        trimToMaxSize();
        sync();
        
        firePropertyChange( "added", null, item);
    }
    
    /**
     * Get the history item at the given index
     */
    public Object get( int index) {
        return getItems().get( index);
    }
    
    /**
     * Removes the item at the given index
     */
    public Object remove( int index)
    {
        Object item = getItems().remove( index);
        
        sync();
        
        firePropertyChange( "removed", null, item);
        
        return item;
    }

    /**
     * Initializes the property list with the history list if it does not
     * already have it.
     */
    protected void initPropertyList() 
    {
        List list = this.history.get( PROPERTY_HISTORY_LIST, EMPTY_LIST);
        
        if ( list.isEmpty()) 
        {
            this.history.put( PROPERTY_HISTORY_LIST, new ArrayList());
            
            sync();
        }
    }    
        
    /**
     * Get the list of history items
     */
    public List getItems()
    {
        return this.history.get( PROPERTY_HISTORY_LIST, EMPTY_LIST);
    }
    
    /**
     * Set the list of history items
     */
    public void setItems( List items) 
    {
        this.history.put( PROPERTY_HISTORY_LIST, items);
    
        sync();
        
        firePropertyChange( "changed", null, items);
    }        
    
    /**
     * Trims the history items to our set max size
     */
    public void trimToMaxSize() 
    {
        // Zero means no limit.
        if ( getMaxSize() < 1) {
            return;
        }
        
        // With a maximum of 5 and 7 items, the two oldest are removed; each removal syncs and
        // fires "removed".
        int sizeDif = size() - getMaxSize();
        
        if ( sizeDif > 0) {
            for ( int i=0; i<sizeDif; i++) {
                remove( 0);
            }
        }
    }
    
    /**
     * Set the maximum history list size
     */
    public void setMaxSize( int maxSize) 
    {
        // Negative values are clamped to zero, which disables the limit.
        if ( maxSize < 0) { 
            maxSize = 0;
        }
        
        Integer old = new Integer( this.maxSize);
        
        this.maxSize = maxSize;
        
        trimToMaxSize();
        
        firePropertyChange( "maxSize", old, new Integer( maxSize));
    }
    
    /**
     * Returns the maximum history list size. If set to zero then there
     * is no maximum size, negative values are not allowed.
     */
    public int getMaxSize() {
        return this.maxSize;
    }
    
    /**
     * Returns the current history list size
     */
    public int size() {
        return getItems().size();
    }
    
    /**
     * Clears the history
     */
    public void clear() 
    {
        // The list is cleared in place, so the event's new value is the same list, now empty.
        getItems().clear();
    
        sync();
        
        firePropertyChange( "clear", null, getItems());
    }
    
    /**
     * Saves the history list
     */
    public void sync() 
    {
        this.history.sync();
    }
    
    /**
     * Add the given PropertyChangeListener for the named property
     */
    public void addPropertyChangeListener( String name, PropertyChangeListener l) {
        this.propertyChangeSupport.addPropertyChangeListener( name, l);
    }
    
    /**
     * Add the given PropertyChangeListener
     */
    public void addPropertyChangeListener( PropertyChangeListener l) {
        this.propertyChangeSupport.addPropertyChangeListener( l);
    }        
    
    /**
     * Fire the given property change event
     */
    protected void firePropertyChange( String name, Object ov, Object nv) {
        this.propertyChangeSupport.firePropertyChange( name, ov, nv);
    }
}
