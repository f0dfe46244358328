/*
 * Swing form that collects a username, password, host, port and SSL flag, prefilled from the
 * shared AppSettings singleton. The constructor builds the widgets, loads the recent-value lists
 * and the two saved flags into them, then attaches a document listener to the username editor so
 * that each edit looks up a remembered password for the typed name. Callers read the entries
 * through the getters and call saveSettings to add non-blank entries to the recent lists, store or
 * wipe saved passwords, and write everything back through AppSettings.
 */
package com.fenvedex;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ConnectionPanel extends JPanel implements DocumentListener
{
	private JCheckBox rememberPasswordBox;
	JCheckBox useSslBox;
	private JComboBox hostBox;
	private JComboBox portBox;
	private JComboBox userBox;
	private JPasswordField passwordField;

	
    public ConnectionPanel()
    {
        // initComponents must run first because it creates every widget field used below.
        initComponents();
        AppSettings appSettings = AppSettings.getInstance();
        // Each model is built from an array taken from the settings list, so it shows the recent
        // values as they were when the panel was built.
        userBox.setModel( new DefaultComboBoxModel( appSettings.getUsernames().toArray() ) );
        hostBox.setModel( new DefaultComboBoxModel( appSettings.getHosts().toArray() ) );
        portBox.setModel( new DefaultComboBoxModel( appSettings.getPorts().toArray() ) );
        
		// Only the exact string "true" ticks the box, and a missing attribute leaves it off;
		// calling equals on the literal also means a null attribute cannot throw here.
		if ( "true".equals( appSettings.getAttribute( "SAVE_PASSWORD" ) ) )
		{
			rememberPasswordBox.setSelected( true );
		}
		
		if ( "true".equals( appSettings.getAttribute( "UseSSL" ) ) )
		{
			useSslBox.setSelected( true );
		}
		
        // Derives a 10-point font from the field's current font, so family and style are kept and
        // only the size changes.
        passwordField.setFont( passwordField.getFont().deriveFont( 10F ) );
        
        ((JTextField)userBox.getEditor().getEditorComponent()).getDocument().addDocumentListener( this );

        // The listener only reacts to edits made after it is attached, so the password for the
        // name shown at start is filled in here once.
        fillSavedPassword();
    }

    
    public String getUsername()
    {
        // For this editable box the selected item is the committed text; it is null when nothing
        // is selected, for example when the recent list is empty.
        return (String) userBox.getSelectedItem();
    }

    
    public String getPassword()
    {
        // Copies the field's characters into a new String; an empty field gives an empty string,
        // not null.
        return new String( passwordField.getPassword() );
    }

    
    public String getHost()
    {
        return (String) hostBox.getSelectedItem();
    }
    
    
    public String getPort()
    {
        return (String) portBox.getSelectedItem();
    }
    
    
    public boolean isUseSsl()
    {
    	return useSslBox.isSelected();
    }

    
    // implementation of the DocumentListener interface:
    // handling events of changes in the selection of the User combo box
    
    
	public void changedUpdate( DocumentEvent e )
	{
		// All three callbacks do the same thing, so any insert, removal or attribute change in the
		// username text refreshes the password.
		fillSavedPassword();
	}
	
	
	public void insertUpdate( DocumentEvent e )
	{
		fillSavedPassword();
	}
	
	
	public void removeUpdate( DocumentEvent e )
	{
		fillSavedPassword();
	}
	
	
	private void fillSavedPassword()
	{
        // Acts only while Remember password is ticked. It reads the editor's live text rather than
        // getSelectedItem, because during a document event the typed name is not yet the selected
        // item. The lookup key must match the key saveSettings stores, which is the username. If
        // nothing is saved for that name the field is left untouched, so an earlier password is
        // not cleared.
        if ( rememberPasswordBox.isSelected() )
        {
        	String username = ((JTextField)userBox.getEditor().getEditorComponent()).getText();
        	String savedPassword = (String) AppSettings.getInstance().getPasswords().get( username );
        	if ( savedPassword != null )
        	{
        		passwordField.setText( savedPassword );
        	}
        }		
	}
	
	
	public void saveSettings()
	{
        // Changes the shared AppSettings in place and calls AppSettings.saveSettings last, after
        // every change below.
        AppSettings appSettings = AppSettings.getInstance();
        
        String text = getHost();
        // Null or blank values are skipped, so an empty host box adds nothing to the recent list;
        // the same check is repeated for port and username.
        if ( text != null && text.trim().length() > 0 )
        {
        	AppSettings.addToRecent( appSettings.getHosts(), text );
        }

        text = getPort();
        if ( text != null && text.trim().length() > 0 )
        {
        	AppSettings.addToRecent( appSettings.getPorts(), text );
        }

        text = getUsername();
        if ( text != null && text.trim().length() > 0 )
        {
        	AppSettings.addToRecent( appSettings.getUsernames(), text );
        }

        if ( rememberPasswordBox.isSelected() )
        {
            // text still holds the username from the last check above, so the password is keyed by
            // username, the same key fillSavedPassword looks up. A blank password is not stored,
            // but the flag is still set.
            String password = getPassword();
            if ( password != null && password.trim().length() > 0 )
            {
            	appSettings.getPasswords().put( text, password );
            }
        	appSettings.setAttribute( "SAVE_PASSWORD", "true" );
        }
        else
        {
        	// Unticking the box drops the saved passwords of every user, not only the current one.
        	appSettings.getPasswords().clear();
        	appSettings.removeAttribute( "SAVE_PASSWORD" );        	
        }

		// Stored as "true" or "false"; the constructor treats anything but "true" as off.
		appSettings.setAttribute( "UseSSL", String.valueOf( useSslBox.isSelected() ) );
        
		AppSettings.saveSettings();		
	}

	
    private void initComponents()
    {
        // Two-column GridBagLayout: labels in column 0 anchored west, inputs in column 1 with
        // weightx 1 so they take all extra width.
        GridBagConstraints gridBagConstraints;

        JLabel lblUser = new JLabel();
        userBox = new JComboBox();
        JLabel lblPassword = new JLabel();
        passwordField = new JPasswordField();
        rememberPasswordBox = new JCheckBox();
        JSeparator jSeparator = new JSeparator();
        JLabel lblHost = new JLabel();
        hostBox = new JComboBox();
        JLabel lblPort = new JLabel();
        portBox = new JComboBox();
        useSslBox = new JCheckBox();

        setLayout( new GridBagLayout() );
        
        lblUser.setText( "Username:" );
        // No gridx or gridy is set for this first row, so both components use the default RELATIVE
        // placement and land side by side in row 0.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets( 3, 0, 0, 0 );
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add( lblUser, gridBagConstraints );
        userBox.setEditable( true );
        // A preferred width of 0 makes the column width come from weight and fill, not from the
        // longest entry in the list.
        userBox.setPreferredSize(new Dimension(0, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 0, 8, 0, 0 );
        gridBagConstraints.weightx = 1.0;
        add( userBox, gridBagConstraints );

        lblPassword.setText( "Password:" );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets( 8, 0, 0, 0 );
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add( lblPassword, gridBagConstraints );
        passwordField.setPreferredSize( new Dimension( 0, 22 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 8, 8, 0, 0 );
        gridBagConstraints.weightx = 1.0;
        add(passwordField, gridBagConstraints);

        rememberPasswordBox.setText( "Remember password" );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 8, 6, 0, 0 );
        gridBagConstraints.weightx = 1.0;
        add( rememberPasswordBox, gridBagConstraints );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        // The separator spans both columns between the password rows and the host rows.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 8, 0, 0, 0 );
        add( jSeparator, gridBagConstraints );

        lblHost.setText( "Host:" );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets( 12, 0, 0, 0 );
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add( lblHost, gridBagConstraints );
        hostBox.setEditable( true );
        hostBox.setPreferredSize( new Dimension( 0, 22 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 12, 8, 0, 0 );
        gridBagConstraints.weightx = 1.0;
        add( hostBox, gridBagConstraints );

        lblPort.setText( "Port:" );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new Insets( 8, 0, 0, 0 );
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add( lblPort, gridBagConstraints );
        portBox.setEditable( true );
        portBox.setPreferredSize( new Dimension( 0, 22 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 8, 8, 0, 0 );
        gridBagConstraints.weightx = 1.0;
        add( portBox, gridBagConstraints );

        useSslBox.setText( "Use SSL" );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 8, 6, 0, 0 );
        add( useSslBox, gridBagConstraints );
    }
	
}
