/*
 * Keeps a browsing history of concepts in History.xml under the library home directory, with each
 * entry a map of string properties. It keeps that history in step with data-access events. The
 * constructor drops entries older than five days and registers an inner listener that adds,
 * refreshes or removes entries as concepts are opened, changed or deleted. The date queries turn
 * day offsets into millisecond ranges starting at 00:00:00 and filter entries by their
 * lastVisitDate string. addItem, removeItem and updateHistoryItem all locate an entry by concept
 * ID through indexOf, which is a linear scan.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.models.ConceptModel;
import com.caltavel.util.Env;
import com.caltavel.util.Utilities;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HistoryController
{
    private Application app;
    
    private History history;
    
    public HistoryController( Application app)
    {
        this.app = app;
        
        this.history = new History( new File( Env.get( "com.caltavel.library.home"), "History.xml"));
        
        // Keeps only entries visited since 00:00:00 five days before today, and saves the result.
        clear( 5);
        
        // The listener stays registered for the life of the data access; nothing here removes it.
        app.getDataServices().getDataAccess().addDataAccessListener( new HistoryDataAccessEventListener());
    }
    
    public List getHistory() {
        return history.getItems();
    }
    
    public void addPropertyChangeListener( PropertyChangeListener l) {
        history.addPropertyChangeListener( l);
    }
    
    public void clear() {
        history.clear();
    }
    
    public List getTodaysHistory() {
        return getDaysHistory( 0);
    }
    
    public List getDaysHistory( int daysBack) 
    {
        return getDaysHistory( daysBack, 1);
    }
    
    private void printTime( int d) 
    {
        Calendar calendar = Calendar.getInstance();
        
        calendar.set( calendar.get( Calendar.YEAR), calendar.get( Calendar.MONTH), calendar.get( Calendar.DAY_OF_MONTH)-d, 0, 0, 0);
                
        long startTime = calendar.getTimeInMillis();
        
        System.out.println( d + " days back = " + startTime);        
    }
    
    /**
     * Worked example: startDaysBack 0 with range 1 spans from today 00:00:00 to the same time
     * tomorrow. startDaysBack 2 with range -3 runs from two days back to five days back, so its
     * bounds are swapped before filtering.
     */
    public List getDaysHistory( int startDaysBack, int range) 
    {
        Calendar calendar = Calendar.getInstance();
        
        // Subtracting from the day of month relies on the lenient Calendar rolling into earlier
        // months; for example, day 2 minus 5 becomes a date late in the previous month.
        calendar.set( calendar.get( Calendar.YEAR), calendar.get( Calendar.MONTH), calendar.get( Calendar.DAY_OF_MONTH)-startDaysBack, 0, 0, 0);
                
        long startTime = calendar.getTimeInMillis();
        
        // The end bound is the start moved by range days, which is earlier than the start when
        // range is negative.
        calendar.set( Calendar.DAY_OF_MONTH, calendar.get( Calendar.DAY_OF_MONTH) + range);
        
        long endTime = calendar.getTimeInMillis();
        
        // A range of zero spans no time and yields an empty list.
        if ( range > 0) {
            return getHistoryFor( startTime, endTime);
        } else if ( range < 0) {
            return getHistoryFor( endTime, startTime);
        } else {
            return new ArrayList();
        }
    }
        
    /**
     * Both bounds are inclusive. An entry without a date counts as 0, and a non-numeric date makes
     * Long.valueOf throw.
     */
    public List getHistoryFor( long start, long end) 
    {        
        long startTime = start;
        long endTime = end;
        
        List historyItems = getHistory();
        
        List items = new ArrayList();
        
        for ( int i=0; i<historyItems.size(); i++) 
        {
            Map map = (Map) historyItems.get( i);
        
            String lastVisitDateStr = (String) map.get( History.PROPERTY_LAST_VIST_DATE);
            
            long lastVistDate = Long.valueOf( lastVisitDateStr != null ? lastVisitDateStr : "0");
            
            if ( lastVistDate >= startTime && lastVistDate <= endTime) {
                items.add( map);
            }
        }
        
        return items;
    }
    
    public void clear( int daysBack) 
    {
        Calendar calendar = Calendar.getInstance();
        
        calendar.set( calendar.get( Calendar.YEAR), calendar.get( Calendar.MONTH), calendar.get( Calendar.DAY_OF_MONTH)-daysBack, 0, 0, 0);
                
        long startTime = calendar.getTimeInMillis();
        
        // The filtering works on a copy, and setItems then stores it, saves it and fires
        // "changed". Entries without a date count as 0 and are always dropped.
        List historyItems = new ArrayList( getHistory());
        
        Iterator itr = historyItems.iterator();
        
        while ( itr.hasNext())
        {
            Map map = (Map) itr.next();

            String lastVisitDateStr = (String) map.get( History.PROPERTY_LAST_VIST_DATE);
            
            long lastVistDate = Long.valueOf( lastVisitDateStr != null ? lastVisitDateStr : "0");
            
            if ( lastVistDate < startTime) {
                itr.remove();
            }
        }
        
        history.setItems( historyItems);
    }

    public void open( String id) 
    {
        // An unknown ID opens nothing.
        Concept concept = app.getDataServices().getDataAccess().select().concept( id);
        
        if ( concept != null)
        {
            ConceptController controller = new ConceptController( new ConceptModel( app.getDataServices(), concept));
            controller.open();
        }
    }
    
    class HistoryDataAccessEventListener implements DataAccessEventListener
    {
        public void dataAccessCallback( DataAccessEvent dae) 
        {
            // Only change events matter; selects never alter the history.
            if ( dae.isSelectEvent()) { 
                return;
            }
            
            final int eventType = dae.getType();
            
            switch ( eventType)
            {
                // The event value is a Child, and the entry of the concept it refers to is removed
                // when that concept has type 1001, 1007, 1008 or 1002. Other types keep their
                // entries.
                case 201: 
                {
                    Child child = (Child) dae.getValue();
                    
                    if ( child == null) {
                        break;
                    }
                    
                    Concept rconcept = child.getConcept();
                    
                    if ( rconcept.getType() == 1001 
                            || rconcept.getType() == 1008
                            || rconcept.getType() == 1007)
                    {
                        removeItem( rconcept, history);
                    } 
                    else if ( rconcept.getType() == 1002)
                    {
                        removeItem( rconcept, history);
                    }
                    
                    break;
                }
                
                case 203:
                {
                    // A document's entry is removed only once the document is in the trash.
                    Document rdoc = (Document) dae.getValue();
                    
                    if ( rdoc.inTrash()) {
                        removeItem( rdoc, history);
                    }
                    
                    break;
                }
                
                case 301: 
                {
                    Concept ctconcept = (Concept) dae.getSource();
                    
                    // A child wrapper is resolved to the concept it refers to
                    if ( ctconcept.getType() == 1004) {
                        ctconcept = ((Child) ctconcept).getConcept();
                    }
                    
                    if ( ctconcept.getType() == 1001 
                            || ctconcept.getType() == 1008
                            || ctconcept.getType() == 1007)
                    {
                        // updateProperties also advances the visit count and last-visit time; map
                        // is null, and nothing is changed, when the concept has no entry.
                        Map map = updateHistoryItem( ctconcept, history);
                        history.firePropertyChange( "update", null, map);
                    } 
                    else if ( ctconcept.getType() == 1002)
                    {
                        Map map = updateHistoryItem( ctconcept, history);
                        history.firePropertyChange( "update", null, map);
                    }
                    
                    break;
                }
                
                // A project is recorded only if it has children, and a source that is not a
                // Project is ignored.
                case 901: 
                {
                    try
                    {
                        Project lproject = (Project) dae.getSource();
                        
                        if ( lproject.getChildren().size() > 0) {
                            addItem( lproject, history);
                        }
                    }
                    catch ( ClassCastException cce)
                    {
                        
                    }
                    
                    break;
                }
                
                case 902:
                {
                    // The source here is a path string; it is normalised and queried, and the
                    // first matching Document is recorded.
                    final String path = (String) dae.getSource();
                    
                    List docs = dae.getDataAccess().select().query( Document.class, "documentPath.equals(\"" + Utilities.normalizePath( path) + "\")");
                    
                    if ( ! docs.isEmpty()) {
                        Document ldoc = (Document) docs.get( 0);
                        addItem( ldoc, history);
                    }
                    
                    break;
                }
            }
        }
    }
    
    protected void addItem( Concept concept, History history) 
    {
        // An existing entry is taken out and re-added at the end, which keeps its visit count. A
        // new entry first evicts the oldest one at index 0 when the list is full; with the default
        // maxSize of 0 there is no limit.
        int curIndex = indexOf( concept, history);
        
        Map map = null;
        
        if ( curIndex > -1) 
        {
            map = (Map) history.remove( curIndex);
        } 
        else 
        {
            if ( history.getMaxSize() > 0 && history.size() >= history.getMaxSize()) {
                history.remove( 0); 
            }
        }
        
        if ( map == null) {
            map = new HashMap();
        }
        
        history.add( updateProperties( concept, map));
    }
    
    /**
     * Removes a history item from the given history by concept
     */
    protected Map removeItem( Concept concept, History history) 
    {
        int curIndex = indexOf( concept, history);
        
        if ( curIndex > -1) 
        {
            return (Map) history.remove( curIndex);
        }
        
        return null;
    }
    
    protected Map updateHistoryItem( Concept concept, History history) 
    {
        int curIndex = indexOf( concept, history);
        
        if ( curIndex > -1) 
        {
            Map map = (Map) history.get( curIndex);
            updateProperties( concept, map);
            history.sync();
            
            return map;
        }
        
        return null;
    }
    
    protected int indexOf( Concept concept, History history) 
    {
        for ( int i=0; i<history.size(); i++) 
        {
            Map map = (Map) history.get(i);
        
            // Entries with no stored ID never match, because equals(null) is false.
            if ( concept.getID().equals( (String) map.get( History.PROPERTY_ID))) {
                return i;
            }
        }
                
        return -1;
    }    
    
    /**
     * Every value is stored as a string. The visit count is parsed and incremented, so a stored
     * "3" becomes "4" and a new map starts at "1".
     */
    public Map updateProperties( Concept concept, Map map) 
    {
        map.put( History.PROPERTY_ID, concept.getID());
        map.put( History.PROPERTY_NAME, concept.getTitle());
        map.put( History.PROPERTY_PATH, concept.getDocumentPath());
        map.put( History.PROPERTY_TYPE, String.valueOf( concept.getType()));
        
        map.put( History.PROPERTY_LAST_VIST_DATE, String.valueOf( new Date().getTime()));
        
        String visitsStr  = (String) map.get( History.PROPERTY_VISIT_COUNT);
        
        int count = Integer.valueOf( visitsStr != null ? visitsStr : "0");
        count++;
        
        map.put( History.PROPERTY_VISIT_COUNT, String.valueOf( count));
        
        return map;
    }
}
