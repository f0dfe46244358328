/*
 * Decides how a document opens when it has drafts. For a versionable document, load first checks
 * whether to update the local draft from a mapped user's draft, then whether to report drafts
 * changed since the last open, and otherwise opens directly; any exception falls back to opening.
 * Flags, exclusion lists keyed by document ID, the auto-sync map and the load-signature map all
 * live in this class's PropertyList. Change reporting compares a signature built from changed
 * drafts' modification values with the one stored when the user last answered, and shows a modal
 * dialog only when the two differ.
 */
package com.caltavel;

import com.caltavel.concept.Document;
import com.caltavel.controllers.DocumentController;
import com.caltavel.models.DocumentModel;
import com.caltavel.ui.util.Resources;
import com.caltavel.user.User;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;
import com.caltavel.versioning.Draft;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public class DocumentLoader
	{
	private static transient Logger LOG = org.apache.log4j.Logger.getLogger(DocumentLoader.class);
	
	private PropertyList plist;
	private DocumentController controller;
	private javax.swing.Action showVersionsAction;
	/**
	 * Used by AddNotesTip's Open Notes action.
	 */
	DetailsView detailsView;

	public DocumentLoader(com.caltavel.models.DocumentModel model, DetailsView detailsView)
		{
		controller = new com.caltavel.controllers.DocumentController(model);
		this.detailsView = detailsView;
		}

	public void load(Document doc)
		{
		// The controller must hold the document before load reads its ID, drafts and owner.
		controller.setDocument(doc);
		load();
		}

	public void setShowVersionsAction(javax.swing.Action showVersionsAction)
		{
		this.showVersionsAction = showVersionsAction;
		}

	public void load()
		{
		try
			{
			if ( controller.isVersionable() )
				{
				if ( autoSyncDraft() )
					{
					syncDraftWith(getDraftToSyncWith());
					}
				else if ( draftChangeNotification() )
					{
					processDraftsChangedEventLocally();
					}
				else
					open();
				}
			else
				open();
			}
		catch (Exception e)
			{
			// Any exception from the checks or the dialog still opens the document.
			open(false);
			}
		}

	protected void open(boolean showTip)
		{
		controller.open();
		}

	protected void open()
		{ open(true); }

	protected PropertyList getPList()
		{
		// Created on first use and then reused, so every setting is read from and written to the
		// same list.
		if ( plist == null )
			plist = PropertyList.forClass(DocumentLoader.class);
		return plist;
		}

	public void setAutoSyncDrafts(boolean autoSync)
		{
		getPList().put("auto-sync-drafts", autoSync);
		}

	protected boolean autoSyncDraft()
		{
		boolean defaultAutoSync = false;

		// The owner never auto-syncs; anyone else needs the flag, which defaults to false, and a
		// document ID that is not in the exclusion list.
		if ( controller.isOwner() )
			return false;

		if ( getPList().get("auto-sync-drafts", defaultAutoSync) )
			{
			return !getPList().get("exclude-from-auto-sync", new ArrayList()).contains(controller.getDocumentModel().getDocument().getID());
			}

		return defaultAutoSync;
		}

	protected Draft getDraftToSyncWith()
		{
		// Maps document IDs to user IDs. When no user is found, null is returned and syncDraftWith
		// returns false without a message.
		java.util.Map autoSyncWithMap = getPList().get("auto-sync-map", new HashMap());
		String id = (String)autoSyncWithMap.get(controller.getDocumentModel().getDocument().getID());
		UserServices us = new UserServices(controller.getDocumentModel().getDataServices());
		User user = us.getUser(id);
		if ( user != null )
			return controller.getDocumentModel().getDraftFor(user.getFormattedName());
		return null;
		}

	protected Draft getDraftToSyncWith(String name)
		{ return controller.getDocumentModel().getDraftFor(name); }

	protected boolean draftChangeNotification()
		{
		// Notification is on by default and is skipped only for excluded document IDs.
		boolean defaultNotify = true;

		if ( getPList().get("draft-change-notification", defaultNotify) )
			{
			return !getPList().get("exclude-from-draft-change-notification", new ArrayList()).contains(controller.getDocumentModel().getDocument().getID());
			}

		return false;
		}

	/**
	 * A draft counts as changed only when its modification value exceeds the local draft's by more
	 * than this. Example: local 10000 makes a draft at 15000 unchanged and one at 15001 changed.
	 */
	long gracePeriod = 5000;

	/**
	 * The local draft, if it is in the list, never qualifies against itself.
	 */
	public List getDraftsThatHaveChanged()
		{
		List changedDrafts = new ArrayList();

		Draft localDraft = controller.getDocumentModel().getLocalDraft();
		List drafts = controller.getDocumentModel().getDrafts();
		for ( int i = 0; i < drafts.size(); ++i )
			{
			Draft draft = (Draft)drafts.get(i);
			if ( localDraft.getModified() + gracePeriod < draft.getModified() )
				changedDrafts.add(draft);
			}
		return changedDrafts;
		}

	/**
	 * Sums the modification values of changed drafts. Example: drafts at 20000 and 30000 give
	 * "50000". With no changed drafts the result is "0", which matches the stored default.
	 */
	protected String getLoadSignature()
		{
		long signature = 0;
		Draft localDraft = controller.getDocumentModel().getLocalDraft();
		List drafts = controller.getDocumentModel().getDrafts();
		for ( int i = 0; i < drafts.size(); ++i )
			{
			Draft draft = (Draft)drafts.get(i);
			if ( localDraft.getModified() + gracePeriod < draft.getModified() )
				signature += draft.getModified();
			}
		return String.valueOf(signature);
		}

	protected String getLastLoadSignature()
		{
		// Returns "0" when nothing is stored for the document or reading fails.
		try
			{
			PropertyList loadSignatureMap = getPList().get("load-signature-map", new PropertyList());
			return loadSignatureMap.get(controller.getDocumentModel().getDocument().getID(), "0");
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}

		return "0";
		}

	protected void setLastLoadSignature(String signature)
		{
		LOG.debug("Set last sig=" + signature);
		// The nested list is read, updated and put back so that the outer list holds the new
		// entry.
		PropertyList loadSignatureMap = getPList().get("load-signature-map", new PropertyList());
		loadSignatureMap.put(controller.getDocumentModel().getDocument().getID(), signature);
		getPList().put("load-signature-map", loadSignatureMap);
		}

	/**
	 * A null draft returns false without a message; otherwise the draft's location is used as the
	 * file to update from.
	 */
	protected boolean syncDraftWith(Draft draft)
		{
		if ( draft == null )
			return false;

		File f = new File(draft.getLocation());
		if ( !controller.updateDraftToFile(f) )
			{
			Confirmation.confirmMessage("Update Version", "Was unable to update your version with the selected version. If your version is open close it and try again.");
			return false;
			}

		return true;
		}

	protected void processDraftsChangedEventLocally()
		{
		String loadSignature = getLoadSignature();
		String lastLoadSignature = getLastLoadSignature();

		LOG.debug("load-signature[" + loadSignature + "] = last-load-signature[" + lastLoadSignature + "]");
		// Equal signatures mean the user already answered for this exact set of changes.
		if ( loadSignature.equals(lastLoadSignature) )
			{
			open();
			return;
			}

		List drafts = getDraftsThatHaveChanged();
		// Reached when an earlier signature is stored but no draft has changed now.
		if ( drafts.isEmpty() )
			{
			open();
			return;
			}

		final JDialog dialog = new JDialog();
		dialog.setModal(true);
		dialog.setTitle("");

		JPanel pane = new JPanel(new BorderLayout());
		pane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		JLabel flowerIcon = new JLabel(Resources.getInstance().getIconResource("caltavel.gif"));
		flowerIcon.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		pane.add(flowerIcon, BorderLayout.WEST);

		JTextArea msgTxtArea = new JTextArea();
		msgTxtArea.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
		msgTxtArea.setOpaque(false);
		msgTxtArea.setEditable(false);
		msgTxtArea.setWrapStyleWord(true);
		msgTxtArea.setLineWrap(true);
		msgTxtArea.setText(getMsgText(drafts));
		pane.add(msgTxtArea, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		pane.add(buttonPane, BorderLayout.SOUTH);

		JButton ignoreAndOpenBtn = new JButton(new AbstractAction("Open")
			{
			public void actionPerformed(ActionEvent e)
				{
				// Storing the current signature suppresses the dialog until another draft changes.
				setLastLoadSignature(loadSignature);
				open(false);
				dialog.dispose();
				}
			}
			);
		ignoreAndOpenBtn.setToolTipText("This will open your current version");

		JButton syncWithOwnerAndOpenBtn = new JButton(new AbstractAction("Update and Open")
			{
			public void actionPerformed(ActionEvent e)
				{
				// A failed update keeps the previous signature so that the next load asks again.
				if ( !syncDraftWith(controller.getDocumentModel().getOwnersDraft()) )
					setLastLoadSignature(lastLoadSignature);
				else
					setLastLoadSignature(loadSignature);

				open(false);
				dialog.dispose();
				}
			}
			);
		syncWithOwnerAndOpenBtn.setToolTipText("This will update your version using the offical version");
		syncWithOwnerAndOpenBtn.setEnabled(!controller.isOwner());
		// This sets the final enabled state: Update and Open is enabled only when the owner's
		// draft is newer than the local one.
		if (controller.getDocumentModel().getOwnersDraft().getModified() > controller.getDocumentModel().getLocalDraft().getModified())
			syncWithOwnerAndOpenBtn.setEnabled(true);
		else
			syncWithOwnerAndOpenBtn.setEnabled(false);

		JButton openDocumentVersionsBtn = new JButton(new AbstractAction("Show Versions")
			{
			public void actionPerformed(ActionEvent e)
				{
				// The previous signature is kept, so the dialog returns on the next load.
				setLastLoadSignature(lastLoadSignature);
				showVersionsAction.actionPerformed(null);
				dialog.dispose();
				}
			}
			);
		openDocumentVersionsBtn.setToolTipText("This will the show versions window for this document");
		// The button is disabled when no action was set, so its handler never runs without one.
		openDocumentVersionsBtn.setEnabled(showVersionsAction != null);

		// On Mac OS X the button order is reversed, putting Open at the right end.
		if (!Utilities.isMacOSX())
			{
			buttonPane.add(ignoreAndOpenBtn);
			buttonPane.add(syncWithOwnerAndOpenBtn);
			buttonPane.add(Box.createHorizontalGlue());
			buttonPane.add(Box.createHorizontalStrut(75));
			buttonPane.add(openDocumentVersionsBtn);
			}
		else
			{
			buttonPane.add(openDocumentVersionsBtn);
			buttonPane.add(Box.createHorizontalStrut(75));
			buttonPane.add(Box.createHorizontalGlue());
			buttonPane.add(syncWithOwnerAndOpenBtn);
			buttonPane.add(ignoreAndOpenBtn);
			}

		dialog.setContentPane(pane);
		dialog.setTitle("Document Version Change");
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// Enter triggers Open.
		dialog.getRootPane().setDefaultButton(ignoreAndOpenBtn);

		if(syncWithOwnerAndOpenBtn.isEnabled())
			syncWithOwnerAndOpenBtn.grabFocus();

		// show blocks until the dialog is closed
		dialog.show();
		}

	/**
	 * An owner's message wins if any changed draft has the owner's draft ID; otherwise the wording
	 * depends on whether one draft or several changed.
	 */
	protected String getMsgText(List drafts)
		{
		Draft ownersDraft = controller.getDocumentModel().getOwnersDraft();

		for ( int i = 0; i < drafts.size(); ++i )
			{
			Draft draft = (Draft)drafts.get(i);
			if (draft.getID().equals(ownersDraft.getID()))
				{
				return "The Owner of this document has modifed it since the last time you opened it.  What would you like to do?";
				}

			}

		if (drafts.size() == 1)
			{
			return "This document has been modified by a team member since the last time you opened it.  What would you like to do?";
			}

		return "Several team members have modified their versions since the last time you opened this document, what would you like to do?";
		}

	/**
	 * A tip whose Open Notes action shows the Notes view and sets canceled, which openCanceled
	 * then reports.
	 */
	class AddNotesTip extends HelpController.Tip
		{
		boolean canceled;

		public AddNotesTip()
			{
			super("AddNotesToDocumentTip", "Tip", "Tip:\nDid you know that instead of modifying this document, you could also attach a Note to it using the Tools menu and share the Note with your team?");

			addAction(new AbstractAction("Open Notes") {
				public void actionPerformed(ActionEvent e)
					{
					LOG.debug("Show Notes for Document");
					canceled = true;
					detailsView.showView("Notes");
					}
				}
				);
			}

		public boolean openCanceled()
			{
			return canceled;
			}
		}
	}
