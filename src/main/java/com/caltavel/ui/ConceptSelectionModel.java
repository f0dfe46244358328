/*
 * Holds the concepts currently selected in the user interface and tells ConceptSelectionListener
 * objects when that set changes. clearSelections and both setSelected forms fire only when the set
 * really changes, and each event carries the current valueIsAdjusting flag; clear empties the set
 * silently. The filter getters build type-code predicates for getSelected(SelectionFilter). Each
 * filter first unwraps a concept of type 1004 by casting it to Child and testing the type of the
 * Concept it holds.
 */
package com.caltavel.ui;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * Description: caltavel support for User interface concept selection handling.
 * </p>
 *******************************************************************************
 */

public class ConceptSelectionModel
{
	private List listeners;

	/**
	 * Accepts any concept whose unwrapped type is not 1003. Each filter getter builds its
	 * anonymous filter once and caches it in its field, so later calls return the same instance.
	 */
	public SelectionFilter getRelationshipSelectionFilter()
	{
		if (relationshipSelectionFilter == null)
		{
			relationshipSelectionFilter = new SelectionFilter()
			{
				public boolean accept(Concept c)
				{
					if (c.getType() == 1004)
					{
						return ((Child) c).getConcept().getType() != 1003;
					}
					else
					{
						return c.getType() != 1003;
					}
				}
			};
		}
		return relationshipSelectionFilter;
	}

	public SelectionFilter getDocumentSelectionFilter()
	{
		if (documentSelectionFilter == null)
		{
			documentSelectionFilter = new SelectionFilter()
			{
				public boolean accept(Concept c)
				{
					if (c.getType() == 1004)
					{
						return ((Child) c).getConcept().getType() == 1002;
					}
					else
					{
						return c.getType() == 1002;
					}
				}
			};
		}
		return documentSelectionFilter;
	}

	/**
	 * Accepts unwrapped types 1001 and 1008.
	 */
	public SelectionFilter getProjectSelectionFilter()
	{
		if (projectSelectionFilter == null)
		{
			projectSelectionFilter = new SelectionFilter()
			{
				public boolean accept(Concept c)
				{
					if (c.getType() == 1004)
					{
						return ((Child) c).getConcept().getType() == 1001
								|| ((Child) c).getConcept().getType() == 1008;
					}
					else
					{
						return c.getType() == 1001 || c.getType() == 1008;
					}
				}
			};
		}
		return projectSelectionFilter;
	}

	
	/**
	 * Accepts the same types as the taskable filter below, plus 1007.
	 */
	public SelectionFilter getRemarkableItemsSelectionFilter()
	{
		if(remarkableItemsSelectionFilter == null)
		{
			remarkableItemsSelectionFilter = new SelectionFilter()
			{
				public boolean accept(Concept c)
				{
					Concept concept = c;
					
					if (concept.getType() == 1004)
					{
						concept = ((Child)c).getConcept();
					}
					
					return concept.getType() == 1001 || 
						   concept.getType() == 1002 ||
						   concept.getType() == 1008 || 
						   concept.getType() == 1007;
				}
			};
		}
		return remarkableItemsSelectionFilter;
	}

	public SelectionFilter getTaskableItemsSelectionFilter()
	{
		if(taskableItemsSelectionFilter == null)
		{
			taskableItemsSelectionFilter = new SelectionFilter()
			{
				public boolean accept(Concept c)
				{
					Concept concept = c;
					
					if (concept.getType() == 1004)
					{
						concept = ((Child)c).getConcept();
					}
					
					return concept.getType() == 1001 ||
						   concept.getType() == 1002 ||
						   concept.getType() == 1008;
				}
			};
		}
		return taskableItemsSelectionFilter;
	}
	
	
	/**
	 * Rejects unwrapped types 1003, 1007 and 1009 and accepts every other type.
	 */
	public SelectionFilter getCanAddUserItemsSelectionFilter ()
	{
		if(canAddUserItemsSelectionFilter == null)
		{
			canAddUserItemsSelectionFilter = new SelectionFilter()
			{
				public boolean accept(Concept c)
				{
					Concept concept = c;
					
					if (concept.getType() == 1004)
					{
						concept = ((Child)c).getConcept();
					}
					
					return concept.getType() != 1007 && 
						   concept.getType() != 1009 &&
						   concept.getType() != 1003;
				}
			};
		}
		return canAddUserItemsSelectionFilter;
	}
	
	public SelectionFilter getTemplateableSelectionFilter()
	{
		if(canConceptBeExprotedAsTemplate == null)
		{
			canConceptBeExprotedAsTemplate = new SelectionFilter()			
			{
				public boolean accept(Concept c)
				{
					Concept concept = c;
					
					if (concept.getType() == 1004)
					{
						concept = ((Child)c).getConcept();
					}
					
					return concept.getType()  != 1008 && 
						   concept.getType() != 1009 &&
						   concept.getType() != 1007;
				}
			};
		}
		return canConceptBeExprotedAsTemplate;
	}
	
	/**
	 * Live list: getSelected returns it directly, and setSelected(List) replaces it with the
	 * caller's own list object, so later changes made through either reference alter the selection
	 * without firing an event.
	 */
	private List selections = new Vector();
	/**
	 * Changed only by setValueIsAdjusting, and copied into each event fired by clearSelections and
	 * setSelected.
	 */
	private boolean valueIsAdjusting;
	private Concept parent;
	
	private SelectionFilter relationshipSelectionFilter;
	private SelectionFilter documentSelectionFilter;
	private SelectionFilter projectSelectionFilter;
	private SelectionFilter remarkableItemsSelectionFilter;
	private SelectionFilter taskableItemsSelectionFilter;
	private SelectionFilter canAddUserItemsSelectionFilter;
	private SelectionFilter canConceptBeExprotedAsTemplate;
	
	public ConceptSelectionModel() 
	{
	}
	
	public void clear()
	{
		selections.clear();
	}

	public void clearSelections()
	{
		// Clearing an already empty selection fires nothing.
		if (!selections.isEmpty())
		{
			selections.clear();
			fireConceptSelectionEvent(valueIsAdjusting);
		}
	}

	public int getSelectionCount()
	{
		return selections.size();
	}

	/**
	 * A new Vector, so callers can change it without touching the selection.
	 */
	public List getSelectedCopy()
	{
		List copy = new Vector();
		copy.addAll(getSelected());
		return copy;
	}

	public Concept getParent()
	{
		return parent;
	}

	public void setParent(Concept parent)
	{
		this.parent = parent;
	}

	public List getSelected()
	{
		return selections;
	}

	/**
	 * Keeps the accepted concepts in selection order in a new list. Every element must be a
	 * Concept, or the cast throws ClassCastException.
	 */
	public List getSelected(SelectionFilter filter)
	{
		List selected = new Vector();
		
		int size = selections.size();

		for (int i = 0; i < size; i++)
		{
			Concept c = (Concept) selections.get(i);

			if (filter.accept(c))
			{
				selected.add(c);
			}
		}

		return selected;
	}

	public void setSelected(Object selection)
	{
		// An object already present is ignored and no event fires, so this form never adds a
		// duplicate.
		if (!isSelected(selection))
		{
			selections.add(selection);
			fireConceptSelectionEvent(valueIsAdjusting);
		}
	}

	public void setSelected(List selectionList)
	{
		// matches ignores order: selecting [b, a] while [a, b] is selected keeps the old list and
		// fires nothing.
		if (!matches(selectionList))
		{
			selections = selectionList;
			fireConceptSelectionEvent(valueIsAdjusting);
		}
	}

	public boolean isSelected(Object o)
	{
		return selections.contains(o);
	}

	public boolean isSelectionEmpty()
	{
		return selections.isEmpty();
	}

	public void setValueIsAdjusting(boolean valueIsAdjusting)
	{
		this.valueIsAdjusting = valueIsAdjusting;
	}

	public void addConceptSelectionListener(ConceptSelectionListener l)
	{
		if (listeners == null)
		{
			listeners = new Vector();
		}
		listeners.add(l);
	}

	public void removeConceptSelectionListener(ConceptSelectionListener l)
	{
		if (listeners != null)
		{
			listeners.remove(l);
		}
	}

	public void fireConceptSelectionEvent(boolean valueIsAdjusting)
	{
		fireConceptSelectionEvent(new ConceptSelectionEvent(this, valueIsAdjusting));
	}

	public void fireConceptSelectionEvent(ConceptSelectionEvent e)
	{
		if (listeners != null)
		{
			int size = listeners.size();

			for (int i = 0; i < size; i++)
			{
				ConceptSelectionListener l = (ConceptSelectionListener) listeners.get(i);
				if (l != null)
				{
					l.selectionChanged(e);
				}
			}
		}
	}

	/**
	 * Equal size plus containsAll, so duplicates can blur the test: [a, a, b] matches a selection
	 * of [a, b, b].
	 */
	protected boolean matches(Collection c)
	{
		return c.size() == selections.size() && selections.containsAll(c);
	}

	/**
	 * Any Collection with the same elements, per matches, counts as equal; other objects fall back
	 * to identity through Object.equals.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Collection)
		{
			Collection c = (Collection) obj;
			return matches(c);
		}

		return super.equals(obj);
	}

	public interface SelectionFilter
	{
		public boolean accept(Concept c);
	}
}
