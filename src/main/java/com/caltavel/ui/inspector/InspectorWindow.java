/*
 * Hosts a set of Inspector panels in a dialog, one tab per panel of the current InspectorGroup,
 * and keeps the group's loaded inspector in step with the selected tab. Picking a tab runs
 * loadInspector, which uninstalls the previous panel's chooser panel, records the new one in the
 * group and installs its chooser panel. Showing the dialog activates the loaded inspector, and
 * hiding it deactivates that inspector. A group must be set and must have a loaded inspector
 * before show is called, because show dereferences both.
 */
package com.caltavel.ui.inspector;

import com.caltavel.ui.KSimpleTabbedPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class InspectorWindow extends JDialog {

	private static transient Logger LOG = Logger.getLogger(InspectorWindow.class);

	private static String dialogTitleAppend = " Viewer";

	private KSimpleTabbedPane tabs = new KSimpleTabbedPane();

	private InspectorGroup inspectorGroup;

	public InspectorWindow(Frame owner) {
		this(owner, null);
	}

	public InspectorWindow(Frame owner, InspectorGroup group) {
		super(owner);
		// Maps the selected tab index to an inspector; an out-of-range index yields null, which
		// loadInspector ignores.
		tabs.addPropertyChangeListener("tabSelected", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				loadInspector(getInspector(tabs.getSelectedTabIndex()));
			}
		});
		setName("Inspector");
		setTitle(getName());
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(tabs, BorderLayout.CENTER);
		contentPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		setContentPane(contentPane);
		// close button panel
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		buttonPane.add(Box.createHorizontalGlue());
		JButton closeBtn = new JButton("Close");
		closeBtn.setOpaque(false);
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is only hidden, not disposed, so a WINDOW_CLOSED event is dispatched
				// by hand to let window listeners react to Close.
				hide();
				dispatchEvent(new WindowEvent(InspectorWindow.this,
						WindowEvent.WINDOW_CLOSED));
			}
		});
		buttonPane.add(closeBtn);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		// window attributes
		setSize(new Dimension(300, 500));
		((JComponent) getContentPane()).setMinimumSize(getSize());
		setLocationRelativeTo(getOwner());
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				// The window takes focus only while shown; it starts non-focusable below and goes
				// back to that state when hidden.
				setFocusableWindowState(true);
			}
			public void componentHidden(ComponentEvent ce) {
				Inspector inspector = getInspectorGroup().getLoadedInspector();
				if (inspector != null) {
					inspector.setIsActive(false);
				}
				setFocusableWindowState(false);
			}
		});
		setFocusableWindowState(false);
		if (group != null) {
			setInspectorGroup(group);
		}
	}

	public void show() {
		// Marks the loaded inspector active and repaints it before the dialog becomes visible.
		getInspectorGroup().getLoadedInspector().setIsActive(true);
		getInspectorGroup().getLoadedInspector().repaint();
		super.show();
	}

	public InspectorGroup getInspectorGroup() {
		return inspectorGroup;
	}

	/**
	 * Returns early when the new group equals the current one. Otherwise it deactivates the old
	 * group's loaded inspector before swapping. The group must be non-null here because its size
	 * is read. With fewer than two inspectors the tab strip is hidden.
	 */
	public void setInspectorGroup(InspectorGroup group) {
		if (inspectorGroup != null) {
			if (inspectorGroup.equals(group)) {
				return;
			}
			unloadInspectorGroup(inspectorGroup);
		}
		inspectorGroup = group;
		if (getInspectorGroup().size() < 2) {
			tabs.setShowTabs(false);
		} else {
			tabs.setShowTabs(true);
		}
		loadInspectorGroup(inspectorGroup);
		validate();
	}

	/**
	 * Rebuilds the tabs in list order, so each tab index equals the inspector's index in
	 * getInspectors(), which getInspector relies on.
	 */
	private void loadInspectorGroup(InspectorGroup inspectorGroup) {
		Iterator i = inspectorGroup.getInspectors().iterator();
		tabs.removeAllTabs();
		while (i.hasNext()) {
			Inspector panel = (Inspector) i.next();
			tabs.addTab(panel.getName(), null, panel, panel.getTooTipText());
		}
		Inspector loadedInspector = inspectorGroup.getLoadedInspector();
		if (loadedInspector != null) {
			// Reloads by index so the matching tab is also selected.
			loadInspector(inspectorGroup.getLoadedInspectorIndex());
		}
	}

	private void unloadInspectorGroup(InspectorGroup inspectorGroup) {
		Inspector inspector = inspectorGroup.getLoadedInspector();
		if (inspector != null) {
			inspector.setIsActive(false);
		}
	}

	public void loadInspector(Inspector panel) {
		if (panel == null) {
			return;
		}
		setTitle(panel.getName() + dialogTitleAppend);
		// The outgoing panel's chooser panel is uninstalled before the group records the new panel
		// as loaded.
		Inspector previousPanel = inspectorGroup.getLoadedInspector();
		if (previousPanel != null) {
			previousPanel.uninstallChooserPanel();
		}
		inspectorGroup.setLoadedInspector(panel);
		panel.installChooserPanel();
		panel.validate();
		panel.repaint();
	}

	protected Inspector getInspector(int index) {
		List inspectors = inspectorGroup.getInspectors();
		if (index > -1 && index < inspectors.size()) {
			return (Inspector) inspectors.get(index);
		}
		return null;
	}

	/**
	 * Unlike the panel overload, this one also moves the tab selection to the given index.
	 */
	public void loadInspector(int index) {
		loadInspector(getInspector(index));
		tabs.tabTo(index);
	}

}
