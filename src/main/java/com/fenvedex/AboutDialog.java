package com.fenvedex;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.border.MatteBorder;

public class AboutDialog extends BaseDialog implements MouseListener
{
    /**
     * Set only after initComponents has run, so a reader never sees a half-built dialog;
     * constructing a second dialog overwrites it, and disposing either one sets it to null.
     */
    public static AboutDialog instance;

    JButton okButton;
    JLabel copyrightLabel;
    JLabel logoLabel;
    JLabel productLabel;
    JLabel editionLabel;
    JLabel urlLabel;
    JLabel warningLabel1;
    JLabel warningLabel2;
    JLabel warningLabel3;
    JSeparator separator1;
    JSeparator separator2;

    public AboutDialog(Frame parent, boolean modal)
    {
        super(parent, modal);

        setFont(ComponentBinder.getDefaultFont());

        initComponents();

        instance = this;

        // Replaces the "Unknown Edition" placeholder from initComponents, so it must come after
        // that call, while editionLabel is still null before it.
        editionLabel.setText(Util.getEditionName());

        urlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        urlLabel.addMouseListener(this);

        // The dialog receives OK presses as an ActionListener, a type it gets from its base class
        // because it declares only MouseListener itself.
        okButton.addActionListener(this);
    }

    /**
     * Always modal; the title and product label set here replace the defaults that initComponents
     * gave them.
     */
    public AboutDialog(Frame parent, String product)
    {
        this(parent, true);

        setTitle("About "+product);

        productLabel.setText(product);
    }

    public void dispose()
    {
        // The superclass disposes first, and only then is the static reference cleared.
        super.dispose();

        instance = null;
    }

    public void mousePressed(MouseEvent e)
    {
        // The text shown on the label is itself the address that gets opened, so changing the
        // label text also changes where the click goes; any failure to open it is swallowed and
        // the user sees nothing.
        if (e.getSource() == urlLabel) {
            try {
                BrowserLauncher.openUrl(urlLabel.getText());
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * The remaining MouseListener methods are empty; the link reacts on press, not on click.
     */
    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        java.awt.GridBagConstraints gridBagConstraints;

        logoLabel = new JLabel();
        productLabel = new JLabel();
        editionLabel = new JLabel();
        copyrightLabel = new JLabel();
        urlLabel = new JLabel();
        separator1 = new JSeparator();
        warningLabel1 = new JLabel();
        warningLabel2 = new JLabel();
        warningLabel3 = new JLabel();
        separator2 = new JSeparator();
        okButton = new JButton();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        setTitle("About DataVault");
        setBackground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        // The logo is loaded from the classpath as a resource next to the classes, not from the
        // file system.
        logoLabel.setIcon(new ImageIcon(getClass().getResource("/com/fenvedex/about/image/ltdw.gif")));

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // A gridheight of 4 lets the logo in column 0 span rows 0 to 3, which hold the four text
        // labels in column 1.
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(16, 16, 0, 0);
        getContentPane().add(logoLabel, gridBagConstraints);

        productLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        productLabel.setText("DataVault Database");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(16, 16, 0, 16);
        getContentPane().add(productLabel, gridBagConstraints);

        editionLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        editionLabel.setText("Unknown Edition");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(4, 16, 0, 16);
        getContentPane().add(editionLabel, gridBagConstraints);

        copyrightLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        copyrightLabel.setText("Copyright \u00a9 2005, DataVault Ltd.");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(4, 16, 0, 16);
        getContentPane().add(copyrightLabel, gridBagConstraints);

        urlLabel.setFont(new Font("Arial", Font.BOLD, 14));
        urlLabel.setForeground(Color.blue);
        urlLabel.setText("http://www.datavault.example");
        // A one-pixel bottom border in the text colour draws the underline that makes the label
        // look like a link.
        urlLabel.setBorder(new MatteBorder(new Insets(0, 0, 1, 0), Color.blue));

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new java.awt.Insets(8, 16, 0, 16);
        getContentPane().add(urlLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the separator spans every column to
        // the end of its row.
        gridBagConstraints.gridwidth = 0;
        // Without a horizontal fill a JSeparator keeps only its preferred width and would not
        // stretch across the dialog.
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(20, 16, 0, 16);
        getContentPane().add(separator1, gridBagConstraints);

        warningLabel1.setFont(new Font("Arial", Font.BOLD, 12));
        warningLabel1.setText("Warning: This program is protected by copyright law and international");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 0;
        // A west anchor left-aligns the three warning labels so they read as one wrapped
        // paragraph.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 16, 0, 16);
        getContentPane().add(warningLabel1, gridBagConstraints);

        warningLabel2.setFont(new Font("Arial", Font.BOLD, 12));
        warningLabel2.setText("treaties.  Unauthorized reproduction distribution or use of this program");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 16, 0, 16);
        getContentPane().add(warningLabel2, gridBagConstraints);

        warningLabel3.setFont(new Font("Arial", Font.BOLD, 12));
        warningLabel3.setText("or any portion of it may result in civil and criminal penalties.");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 16, 0, 16);
        getContentPane().add(warningLabel3, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(20, 16, 0, 16);
        getContentPane().add(separator2, gridBagConstraints);

        okButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        okButton.setText("OK");
        okButton.setFocusPainted(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 0;
        // With no side insets and no anchor, the button stays centred under the full-width row
        // above it.
        gridBagConstraints.insets = new java.awt.Insets(16, 0, 16, 0);
        getContentPane().add(okButton, gridBagConstraints);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // The fixed 460x320 size is centred on the screen; on a 1920x1080 screen, for example, x =
        // (1920-460)/2 = 730 and y = (1080-320)/2 = 380.
        setBounds((screenSize.width-460)/2, (screenSize.height-320)/2, 460, 320);
    }
}
