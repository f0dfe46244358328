package com.caltavel.ui.dialogs;

import com.caltavel.ui.FileSystemView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The class <code>FileBrowserDialog</code> implements a modal window that
 * allows the user to navigate his file system and select one or more files.<br>
 * The dialog shows a set of two buttons: select and cancel.<br>
 * A list selection listener enables the select button only when all selected
 * files are accepted by the selectable file filter.<br>
 * The selectable files are defined by a filter that implements the
 * java.io.FileFilter interface instead of java.io.FilenameFilter because some
 * elements in the file system have to be filtered that cannot be done using
 * the name.<br>
 * <br>
 */
public class FileBrowserDialog extends JDialog implements ActionListener {

  private static final String			WINDOW_TITLE	= "Find a file";

  public static final String			SELECT			= "Select";
  public static final String			CANCEL			= "Cancel";

  private FileSystemView				fileSystem;
  private JButton						select;
  private JButton						cancel;

  private JTextField					description;		// description used for the selection

  private JLabel						title;				// the title of the table
  private JPanel						buttonPane;
  private boolean						canceled;

  private FileFilter					selectableFileFilter;	// files you want to select

  /**
   * All constructors create a modal dialog.
   */
  public FileBrowserDialog() {
    super();
    setModal( true );
    initComponents();
  }

  public FileBrowserDialog(Dialog parent) {
    super( parent, true );
    initComponents();
  }

  public FileBrowserDialog(Frame parent) {
    super( parent, true );
    initComponents();
  }

  protected FileSystemView getFileSystemView() {
    return fileSystem;
  }

  /**
   * Create a filesystem component to be put on this component.<br>
   * If this method is overriden, override also getFileSystemView !
   */
  protected FileSystemView createFileSystemView() {
    // Built once and reused, because initComponents and the accessors all depend on the same
    // instance.
    if( fileSystem == null ) {
      fileSystem = new FileSystemView();
      // The roots are the "/volumes" directory and the user's home directory.
      fileSystem.buildRoot( new File[] { new File( "/volumes" ) } );
      fileSystem.addRoot( new File( System.getProperty( "user.home" ) ) );

      fileSystem.addListSelectionListener( new FileSelectionListener() );
      fileSystem.addMouseListener( new FileMouseListener() );
    }
    return fileSystem;
  }

  protected void initComponents() {
    
    createFileSystemView();
    selectableFileFilter = new SelectableFileFilter();
 
    // layout
    JPanel contentPane = new JPanel( new BorderLayout() );
    contentPane.setBorder( BorderFactory.createEmptyBorder( 15, 15, 15, 15 ) );

    JPanel pane = new JPanel( new BorderLayout() );
    pane.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );

    // set of action buttons
    buttonPane = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 10 ) );
    buttonPane.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );

    select = new JButton( SELECT );
    select.setActionCommand( SELECT );
    select.addActionListener( this );
    // Select stays disabled until a selection is made in which every file passes the selectable
    // filter.
    select.setEnabled( false );

    cancel = new JButton( CANCEL );
    cancel.setActionCommand( CANCEL );
    cancel.addActionListener( this );
    cancel.setEnabled( true );

    buttonPane.add( cancel );
    buttonPane.add( select );

    // dialog attributes
    description = new JTextField();
    description.setHorizontalAlignment( SwingConstants.CENTER );
    description.setOpaque( false );
    description.setFocusable( false );
    description.setEditable( false );
    description.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
    description.setVisible( false );
    setFont( description, Font.BOLD, 12, new Color( 0, 0, 0 ) );

    // label
    title = new JLabel( "Files", SwingConstants.LEFT );
    setFont( title, Font.BOLD, 13, new Color( 50, 50, 50 ) );
    pane.add( title, BorderLayout.NORTH );

    JPanel fileSystemPane = new JPanel( new BorderLayout() );
    fileSystemPane.setBorder( BorderFactory.createLineBorder( Color.LIGHT_GRAY,
        1 ) );
    fileSystemPane.add( fileSystem, BorderLayout.CENTER );
    pane.add( fileSystemPane, BorderLayout.CENTER );

    contentPane.add( description, BorderLayout.NORTH );
    contentPane.add( pane, BorderLayout.CENTER );
    contentPane.add( buttonPane, BorderLayout.SOUTH );

    getContentPane().add( contentPane );
    // With select as the default button, Enter triggers select once it is enabled.
    getRootPane().setDefaultButton( select );
    this.setSize( new Dimension( 785, 350 ) );
    
    // repaint the content when the window is activated
    addWindowListener( new WindowAdapter() {
      public void windowActivated( WindowEvent e ) {
        System.out.println( "----> windowActivated" );
        getContentPane().repaint();
      }
    } );

    addComponentListener( new ComponentAdapter() {
      public void componentShown( ComponentEvent ce ) {
        // Each time the dialog is shown it starts as canceled, so closing the window without
        // pressing a button reads as a cancel.
        canceled = true;
      }

      public void componentHidden( ComponentEvent ce ) {
      }
    } );
  }

  protected void setFont( Component component, int style, int size, Color color ) {
    component.setFont( new Font( "Geneva", style, size ) );
    component.setForeground( color );
  }

  /**
   * @return true if user canceled his selection this dialog
   */
  public boolean isCanceled() {
    return canceled;
  }

  /**
   * Sets the label written on top of the dialog, above the file explorer. Use
   * this method to name this dialog. The default label is "Files".
   * 
   * @param text
   */
  public void setLabel( String text ) {
    title.setText( text );
  }

  /**
   * Sets the descriptive text written on top of the dialog, as in, "Select a
   * file to do X". If there is no description, it is not displayed. By
   * default, the description is empty (and not visible).
   * 
   * @param text
   */
  public void setDescription( String text ) {
    description.setText( text );
    // The description is hidden when the text is blank or only whitespace. Null text throws.
    description.setVisible( text.trim().length() > 0 );
  }

  /**
   * Set the border around the description. Use
   * BorderFactory.createEmptyBorder(0,0,10,0) to create a 10 pixels empty space
   * below the description.
   * 
   * @param border
   */
  public void setDescriptionBorder( Border border ) {
    description.setBorder( border );
  }

  /**
   * Sets the foreground color of the description.
   */
  public void setDescriptionForeground( Color color ) {
    description.setForeground( color );
  }

  /**
   * Sets the font of the description.
   */
  public void setDescriptionFont( Font font ) {
    description.setFont( font );
  }

  public void update( Graphics g ) {
    super.paint( g );
  }

  public void paintComponents( Graphics g ) {
    super.paint( g );
  }

  public void setDirectory( String dir ) {
  }

  public void setFile( String file ) {
  }

  public void setFilenameFilter( FilenameFilter filter ) {
    fileSystem.setFilenameFilter( filter );
  }

  public void setSelectableFileFilter( FileFilter filter ) {
    this.selectableFileFilter = filter;
  }

  public void setListSelectionMode( int mode ) {
    fileSystem.setListSelectionMode( mode );
  }

  public File getSelectedFile() {
    // Returns the first selected file, or null when nothing is selected.
    if( getSelectedFiles().length > 0 ) { return fileSystem.getSelectedFiles()[0]; }
    return null;
  }

  public File[] getSelectedFiles() {
    return fileSystem.getSelectedFiles();
  }

  /**
   * Ids other than SELECT or CANCEL are ignored. This applies to every setButton method.
   */
  public void setButtonText( String buttonId, String text ) {
    if( buttonId.equals( SELECT ) ) {
      select.setText( text );
    } else if( buttonId.equals( CANCEL ) ) {
      cancel.setText( text );
    }
  }

  public void setButtonEnabled( String buttonId, boolean enabled ) {
    if( buttonId.equals( SELECT ) ) {
      select.setEnabled( enabled );
    } else if( buttonId.equals( CANCEL ) ) {
      cancel.setEnabled( enabled );
    }
  }

  public void setButtonVisible( String buttonId, boolean visible ) {
    if( buttonId.equals( SELECT ) ) {
      select.setVisible( visible );
    } else if( buttonId.equals( CANCEL ) ) {
      cancel.setVisible( visible );
    }
  }

  /**
   * Once an action is set on a button, actionPerformed no longer hides the dialog for that button;
   * the action has to close it.
   */
  public void setButtonAction( String buttonId, Action action ) {
    if( buttonId.equals( SELECT ) ) {
      select.setAction( action );
    } else if( buttonId.equals( CANCEL ) ) {
      cancel.setAction( action );
    }
  }

  public void setButtonActionCommand( String buttonId, String actionCmd ) {
    if( buttonId.equals( SELECT ) ) {
      select.setActionCommand( actionCmd );
    } else if( buttonId.equals( CANCEL ) ) {
      cancel.setActionCommand( actionCmd );
    }
  }

  public void actionPerformed( ActionEvent e ) {
    // Any button press clears canceled first; only the CANCEL command sets it back to true.
    canceled = false;
    String cmd = e.getActionCommand();
    // Matching is by action command, so changing a command with setButtonActionCommand stops this
    // method from handling that button.
    if( cmd.equals( SELECT ) ) {
      if( select.getAction() == null ) {
        hide();
      }
    } else if( cmd.equals( CANCEL ) ) {
      canceled = true;
      if( cancel.getAction() == null ) {
        hide();
      }
    }
  }

  class FileSelectionListener implements ListSelectionListener {

    public void valueChanged( ListSelectionEvent e ) {
      File[] files = fileSystem.getSelectedFiles();
      // An empty selection leaves the select button in whatever state it had before.
      if( files.length > 0 ) {
        if( files.length > 0 ) {
          try {
            File f = files[0];
            if( f.isDirectory() ) {
            }
          } catch( Exception x ) {
            // ignore
          }
        }
        boolean enabled = true;
        // Select is enabled only when every selected file passes selectableFileFilter; one
        // rejected file is enough to disable it.
        for( int i = 0; i < files.length; i++ ) {
          // determine if files are ok to be selected
          if( !selectableFileFilter.accept( files[i] ) ) {
            enabled = false;
            break;
          }
        }
        select.setEnabled( enabled );
      }
    }
  }

  /**
   * Handles mouse events.
   */
  class FileMouseListener extends MouseAdapter {

    public void mouseReleased( MouseEvent e ) {
      System.out.println( "mouseReleased="
          + ( getSelectedFile() == null ? null : getSelectedFile() ) );
    }

  }

  /**
   * Accepts every file.
   */
  class SelectableFileFilter implements FileFilter {
    /**
     * The default filter accepts everything. A filter set through setSelectableFileFilter replaces
     * it.
     */
    public boolean accept( File dir ) {
      return true;
    }
  }

}
