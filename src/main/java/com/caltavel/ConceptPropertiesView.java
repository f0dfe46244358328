/*
 * A properties pane for a single concept, holding the ConceptController that
 * ConceptPropertiesPaneUI reads from. Its key constants are the values addComponent matches
 * against. Its setters fire "controller" and "concept" property changes, which make the delegate
 * re-register with the model and refresh.
 */
package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.controllers.ConceptController;
import com.caltavel.ui.KPropertiesPane;

/**
 * Shows information for a single concept
 * 
 */
public class ConceptPropertiesView extends KPropertiesPane {

	/**
	 * These values must match the keys tested in addComponent; most are also reused there as the
	 * constraint names passed to propertiesPane.add.
	 */
	public static final String TITLE = "title"; 
	public static final String DESCRIPTION = "description"; 
	public static final String DOCUMENT_PATH = "documentPath"; 
	public static final String CREATED_DATE = "createDate"; 
	public static final String MODIFIED_DATE = "modifiedDate"; 
	public static final String START_DATE = "startDate";
	public static final String DUE_DATE = "dueDate";
	public static final String COMPLETION_DATE = "completionDate";
	public static final String LAST_VIEWED_DATE = "lastViewedDate";
	public static final String PRIORITY_LEVEL = "priorityLevel";
	public static final String STATUS = "status";
	public static final String OWNER = "owner";
	public static final String ALARM = "alarm";
	public static final String DELIVERY = "delivery";
	public static final String COMPLETED = "completed";
	
	protected ConceptController controller;
	
	public ConceptPropertiesView(ConceptController controller){
		this.controller = controller;
		// The controller is assigned before the delegate is installed, so it is already available
		// when the delegate first reads it.
		setUI(new ConceptPropertiesPaneUI());
	}
	
	public void setConceptController(ConceptController controller){
		ConceptController old = this.controller;
		this.controller = controller;
		// The change fires with both values. Swing sends no event when the two are equal and
		// non-null, so setting the same controller again triggers no refresh.
		firePropertyChange("controller", old, controller);
	}
	
	public ConceptController getConceptController(){
		return controller;
	}

	public void setConcept(Concept concept){
		// Reads the previous concept before the controller replaces it, so listeners receive both
		// values. A controller must already be set.
		Concept old = controller.getConceptModel().getConcept();
		controller.setConcept(concept);
		firePropertyChange("concept", old, concept);
	}
}
