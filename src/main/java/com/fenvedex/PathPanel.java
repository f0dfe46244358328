/*
 * Holds a database path in a text field under a label, with a Browse button that opens a
 * DatabaseFileChooser. Without a ConnectionPanel the chooser browses local files; once one is set,
 * it browses a RemoteFileSystem built from that panel's host, port, SSL flag and credentials. A
 * chosen path replaces the field text, and a null path leaves it unchanged. Failures are reported
 * in dialogs, and focus returns to the field after every browse.
 */
package com.fenvedex;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileFilter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PathPanel extends JPanel implements ActionListener {
    private ConnectionPanel connectionInfo;
    /**
     * Passing null to setFilter leaves the chooser with no filter set at all.
     */
    private FileFilter fileFilter = DatabaseFileChooser.odbFilter();
    public PathPanel() {
        initComponents();
        browseButton.addActionListener(this);
    }
    
    /**
     * A non-null panel switches Browse to remote mode, and null switches it back to local.
     */
    public void setConnectionInfo(ConnectionPanel connectionInfo) {
        this.connectionInfo = connectionInfo;
    }
    
    public void setPath(String path) {
        pathField.setText(path);
    }
    
    public String getPath() {
        return pathField.getText();
    }
    
    public void setTitle(String title) {
        pathLabel.setText(title);
    }
    
    public void setFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == browseButton) {
            try {
                if (connectionInfo != null) {
                    browseRemote();
                } else {
                    browseLocal();
                }
            } catch (Throwable e) {
                ExplorerWindow.showMessageDialog("File Browse Error", e);
            }
            pathField.requestFocus();
        }
    }
    
    private synchronized void browseLocal() {
        DatabaseFileChooser fileChooser = new DatabaseFileChooser(ExplorerWindow.getFrame(), true);
        fileChooser.setTitle("Local File Selection");
        fileChooser.setFileOps(new DatabaseFileFilter());
        fileChooser.setDirectory("local-selected-path");
        if (fileFilter != null) {
            fileChooser.setFileFilter(this.fileFilter);
        }
        fileChooser.setOpenButtonText("Select");
        fileChooser.show();
        String path = fileChooser.getPath();
        if (path != null) {
            pathField.setText(path);
        }
    }

    private synchronized void browseRemote() {
        String host = connectionInfo.getHost();
        String port = connectionInfo.getPort();
        boolean useSsl = connectionInfo.isUseSsl();
        String username = connectionInfo.getUsername();
        String password = connectionInfo.getPassword();
        try {
            // When SSL is selected, the connection from AppContext is passed on; otherwise null is
            // passed.
            RemoteFileSystem rf = new RemoteFileSystem(username, password, host, port, useSsl? AppContext.getInstance().buildConnection() : null);
            DatabaseFileChooser fileChooser = new DatabaseFileChooser(ExplorerWindow.getFrame(), true);
            fileChooser.setTitle("Remote File Selection");
            fileChooser.setFileOps(rf);
            // For host db1 and port 2638, the directory key becomes
            // "remote-selected-path/db1:2638".
            fileChooser.setDirectory("remote-selected-path/" + host + ":" + port);
            if (fileFilter != null) {
                fileChooser.setFileFilter(this.fileFilter);
            }
            fileChooser.setOpenButtonText("Select");
            fileChooser.show();
            String path = fileChooser.getPath();
            if (path != null) {
                pathField.setText(path);
            }
        } catch (RuntimeException e) {
            Logger.getRoot().logFatal(e);
            String message = e.getMessage();
            if (message == null || message.trim().length() == 0) {
                message = "Connection failed";
            }
            JOptionPane.showMessageDialog(ExplorerWindow.getFrame(), message, "Connection Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void initComponents() {
        pathLabel = new JLabel();
        browseButton = new JButton();
        pathField = new JTextField();

        // Row 0 holds the label on the left and the button on the right, each with weightx 1; row
        // 1 holds the text field, spanning both columns and filling their width.
        setLayout(new GridBagLayout());

        setPreferredSize(new Dimension(280, 60));
        pathLabel.setText("Database Path:");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints1.weightx = 1.0f;
        add(pathLabel, gridBagConstraints1);

        browseButton.setText("Browse...");
        browseButton.setFocusPainted(false);
        browseButton.setPreferredSize(new Dimension(87, 22));

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.EAST;
        gridBagConstraints1.weightx = 1.0f;
        add(browseButton, gridBagConstraints1);

        pathField.setPreferredSize(new Dimension(320, 80));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(2, 0, 0, 0);
        add(pathField, gridBagConstraints1);

    }
    
    
    /**
     * Created in initComponents, which the constructor runs before it attaches the button
     * listener.
     */
    JButton browseButton;
    JLabel pathLabel;
    JTextField pathField;
    
    
}
