/*
 * Builds a form for a template name and an optional description and shows it in a modal dialog
 * through showAsDialog, which returns the entered values or null. The panel positions every
 * component with absolute bounds, so the preferred size set at the end is what pack uses to size
 * the dialog. Both button listeners write the outcome to a static field and dispose the dialog.
 * Because the dialog is modal, show blocks until then, and showAsDialog reads the field
 * afterwards.
 */
package com.caltavel;

import com.caltavel.util.Utilities;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ExportTemplate
        extends JPanel
{

    private JLabel templateNameLabel;

    private JTextField templateNameValue;

    private JTextArea templateDescriptionLabel;

    private JScrollPane scrollPaneDescription;

    private JTextArea templateDescriptionValue;

    private JPanel buttonsPanel;

    private JButton createTemplate;

    private JButton cancelButton;

    /**
     * Shared between the button listeners and showAsDialog, which resets it to null before each
     * display.
     */
    private static ExportTemplateResult result;


    public ExportTemplate()
    {
        initComponents();
    }


    private void initComponents()
    {

        templateNameLabel = new JLabel();
        templateNameValue = new JTextField();
        // A non-editable-looking JTextArea serves as the description label so that its text can
        // wrap over two lines.
        templateDescriptionLabel = new JTextArea();
        scrollPaneDescription = new JScrollPane();
        templateDescriptionValue = new JTextArea();
        buttonsPanel = new JPanel();
        createTemplate = new JButton();
        cancelButton = new JButton();

        // With no layout manager, each component is placed by setBounds; the label and field
        // heights come from their preferred sizes.
        setLayout( null );

        // ========================================================================
        // LABEL - Template Name:
        // ========================================================================

        templateNameLabel.setText( "Name for Template:" );
        templateNameLabel.setFocusable( false );
        add( templateNameLabel );
        templateNameLabel.setBounds( 15, 20, 135, templateNameLabel.getPreferredSize().height );

        // ========================================================================
        // TEXT FIELD - Template Name
        // ========================================================================

        templateNameValue.setToolTipText( "Use a unique name to avoid confusion" );
        add( templateNameValue );
        templateNameValue.setBounds( 140, 15, 345, templateNameValue.getPreferredSize().height );

        // ========================================================================
        // TEXT AREA - Description label
        // ========================================================================

        templateDescriptionLabel.setText( "Enter description:\n(Optional)" );
        templateDescriptionLabel.setWrapStyleWord( true );

        templateDescriptionLabel.setLineWrap( true );
        templateDescriptionLabel.setOpaque( false );
        templateDescriptionLabel.setBorder( null );
        templateDescriptionLabel.setAutoscrolls( true );
        templateDescriptionLabel.setFocusable( false );
        add( templateDescriptionLabel );

        templateDescriptionLabel.setBounds( 15, 50, 135, 45 );

        // ========================================================================
        // TEXT AREA - Template Description
        // ========================================================================

        templateDescriptionValue.setToolTipText( "This will help others understand the best use of this Template" );
        templateDescriptionValue.setLineWrap( true );
        templateDescriptionValue.setWrapStyleWord( true );

        scrollPaneDescription.setViewportView( templateDescriptionValue );
        add( scrollPaneDescription );
        scrollPaneDescription.setBounds( 140, 50, 345, 130 );

        // ========================================================================
        // BUTTONS
        // ========================================================================

        buttonsPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );

        createTemplate.setText( "Create Template" );
        cancelButton.setText( "Cancel" );

        // On Mac OS X Cancel comes first and Create Template last; elsewhere the order is
        // reversed.
        if (!Utilities.isMacOSX())
        {
            buttonsPanel.add( createTemplate );
            buttonsPanel.add( cancelButton );
        } else
        {
            buttonsPanel.add( cancelButton );
            buttonsPanel.add( createTemplate );
        }

        add( buttonsPanel );

        buttonsPanel.setBounds( 90, 195, 400, 40 );

        // Needed because a null layout gives the panel no computed preferred size for pack.
        setPreferredSize( new Dimension( 505, 245 ) );
    }


    /**
     * Returns null on Cancel, on a blank name, or when the window is closed without either button.
     * For example, a name of "  " trims to length 0, so the result is null.
     */
    public static ExportTemplateResult showAsDialog( Frame frame, String title )
    {
        final ExportTemplate et = new ExportTemplate();
        et.setBorder( BorderFactory.createEmptyBorder( 15, 15, 15, 15 ) );

        final JDialog dialog = new JDialog( frame, title, true );
        dialog.getContentPane().add( et );
        // Cancel is the default button, so pressing Enter in the name field cancels rather than
        // creates.
        dialog.getRootPane().setDefaultButton( et.cancelButton );

        et.createTemplate.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if (et.templateNameValue.getText().trim().length() > 0)
                {
                    // The name is stored untrimmed; trimming only decides whether it counts as
                    // blank.
                    result = new ExportTemplateResult( et.templateNameValue.getText(), et.templateDescriptionValue.getText() );
                }
                else
                {
                    result = null;
                }
                dialog.dispose();
            }
        } );

        et.cancelButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                result = null;
                dialog.dispose();
            }
        } );

        dialog.pack();
        dialog.setLocationRelativeTo( null );
        dialog.setResizable( false );
        // Cleared before showing so that an earlier call's result is never returned.
        result = null;

        // For a modal dialog this call blocks until a listener disposes the dialog.
        dialog.show();

        return result;
    }

    /**
     * Holds the entered title and description. The description may be empty.
     */
    static class ExportTemplateResult
    {

        private String title;

        private String description;


        public ExportTemplateResult( String title, String description )
        {
            this.title = title;
            this.description = description;
        }


        public String getTitle()
        {
            return title;
        }


        public String getDescription()
        {
            return description;
        }
    }
}
