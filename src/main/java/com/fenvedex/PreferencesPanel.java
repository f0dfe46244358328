/*
 * Swing panel that edits preferences held in the shared AppContext singleton. The constructor
 * builds the widgets, copies the current AppContext values into them, and only then registers
 * itself as a listener. Two controls, the encoding box and the darker-branches box, write to
 * AppContext as soon as they change and refresh the views of ExplorerWindow.instance. The other
 * checkboxes and the classpath field are written only when saveSettings is called.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PreferencesPanel extends JPanel implements ActionListener {
	
    JCheckBox autoOpenBox;
    JCheckBox darkerBranchesBox;
    JCheckBox multiLineEditorBox;
    JCheckBox optimisticTxBox;
    JCheckBox extentsSubclassesBox;
    JCheckBox tableViewerBox;
    JComboBox encodingBox;
    JPanel displayPanel;
    JPanel generalPanel;
    JPanel classpathPanel;
    JTextField classpathField;

    public PreferencesPanel() {
        initComponents();
        
        AppContext appContext = AppContext.getInstance();

        // Both option panels take the text field's border, so they are framed like the classpath
        // input.
        generalPanel.setBorder( classpathField.getBorder() );
        displayPanel.setBorder( classpathField.getBorder() );

        // The model holds EncodingOption.VALUES, and forName maps the stored encoding name back to
        // one of those entries for the initial selection.
        encodingBox.setModel( new DefaultComboBoxModel( EncodingOption.VALUES ) );
        encodingBox.setSelectedItem( 
        		EncodingOption.forName( appContext.getEncoding() ) );
        
        // autoOpenBox is bound to ShowTabs, optimisticTxBox to ShowBrowser, extentsSubclassesBox
        // to ShowTable, tableViewerBox to ShowSummary, darkerBranchesBox to ShowHidden and
        // multiLineEditorBox to ShowDetails; saveSettings must write the same pairs back.
        autoOpenBox.setSelected( appContext.isShowTabs() );
        optimisticTxBox.setSelected( appContext.isShowBrowser() );
        extentsSubclassesBox.setSelected( appContext.isShowTable() );
        tableViewerBox.setSelected( appContext.isShowSummary() );
        darkerBranchesBox.setSelected( appContext.isShowHidden() );
        multiLineEditorBox.setSelected( appContext.isShowDetails() );
        classpathField.setText( appContext.getClassPath() );
        
        // Registered after the initial values are set, so the setSelectedItem call above does not
        // trigger an AppContext write and a view refresh while the panel is being built.
        encodingBox.addActionListener( this );
        darkerBranchesBox.addActionListener( this );
    }
    
    
    /**
     * Writes five checkbox values and the classpath; the encoding and darkerBranchesBox are left
     * out because actionPerformed stores them on every change. The panel never calls this itself.
     */
    void saveSettings() {
        AppContext appContext = AppContext.getInstance();
        appContext.setShowTabs( autoOpenBox.isSelected() );
        appContext.setShowBrowser( optimisticTxBox.isSelected() );
        appContext.setShowTable( extentsSubclassesBox.isSelected() );
        appContext.setShowSummary( tableViewerBox.isSelected() );
        appContext.setShowDetails( multiLineEditorBox.isSelected() );
        appContext.setClassPath( classpathField.getText() );
    }
    
    
    public void actionPerformed( ActionEvent event ) {
        AppContext appContext = AppContext.getInstance();
        
        if ( event.getSource() == encodingBox ) {
            EncodingOption encoding = (EncodingOption)encodingBox.getSelectedItem();
            // No selection or the first VALUES entry stores null as the encoding, so that first
            // entry stands for no explicit encoding.
            if ( encoding != null && encoding != EncodingOption.VALUES[0] ) {
                appContext.setEncoding( encoding.getName() );
            } else {
                appContext.setEncoding( null );
            }
            
            // Views are refreshed at once, so the new setting shows without waiting for
            // saveSettings.
            ExplorerWindow.instance.refreshViews();
        } else if ( event.getSource() == darkerBranchesBox ) {
        	appContext.setShowHidden( darkerBranchesBox.isSelected() );
        
        	ExplorerWindow.instance.refreshViews();
        }
    }
    

    private void initComponents() {
        // Single-column GridBagLayout with one component per row from 0 to 8: each label sits
        // above its control, and the two option groups are white panels with a one-column
        // GridLayout so that each checkbox takes a full row.
        GridBagConstraints gridBagConstraints;

        JLabel lblEncoding = new JLabel();
        encodingBox = new JComboBox();
        JLabel lblGeneral = new JLabel();
        generalPanel = new JPanel();
        autoOpenBox = new JCheckBox();
        optimisticTxBox = new JCheckBox();
        extentsSubclassesBox = new JCheckBox();
        JLabel lblDisplay = new JLabel();
        displayPanel = new JPanel();
        tableViewerBox = new JCheckBox();
        darkerBranchesBox = new JCheckBox();
        multiLineEditorBox = new JCheckBox();
        JLabel lblClasspath = new JLabel();
        classpathField = new JTextField();
        classpathPanel = new JPanel();
        
        setLayout(new GridBagLayout());
        
        lblEncoding.setText("Encoding:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 8, 0, 8);
        add(lblEncoding, gridBagConstraints);

        // The small preferred widths here and on the classpath field matter little, because fill
        // HORIZONTAL stretches them to the column width set by the weighted label row.
        encodingBox.setPreferredSize(new Dimension(31, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 8, 0, 8);
        add(encodingBox, gridBagConstraints);

        lblGeneral.setText("General:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 8, 2, 0);
        add(lblGeneral, gridBagConstraints);

        generalPanel.setLayout(new GridLayout(0, 1));

        generalPanel.setBackground(Color.white);
        autoOpenBox.setBackground(Color.white);
        autoOpenBox.setText("Automatically open last local database at startup");
        generalPanel.add(autoOpenBox);

        optimisticTxBox.setBackground(Color.white);
        optimisticTxBox.setText( "Use optimistic transaction (affects next opened connections)" );
        generalPanel.add(optimisticTxBox);

        extentsSubclassesBox.setBackground(Color.white);
        extentsSubclassesBox.setText("Extents include subclasses");
        generalPanel.add(extentsSubclassesBox);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 8, 0, 8);
        add(generalPanel, gridBagConstraints);

        lblDisplay.setText("Display:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(12, 8, 2, 0);
        add(lblDisplay, gridBagConstraints);

        displayPanel.setLayout(new GridLayout(0, 1));

        displayPanel.setBackground(Color.white);
        tableViewerBox.setBackground(Color.white);
        tableViewerBox.setText( "Table (instead of browser) as a default viewer" );
        displayPanel.add(tableViewerBox);

        darkerBranchesBox.setBackground(Color.white);
        darkerBranchesBox.setText("Darker colors for open branches in browser");
        displayPanel.add(darkerBranchesBox);

        multiLineEditorBox.setBackground(Color.white);
        multiLineEditorBox.setText( "Always use multi line editor for strings" );
        displayPanel.add(multiLineEditorBox);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 8, 0, 8);
        add(displayPanel, gridBagConstraints);

        lblClasspath.setText("Classpath for persistent classes and metadata:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 8, 0, 8);
        add(lblClasspath, gridBagConstraints);

        classpathField.setPreferredSize(new Dimension(4, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 8, 0, 8);
        add(classpathField, gridBagConstraints);

        classpathPanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // The empty classpathPanel is the only row with weighty, so it takes all extra height and
        // keeps the rows above packed at the top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 8, 0, 8);
        add(classpathPanel, gridBagConstraints);
    }

}
