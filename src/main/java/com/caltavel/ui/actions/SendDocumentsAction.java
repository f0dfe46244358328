/*
 * Tracks documents that a Components instance reports as modified, and keeps the action enabled
 * only while such documents exist. It builds a popup for sending them all, sending one at a time,
 * or toggling an automatic-send user preference. File watchers call fileChangeEvent, which fires
 * an "addedDocument" property change, and sending fires "removedDocument". A listener the action
 * puts on itself reacts to both by dropping the cached per-document actions and marking the popup
 * dirty, so the menu is rebuilt the next time it is requested or shown. Until setComponents is
 * called, sending does nothing and the document list reads as empty.
 */
package com.caltavel.ui.actions;

import com.caltavel.Components;
import com.caltavel.Confirmation;
import com.caltavel.components.pmfw.event.FileChangeEvent;
import com.caltavel.components.pmfw.event.FileChangeListener;
import com.caltavel.concept.Document;
import com.caltavel.ui.util.Utilities;
import com.caltavel.util.PropertyList;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Action to send modified documents. The main use is to enable/disable the
 * button/toolbar to send provided there are unsent documents. It also builds a
 * popup menu with details about each modified document the user may send.
 * 
 * This action must be aware of all modified documents so must be notified as
 * they are changed and then update as needed. To support managing
 * them the components are set in the instance so it can pull from the
 * Components object all details about the modified documents and provide them
 * to the user as needed.
 */
public class SendDocumentsAction extends AbstractAction implements FileChangeListener {
	private AbstractAction sendAllDocuments;
	private JPopupMenu popup;
	/**
	 * Cached SendDocumentAction per modified document; null means getModifiedDocumentActions must
	 * build it again.
	 */
	private List unsentDocumentActions;
	private Icon enabledIcon;
	private Components components;
	private JCheckBoxMenuItem sendPreferenceButton;
	private SendPreferenceAction sendPreferenceAction;
	/**
	 * True whenever the popup contents may be stale; it starts true so the first getPopupMenu call
	 * builds the menu.
	 */
	private boolean popupIsDirty = true;

	public SendDocumentsAction(String text, Icon enabledIcon) {
		super(text, enabledIcon);

		// ensure this is disabled
		setEnabled(false);
		// The action listens to its own property changes; because every fire in this class passes
		// null as the old value, no fire is suppressed as unchanged and each one reaches this
		// listener.
		this.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String type = e.getPropertyName();
				if ("addedDocument".equals(type) || "removedDocument".equals(type)) {
					// ensure the popup is rebuilt as user views the menu
					System.out.println("RESET POPUP ");
					reset();
				} else if ("autoSend".equals(type)) {
					if (sendPreferenceButton != null) {
						// Keeps the checkbox in step after SendPreferenceAction toggles the
						// preference; before the first popup build the button is null and the
						// event is ignored.
						sendPreferenceButton.setSelected((Boolean) e.getNewValue());
					}
				}
			}
		});
	}

	/**
	 * Rebuilds nothing itself; it only invalidates the caches, so the real work happens lazily in
	 * getModifiedDocumentActions and buildPopup.
	 */
	protected void reset() {
		unsentDocumentActions = null;
		popupIsDirty = true;
		if (components != null) {
			setEnabled(components.hasModifiedDocuments());
		}
	}

	public JPopupMenu getPopupMenu() {
		if (popup == null) {
			popup = new JPopupMenu();
			// The visibility hook covers documents that change after getPopupMenu returned the
			// menu, since a caller may keep the same popup and show it later.
			popup.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					if (popupIsDirty) {
						buildPopup();
					}
				}
			});
		}
		if (popupIsDirty) {
			buildPopup();
		}
		return popup;
	}

	protected void buildPopup() {
		// The layout is: send all, separator, disabled heading, one item per document, separator,
		// then the auto-send checkbox; with no modified documents only the checkbox remains.
		popup.removeAll();
		if (hasModifiedDocuments()) {
			List actions = getModifiedDocumentActions();
			popup.add(new JMenuItem(getSendAllAction()));
			popup.addSeparator();
			if (actions.size() > 0) {
				JMenuItem item = new JMenuItem("Select a single document to send");
				item.setEnabled(false);
				popup.add(item);
			}
			for (int i = 0; i < actions.size(); i++) {
				popup.add(new JMenuItem((AbstractAction) actions.get(i)));
			}
			popup.addSeparator();
		}
		// A new checkbox is made on every build and stored in the field, so the "autoSend"
		// listener always updates the one currently in the menu.
		sendPreferenceButton = new JCheckBoxMenuItem(getSendPreferenceAction());
		sendPreferenceButton.setSelected(getSendPreferenceAction().isAutoSend());
		popup.add(sendPreferenceButton);
		popupIsDirty = false;
	}

	public void setComponents(Components components) {
		this.components = components;
		this.components.getGlobalFileWatcher().getWatchedList().addFileChangeListener(this);
		this.components.getOpenedFileWatcher().getWatchedList().addFileChangeListener(this);
		// update sets the enabled state from the new components, reset clears caches built before
		// they were known, and the fire tells outside listeners the current list.
		update();
		reset();
		firePropertyChange("addedDocument", null, getModifiedDocuments());
	}

	public void sendAllDocuments() {
		if (components != null) {
			components.sendDocuments();
			Confirmation.confirmMessage("", "Documents Sent");
			// As in removeDocument, the event clears the cached actions, so the popup and the Send
			// Documents menu no longer list the sent documents.
			firePropertyChange("removedDocument", null, getModifiedDocuments());
			// This forces the action off after the listener's reset has already set the enabled
			// state from components.
			setEnabled(false);
		}
	}

	public void sendDocument(String id) {
		if (components != null) {
			// Only a YES answer sends; any other answer leaves the document listed.
			if (Confirmation.confirmMessage("Send Modified Document", "Would you like to send the modified document?", Confirmation.YES_NO_OPTIONS,
					Confirmation.NO_OPTION, Confirmation.YES_OPTION) == Confirmation.YES) {
				components.sendDocument(id);
				Confirmation.confirmMessage("", "Document Sent");
				// removeDocument drops the id from components and fires "removedDocument", so the
				// next popup build lacks that entry.
				removeDocument(id);
			}
		}
	}

	public void removeDocument(String id) {
		components.removeModifiedDocument(id);
		firePropertyChange("removedDocument", null, getModifiedDocuments());
	}

	public void actionPerformed(ActionEvent e) {
		if (components != null) {
			if (Confirmation.confirmMessage("Send Modified Documents", "Would you like to send all modified documents?", Confirmation.YES_NO_OPTIONS,
					Confirmation.NO_OPTION, Confirmation.YES_OPTION) == Confirmation.YES) {
				sendAllDocuments();
			}
		}
	}

	/**
	 * Events of other types are ignored; a modified file re-evaluates the enabled state and fires
	 * "addedDocument" with the current list, which invalidates the popup.
	 */
	public void fileChangeEvent(FileChangeEvent e) {
		// type 1: a watched file was modified
		if (e.getType() == FileChangeEvent.MODIFIED) {
			update();
			firePropertyChange("addedDocument", null, getModifiedDocuments());
		}
	}

	protected void update() {
		setEnabled(hasModifiedDocuments());
	}

	public List getModifiedDocuments() {
		// A fresh empty list when components is unset lets callers iterate without a null check.
		return (components != null) ? components.getModifiedDocuments() : new ArrayList();
	}

	public boolean hasModifiedDocuments() {
		return (components != null) ? components.hasModifiedDocuments() : false;
	}

	public AbstractAction getSendAllAction() {
		if (sendAllDocuments == null) {
			sendAllDocuments = new SendAllUnsentDocuments();
		}
		return sendAllDocuments;
	}

	public SendPreferenceAction getSendPreferenceAction() {
		if (sendPreferenceAction == null) {
			sendPreferenceAction = new SendPreferenceAction("Automatically send documents", null);
		}
		return sendPreferenceAction;
	}

	public boolean isAutoSend() {
		return getSendPreferenceAction().isAutoSend();
	}

	public List getModifiedDocumentActions() {
		// Each Document yields an action named by its title, iconed from its path and carrying its
		// ID; three modified documents give three entries, kept until reset clears the list.
		if (unsentDocumentActions == null) {
			unsentDocumentActions = new ArrayList();
			List items = getModifiedDocuments();
			int count = items.size();
			Document doc;
			for (int i = 0; i < count; i++) {
				doc = (Document) items.get(i);
				unsentDocumentActions.add(new SendDocumentAction(doc.getTitle(), Utilities.getFileIcon(doc.getDocumentPath()), doc.getID()));
			}
		}

		return unsentDocumentActions;
	}

	protected void fireAutoSendChanged(boolean state) {
		// Because the old value is null, the event always fires and the self-listener updates the
		// checkbox.
		this.firePropertyChange("autoSend", null, new Boolean(state));
	}

	class SendAllUnsentDocuments extends AbstractAction {
		public SendAllUnsentDocuments() {
			super("Send all modified documents");
		}

		public void actionPerformed(ActionEvent e) {
			// Delegates to the outer actionPerformed, so "send all" from the popup still asks for
			// confirmation.
			SendDocumentsAction.this.actionPerformed(e);
		}
	}

	class SendDocumentAction extends AbstractAction {
		private String docID;

		public SendDocumentAction(String name, Icon icon, String docID) {
			super(name, icon);
			this.docID = docID;
		}

		public void actionPerformed(ActionEvent e) {
			// Each entry sends only its own document ID, with the confirmation that sendDocument
			// shows.
			SendDocumentsAction.this.sendDocument(docID);
		}
	}

	public class SendPreferenceAction extends AbstractAction {
		public SendPreferenceAction(String name, Icon icon) {
			super(name, icon);
		}

		public boolean isAutoSend() {
			try {
				// Reads the user preference with true as its default; any exception while reading
				// reports false.
				return PropertyList.forUser().get("com.caltavel.pmfw.auto.send", true);
			} catch (Exception e) {
				return false;
			}
		}

		public void actionPerformed(ActionEvent e) {
			boolean autoSend = isAutoSend();
			// The inverse is written before firing, so listeners and later isAutoSend calls see
			// the new value.
			PropertyList.forUser().put("com.caltavel.pmfw.auto.send", !autoSend);
			fireAutoSendChanged(!autoSend);

			// auto-send is moved from off to on, ask them if they
			// want to send current docs
			if (!autoSend && hasModifiedDocuments()) {
				if (Confirmation.confirmMessage("Send Modified Documents", "Would you like to send all modified documents now?",
						Confirmation.YES_NO_OPTIONS, Confirmation.NO_OPTION, Confirmation.YES_OPTION) == Confirmation.YES) {
					sendAllDocuments();
				}
			}
		}
	}
}
