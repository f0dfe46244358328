/*
 * Links several ListSelectionModels so that a selection made in one clears the selection in the
 * others. It records which model holds the current selection and an optional parent component
 * registered for it. The group listens to each registered model; valueChanged passes a finished
 * change from a model other than the current one to selectionChanged, which records it and clears
 * the rest. The enabled flag is dropped while the group clears models itself, so the events raised
 * by those clears are not taken as new selections.
 */
package com.caltavel;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A class that enforces the rule that only one JList can
 * have a selection at a time.
 *
 */
public class ListSelectionGroup implements ListSelectionListener {
	
	private PropertyChangeSupport propertyChangeSupport;	
	private boolean enabled;
	private List models;
	private Map parents;
	private ListSelectionModel selectedModel;
	
	public ListSelectionGroup() {
		enabled = true;
		models = new ArrayList();
		parents = new HashMap();
		propertyChangeSupport = new PropertyChangeSupport(this);
	}

	public void seEnabled(boolean enabled) {
		boolean old = this.enabled;
		this.enabled = enabled;
		propertyChangeSupport.firePropertyChange("enabled", new Boolean(old), new Boolean(enabled));
	}

	public boolean isEnabled(){
		return enabled;
	}
	
	protected void setSelectedListModel(ListSelectionModel selectedModel) {
		ListSelectionModel old = this.selectedModel;
		this.selectedModel = selectedModel;
		propertyChangeSupport.firePropertyChange("selectedModel", old, selectedModel);
	}

	protected void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	protected void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	protected void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	protected void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public void addListSelectionModel(ListSelectionModel model) {
		addListSelectionModel(model, null);
	}

	/**
	 * The parent may be null, as in the one-argument overload; getSelectedListModelParent returns
	 * it while this model holds the selection.
	 */
	public void addListSelectionModel(ListSelectionModel model, Component parent) {
		model.addListSelectionListener(this);
		models.add(model);
		parents.put(model, parent);
	}

	public void removeListSelectionModel(ListSelectionModel model) {
		model.removeListSelectionListener(this);
		models.remove(model);
		parents.remove(model);
	}
	
	public ListSelectionModel getSelectedListModel() {
		return this.selectedModel;
	}

	public Component getSelectedListModelParent() {
		return (Component)this.parents.get(this.selectedModel);
	}

	/**
	 * Clears every model with the group disabled, so the resulting events mark no model as
	 * selected. It then sets the selected model to null and re-enables the group, and each of
	 * these steps fires a property change.
	 */
	public void clearSelection() {
		seEnabled(false);
		int size = models.size();
		for (int i = 0; i < size; i++) {
			ListSelectionModel model = (ListSelectionModel)models.get(i);
			model.clearSelection();
		}
		setSelectedListModel(null);
		seEnabled(true);
	}

	public void selectionChanged(ListSelectionModel model) {
		if (this.isEnabled()) {
			setSelectedListModel(model);
			// Set directly rather than through seEnabled, so no "enabled" change is fired. The
			// clears below still call valueChanged, but isEnabled then turns them away in
			// selectionChanged.
			this.enabled = false;
			int size = models.size();
			for (int i = 0; i < size; i++) {
				ListSelectionModel m = (ListSelectionModel)models.get(i);
				if (!m.equals(model)) {
					m.clearSelection();	
				}
			}
			this.enabled = true;
		}
	}
	
	/**
	 * Adjusting events are skipped, so a drag is handled once when it ends.
	 * "selectedModelSelection" is fired for every finished change, including changes in the
	 * current model; its old value is null, so listeners are notified each time.
	 */
	public void valueChanged(ListSelectionEvent e)  {
		if (!e.getValueIsAdjusting()) {
			ListSelectionModel model = (ListSelectionModel)e.getSource();
			if (!model.equals(getSelectedListModel())) {
				selectionChanged(model);
			}
			propertyChangeSupport.firePropertyChange("selectedModelSelection", null, selectedModel);
		}
	}

	
}
