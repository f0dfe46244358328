/*
 * Attaches a text note to the selected item. actionPerformed prompts for the note text and checks
 * it through acceptInputValue. It then builds a new ConceptController from the view's controller,
 * points it at the first remarkable selected item (unwrapping a type 1004 item) and adds the
 * remark. Two listeners drive enablement, and whichever fires last decides the state. The load
 * listener disables the action during loads and afterwards allows only type 1001 or 1008. The
 * selection listener requires exactly one readable remarkable item that is not the loaded project.
 */
package com.caltavel.ui.actions;

import com.caltavel.CanvasLoader;
import com.caltavel.ProjectView;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.controllers.ConceptController;
import com.caltavel.event.CanvasLoadAdapter;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.security.acl.Permissions;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;

import org.apache.log4j.Logger;

public class AddRemarkAction extends UserInputAction {
	private static transient Logger LOG = Logger
			.getLogger(AddRemarkAction.class);

	private String text;

	private ProjectView projectView;

	public AddRemarkAction(String name, Icon icon, ProjectView projectView) {
		super(name, icon);
		this.projectView = projectView;
		projectView.getSelectionModel().addConceptSelectionListener(
				new CanvasSelectionListener());
		this.projectView.getCanvasView().getCanvasLoader().addCanvasLoadListener(new LoaderEnableController());
	}

	public void setText(String text) {
		this.text = text;
	}

	public void actionPerformed(ActionEvent e) {
		// Overwrites any value set through setText before the prompt.
		text = getTextAreaInput("Note:", "Note", "Enter the note here");


		// Nothing is added when acceptInputValue rejects the text. The message passed here
		// describes the empty note.
		if(acceptInputValue(text, "The Note was not added because it did not contain any text."))
		{

		// Built from the view's controller; setConcept and addRemark below are called on this new
		// instance.
		ConceptController cController = new ConceptController ((ConceptController)projectView.getController());

		if(cController != null)
		{

			List selected = projectView.getSelectionModel().getSelected(
					projectView.getSelectionModel()
							.getRemarkableItemsSelectionFilter());

			if (!selected.isEmpty()) {

				// Only the first selected item receives the note, even when several are selected.
				Concept c = (Concept) selected.get(0);

				if(c==null)return;

				if (c.getType() == 1004)
					c = ((Child) c).getConcept();

				cController.setConcept(c);
				// The empty-string fallback covers a null text that acceptInputValue let through.
				cController.addRemark(text != null?text:"");
			}
		}

		}
	}

	class LoaderEnableController extends CanvasLoadAdapter {
		public void loadStarted(CanvasLoadEvent e) {
			setEnabled(false);
		}

		public void loadFinished(CanvasLoadEvent e) {
			CanvasLoader loader = (CanvasLoader) e.getSource();

			setEnabled(loader.getProject().getType() == 1001
					|| loader.getProject().getType() == 1008);

		}
	}

	class CanvasSelectionListener implements ConceptSelectionListener {
		public void selectionChanged(ConceptSelectionEvent e) {
			if (e.isValueAdjusting())
				return;

			List selected = projectView.getSelectionModel().getSelected(
					projectView.getSelectionModel()
							.getRemarkableItemsSelectionFilter());

			// Drop the concepts the local user may not write to
			for ( int i=0; i<selected.size(); i++ )
			{
				Concept concept = (Concept)selected.get(i);
				// Checks READ permission for the local user's ID, taken from the controller's
				// concept model. Items that fail are removed from the list.
				if (!concept.checkPermission(((ConceptController)projectView.getController()).getConceptModel().getLocalUser().getID(), Permissions.READ))
				{
					selected.remove(i);
					// Stepping back after a removal keeps the shifted element from being skipped.
					// For example, removing index 1 of [a, b, c] moves c to index 1, which is then
					// checked next.
					i--;
				}
			}

			// A lone selection of the loaded project disables the action. Any other single
			// remaining item enables it, and zero or several items disable it.
			if (selected.size() == 1
					&& selected.get(0).equals(projectView.getLoadedProject()))
				setEnabled(false);
			else
				setEnabled(selected.size() == 1);
		}
	}
}
