/*
 * A Swing panel that lets the local user pick another person who shares the loaded page, ask for
 * that person's view of it, and copy a cached view onto their own page. When the watched canvas
 * starts loading, the panel disables its controls and queues a task on the event thread. That task
 * registers a presence listener once, rebuilds the user list from the project's ACL, and passes
 * the project title and ID to the controller. Picking a user asks the controller to show any
 * cached view, and the request button sends a request. The controller's "sent" and "received"
 * property events disable and then re-enable the controls. The apply button writes the cached view
 * into the local page and reloads the canvas.
 */
package com.caltavel.vapp;

import com.caltavel.CanvasView;
import com.caltavel.Confirmation;
import com.caltavel.concept.Project;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.presence.event.PresenceListener;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUser;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;
import com.caltavel.user.User;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class VappViewChanger extends JPanel {

	private static transient Logger LOG = Logger
			.getLogger(VappViewChanger.class);

	private VappViewController viewController;
	private CanvasView watchedCanvas;

	private JComboBox usersComboBox;
	private JButton requestViewBtn;
	private JButton applyViewBtn;

	/**
	 * Created on the first load and then kept, so the panel adds itself to the presence manager at
	 * most once; each presence change rebuilds the list so the offline labels stay current.
	 */
	private PresenceListener presenceController;
	private PropertyChangeListener viewControllerPropertyChangeListener;

	public VappViewChanger(VappViewController controller,
			CanvasView aWatchedCanvas) {

		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
				KColor.COMPONENT_BORDER_COLOR));

		// Must exist before setViewController runs, because that call registers it with the
		// controller; if it were created later, the controller would never notify this panel.
		viewControllerPropertyChangeListener = new ViewControllerPropertyChangeListener();
		setViewController(controller);

		watchedCanvas = aWatchedCanvas;
		// Only loadStarted does any work, so each new load of the watched canvas disables the
		// controls and schedules a rebuild of the user list.
		watchedCanvas.getCanvasLoader().addCanvasLoadListener(
				new UserComboBoxListBuilder());

		setLayout(new BorderLayout());

		JLabel title = new JLabel(
				"View this page through the eyes of another person.",
				SwingConstants.CENTER);
		title.setOpaque(false);
		title.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
		add(title, BorderLayout.NORTH);

		// Build the combo box and associated buttons

		JPanel controlPane = new JPanel(new BorderLayout());
		controlPane.setOpaque(false);
		controlPane.setBorder(BorderFactory.createEmptyBorder(0, 15, 5, 15));

		usersComboBox = new JComboBox();
		usersComboBox.setOpaque(false);

		controlPane.add(usersComboBox, BorderLayout.CENTER);
		usersComboBox.addActionListener(new UserComboBoxActionListener());

		JPanel buttonPane = new JPanel();
		buttonPane.setOpaque(false);
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));

		requestViewBtn = new JButton("Get View");
		requestViewBtn
				.setToolTipText("View this page from perspective of selected user.");
		requestViewBtn.setOpaque(false);
		buttonPane.add(requestViewBtn, BorderLayout.EAST);
		requestViewBtn.addActionListener(new RequestButtonActionListener());

		applyViewBtn = new JButton("Apply View");
		applyViewBtn.setToolTipText("Make your page look like this view.");
		applyViewBtn.setOpaque(false);
		buttonPane.add(applyViewBtn, BorderLayout.EAST);
		applyViewBtn.addActionListener(new ApplyButtonActionListener());

		controlPane.add(buttonPane, BorderLayout.EAST);

		add(controlPane, BorderLayout.CENTER);
	}

	/**
	 * Moves the property listener from the old controller to the new one, so the panel never
	 * listens to two controllers; passing null only detaches it.
	 */
	public void setViewController(VappViewController controller) {
		if (viewController != null) {
			viewController
					.removePropertyChangeListener(viewControllerPropertyChangeListener);
		}
		viewController = controller;
		if (viewController != null) {
			viewController
					.addPropertyChangeListener(viewControllerPropertyChangeListener);
		}
	}

	/**
	 * Needs a loaded project; the project title is cut using a limit of 25 and then shown as the
	 * view's title.
	 */
	protected String getProjectTitle() {
		return Utilities.truncateString(watchedCanvas.getLoadedProject()
				.getTitle(), 25);
	}

	protected void setTitle() {
		viewController.setTitle(getProjectTitle());
	}

	protected void enableAllComponents(boolean enabled) {
		usersComboBox.setEnabled(enabled);
		requestViewBtn.setEnabled(enabled);
		applyViewBtn.setEnabled(enabled);
	}

	class ViewControllerPropertyChangeListener implements
			PropertyChangeListener {
		/**
		 * "sent" locks every control while a request is outstanding. "received" unlocks them, but
		 * apply is only enabled if a cached view now exists for the selected user on the loaded
		 * project. Any other property name is ignored.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			String type = e.getPropertyName();
			if (type.equals("sent")) {
				enableAllComponents(false);
			} else if (type.equals("received")) {
				enableAllComponents(true);
				// Cleared first so that apply stays disabled when the placeholder string, not a
				// user, is selected.
				applyViewBtn.setEnabled(false);
				UserComboBoxObject userComboBoxObject = getSelectedObject();
				if (userComboBoxObject != null) {
					boolean enableApplyViewBtn = viewController.hasCacheView(
							watchedCanvas.getLoadedProject().getID(),
							userComboBoxObject.getPublicID());
					applyViewBtn.setEnabled(enableApplyViewBtn);
				}
			}
		}
	}

	class UserComboBoxListBuilder implements CanvasLoadListener {
		public void loadStarted(CanvasLoadEvent e) {
			enableAllComponents(false);

			// invokeLater calls run() on the event dispatch thread, using this object as a
			// Runnable; no separate thread is started.
			SwingUtilities.invokeLater(new LoaderThread());
		}

		public void loading(CanvasLoadEvent e) {
		}

		public void loadFinished(CanvasLoadEvent e) {
		}
	}

	class LoaderThread extends Thread {
		@Override
		public void run() {
			if (presenceController == null) {
				presenceController = new PresenceController();
				viewController.getModel().getApplication().getMessaging()
						.getPresenceManager()
						.addPresenceListener(presenceController);
			}
			buildComboBox();
			setTitle();
			// The controller compares incoming replies with this ID, so a reply for this project
			// and the selected user loads straight into the view.
			viewController.setLoadedProject(watchedCanvas.getLoadedProject()
					.getID());
		}
	}

	/**
	 * Lists each ACL principal that is an AclUser other than the local user, then tries to restore
	 * the earlier selection. Each rebuild creates new wrapper objects, so the restore only works
	 * because UserComboBoxObject.equals compares public IDs. Selection changes made here fire the
	 * combo's action listener, which refreshes the shown view.
	 */
	protected void buildComboBox() {
		String localUserId = viewController.getModel().getApplication()
				.getUserServices().getLocalUser().getID();
		Project loadedProject = watchedCanvas.getLoadedProject();
		Acl acl = loadedProject.getAcl();

		Object selectedItem = usersComboBox.getSelectedItem();
		usersComboBox.removeAllItems();

		AclEntry entries[] = acl.getEntries();
		for (int i = 0; i < entries.length; i++) {
			AclEntry entry = entries[i];
			Principal principal = entry.getPrincipal();
			if ((!principal.getID().equals(localUserId))
					&& (principal instanceof AclUser)) {
				usersComboBox.addItem((new UserComboBoxObject(((AclUser) principal)
						.getUser())));
			}
		}

		if (selectedItem != null) {
			usersComboBox.setSelectedItem(selectedItem);
		}

		// The enable state is decided before the placeholder is added. For example, an ACL holding
		// only the local user and a group gives 0 items, so the combo and request button are
		// disabled and the combo shows "Page is not shared."
		int itemCount = usersComboBox.getItemCount();
		usersComboBox.setEnabled(itemCount > 0);
		requestViewBtn.setEnabled(usersComboBox.isEnabled());
		if (itemCount == 0) {
			usersComboBox.addItem("Page is not shared.");
		}
	}

	/**
	 * Wraps a User so the combo can show it. Its label is recomputed on every call to toString, so
	 * the online state shown is read at paint time.
	 */
	class UserComboBoxObject {

		private User user;

		public UserComboBoxObject(User user) {
			this.user = user;
		}

		public String getPublicID() {
			return user.getPublicID();
		}

		public String toString() {

			if (viewController.getModel().isRecipientOnline(getPublicID())) {
				return user.getFormattedName();
			} else {
				return user.getFormattedName() + " - Offline";
			}
		}

		/**
		 * Equal when public IDs match, which lets an earlier selection be found again among
		 * freshly built items.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj instanceof UserComboBoxObject) {
				return ((UserComboBoxObject) obj).getPublicID().equals(
						getPublicID());
			}
			return false;
		}
	}

	class ApplyButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Only a result of 0 goes on; any other value returns without changing anything.
			int result = Confirmation
					.confirmMessage(
							"Apply View",
							"This will organize your page to match the selected user's view; any private items you have on this page will not be affected.  Would you like to continue?",
							Confirmation.YES_NO_OPTIONS);
			if (result != 0) {
				return;
			}
			// Apply is only enabled when a cached view exists for a selected user, so a user
			// object is expected here.
			UserComboBoxObject userComboBoxObject = getSelectedObject();
			viewController.applyView(watchedCanvas.getLoadedProject().getID(),
					userComboBoxObject.getPublicID());
			// Reloads so the canvas shows the layouts and visual properties that applyView just
			// wrote to the data store.
			watchedCanvas.reload();
		}
	}

	class UserComboBoxActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The placeholder string takes the else branch: the selected user is cleared and the
			// no-results project is shown with a "Page is not shared." message.
			Object selectedObject = usersComboBox.getSelectedItem();
			if (selectedObject instanceof UserComboBoxObject) {
				setTitle();
				viewController.setEmptyViewMessage("No Available View");
				UserComboBoxObject userComboBoxObject = (UserComboBoxObject) selectedObject;
				viewController.setSelectedUser(userComboBoxObject.getPublicID());
				viewController.showCachedView(watchedCanvas.getLoadedProject()
						.getID(), userComboBoxObject.getPublicID());
				boolean enableApplyViewBtn = viewController.hasCacheView(
						watchedCanvas.getLoadedProject().getID(),
						userComboBoxObject.getPublicID());
				applyViewBtn.setEnabled(enableApplyViewBtn);
			} else {
				applyViewBtn.setEnabled(false);
				viewController.setEmptyViewMessage("Page is not shared.");
				viewController.setSelectedUser(null);
				viewController.showCachedView(null, null);
				setTitle();
			}
		}
	}

	class RequestButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Checks in order: the local network must be running, the selection must be a user,
			// and that user must be online. Only then is a request sent; selecting the placeholder
			// does nothing.
			if (viewController.getModel().getApplication().getNetwork()
					.isRunning()) {
				Object selectedObject = usersComboBox.getSelectedItem();
				if (selectedObject instanceof UserComboBoxObject) {
					UserComboBoxObject userComboBoxObject = (UserComboBoxObject) selectedObject;
					if (viewController.getModel().isRecipientOnline(
							userComboBoxObject.getPublicID())) {
						viewController.requestView(watchedCanvas
								.getLoadedProject().getID(),
								userComboBoxObject.getPublicID());
					} else {
						JOptionPane
								.showMessageDialog(
										null,
										"The person has to be online to get their view of this page.",
										"",
										JOptionPane.PLAIN_MESSAGE,
										Resources.getInstance().getIconResource(
												"caltavel.gif"));
					}
				}
			} else {
				JOptionPane
						.showMessageDialog(
								null,
								"You have to be online to get a view of a page from another person.",
								"", JOptionPane.PLAIN_MESSAGE, Resources.getInstance()
										.getIconResource("caltavel.gif"));
			}
		}
	}

	/**
	 * Returns null when nothing is selected or when the placeholder string is showing.
	 */
	public UserComboBoxObject getSelectedObject() {
		Object selectedObject = usersComboBox.getSelectedItem();
		if (selectedObject instanceof UserComboBoxObject) {
			return (UserComboBoxObject) selectedObject;
		}
		return null;
	}

	class PresenceController implements PresenceListener {
		public void presenceEvent(PresenceEvent e) {
			// Rebuilding keeps the current selection, because the rebuild restores it by public
			// ID.
			buildComboBox();
		}
	}

}
