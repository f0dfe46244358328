/*
 * Keeps a bookmark action in step with the concept selection. On each settled selection change,
 * the inner listener resets the action. If exactly one remarkable item is selected, it then
 * records that item and picks a label from the item's type. actionPerformed later passes the
 * recorded concept to the project view's addBookmark.
 */
package com.caltavel.ui.actions;

import com.caltavel.ProjectView;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.ui.ConceptSelectionModel;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class AddBookmarkAction extends AbstractAction {
	private ProjectView projectView;

	/**
	 * Set only by the selection listener. It is null whenever the listener leaves the action
	 * disabled, so actionPerformed then has nothing to add.
	 */
	private Concept selectedConcept;

	public AddBookmarkAction(String name, Icon icon, ProjectView projectView) {
		super(name, icon);
		this.projectView = projectView;
		// Until the first selection event arrives, the action keeps AbstractAction's default
		// enabled state with no concept recorded.
		projectView.getSelectionModel()
				.addConceptSelectionListener(new EnabledController());
	}

	public void actionPerformed(ActionEvent e) {
		if(selectedConcept != null)
			projectView.addBookmark(selectedConcept);
	}
	class EnabledController implements ConceptSelectionListener {
		public void selectionChanged(ConceptSelectionEvent e) {
			if (e.isValueAdjusting())
				return;
			// The label and state are reset first, so a selection that matches no branch below
			// leaves a disabled action with the generic label.
			putValue(Action.NAME, "Add to Bookmarks Bar");
			selectedConcept = null;
			setEnabled(false);
			ConceptSelectionModel model = e.getSelectionModel();
			List selected = model.getSelected(model
					.getRemarkableItemsSelectionFilter());
			if (selected.size() == 1) {
				Concept c = (Concept) selected.get(0);
				// A type 1004 item is replaced by the concept it holds, so both the type tests and
				// the bookmark use that inner concept.
				if (c.getType() == 1004)
					c = ((Child) c).getConcept();
				if (c.getType() == 1001) {
					// For type 1001, the label depends only on whether the chosen concept is the
					// project currently loaded.
					if(projectView.getLoadedProject().equals(c))
						putValue(Action.NAME, "Add Page to Bookmarks Bar");
					else
						putValue(Action.NAME, "Add Selected Item to Bookmarks Bar");
					selectedConcept = c;
					setEnabled(true);
				}else if(c.getType() == 1008){
					putValue(Action.NAME, "Add Project to Bookmarks Bar");
					selectedConcept = c;
					setEnabled(true);
				}else if (c.getType() == 1002){
					putValue(Action.NAME, "Add Document to Bookmarks Bar");
					selectedConcept = c;
					setEnabled(true);
				}
			}
		}
	}

}
