/*
 * Runs a file-chooser dialog: a directory tree on the left and a file list on the right, with a
 * filter combo, a path field, a status line and Open/Cancel buttons. After construction the caller
 * must pass a DatabaseFileFilter to setFileOps before showing the dialog, because building paths,
 * saving settings and transferring files all go through it. Selecting a tree node reloads the list
 * and writes the directory path; selecting list entries writes their paths and sizes. Open copies
 * the result into selectedPath or selectedFiles plus the read-only flag, then disposes. The dialog
 * also keeps a buffer of items (selectedItems, anchorPath) that deleteSelected moves or copies
 * into the selected directory.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Listens to its own components: resizes of the tree scroll pane, directory tree selection, file
 * list selection and, through actionPerformed, buttons, the filter combo and the Escape key.
 */
public class DatabaseFileChooser extends BaseDialog implements ComponentListener,
                                                               TreeSelectionListener,
                                                               ListSelectionListener {

  //--------------------------------------------------------------------------------------
  //  data members
  //--------------------------------------------------------------------------------------

  private DatabaseFileFilter fileOps;
  /**
   * Set only by enableMultiSelection. It decides whether approveSelection fills selectedFiles or
   * selectedPath, and whether updateSelectionInfo may disable Open.
   */
  private boolean multiSelect;
  /**
   * Stays null unless Open is approved in single-selection mode.
   */
  private String selectedPath;
  /**
   * Stays null unless Open is approved in multi-selection mode; an empty list selection gives an
   * empty array.
   */
  private String[] selectedFiles;
  private boolean readOnly;
  /**
   * The popup last shown by showPopup, kept so windowDeactivated can hide it; null when none is
   * showing.
   */
  private JPopupMenu popupMenu;

  /**
   * Items waiting to be transferred by deleteSelected. The setters below replace it or reset it to
   * a single item.
   */
  private ArrayList selectedItems = new ArrayList( 8 );
  /**
   * When non-null, the buffered items are moved rather than copied, and this path is refreshed
   * together with the target directory.
   */
  private TreePath anchorPath;

  //  swing components

  JButton cancelButton;
  JButton openButton;
  JCheckBox readOnlyCheck;
  JComboBox filterCombo;
  FileBrowserList fileList;
  DirectoryTree directoryTree;
  JLabel statusLabel;
  JPanel fileToolPanel;
  JPanel centerPanel;
  JPanel directoryPanel;
  JPanel westPanel;
  JPanel topPanel;
  JScrollPane treeScroll;
  JSplitPane splitPane;
  JTextField pathField;

  //--------------------------------------------------------------------------------------
  //  constructor
  //--------------------------------------------------------------------------------------

  public DatabaseFileChooser( Frame frame, boolean modal ) {
    // Components are created here, so every field below is null until initComponents returns.
    super( frame, modal );

    //  initialise swing components
    initComponents();

    // Counts down over the combo's child components and clears their borders; together with the
    // background copied from the status label, this makes the combo blend into the header.
    for( int i = filterCombo.getComponentCount(); i-- > 0; ) {
      Component comp = filterCombo.getComponent( i );
      if( comp instanceof JComponent ) {
        //  remove border from components
        ((JComponent) comp).setBorder( null );
      }
    }
    filterCombo.setBackground( statusLabel.getBackground() );

    //  add default file filter
    filterCombo.addItem( allFilter() );

    //  readonly is hidden by default
    readOnlyCheck.setVisible( false );


    //  add tool buttons to the panels
    directoryPanel.add( directoryTree.newFolderAction.createButton() );
    directoryPanel.add( directoryTree.deleteAction.createButton() );
    fileToolPanel.add( fileList.newDatabaseItem.createButton() );
    fileToolPanel.add( fileList.deleteItem.createButton() );

    //  set handlers
    directoryTree.setController( this );
    // The tree and the list get a reference to this dialog.
    fileList.setActionHandler( this );

    //  set initial size and position
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The window takes 60% of each screen dimension and is centred. For a 1920x1080 screen:
    // w=1152, h=648, x=(1920-1152)/2=384, y=216, and the divider goes to (1152-34)/2=559.
    int w = (int) (0.6 * screenSize.width);
    int h = (int) (0.6 * screenSize.height);
    setBounds( (screenSize.width - w)/2, (screenSize.height - h)/2,  w, h );
    splitPane.setDividerLocation( (w - 34)/2 );

    //  add listeners
    treeScroll.addComponentListener( this );
    // Open, Cancel, filter changes and the ESC command below all end up in actionPerformed.
    openButton.addActionListener( this );
    cancelButton.addActionListener( this );
    filterCombo.addActionListener( this );
    directoryTree.addTreeSelectionListener( this );
    fileList.addListSelectionListener( this );
    //  add escape key listener
    ((JComponent) getContentPane()).registerKeyboardAction( this, "ESC",
                     KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                                            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
  }


  //--------------------------------------------------------------------------------------
  //  dialog operations
  //--------------------------------------------------------------------------------------

  public void dispose() {
    // Saves before super.dispose. Any exception is swallowed, so the window still closes even if
    // saving fails.
    try {
      directoryTree.saveSelection();
      fileOps.saveSettings();
    } catch( Exception e ) {
      //  ignore exceptions while saving
    }
    super.dispose();
  }


  /**
   * The same object becomes the tree root and the list's file operations. Its separator and
   * move/copy methods are used later.
   */
  public void setFileOps( DatabaseFileFilter fileOps ) {
    this.fileOps = fileOps;
    directoryTree.setRoot( fileOps );
    fileList.setFileOperations( fileOps );
  }


  public void setOpenButtonText( String text ) {
    openButton.setText( text );
  }


  public void setDirectory( String dir ) {
    directoryTree.restoreSelection( dir );
  }


  public void setFileFilter( FileFilter filter ) {
    filterCombo.insertItemAt( filter, 0 );
    filterCombo.setSelectedItem( filter );
    fileList.setFilter( filter );
  }


  public void setPathText( String text ) {
    pathField.setText( text );
  }


  /**
   * Until this is called the checkbox is hidden and unselected, so isReadOnly returns false.
   */
  public void showReadOnly() {
    readOnlyCheck.setVisible( true );
  }


  /**
   * There is no way to turn this off.
   */
  public void enableMultiSelection() {
    multiSelect = true;
  }


  /**
   * This is the raw text of the path field at approval time. It may be a directory path ending in
   * a separator, or a path the user typed.
   */
  public String getPath() {
    return selectedPath;
  }


  public String[] getSelectedFiles() {
    return selectedFiles;
  }


  public boolean isReadOnly() {
    return readOnly;
  }


  //--------------------------------------------------------------------------------------
  //  TreeSelectionListener
  //--------------------------------------------------------------------------------------

  public void valueChanged( TreeSelectionEvent event ) {

    // Shows the newly selected directory in the list and the path field. The status text is reset
    // to a single space so the label stays non-empty.
    directoryTree.clearPending();

    updatePathField();

    //  show dummy info
    statusLabel.setText( " " );
  }

  //--------------------------------------------------------------------------------------
  //  ListSelectionListener
  //--------------------------------------------------------------------------------------

  public void valueChanged( ListSelectionEvent e ) {

    directoryTree.clearPending();

    // Rewrites the path field and the status line from the current list selection.
    updateSelectionInfo();
  }

  //--------------------------------------------------------------------------------------
  //  ActionListener
  //--------------------------------------------------------------------------------------

  public void actionPerformed( ActionEvent event ) {

    //  open button clicked
    if( event.getSource() == openButton ) {
      // Any other source, such as Cancel or the ESC command, is handed to BaseDialog.
      approveSelection();
    } else if( event.getSource() == filterCombo ) {
      //  select filter
      fileList.setFilter( (FileFilter) filterCombo.getSelectedItem() );
      //  update path in pathField
      updatePathField();
    } else {
      super.actionPerformed( event );
    }

  }

  //--------------------------------------------------------------------------------------
  //  selection approval
  //--------------------------------------------------------------------------------------

  //  stores the selected path (or paths in multi selection mode) and closes the dialog
  void approveSelection() {

    // In multi mode the paths come from the list selection, in its order. In single mode they come
    // from whatever text is in the path field.
    if( multiSelect ) {
      Object[] files = fileList.getSelectedValues();
      int n = files.length;
      selectedFiles = new String[ n ];
      for( int i = n; i-- > 0; ) {
        selectedFiles[ i ] = ((File) files[ i ]).getAbsolutePath();
      }
    } else {
      selectedPath = pathField.getText();
    }
    // The checkbox state is read whether or not it was shown.
    readOnly = readOnlyCheck.isSelected();

    //  dispose window
    dispose();
  }


  //--------------------------------------------------------------------------------------
  //  WindowListener / ComponentListener
  //--------------------------------------------------------------------------------------

  public void windowDeactivated( WindowEvent event ) {
    //  hide a visible popup menu
    if( popupMenu != null ) {
      // Hides the popup and forgets it, so it is not hidden a second time.
      popupMenu.setVisible( false );
      popupMenu = null;
    }
  }

  /**
   * Only treeScroll is registered, so this runs when the tree column changes width, for example
   * when the divider moves. westPanel keeps its height, takes the tree's width so the Directory
   * header lines up with the tree, and then the top panel is laid out again.
   */
  public void componentResized( ComponentEvent e ) {
    //  keep the directory header as wide as the tree scroll pane
    Dimension newSize = westPanel.getSize();
    newSize.width = treeScroll.getWidth();
    westPanel.setPreferredSize( newSize );
    centerPanel.invalidate();
    topPanel.validate();
  }


  public void componentShown( ComponentEvent e ) {
  }

  public void componentHidden( ComponentEvent e ) {
  }

  public void componentMoved( ComponentEvent e ) {
  }

  //--------------------------------------------------------------------------------------
  //  helpers
  //--------------------------------------------------------------------------------------

  private void updatePathField() {
    // With no tree selection nothing changes, and the list keeps showing its previous directory.
    TreePath path = directoryTree.getSelectionPath();
    if( path == null ) {
      return;
    }

    File dir = (File) path.getLastPathComponent();
    fileList.setDirectory( dir );
    //  reload files from directory into list
    fileList.reload();

    // The separator comes from fileOps rather than File.separator. For example, "/data/db" becomes
    // "/data/db/", while a root such as "C:\" already ends with it and stays as it is.
    String fullPath = dir.getAbsolutePath();
    //  append the separator to the directory path
    String fileSep = fileOps.getSeparator();
    if( !fullPath.endsWith( fileSep ) ) {
      fullPath = fullPath + fileSep;
    }
    pathField.setText( fullPath );
  }


  /**
   * With no files selected, the path field is cleared and the status becomes a single space.
   */
  private void updateSelectionInfo() {
    StringBuffer pathBuf = new StringBuffer();
    StringBuffer infoBuf = new StringBuffer();

    Object[] files = fileList.getSelectedValues();
    if( files.length == 1 ) {
      File file = (File) files[ 0 ];
      pathBuf.append( file.getAbsolutePath() );
      infoBuf.append( "File Size: " + Util.formatWithCommas( file.length() ) + " bytes" );
      Date date = new Date( file.lastModified() );
      infoBuf.append( "    Modified: " + Util.formatDate( date ) );
    } else if( files.length >= 2 ) {
      int count = files.length;
      long tot = 0;
      for( int i = 0; i < count; i++ ) {
        File file = (File) files[ i ];
        pathBuf.append( file.getAbsolutePath() + " " );
        tot += file.length();
      }
      infoBuf.append( count + " files selected, Total size: " + Util.formatWithCommas( tot ) + " bytes" );
    }

    if( !multiSelect ) {
      // In single mode Open is usable with zero or one file selected. With zero, the path field
      // still holds the directory path or typed text.
      openButton.setEnabled( files.length <= 1 );
    }

    pathField.setText( pathBuf.toString() );
    statusLabel.setText( infoBuf.toString() + " " );
  }


  void showDirectoryStats( int folders, int files, long size ) {
    statusLabel.setText( "Contains " + Util.formatWithCommas( folders ) + " subdirectories,  " +
                                       Util.formatWithCommas( files ) + " files,  " +
                                       Util.formatWithCommas( size ) + " bytes." );
  }


  /**
   * One buffered item with no anchor, so a later deleteSelected copies it.
   */
  void clearAnchorAndSelect( TreePath path ) {
    selectedItems.clear();
    selectedItems.add( path.getLastPathComponent() );
    anchorPath = null;
  }

  /**
   * One buffered item anchored at its parent path, so a later deleteSelected moves it and
   * refreshes that parent.
   */
  void setAnchoredSelection( TreePath path ) {
    //  single item, anchored at its parent path
    selectedItems.clear();
    selectedItems.add( path.getLastPathComponent() );
    anchorPath = ComponentBinder.getParentPath( path );
  }

  /**
   * The items are copied into a new ArrayList because deleteSelected removes entries, and the list
   * from Arrays.asList is fixed-size.
   */
  void setSelectedItems( Object[] items ) {
    selectedItems = new ArrayList( Arrays.asList( items ) );
    anchorPath = null;
  }

  /**
   * The anchor is the current tree selection, so a later deleteSelected moves these items and
   * refreshes that path.
   */
  void setSelectedItemsWithAnchor( Object[] items ) {
    selectedItems = new ArrayList( Arrays.asList( items ) );
    //  use selected path as an anchor
    anchorPath = directoryTree.getSelectionPath();
  }


  /**
   * True only for items waiting to be moved; copy buffers give false.
   */
  boolean isInAnchoredSelection( File file ) {
    return anchorPath != null &&
           selectedItems.contains( file );
  }


  //  transfers the stored items into the selected directory
  void deleteSelected() throws IOException {
    // The target is the selected tree directory; with no target or an empty buffer nothing
    // happens.
    TreePath path = directoryTree.getSelectionPath();
    if( selectedItems.size() == 0 || path == null ) {
      //  nothing to do
      return;
    }

    File dir = (File) path.getLastPathComponent();
    // The expansion state is read before the structure-change notifications, which may collapse
    // the node.
    boolean isExpanded = directoryTree.isExpanded( path );

    //  remove the items that are the selected directory or one of its ancestors
    for( int i = selectedItems.size(); i-- > 0; ) {
      File file = (File) selectedItems.get( i );
      File current = dir;
      while( current != null ) {
        if( current.equals( file ) ) {
          selectedItems.remove( i );
          break;
        }
        current = current.getParentFile();
      }
    }

    File[] files = (File[]) selectedItems.toArray( new File[ selectedItems.size() ] );
    if( anchorPath != null ) {
      // A move empties the buffer. A copy leaves it, so the same items can be copied again
      // elsewhere.
      fileOps.moveFiles( files, dir );
      //  moved items cannot be transferred again
      selectedItems.clear();
    } else {
      fileOps.copyFiles( files, dir );
    }

    if( anchorPath != null ) {
      // A move changes both the target and the anchor's directory, so both are refreshed and the
      // anchor is cleared.
      directoryTree.notifyStructureChangedBoth( path, anchorPath );
      anchorPath = null;
    } else {
      directoryTree.notifyStructureChanged( path );
    }

    //  ensure directory remains expanded, as it was before
    if( isExpanded && !directoryTree.isExpanded( path ) ) {
      // Expands the node again only if it was open before and the refresh closed it.
      directoryTree.expandPath( path );
    }

    //  ensure same directory is selected and give focus back to tree
    directoryTree.setSelectionPath( path );
    // Reselects the same directory so updatePathField reloads its new contents.
    directoryTree.requestFocus();

    //  refresh panel
    updatePathField();
  }


  //--------------------------------------------------------------------------------------
  //  file filters
  //--------------------------------------------------------------------------------------

  private static class FileNameFilter implements FileFilter {
    /**
     * Text shown in the filter combo, through toString.
     */
    private String description;
    private String[] extensions;

    FileNameFilter( String desc, String[] exts ) {
      description = desc;
      extensions = exts;
    }


    /**
     * A null extension array accepts every file. Matching uses String.endsWith and is
     * case-sensitive, so "A.ODB" fails the ".odb" filter. Directories are tested by name like
     * files.
     */
    public boolean accept( File file ) {
      //  if no extension specified, accept all files
      if( extensions == null ) {
        return true;
      }
      //  test for all extensions
      for( int i = extensions.length; i-- > 0; ) {
        if( file.getName().endsWith( extensions[ i ] ) ) {
          return true;
        }
      }
      return false;
    }


    public String toString() {
      return description + "    ";
    }

  }


  //  static construction methods

  public static FileFilter allFilter() {
    // Each call returns a new instance; FileNameFilter does not override equals, so two of them
    // are different combo items.
    return new FileNameFilter( "All Files (*.*):", null );
  }

  public static FileFilter odbFilter() {
    return new FileNameFilter( "ODB Files (*.odb):", new String[] { ".odb" } );
  }

  public static FileFilter classFilter() {
    return new FileNameFilter( "Class Files (*.class):", new String[] { ".class" } );
  }

  public static FileFilter htmlFilter() {
    // Either suffix is enough: "index.htm" and "index.html" are both accepted.
    return new FileNameFilter( "HTML Files (*.html; *.htm):", new String[] { ".htm", ".html" } );
  }

  public static FileFilter xmlFilter() {
    return new FileNameFilter( "XML Files (*.xml):", new String[] { ".xml" } );
  }


  //--------------------------------------------------------------------------------------
  //  lightened icon
  //--------------------------------------------------------------------------------------

  static class LightenFilter extends RGBImageFilter {

    /**
     * filterRGB ignores x and y, so the filter may be applied to an indexed image's colour table
     * instead of to each pixel.
     */
    public LightenFilter() {
      canFilterIndexColorModel = true;
    }

    /**
     * Alpha is kept, and each colour channel moves halfway toward 255. For 0xFF402080: red 64
     * becomes 64+191/2=159, green 32 becomes 143, blue 128 becomes 191, giving 0xFF9F8FBF. Shifts
     * bind tighter than |, so each channel lands in its own byte.
     */
    public int filterRGB( int x, int y, int rgb ) {
      int red = (rgb >> 16) & 0xff;
      int green = (rgb >> 8) & 0xff;
      int blue = rgb & 0xff;
      return (rgb & 0xff000000) |
             (red + (255 - red)/2) << 16 |
             (green + (255 - green)/2) << 8 |
             (blue + (255 - blue)/2) << 0;
    }
  }


  /**
   * The filtered image is produced lazily from the source image's producer; the original image is
   * not changed.
   */
  public static ImageIcon lightenIcon( Image image ) {
    ImageFilter filter = new LightenFilter();
    ImageProducer producer = new FilteredImageSource( image.getSource(), filter );
    Image enabled = Toolkit.getDefaultToolkit().createImage( producer );
    return new ImageIcon( enabled );
  }

  void showPopup( Component source, RefreshingMenu menu, Point point, boolean askFlip ) {
    directoryTree.clearPending();

    Dimension size = getSize();
    Dimension menuSize = menu.getPopupMenu().getPreferredSize();

    // The click point is converted to dialog coordinates to test whether the menu would run past
    // the dialog's bottom edge. For a 600-pixel-high dialog, a click at y=500 and a 150-pixel menu
    // give 650 > 600, so the menu opens 150 pixels higher. The caller's Point is modified.
    if( askFlip && SwingUtilities.convertPoint( source, point, this ).y + menuSize.height > size.height ) {
      //  flip the menu!
      point.y -= menuSize.height;
    }

    //  refresh menu state before the menu is shown
    menu.refresh();

    //  save reference to popup menu in order to hide it when the dialog is deactivated
    popupMenu = menu.getPopupMenu();
    //  show menu
    popupMenu.show( source, point.x, point.y );

    // Gives the menu focus so keyboard navigation works straight away.
    menu.requestFocus();
  }

  //--------------------------------------------------------------------------------------
  //  component initialization
  //--------------------------------------------------------------------------------------

  private void initComponents() {
    // The content pane is a GridBag grid. Row 0 is the header across three columns. Row 1 is the
    // split pane, which takes all extra height. Rows 2 to 4 hold the path label, the read-only
    // check, the path field and the status line, and column 2 of those rows holds the button
    // stack.
    java.awt.GridBagConstraints gridBagConstraints;

    topPanel = new JPanel();
    westPanel = new JPanel();
    JLabel jLabel2 = new JLabel();
    directoryPanel = new JPanel();
    centerPanel = new JPanel();
    filterCombo = new JComboBox();
    fileToolPanel = new JPanel();
    splitPane = new JSplitPane();
    treeScroll = new JScrollPane();
    directoryTree = new DirectoryTree();
    JScrollPane jScrollPane1 = new JScrollPane();
    fileList = new FileBrowserList();
    JLabel jLabel1 = new JLabel();
    readOnlyCheck = new JCheckBox();
    pathField = new JTextField();
    statusLabel = new JLabel();
    JPanel bottomPanel = new JPanel();
    openButton = new JButton();
    cancelButton = new JButton();

    getContentPane().setLayout( new GridBagLayout() );

    // Closing the window through the window system does nothing by itself here.
    setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
    setTitle( "File Chooser" );
    setBackground( (Color) UIManager.getDefaults().get( "Panel.background" ) );

    // West and center parts of the header sit 10 pixels apart; componentResized keeps the west
    // part as wide as the tree.
    topPanel.setLayout( new BorderLayout( 10, 0 ) );

    westPanel.setLayout( new GridBagLayout() );

    jLabel2.setText( "Directory:" );
    jLabel2.setBorder( new EmptyBorder( new Insets(2, 0, 0, 0) ) );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
    westPanel.add( jLabel2, gridBagConstraints );

    directoryPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    westPanel.add( directoryPanel, gridBagConstraints );

    topPanel.add( westPanel, BorderLayout.WEST );

    centerPanel.setLayout( new GridBagLayout() );

    filterCombo.setBorder( new EmptyBorder( new Insets(2, 0, 0, 0) ) );
    filterCombo.setMinimumSize( new Dimension(31, 16) );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
    centerPanel.add( filterCombo, gridBagConstraints );

    fileToolPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    centerPanel.add( fileToolPanel, gridBagConstraints );

    topPanel.add( centerPanel, BorderLayout.CENTER );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints.insets = new Insets( 12, 12, 0, 12 );
    getContentPane().add( topPanel, gridBagConstraints );

    // Extra width is shared equally between tree and list, and both redraw while the divider is
    // dragged.
    splitPane.setResizeWeight( 0.5 );
    splitPane.setContinuousLayout( true );

    // Each side of the split keeps at least 180 pixels of width.
    treeScroll.setMinimumSize( new Dimension(180, 22) );
    directoryTree.setBorder( new EmptyBorder( new Insets(2, 2, 2, 2) ) );
    treeScroll.setViewportView( directoryTree );

    splitPane.setLeftComponent( treeScroll );

    jScrollPane1.setMinimumSize( new Dimension(180, 22) );
    jScrollPane1.setViewportView( fileList );

    splitPane.setRightComponent( jScrollPane1 );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets( 2, 12, 4, 12 );
    getContentPane().add( splitPane, gridBagConstraints );

    jLabel1.setText( "File Path:" );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets( 8, 12, 0, 0 );
    getContentPane().add( jLabel1, gridBagConstraints );

    readOnlyCheck.setText( "Read Only" );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
    gridBagConstraints.insets = new Insets( 8, 0, 0, 12 );
    getContentPane().add( readOnlyCheck, gridBagConstraints );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets( 2, 12, 8, 12 );
    getContentPane().add( pathField, gridBagConstraints );

    statusLabel.setText( " " );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets( 0, 12, 12, 12 );
    getContentPane().add( statusLabel, gridBagConstraints );

    bottomPanel.setLayout( new GridBagLayout() );

    openButton.setText( "Open" );
    // Only Open gets a preferred size. Both buttons fill horizontally in the same column, so
    // Cancel matches its width.
    openButton.setPreferredSize( new Dimension(73, 26) );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints.insets = new Insets( 0, 0, 4, 0 );
    bottomPanel.add( openButton, gridBagConstraints );

    cancelButton.setText( "Cancel" );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets( 4, 0, 0, 0 );
    bottomPanel.add( cancelButton, gridBagConstraints );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridheight = 3;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets( 8, 8, 12, 12 );
    getContentPane().add( bottomPanel, gridBagConstraints );

  }

}
