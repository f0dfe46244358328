/*
 * Manages enablement of a user-adding action and exposes its project view through getProjectView.
 * The load listener disables the action during a canvas load and afterwards enables it only for
 * type 1001 or 1008. The selection listener enables it whenever at least one item passes the
 * can-add-user filter. Both listeners call setEnabled, so whichever event arrives last sets the
 * state.
 */
package com.caltavel.ui.actions;

import com.caltavel.CanvasLoader;
import com.caltavel.ProjectView;
import com.caltavel.event.CanvasLoadAdapter;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class AddUserAction extends AbstractAction {

	private ProjectView projectView;

	public AddUserAction(String name, Icon icon, ProjectView projectView) {
		super(name, icon);
		this.projectView = projectView;
		projectView.getSelectionModel().addConceptSelectionListener(
				new CanvasSelectionListener());
		this.projectView.getCanvasView().getCanvasLoader()
				.addCanvasLoadListener(new EnableController());

	}

	public ProjectView getProjectView() {
		return projectView;
	}

	public void actionPerformed(ActionEvent e) {
	}

	class EnableController extends CanvasLoadAdapter {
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
							.getCanAddUserItemsSelectionFilter());
			// Any number of matching items above zero enables the action, so a multiple selection
			// is accepted.
			setEnabled(selected.size() > 0);
		}
	}
}
