/*
 * Dialog that collects server connection settings, a remote path and a local path, then hands them
 * as one TransferRequest to ExplorerWindow.instance.runTool for an upload or a download. The
 * three-argument constructor first runs the two-argument one, which builds and wires the
 * components, and then sets the direction, the title and the two path labels. Start reads every
 * field, submits the request and closes the dialog. Any other action, such as Cancel or the ESC
 * key, goes to BaseDialog, which disposes the dialog.
 */
package com.fenvedex;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

public class FileTransferDialog extends BaseDialog {

  private boolean uploading;

  JButton cancelButton;

  JButton startButton;

  ConnectionPanel serverPanel;

  PathPanel localPathPanel;

  PathPanel remotePathPanel;

  public FileTransferDialog(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    initComponents();
    // This must come after initComponents(), because the panels are still null before it runs.
    remotePathPanel.setConnectionInfo(serverPanel);
    // This moves the centred position set by initComponents to 100 pixels right of and below the
    // parent, or of the screen origin when there is no parent. A parent at (50, 40) puts the
    // dialog at (150, 140), and the 480x376 size is kept.
    Point p = getParent() != null ? getParent().getLocation() : new Point(0, 0);
    setLocation(100 + p.x, 100 + p.y);
    // No action command is set, so each button sends its text; "Cancel" matches the branch in
    // BaseDialog that disposes the dialog.
    startButton.addActionListener(this);
    cancelButton.addActionListener(this);
  }
  
  /**
   * The two-argument constructor leaves uploading false, which gives a download; here true yields
   * the title "File Uploading" and swaps which panel is the source.
   */
  public FileTransferDialog(java.awt.Frame parent, boolean modal, boolean uploading) {
    this(parent, modal);
    this.uploading = uploading;
    setTitle("File " + (uploading ? "Up" : "Down") + "loading");
    localPathPanel.setTitle(uploading ? "Source (Local) Path:" : "Target (Local) Path:");
    remotePathPanel.setTitle(uploading ? "Target (Remote) Path:" : "Source (Remote) Path:");
  }
  
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == startButton) {
      try {
        String username = serverPanel.getUsername();
        String password = serverPanel.getPassword();
        String host = serverPanel.getHost();
        String port = serverPanel.getPort();
        boolean ssl = serverPanel.isUseSsl();
        String localPath = localPathPanel.getPath();
        String remotePath = remotePathPanel.getPath();
        // dispose() is reached only if runTool returns normally; any Throwable skips it, so the
        // dialog stays open behind the error message with its fields intact.
        ExplorerWindow.instance.runTool(new TransferRequest(
          username, password, host, port, localPath, remotePath,
          uploading, ssl));
        dispose();
      }
      catch (Throwable t) {
        ExplorerWindow.instance.showMessageDialog("Upload Error", t);
      }
    }
    else {
      // Both the Cancel button and the ESC keystroke arrive here, and BaseDialog disposes on
      // either one.
      super.actionPerformed(e);
    }
  }
  
  /**
   * Initialize the dialog contents.
   */
  private void initComponents() {
    serverPanel = new ConnectionPanel();
    remotePathPanel = new PathPanel();
    JSeparator jSeparator = new JSeparator();
    localPathPanel = new PathPanel();
    JPanel buttonPanel = new JPanel();
    startButton = new JButton();
    cancelButton = new JButton();
    JPanel fillerPanel = new JPanel();

    getContentPane().setLayout(new GridBagLayout());

    setBackground((java.awt.Color) UIManager.getDefaults().get("Panel.background"));

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    // Only serverPanel has weightx, so column 0 takes all extra width; the other rows in that
    // column fill horizontally and stretch with it.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(12, 12, 0, 0);
    getContentPane().add(serverPanel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(8, 12, 0, 0);
    getContentPane().add(remotePathPanel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(12, 12, 0, 0);
    getContentPane().add(jSeparator, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(12, 12, 12, 0);
    getContentPane().add(localPathPanel, gridBagConstraints);

    buttonPanel.setLayout(new GridBagLayout());

    startButton.setText("Start");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    buttonPanel.add(startButton, gridBagConstraints);

    cancelButton.setText("Cancel");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(8, 0, 0, 0);
    buttonPanel.add(cancelButton, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    // NORTH keeps the Start and Cancel stack at the top of its cell rather than centred
    // vertically.
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(12, 16, 0, 12);
    getContentPane().add(buttonPanel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    // The filler spans both columns and takes all extra height, so the rows above stay packed at
    // the top when the dialog grows.
    gridBagConstraints.weighty = 1.0;
    getContentPane().add(fillerPanel, gridBagConstraints);

    java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
    // On a 1920x1080 screen this gives x = (1920 - 480) / 2 = 720 and y = (1080 - 376) / 2 = 352.
    setBounds((screenSize.width - 480) / 2, (screenSize.height - 376) / 2, 480, 376);
  }

}
