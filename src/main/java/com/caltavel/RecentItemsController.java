/*
 * Keeps two recent-item lists, one for navigated items and one for opened documents. Each list is
 * a History stored in an XML file under the library home directory and capped by a size saved in
 * the user's property list. A data-access listener, registered in the constructor, keeps both
 * lists in step with data events: some event types add an entry, some refresh an entry and fire an
 * "update" property change, and others drop an entry. Each entry is a map of string values keyed
 * "id", "name", "path", "lastVisitDate" and "visitCount", and indexOf finds entries by id.
 * Listeners added here receive the History objects' property change events.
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
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentItemsController {

	private Application	app;
	private History navHistory;
	private History docHistory;
	/**
	 * Fallback cap for both lists when the user property list has no stored size.
	 */
	private int defaultMaxSize = 5;


	public RecentItemsController( Application app )
	{
		this.app = app;
		navHistory = new History( new File(Env.get("com.caltavel.library.home"),"RecentPageHistory.xml"));
		navHistory.setMaxSize(getNavHistoryMaxSize());
		docHistory = new History( new File(Env.get("com.caltavel.library.home"),"RecentDocumentHistory.xml"));
		docHistory.setMaxSize(getDocHistoryMaxSize());
		// Registered once per controller, so every data-access event raised after construction
		// reaches the listener below.
		app.getDataServices().getDataAccess().addDataAccessListener(new ConceptHistoryDataAccessEventListener());
	}


	protected int getNavHistoryMaxSize()
	{
		return PropertyList.forUser().get("PageHistoryMaxSize", defaultMaxSize);
	}


	protected int getDocHistoryMaxSize()
	{
		return PropertyList.forUser().get("DocHistoryMaxSize", defaultMaxSize);
	}


	/**
	 * Applies the cap to the live list and stores it, so the next controller reads the same value
	 * through getNavHistoryMaxSize.
	 */
	public void setNavHistoryMaxSize(int size)
	{
		navHistory.setMaxSize(size);
		PropertyList.forUser().put("PageHistoryMaxSize", size);
	}


	public void setDocHistoryMaxSize(int size)
	{
		docHistory.setMaxSize(size);
		PropertyList.forUser().put("DocHistoryMaxSize", size);
	}


	/**
	 * Open concept with the specified ID
	 * @param id Concept's ID
	 */
	public void open(String id)
	{
		// When no concept has this id, nothing is opened and no error is reported.
		Concept concept = app.getDataServices().getDataAccess().select().concept(id);
		if( concept != null)
		{
			ConceptController controller = new ConceptController(new ConceptModel(app.getDataServices(), concept));
			controller.open();
		}
	}



	public List getNavHistory()
	{
		return navHistory.getItems();
	}


	public List getDocHistory()
	{
		return docHistory.getItems();
	}


	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		addNavHistoryPropertyChangeListener(l);
		addDocHistoryPropertyChangeListener(l);
	}


	public void addNavHistoryPropertyChangeListener(PropertyChangeListener l)
	{
		navHistory.addPropertyChangeListener(l);
	}


	public void addDocHistoryPropertyChangeListener(PropertyChangeListener l)
	{
		docHistory.addPropertyChangeListener(l);
	}


	class ConceptHistoryDataAccessEventListener implements DataAccessEventListener
	{
		/**
		 * Select events return at once. Other events are routed by their numeric type, and any
		 * type not listed in the switch changes neither list.
		 */
		public void dataAccessCallback( DataAccessEvent dae) {

			if( dae.isSelectEvent())
			{
				return;      // select events can be ignored
			}

			int eventType = dae.getType();
			switch ( eventType) {
			case 201:
				Child child = (Child) dae.getValue();
				if( child == null)
				{
					break;
				}

				Concept rconcept = child.getConcept();
				// Which list loses the entry depends on the related concept's type: three type
				// values map to the navigation list, one to the document list, and any other type
				// is ignored.
				if( rconcept.getType() == 1001 ||
					rconcept.getType() == 1008 ||
					rconcept.getType() == 1007)
				{
					removeItem( rconcept, navHistory);
				}
				else if( rconcept.getType() == 1002)
				{
					removeItem( rconcept, docHistory);
				}
				break;

			case 203:
				Document rdoc = (Document) dae.getValue();
				// Only a document that reports inTrash is dropped; other changes to it leave its
				// entry in place.
				if( rdoc.inTrash())
				{
					removeItem( rdoc, docHistory);
				}
				break;

			case 301:
				Concept ctconcept = (Concept) dae.getSource();
				// A concept of this type is first unwrapped through Child, so the type checks and
				// the refreshed entry use the wrapped concept.
				if( ctconcept.getType() == 1004)
				{
					ctconcept = ((Child) ctconcept).getConcept();
				}
				if( ctconcept.getType() == 1001 ||
					ctconcept.getType() == 1008 ||
					ctconcept.getType() == 1007)
				{
					Map map = updateHistoryItem( ctconcept, navHistory);
					// The old value is always null, and the new value is the refreshed map, or
					// null when the concept had no entry.
					navHistory.firePropertyChange( "update", null, map);
				}
				else if( ctconcept.getType() == 1002)
				{
					Map map = updateHistoryItem( ctconcept, docHistory);
					docHistory.firePropertyChange( "update", null, map);
				}
				break;

			case 901:
				try {

					Project lproject = (Project) dae.getSource();
					// A project is recorded only when it has at least one child and at least one
					// location.
					if( lproject.getChildren().size() > 0 && lproject.getLocations().size() > 0)
					{
						addItem( lproject, navHistory);
					}

				} catch( ClassCastException cce)
				{
					// source is not a project
				}
				break;

				// Document with the given path was opened
			case 902:
				String path = (String) dae.getSource();
				// The path goes through Utilities.normalizePath and is quoted into a query
				// expression. Only the first matching document is added, and when nothing matches
				// nothing is added.
				List docs = dae.getDataAccess().select().query(Document.class, "documentPath.equals(\"" + Utilities.normalizePath(path) + "\")");
				if( !docs.isEmpty())
				{
					Document ldoc = (Document) docs.get(0);
					addItem(ldoc, docHistory);
				}
				break;
			}
		}
	}


	/**
	 * Moves the concept to the end of the list, reusing its existing map so the visit count
	 * carries over. When the list is full the oldest entry at index 0 is dropped and the new
	 * entry gets a fresh map. A max size of 0 or less means no cap.
	 */
	protected void addItem( Concept concept, History history)
	{
		// Example with max size 5 and five entries: a new concept drops index 0 and is appended,
		// so the size stays 5. A concept already at index 2 is taken out and re-appended with its
		// old map, so visitCount goes from "3" to "4". No extra removal is needed in that case,
		// because taking it out already frees a slot.
		int curIndex = indexOf( concept, history);
		Map map = null;
		if( curIndex > -1)
		{
			map = (Map) history.remove(curIndex); 
		}
		else if( history.getMaxSize() > 0 && history.size() >= history.getMaxSize())
		{
			history.remove(0);
		}
		if( map == null)
		{
			map = new HashMap();
		}
		history.add(updateProperties(concept,map));
	}


	/**
	 * Returns the removed entry's map, or null when the concept has no entry.
	 */
	protected Map removeItem( Concept concept, History history)
	{
		int curIndex = indexOf( concept, history);
		if( curIndex > -1)
		{
			return (Map) history.remove(curIndex);
		}
		return null;
	}


	protected Map updateHistoryItem( Concept concept, History history)
	{
		int curIndex = indexOf( concept, history);
		if( curIndex > -1)
		{
			Map map = (Map) history.get(curIndex);
			updateProperties(concept,map);
			// The map was changed in place, not through add or remove, so sync is called
			// explicitly after the edit.
			history.sync();
			return map;
		}
		return null;
	}


	/**
	 * Linear scan that compares the concept's id with each entry's "id" value. The first match
	 * wins, and -1 means the concept has no entry.
	 */
	protected int indexOf( Concept concept, History history)
	{
		for( int i = 0; i < history.size(); i++)
		{
			Map map = (Map) history.get(i);
			if( concept.getID().equals((String)map.get("id")))
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * Every value is stored as a string, and lastVisitDate holds the current epoch milliseconds. A
	 * missing visitCount counts as "0", so the first visit stores "1". Returns the same map it was
	 * given.
	 */
	public Map updateProperties(Concept concept, Map map)
	{
		map.put("id", concept.getID());
		map.put("name", concept.getTitle());
		map.put("path", concept.getDocumentPath());
		map.put("lastVisitDate", String.valueOf(new Date().getTime()));
		String visitsStr = (String) map.get("visitCount");
		int count = Integer.valueOf(visitsStr != null ? visitsStr : "0").intValue() + 1;
		map.put("visitCount", String.valueOf(count));
		return map;
	}
}
