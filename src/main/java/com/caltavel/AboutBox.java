package com.caltavel;

import com.caltavel.ui.util.Resources;
import com.caltavel.version.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * This class implements a typical about box.  This class extends javax.swing.JDialog, 
 * to handle all the minor window-closing issues automatically.  Also, 
 * reading the application-icon is handled within this class.
 */
public class AboutBox extends JDialog
{
    /** Logging facility */
	private static transient Logger LOG = Logger.getLogger(AboutBox.class);
	
    /** 
     * Controls and layout our components
     */
    protected JLabel titleLabel;
    /**
     * Filled by index in the constructor: slot 0 holds the icon and slots 1 through labelCount-1
     * hold the text lines.
     */
    protected JLabel[] aboutLabel;
    /**
     * Sets both the array size and the text grid's row count; the layout loop dereferences every
     * slot from 1 up, so each new slot must be filled.
     */
    protected static int labelCount = 6;
    protected static int aboutWidth = 500;
    protected static int aboutHeight = 500;
    
    protected Font titleFont;
    protected Font bodyFont;
    
    /**
     * Constructs a new AboutBox.
     *
     * @param parent        The parent <tt>Frame</tt>
     */
    public AboutBox(Frame parent)
    {
        super(parent);
        
        // If something breaks, don't display this broken dialog, so put
        // all the code in a try block.
        try {
            
            VersionInfo vInfo = new VersionInfo();

            
            /**
             * Set some properties of this dialog
             */
            setTitle("About Caltavel");
            setModal(true);
            setResizable(false);
            
            titleFont = new Font("Lucida Grande", Font.BOLD, 14);
            if (titleFont == null) titleFont = new Font("SansSerif", Font.BOLD, 14);
            
            bodyFont = new Font("Lucida Grande", Font.PLAIN, 10);
            if(bodyFont == null) bodyFont = new Font("SansSerif", Font.PLAIN, 10);

            /**
             * Build the "about text" as a column of centered labels.
             */
            getContentPane().setLayout(new BorderLayout());

            
            aboutLabel = new JLabel[labelCount];
            
            aboutLabel[0] = new JLabel(Resources.getInstance().getIconResource("caltavel.gif"));
            
            aboutLabel[1] = new JLabel("Caltavel");
            aboutLabel[1].setFont(titleFont);
            
            // Only decides whether a build suffix appears: a blank or whitespace-only build value
            // gives just "Version " plus the version, otherwise the getBuild text is appended in
            // parentheses.
            String build = vInfo.getValueForKey("build").trim();
            
            aboutLabel[2] = new JLabel("Version " + vInfo.getVersion() +
            		(build.length() > 0 ? " (" + vInfo.getBuild() + ")" : (""))
            		);
            aboutLabel[2].setFont(bodyFont);            
            
            // Empty label that acts as a spacer row between the version and JDK lines.
            aboutLabel[3] = new JLabel("");
            
            aboutLabel[4] = new JLabel("JDK " + System.getProperty("java.version"));
            aboutLabel[4].setFont(bodyFont);
            		
            aboutLabel[5] = new JLabel(vInfo.getCopyright());
            aboutLabel[5].setFont(bodyFont);
            
            JPanel textPanel = new JPanel(new GridLayout(labelCount, 1));
 
           // Starts at 1 because the icon label in slot 0 goes into its own panel below; each text
           // line is given the full dialog width and a height of 16 pixels.
           for (int i=1;i<labelCount;i++) {
                aboutLabel[i].setHorizontalAlignment(SwingConstants.CENTER);
                aboutLabel[i].setPreferredSize(new Dimension(aboutWidth,16));
                textPanel.add(aboutLabel[i]);
            }        
            
            JScrollPane scrollPane = null;
            // A failure building the about text is logged here so the rest of the dialog can still
            // be assembled.
            try {
                JTextArea textArea = new JTextArea(vInfo.getAbout());
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setEditable(false);
                textArea.setFont(bodyFont);
                
                scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            } catch (Exception e) {
                LOG.error("", e);
            }

            JPanel iconPanel = new JPanel();
            iconPanel.add(aboutLabel[0]);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(iconPanel, BorderLayout.NORTH);
            panel.add(textPanel, BorderLayout.CENTER);

            getContentPane().add(panel, BorderLayout.NORTH);
            getContentPane().add(scrollPane, BorderLayout.CENTER);

            // pack lays out the components first, then setSize overrides the packed size so the
            // dialog is always aboutWidth by aboutHeight; the null argument centres it on the
            // screen.
            pack();
            setSize(aboutWidth,aboutHeight);
            setLocationRelativeTo(null);
        } catch (Exception e) { 
            LOG.error("", e); 
        }
    }
}
