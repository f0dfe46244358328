/*
 * Swing dialog that collects a host, port, SSL flag, credentials, database path and read-only
 * flag, then asks the explorer window to open that remote database. The constructor builds the
 * layout, restores the last path saved for the current host, and places the dialog 100 pixels
 * right of and below its parent. Open stores the path per host, builds the connection URL and
 * closes the dialog only if opening succeeds; other actions go to BaseDialog. Every dispose saves
 * the connection panel's settings.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The Open Remote Database dialog.
 */
@SuppressWarnings("serial")
public class OpenRemoteDialog extends BaseDialog {

	JButton cancelButton;
	JButton openButton;
	JCheckBox readOnlyCheckBox;
	ConnectionPanel connectionPanel;
	PathPanel pathPanel;

	public OpenRemoteDialog(Frame parent, boolean modal) {
		super(parent, modal);

		initComponents();

		// Links the panels before the host is read for the saved-path lookup.
		pathPanel.setConnectionInfo(connectionPanel);
		String host = connectionPanel.getHost();
		// Settings key is "remotePath#" followed by the host; when no value is stored, the path
		// panel keeps its default.
		String path = (String)AppSettings.getInstance().getAttribute("remotePath#" + host);
		if (path != null) {
			pathPanel.setPath(path);
		}

		// Without a parent the offset is taken from the screen origin.
		Point p = getParent() != null ? getParent().getLocation() : new Point(0, 0);
		setLocation(100 + p.x, 100 + p.y);

		openButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}

	/**
	 * Runs on every close, including Cancel and a successful open, so connection settings are
	 * always saved.
	 */
	public void dispose() {
		connectionPanel.saveSettings();
		super.dispose();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == openButton) {
			String host = connectionPanel.getHost();
			String port = connectionPanel.getPort();
			boolean ssl = connectionPanel.isUseSsl();
			String username = connectionPanel.getUsername();
			String password = connectionPanel.getPassword();
			String path = pathPanel.getPath();

			// Forces a leading slash: "data/a" becomes "/data/a", and an empty path becomes "/".
			if (path.length() == 0 || path.charAt(0) != '/') {
				path = '/' + path;
			}
			AppSettings.getInstance().setAttribute("remotePath#" + host, path); // save the last-used path

			AppSettings.saveSettings();

			// The secure scheme is used when SSL is selected, followed by host:port and the path,
			// for example "h:6136/a".
			String connectionUrl = (ssl ? "objectdbs://" : "objectdb://") +
					host + ':' + port + path;
			
			boolean readonly = readOnlyCheckBox.isSelected();
			
			// A missing explorer window or a failed open keeps the dialog open so the user can
			// retry.
			if (ExplorerWindow.instance != null &&
				ExplorerWindow.instance.openDatabase(connectionUrl, readonly, username, password, false)) {
				dispose(); // close only if the connection has been opened properly
			}

		} else {
			super.actionPerformed(e);
		}
	}

	private void initComponents() {
		connectionPanel = new com.fenvedex.ConnectionPanel();
		pathPanel = new com.fenvedex.PathPanel();
		JPanel jPanel1 = new JPanel();
		openButton = new JButton();
		cancelButton = new JButton();
		readOnlyCheckBox = new JCheckBox();
		
		getContentPane().setLayout(new GridBagLayout());

		// The window's close control takes no automatic action; the dialog closes through dispose.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Open Remote Database");
		setBackground((Color)UIManager.getDefaults().get("Panel.background"));
		GridBagConstraints gridBagConstraints;

		// Column 0 stacks the connection panel, path panel and read-only box in rows 0 to 2; the
		// button panel is added next to them.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(12, 12, 0, 0);
		getContentPane().add(connectionPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(16, 12, 0, 0);
		getContentPane().add(pathPanel, gridBagConstraints);

		jPanel1.setLayout(new GridBagLayout());

		openButton.setText("Open");
		openButton.setFocusPainted(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel1.add(openButton, gridBagConstraints);

		cancelButton.setText("Cancel");
		cancelButton.setFocusPainted(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 0, 0, 0);
		jPanel1.add(cancelButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(12, 16, 0, 12);
		getContentPane().add(jPanel1, gridBagConstraints);

		readOnlyCheckBox.setText("Read Only");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 12, 12, 0);
		getContentPane().add(readOnlyCheckBox, gridBagConstraints);

		pack();
	}
}
