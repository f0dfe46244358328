/*
 * A Swing panel that browses the local file system as a horizontal row of columns, where each
 * column shows either the entries of one folder or the properties of one file. The constructor
 * wraps fileViewerPanel in a scroll pane that scrolls only horizontally and adds a root column
 * backed by rootDataModel plus an empty second column. Every folder list shares one
 * FileSystemEventsAdapter. A final selection change updates selectedFiles and calls
 * FSHVController.action, which clears the columns right of the changed one, refills the next
 * column, trims columns past the visible edge and scrolls right. Selection and mouse events from
 * the lists are then forwarded to listeners registered on this view.
 */
package com.caltavel.ui;

import com.caltavel.ui.datatransfer.FileSystemViewTransferHandler;
import com.caltavel.ui.swing.KFileIcon;
import com.caltavel.ui.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.PanelUI;

/**
  * The <code>FileSystemView</code> provides a convenient interface for
  * browsing and selecting file or folder objects from the local file system.
  * The fundamental operation carried out by the <code>FileSystemView</code>
  * is to publish a <code>JList</code> contain the list of objects contained
  * within a folder.  Once a folder object is selected the list for this object
  * is extracted and also published.  In this way each previous list is
  * visible allowing the list of objects to be browsed in the same visual
  * context.
  *
  * The set of objects presented in a given list can be filtered giving the
  * client some control over how much information can be seen about each
  * hierarchical view of the file system.  Hence objects CAN be filtered out
  * of this view.
  *
  * The <code>FileSystemView</code> does not own the file system root
  * object but retrieves its children and offers only these for browsing.
  *
  */
public class FileSystemView extends JPanel
{
   /**
    * Static, so every view shares it; the renderer shows it for entries whose File reports isFile,
    * while every other entry gets folderIcon, which is loaded once through the Resources
    * singleton.
    */
   private static Icon fileIcon = new KFileIcon(new Dimension(16,18));
   private static Icon folderIcon = Resources.getInstance().getIconResource("folder16x18.png");

   /**
    * Returned by getSelectedFiles while selectedFiles is null, so callers never receive null.
    */
   private static final File[] EMPTY_FILE_ARRAY = {};

   private JDialog dialog;

   /**
    * Preferred width in pixels of every column made by createFolderView, and the base for the
    * width of property rows in FileViewLayoutManager.
    */
   private int panelViewWidth = 250;
   /**
    * Subtracted from this view's height to get column heights, so columns end above the horizontal
    * scroll bar; also trimmed from the width of property rows.
    */
   private int scrollBarWidth = 15;
   /**
    * Holds the columns left to right; a column's index here is how the controller finds the column
    * that follows it.
    */
   private JPanel fileViewerPanel;
   /**
    * Its horizontal scroll bar is read and moved by setScrollBarValue and by
    * FSHVController.action.
    */
   private JScrollPane fileScrollPane;
   /**
    * One handler serves drags from every folder list.
    */
   private FileSystemViewTransferHandler transferHandler = new FileSystemViewTransferHandler();
   /**
    * One renderer instance serves every list; it reconfigures and returns itself for each cell.
    */
   private ListCellRenderer cellRenderer = new ListCellRenderer();
   /**
    * Default pattern and locale; formats the Last Modified row of property views.
    */
   private static final SimpleDateFormat dateFormat = new SimpleDateFormat();
   /**
    * Default pattern, so sizes get the locale's grouping separators, for example "5,120 KB".
    */
   private static final DecimalFormat numberFormat = new DecimalFormat();

   /**
    * Given to fileViewerPanel, property views and property rows so they all paint a plain white
    * background.
    */
   private PlainViewPanelUI plainViewPanelUI = new PlainViewPanelUI();

   /**
    * Model of the first column; buildRoot, setRoot and addRoot act only on it.
    */
   private BasicDirectoryModel rootDataModel;

   /**
    * Applied to every list createFolderList makes; setListSelectionMode also pushes it onto lists
    * that already exist.
    */
   private int listSelectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;

   /**
    * Replaced by setSelectedFiles whenever a list's selection is processed, so it holds only the
    * selection of the list that changed last, not of all columns.
    */
   private File[] selectedFiles = {};

   /**
    * Created on the first add; null means no listener has ever been added.
    */
   private List selectionListeners;

   /**
    * Created on the first add. Listeners stored here get only the events fireMouseEvent forwards
    * from the folder lists.
    */
   private List mouseListeners;

   /**
    * Passed to File.listFiles in getChildren. The constructor assigns it last, so the listing it
    * builds for its own files arguments runs with no filter.
    */
   private FilenameFilter fileNameFilter;

   /**
    * Registered as both selection and mouse listener on every list, so its selectedFileUpdated
    * flag is shared by all columns.
    */
   private FileSystemEventsAdapter eventsAdapter = new FileSystemEventsAdapter();

   /**
    * Rearranges the columns after each processed selection.
    */
   private FSHVController fshvController = new FSHVController();

   /**
    * Starts with an empty root column and the empty second column.
    */
   public FileSystemView()
   {
      this(null,null);
   }

   /**
    * files are folders whose filtered children become the root rows, and children are appended
    * after those rows. The layout is set before anything is added so the scroll pane is sized by
    * PanelLayoutManager.
    */
   public FileSystemView(File[] files, File[] children)
   {
      setLayout(new PanelLayoutManager());

      fileViewerPanel = new JPanel();
      fileViewerPanel.setUI(plainViewPanelUI);

      fileViewerPanel.setLayout(new FSHorizontalViewLayoutManager());
      fileViewerPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));


      // The outer pane scrolls only sideways because each column scrolls vertically in its own
      // pane.
      fileScrollPane = new JScrollPane(fileViewerPanel,JScrollPane.VERTICAL_SCROLLBAR_NEVER,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

      add(fileScrollPane);

      // Both branches go through createFolderList; a null argument gives a model with no rows.
      JList list = null;
      if (files != null)
      {
         list = createFolderList(files);
      }
      else
      {
         list = createFolderList(null);
      }
      // The cast holds because createFolderList always builds a BasicDirectoryModel.
      rootDataModel = (BasicDirectoryModel)list.getModel();
      if (children != null)
      {
         // Each entry goes through addChild, which fires one add event per entry and skips null
         // entries.
         for (int i=0; i<children.length; i++)
         {
            rootDataModel.addChild(children[i]);
         }
      }
      // The root column is index 0 of fileViewerPanel.
      fileViewerPanel.add(createFolderView(list));

      // An empty column at index 1 lets the first selection in the root fill an existing column
      // instead of appending one.
      fileViewerPanel.add(createFolderView(createFolderList(null)));

      fileNameFilter = new FileNodeFilter();
   }

   /**
    * Called by the adapter for every selection event of any list, including adjusting ones; the
    * event's source is that JList, not this view.
    */
   protected void fireSelectionListenerEvent(ListSelectionEvent event)
   {
      if (selectionListeners != null)
      {
         for (int i=0; i<selectionListeners.size(); i++)
         {
            ListSelectionListener l = (ListSelectionListener)selectionListeners.get(i);
            l.valueChanged(event);
         }
      }
   }

   /**
    * Duplicates are kept, so a listener added twice gets each event twice; removal takes out one
    * occurrence per call.
    */
   public void addListSelectionListener(ListSelectionListener l)
   {
      if (selectionListeners == null)
      {
         selectionListeners = new ArrayList();
      }
      selectionListeners.add(l);
   }

   public void removeListSelectionListener(ListSelectionListener l)
   {
      if (selectionListeners != null)
      {
         selectionListeners.remove(l);
      }
   }

   /**
    * Overrides the component method without calling it, so these listeners receive only events
    * forwarded from the folder lists, never events on this panel itself.
    */
   public void addMouseListener(MouseListener l)
   {
      if (mouseListeners == null)
      {
         mouseListeners = new ArrayList();
      }
      mouseListeners.add(l);
   }

   public void removeMouseListener(MouseListener l)
   {
      if (mouseListeners != null)
      {
         mouseListeners.remove(l);
      }
   }

   /**
    * Returns the field itself, not a copy, so a caller that writes into it changes what the next
    * caller sees.
    */
   public File[] getSelectedFiles()
   {
      return selectedFiles != null ? selectedFiles : EMPTY_FILE_ARRAY;
   }

   //
   // Rebuilds the root list from the children of the given folders.
   //
   public void buildRoot(File[] files)
   {
      // Only the root column changes; columns to its right keep what they show. files must not be
      // null, since the model's getChildren reads its length and only catches SecurityException.
      rootDataModel.buildChildren(files);
   }

   public void setRoot(File[] files)
   {
      // Rows become the given files themselves, not their children. The array must not be null
      // because the model reads its length.
      rootDataModel.setChildren(files);
   }

   /**
    * Appends one root row and fires an add event for it; null is ignored.
    */
   public void addRoot(File files)
   {
      rootDataModel.addChild(files);
   }

   public void setDirectory(String dir)
   {
   }

   public void setFile(String file)
   {
   }

   public void setFilenameFilter(FilenameFilter filter)
   {
      // Applies only to listings built afterwards; existing columns keep their rows. A null filter
      // makes listFiles accept every entry.
      fileNameFilter = filter;
   }

   public void setSingleSelectionMode()
   {
      // Changes only the stored mode; lists that already exist keep theirs, unlike with
      // setListSelectionMode.
      listSelectionMode = ListSelectionModel.SINGLE_SELECTION;
   }

   public void setListSelectionMode(int selectionMode)
   {
      // The value is stored before it reaches any list, so it is kept even if JList rejects it
      // with IllegalArgumentException for not being a ListSelectionModel mode.
      listSelectionMode = selectionMode;
      if (fileViewerPanel != null)
      {
         // Walks the columns from last to first.
         int count = fileViewerPanel.getComponentCount()-1;
         Component[] components = fileViewerPanel.getComponents();
         for (int i=count; i>=0; i--)
         {
            Component component = components[i];
            // Each list sits inside its own scroll pane.
            if (component instanceof JScrollPane)
            {
               component = ((JScrollPane)component).getViewport().getView();
            }
            // The exact class test skips JList subclasses and every property panel.
            if (component != null && component.getClass() == JList.class)
            {
               ((JList)component).setSelectionMode(listSelectionMode);
            }
         }
      }
   }  

   //
   // Factory method for JList objects to be displayed in filesystem view.
   //
   public JList createFolderList(File[] files)
   {
      // The model lists the children of files at once, using the filter in force now.
      BasicDirectoryModel listModel = new BasicDirectoryModel(files);
      JList folderList = new JList(listModel);
      folderList.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

      // Update logic happens for each selection on the valueChanged event.
      folderList.addListSelectionListener(eventsAdapter);
      // Drag uses the shared handler.
      folderList.setDragEnabled(true);
      folderList.setTransferHandler(transferHandler);
      folderList.setCellRenderer(cellRenderer);

      // New lists take the current mode, so a later setSingleSelectionMode still affects columns
      // opened afterwards.
      folderList.setSelectionMode(listSelectionMode);

      // Use a single mouse listener for JList components.
      folderList.addMouseListener(eventsAdapter);
      // The list is returned bare; createFolderView puts it in a column.
      return folderList;
   }

   //
   // Factory method for JPanel objects for displaying a files properties.
   //
   public JPanel createFilePropertyView(File file)
   {   
      // Builds a column with a centred file icon followed by four label and value rows, stacked by
      // FileViewLayoutManager. file must not be null.
      JPanel view = new JPanel();
      view.setUI(plainViewPanelUI);
      view.setLayout(new FileViewLayoutManager());

      // The file icon is used whatever getKind reports.
      JLabel icon = new JLabel(new KFileIcon(new Dimension(22,28)),JLabel.CENTER);
      view.add(icon);
      view.add(createPropertyView("Name:",file.getName()));
      view.add(createPropertyView("Kind:",getKind(file)));
      // Bytes are multiplied by 0.0009765625, which is 1/1024, and then rounded. A 2048-byte file
      // shows "2 KB" and a 100-byte file shows "0 KB".
      view.add(createPropertyView("Size:",numberFormat.format(Math.round(file.length()*0.0009765625f)) + " KB"));
      // File.lastModified gives 0 when the time can't be read, so such a file shows the 1970 epoch
      // in local time.
      view.add(createPropertyView("Last Modified:",dateFormat.format(new Date(file.lastModified()))));
      return view;
   }   

   /**
    * The name test comes first, so a folder named "Tools.app" reports Application. The match is
    * case-sensitive: "SETUP.EXE" is not an application. A path that is neither a file nor a
    * directory, such as one removed since listing, reports Unknown.
    */
   private String getKind(File file)
   {
      String name = file.getName();
      if (name.endsWith(".exe") || name.endsWith(".app"))
      {
         return "Application";
      }
      if (file.isFile())
      {
         return "File";
      }
      else if (file.isDirectory())
      {
         return "Folder";
      }
      else
      {
         return "Unknown";
      }
   }

   //
   // Factory method for property view JPanel.
   //
   public JPanel createPropertyView(String name, String value)
   {
      // Each row holds exactly two children, the label then the value, which
      // PropertiesViewLayoutManager places side by side.
      JPanel propertyPanel = new JPanel();
      propertyPanel.setLayout(new PropertiesViewLayoutManager());
      propertyPanel.setUI(plainViewPanelUI);

      JLabel label = new JLabel(name,SwingConstants.RIGHT);
      // The label's family at 10 points, shared by label and value so both halves match.
      Font font = new Font(label.getFont().getFamily(),Font.PLAIN,10);
      label.setFont(font);
      label.setVerticalTextPosition(SwingConstants.TOP);

      // The value is read-only and wraps at word boundaries, so a long name grows the row's height
      // instead of its width.
      JTextArea textArea = new JTextArea(value);
      textArea.setEditable(false);
      textArea.setMargin(new Insets(0,0,0,0));
      textArea.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
      textArea.setFont(font);

      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);

      propertyPanel.add(label);
      propertyPanel.add(textArea);
      return propertyPanel;
   }

   //
   // Create a scroll pane so a scrollbar is provided for each item in the file system view hierarchy
   //
   public JScrollPane createFolderView(JComponent component)
   {      
      // Each column scrolls vertically only; the outer pane provides the sideways scrolling.
      JScrollPane scrollPane = new JScrollPane(component,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      // Only the width affects placement. FSHorizontalViewLayoutManager sets every column's height
      // itself, so this height, which is -15 while this view has no size yet, is never used for
      // bounds.
      scrollPane.setPreferredSize(new Dimension(panelViewWidth,getHeight()-scrollBarWidth));
      scrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
      return scrollPane;
   }

   public void setScrollBarValue(int value)
   {
      // The scroll bar clamps values outside its range.
      fileScrollPane.getHorizontalScrollBar().setValue(value);
   }

   /**
    * Sizes the single child, fileScrollPane, to fill the panel.
    */
   class PanelLayoutManager implements LayoutManager
   {
      public void addLayoutComponent(String name, Component comp) {}
      public void removeLayoutComponent(Component comp) {}
  
      /**
       * Width is the sum of the children's preferred widths; height is just the current height
       * minus insets, so it follows whatever the parent gave.
       */
      public Dimension preferredLayoutSize(Container parent)
      {
         synchronized (parent.getTreeLock())
         {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int w = 0;
            int h = parent.getHeight()-(insets.top + insets.bottom);

            for (int i = 0 ; i < ncomponents ; i++)
            {
               Component comp = parent.getComponent(i);
               Dimension d= comp.getPreferredSize();
               w += d.width;
            }
            return new Dimension(insets.left + insets.right + w,
                                 insets.top + insets.bottom + h);
         }
      }
  
      /**
       * A zero minimum lets enclosing layouts shrink the view freely.
       */
      public Dimension minimumLayoutSize(Container parent)
      {
         return new Dimension(0,0);
      }

      public void layoutContainer(Container parent)
      {

         synchronized (parent.getTreeLock())
         {
            Insets insets = parent.getInsets();
            int w = parent.getWidth()-(insets.left + insets.right);
            int h = parent.getHeight()-(insets.top + insets.bottom);

            // Scrollpane handles layout internally.
            parent.getComponent(0).setBounds(0,insets.top,w,h);
            // Column heights are read from this view's height, so the columns are laid out again
            // on every resize of the panel.
            fileViewerPanel.doLayout();
         }
      }
   }

   //
   // Lays out the folder views side by side, each at its preferred width.
   //
   class FSHorizontalViewLayoutManager implements LayoutManager
   {
      public static final int TOP_TO_BOTTOM     = 0;

      public static final int BOTTOM_TO_TOP     = 0;

      /**
       * Pixels left between adjacent columns; the default constructor sets 0.
       */
      int hgap;
      int cols;

      /**
       * One column and no gap, so the gap terms add nothing.
       */
      public FSHorizontalViewLayoutManager()
      {
         this(1,0);
      }

      /**
        * @param cols              the number of columns, must not be zero
        * @param hgap              the horizontal gap between components
        * @exception IllegalArgumentException  if <code>cols</code> is zero
        */
      public FSHorizontalViewLayoutManager(int cols, int hgap)
      {
         // cols divides the width in layoutContainer, so zero is refused.
         if (cols == 0)
         {
            throw new IllegalArgumentException("cols cannot both be zero");
         }

         this.cols = cols;
         this.hgap = hgap;
      }

      public void addLayoutComponent(String name, Component comp) {}
      public void removeLayoutComponent(Component comp) {}
  
      /**
       * The sum of column widths sets the scroll range: three 250-pixel columns with no gap give
       * 750, and each added column lengthens the horizontal scroll bar.
       */
      public Dimension preferredLayoutSize(Container parent)
      {
         synchronized (parent.getTreeLock())
         {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int ncols = cols;
            int w = 0;
            int h = parent.getHeight()-(insets.top + insets.bottom);

            for (int i = 0 ; i < ncomponents ; i++)
            {
               Component comp = parent.getComponent(i);
               Dimension d= comp.getPreferredSize();
               w += d.width;
            }
            return new Dimension(insets.left + insets.right + w + (ncols-1)*hgap,
                                 insets.top + insets.bottom + h);
         }
      }
  
      /**
       * Minimum equals preferred, so the scroll pane never squeezes the columns.
       */
      public Dimension minimumLayoutSize(Container parent)
      {
         return preferredLayoutSize(parent);
      }

      /**
       * Each column keeps its preferred width and all get the same height, this view's height
       * minus scrollBarWidth. With a 400-pixel view and no insets every column is 385 high, and
       * 250-wide columns start at x 0, 250 and 500.
       */
      public void layoutContainer(Container parent)
      {
         synchronized (parent.getTreeLock())
         {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int ncols = cols;
    
            boolean ltr = parent.getComponentOrientation().isLeftToRight();
    
            if (ncomponents == 0)
            {
               return;
            }
    
            int w = parent.getWidth()-(insets.left + insets.right);
            int h = FileSystemView.this.getHeight() - scrollBarWidth - (insets.top + insets.bottom);

            w = (w - (ncols - 1)*hgap) / ncols;

            int cw = 0;
            for (int r = 0, x = insets.top ; r < ncomponents ; r++, x += cw+hgap)
            {
               cw = (int)parent.getComponent(r).getPreferredSize().getWidth();
               parent.getComponent(r).setBounds(x, insets.top, cw, h);
            }

         }
      }

   }

   class PropertiesViewLayoutManager implements LayoutManager
   {
      public void addLayoutComponent(String name, Component comp) {}
      public void removeLayoutComponent(Component comp) {}
 
      /**
       * Height is the taller of the two children; width is the current width.
       */
      public Dimension preferredLayoutSize(Container parent)
      {
         synchronized (parent.getTreeLock())
         {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int w = parent.getWidth()-(insets.top + insets.bottom);
            int h = 0;
            for (int i = 0 ; i < ncomponents ; i++)
            {
               Component comp = parent.getComponent(i);
               Dimension d= comp.getPreferredSize();
               h = Math.max(h,d.height);
            }
            return new Dimension(insets.left + insets.right + w,
                                 insets.top + insets.bottom + h);
         }
      }
  
      public Dimension minimumLayoutSize(Container parent)
      {
         return preferredLayoutSize(parent);
      }

      /**
       * Only children 0 and 1 are placed, each given half the width minus 5 and both at y 0. With
       * a width of 235, hw is 112: the label spans 0 to 112 and the value starts at 114 with width
       * 112.
       */
      public void layoutContainer(Container parent)
      {
         synchronized (parent.getTreeLock())
         {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
    
            boolean ltr = parent.getComponentOrientation().isLeftToRight();
    
            if (ncomponents == 0)
            {
               return;
            }
    
            int w = parent.getWidth()-(insets.left + insets.right);
            int h = 0;
            int hw = (w / 2) - 5;
            int cw = 0;
            for (int r = 0, x = insets.top ; r < 2 ; r++)
            {
               cw = (int)parent.getComponent(0).getPreferredSize().getWidth();
               h = (int)parent.getComponent(0).getPreferredSize().getHeight();
               parent.getComponent(0).setBounds(0,0,hw,h);
               h = (int)parent.getComponent(1).getPreferredSize().getHeight();
               parent.getComponent(1).setBounds(hw+2,0,hw,h);
               break;
            }
         }
      }
   }

   /**
    * Stacks children top to bottom with the first one centred.
    */
   public class FileViewLayoutManager implements LayoutManager
   {
      /**
       * hgap is added below each child and top is left above the first one.
       */
      int hgap = 5;
      int top = 10;

      public void addLayoutComponent(String name, Component comp) {}
      public void removeLayoutComponent(Component comp) {}
  
      /**
       * The height of top, all child heights and one hgap per child: an icon 28 high and four rows
       * 14 high give 10+28+56+25 = 119.
       */
      public Dimension preferredLayoutSize(Container parent)
      {
         synchronized (parent.getTreeLock())
         {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int w = parent.getWidth()-(insets.top + insets.bottom);
            int h = top;
            for (int i = 0 ; i < ncomponents ; i++)
            {
               Component comp = parent.getComponent(i);
               Dimension d= comp.getPreferredSize();
               h += d.height;
            }
            return new Dimension(insets.left + insets.right + w,
                                 insets.top + insets.bottom + h + hgap*ncomponents);
         }
      }
  
      public Dimension minimumLayoutSize(Container parent)
      {
         return preferredLayoutSize(parent);
      }

      /**
       * The first child, the icon, is centred at its preferred size; every later row starts at x 0
       * with width panelViewWidth minus scrollBarWidth, 235 by default, regardless of the parent's
       * width.
       */
      public void layoutContainer(Container parent)
      {
         synchronized (parent.getTreeLock())
         {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
    
            boolean ltr = parent.getComponentOrientation().isLeftToRight();
    
            if (ncomponents == 0)
            {
               return;
            }
    
            int w = parent.getWidth()-(insets.left + insets.right);
            int h = parent.getHeight()-(insets.top + insets.bottom);
            int y = top;
            for (int i = 0 ; i < ncomponents ; i++)
            {
               Component comp = parent.getComponent(i);
               Dimension d= comp.getPreferredSize();
               if (i == 0)
               {
                  comp.setBounds((w-d.width) / 2,y,d.width,d.height);
               }
               else
               {
                  comp.setBounds(0,y,panelViewWidth-scrollBarWidth,d.height);
               }
               y += d.height+hgap;
            }
         }
      }
   }

   /**
    * Rows come only from the children array through the overridden getSize and getElementAt, so
    * DefaultListModel's own element-storing methods don't change what a list shows. A null
    * children array means zero rows and, for getChildren, that the listing still has to be built.
    */
   public class BasicDirectoryModel extends DefaultListModel
   {
      /**
        * The top-level files used to derive the hierarchical view.
        */
      File[] files;

      /**
        * The children of each file used to display the hierarchical view.
        */
      File[] children;

      /**
        * Builds a view using <b>files</b> as the top level elements for
        * the view.
        *
        * @param files - the top level file system objects.
        */
      public BasicDirectoryModel(File[] files)
      {
         // The listing is built during construction.
         setFiles(files);
      }

      //
      // Helper methods.
      //

      /**
        * Sets a new set of files in the view.
        */
      public void setFiles(File[] files)
      {
         // null empties the model without firing an event; resetAllComponentsAfter repaints the
         // list itself after calling this.
         this.files = files;
         if (files == null)
         {
            children = null;
            return;
         }
         children = getChildren();
      }   

      /**
       * Returns the stored array itself.
       */
      public File[] getFiles()
      {
         return files;
      }   

      //
      // Setters and getters for seting the hierarchical view children
      //
      public void buildChildren(File[] files)
      {
         int size = getSize();
         this.files = files;
         children = null;
         // The old rows are reported removed, so a list drops its selection instead of shifting it
         // past the new rows.
         if (size > 0) fireIntervalRemoved(this,0,size-1);
         // children was cleared above, so getChildren lists the new files and fires the add event:
         // 3 old rows and a folder of 5 entries give a removal of rows 0 to 2, then an add of rows
         // 0 to 4.
         getChildren();
      }

      /**
        * Appends a file to the children of this view.
        *
        * @param file to be added to the root
        *
        */
      public void addChild(File file)
      {
         if (file != null)
         {
            if (children == null)
            {
               children = new File[1];
               children[0] = file;
            }
            else
            {
               File[] copy = children;
               children = new File[children.length + 1];
               System.arraycopy(copy,0,children,0,copy.length);
               children[copy.length] = file;
            }
            fireIntervalAdded(this,children.length-1,children.length-1);
         }
      }

      /**
       * The caller's array is stored as given. A null argument throws once the old rows have
       * already been reported removed.
       */
      public void setChildren(File[] children)
      {
         int size = getSize();
         this.children = null;
         // As in buildChildren, the old rows are reported removed before the new ones are added.
         if (size > 0) fireIntervalRemoved(this,0,size-1);
         this.children = children;
         if (children.length > 0) fireIntervalAdded(this,0,children.length-1);
      }

      /**
       * Listings are built only while children is null; after that the stored array is returned
       * unchanged, even if setFiles was given new files.
       */
      public File[] getChildren()
      {
         if (children != null)
         {
            return children;
         }

         try
         {
            // Only directories contribute rows; plain files in files are skipped. Each directory's
            // filtered listing is appended in order; one that can't be listed adds nothing.
            for (int i=0; i<files.length; i++)
            {
               if (files[i].isDirectory())
               {
                  // listFiles returns null for a directory it can't read, and then nothing is
                  // appended.
                  File[] f = files[i].listFiles(fileNameFilter);
                  if (children == null)
                  {
                     children = f;
                  }
                  else if (f != null)
                  {
                     // Concatenates in order: a first folder with 3 entries and a second with 2
                     // give 5 rows, the second folder's entries at rows 3 and 4.
                     File[] copy = children;
                     children = new File[copy.length + f.length];
                     System.arraycopy(copy,0,children,0,copy.length);
                     System.arraycopy(f,0,children,copy.length,f.length);
                  }
               }
            }
            // Fires nothing if no entry in files was a directory, because children stays null, or if
            // the directories were empty.
            if (children != null && children.length > 0) fireIntervalAdded(this,0,children.length-1);
         }
         catch (SecurityException se)
         {
         }
         // May be null when no entry was a directory, which getSize reports as 0. A
         // SecurityException stops the loop, keeps whatever had been gathered so far and fires no
         // add event for it.
         return children;
      }

      /**
       * Returns a display string, not the File; the renderer and the controller look the File up
       * again in children by the same index.
       */
      public Object getElementAt(int index)
      {
         File f = children[index];

         String name = f.getName();
         // A file system root such as "/" has an empty name, so its path is shown instead.
         if (name.length() > 0)
         {
            return name;
         }
         return f.getPath();
      }

      public int getSize()
      {
         // A null array counts as zero rows.
         return children == null ? 0 : children.length;
      }
   }

   // This class provides custom drawing for the list cell background
   // so that the icon and the text display together in a way that can
   // be recognized.
   class ListCellRenderer extends DefaultListCellRenderer
   {
      /**
       * Holds the list passed to the most recent render call.
       */
      JList list;
      String text;

      /**
        * Returns a component that has been configured to display the specified
        * value. This implementation simply changes the icon and text
        *
        * @param list The JList we're painting.
        * @param value The value returned by list.getModel().getElementAt(index).
        * @param index The cells index.
        * @param isSelected True if the specified cell is currently selected.
        * @param cellHasFocus True if the specified cell has the focus.
        * @return A component whose paint() method will render the specified value.
        *
        * @see DefaultListCellRenderer#getListCellRendererComponent
        */
      public Component getListCellRendererComponent
      (
         JList list,
         Object value,
         int index,
         boolean isSelected,
         boolean cellHasFocus
      )
      {
         this.list = list;
         setComponentOrientation(list.getComponentOrientation());

         // Assumes every list using this renderer has a BasicDirectoryModel, which holds because
         // createFolderList is the only place it is installed.
         BasicDirectoryModel model = (BasicDirectoryModel)list.getModel();
         if (isSelected)
         {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
         }
         else
         {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
         }
         // The icon follows isFile on the File at the same index, so folders and entries that no
         // longer exist both get the folder icon; the text is set the same way in both branches.
         if (model.getChildren()[index].isFile())
         {
            setIcon(fileIcon);
            setText(value == null ? "" : value.toString());
         }
         else
         {
            setIcon(folderIcon);
            setText(value == null ? "" : value.toString());
         }

         setEnabled(list.isEnabled());
         setFont(list.getFont());
         // The look and feel's focus border marks the focused cell; other cells use the default
         // empty border.
         setBorder
         (
           cellHasFocus
         ? UIManager.getBorder("List.focusCellHighlightBorder")
         : DefaultListCellRenderer.noFocusBorder
         );

         // The same instance is returned for every cell, so each cell must be painted before the
         // next call reconfigures it.
         return this;
      }

      public void paintComponent(Graphics g)
      {
         int w = panelViewWidth - getIcon().getIconWidth() - 30;
         int dw = g.getFontMetrics().stringWidth(getText());
         // Icon and text set in getListCellRendererComponent are painted by
         // DefaultListCellRenderer.
         super.paintComponent(g);
      }
   }

   class FileNodeFilter implements FilenameFilter
   {
      public FileNodeFilter()
      {
      }

      /**
        * Accepts every file that is not hidden.
        *
        * @param dir  The directory containing the file.
        * @param name The name of the file.
        *
        * @return true if the file is not hidden.
        *
        */
      public boolean accept(File dir, String name)
      {
         // Hidden is decided by File.isHidden: a leading dot on Unix-like systems, the hidden
         // attribute on Windows.
         File file = new File(dir.getPath(),name);
         return !file.isHidden();
      }
   }

   //
   // Panel UI that paints a plain white background.
   //
   static class PlainViewPanelUI extends PanelUI
   {
      /**
       * Shared instance returned by createUI; FileSystemView itself creates its own instance
       * instead.
       */
      private static PlainViewPanelUI plainViewPanelUI  = new PlainViewPanelUI();

      public static ComponentUI createUI(JComponent c)
      {
         return plainViewPanelUI;
      }

      /**
       * Fills the whole component white and draws nothing else; Swing paints the children
       * afterwards.
       */
      public void paint(Graphics g, JComponent c)
      {
         Graphics2D g2 = (Graphics2D)g;

         int x = 0;
         int y = 0;
         int w = c.getWidth();
         int h = c.getHeight();

         //+ Rectangle background.
         g2.setPaint(Color.white);
         g2.fillRect(x,y,w,h);
         //- Rectangle background.
      }
   }

   /**
    * Rebuilds the columns to the right of a list whose selection changed.
    */
   class FSHVController
   {
      /**
       * The chain is: clear every column after the list's column; if exactly one entry is
       * selected, show it in the next column, reusing that column when it exists and appending one
       * when it doesn't; trim columns beyond the visible edge; revalidate; and scroll right when
       * the new column should be revealed.
       */
      public void action(JList list)
      {
         int[] selectedItems = list.getSelectedIndices();
         boolean autoScroll = false;

         JScrollBar scrollBar = fileScrollPane.getHorizontalScrollBar();

         // The list's parent is the viewport and the viewport's parent is the column's scroll
         // pane, so the list must have been placed through createFolderView.
         JScrollPane scrollPane = (JScrollPane)list.getParent().getParent();
         int listIndex = getComponentIndex(scrollPane);

         // With four columns and a change in column 1, columns 3 and 2 are emptied but stay in the
         // panel, so column 2 can be refilled below.
         resetAllComponentsAfter(scrollPane);
         // No selection or a multiple selection opens nothing and only trims.
         if (selectedItems.length == 1)
         {
            BasicDirectoryModel model = (BasicDirectoryModel)list.getModel();
            File file = null;
            // An index no longer present in the model leaves file null, and nothing is opened.
            try
            {
               file = model.getChildren()[selectedItems[0]];
            }
            catch (Exception e)
            {
            }
            if (file != null)
            {
               if ((listIndex + 1) < fileViewerPanel.getComponentCount())
               {
                  JScrollPane emptyScrollPane = (JScrollPane)fileViewerPanel.getComponent(listIndex + 1);
                  // Plain files and names ending in ".app" get a property view, so an .app folder
                  // is described rather than browsed.
                  if (file.isFile() || file.getName().endsWith(".app"))
                  {   
                     JPanel panel = createFilePropertyView(file);
                     emptyScrollPane.setViewportView(panel);
                     // Scroll back to the first property.
                     emptyScrollPane.getVerticalScrollBar().setValue(0);
                  }
                  else
                  {
                     try
                     {
                        // A folder gets a fresh list of its children, which registers the adapter
                        // again; any exception while building it leaves an empty list instead.
                        emptyScrollPane.setViewportView(createFolderList(new File[]{file}));
                     }
                     catch (Exception e)
                     {
                        emptyScrollPane.setViewportView(createFolderList(null));
                     }
                  }

                  // Trim any unnecessary components
                  JScrollPane lastViewableComponent = (JScrollPane)fileViewerPanel.getComponentAt(FileSystemView.this.getWidth()+scrollBar.getValue(),0);
                  if (lastViewableComponent != null)
                  {
                     removeAllComponentsAfter(lastViewableComponent);
                  }   
                  // Scroll only when the refilled column is the one cut by the right edge, meaning
                  // it is partly hidden.
                  if ((listIndex+1) == getComponentIndex(lastViewableComponent))
                  {   
                     autoScroll = true;
                  }   
               }   
               else
               {
                  // Here only isFile decides between a property view and a folder list.
                  if (file.isFile())
                  {   
                     JPanel panel = createFilePropertyView(file);
                     scrollPane = createFolderView(panel);
                     fileViewerPanel.add(scrollPane);
                     autoScroll = true;
                  }
                  else
                  {
                     JList alist = createFolderList(new File[]{file});
                     scrollPane = createFolderView(alist);
                     fileViewerPanel.add(scrollPane);
                     autoScroll = true;
                  }   
               }   
            }
         }
         else
         {
            // Trim any unnecessary components
            JScrollPane lastViewableComponent = (JScrollPane)fileViewerPanel.getComponentAt(FileSystemView.this.getWidth()+scrollBar.getValue(),0);
            if (lastViewableComponent != null)
            {
               removeAllComponentsAfter(lastViewableComponent);
            }
         }
         // Revalidation recomputes fileViewerPanel's preferred width, which updates the horizontal
         // scroll range before the scroll below.
         FileSystemView.this.invalidate();
         FileSystemView.this.validate();
         FileSystemView.this.repaint();

         if (autoScroll)   
         {   
            // The panel's width exceeds the scroll bar's maximum, so the bar clamps to its end and
            // the rightmost column comes into view.
            scrollBar.setValue(fileViewerPanel.getWidth());
         }
      }

      //
      // Get the component index as it's last position in the panel
      //
      public int getComponentIndex(Component component)
      {
         // Returns the last index holding the component, or -1 when it isn't present, including
         // for null.
         int count = fileViewerPanel.getComponentCount()-1;
         Component[] components = fileViewerPanel.getComponents();
         for (int i=count; i>=0; i--)
         {
            if (component == components[i])
            {
               return i;
            }
         }
         return -1;
      }

      public void resetAllComponentsAfter(Component component)
      {
         // Works from the last column back to the given one; if that component isn't present,
         // every column is reset. Each column is assumed to be a JScrollPane.
         int count = fileViewerPanel.getComponentCount()-1;
         Component[] components = fileViewerPanel.getComponents();
         for (int i=count; i>=0; i--)
         {
            if (component == components[i])
            {
               break;
            }
            JComponent view = (JComponent)((JScrollPane)components[i]).getViewport().getView();
            if (view instanceof JList)
            {
               JList list = (JList)view;
               BasicDirectoryModel model = (BasicDirectoryModel)list.getModel();
               // Emptying the model and detaching the adapter keeps the blanked list from feeding
               // further events into the controller.
               model.setFiles(null);   
               list.removeMouseListener(eventsAdapter);
               list.removeListSelectionListener(eventsAdapter);
            }
            else if (view instanceof JPanel)
            {
               // Property views lose all their rows.
               view.removeAll();
            }   
            view.invalidate();
            view.validate();
            view.repaint();
         }
      }

      public void removeAllComponentsAfter(Component component)
      {
         // Removing by index from the end leaves earlier indices valid; if the component isn't
         // present, every column is removed.
         int count = fileViewerPanel.getComponentCount()-1;
         Component[] components = fileViewerPanel.getComponents();
         for (int i=count; i>=0; i--)
         {
            if (component == components[i])
            {
               break;
            }
            fileViewerPanel.remove(i);
         }
      }
   }

   // Handles the list selection and mouse events of the folder lists so that
   // the view is updated once per selection, and forwards the events to the
   // listeners registered on this view.
   class FileSystemEventsAdapter extends MouseAdapter implements ListSelectionListener
   {
      /**
       * Set when a selection is processed and cleared on every mouse release. Clicking the already
       * selected single row changes no selection, so the flag is still false at release and
       * mouseReleased runs the controller itself, rebuilding the next column.
       */
      boolean selectedFileUpdated = false;

      public void valueChanged(ListSelectionEvent e)
      {
         // The source is always one of the folder lists, since the adapter is registered only
         // there.
         JList list = (JList)e.getSource();
         // Adjusting events, such as those during a drag across rows, are only forwarded; the
         // final event updates selectedFiles and the columns before being forwarded.
         if (!e.getValueIsAdjusting())
         {
            setSelectedFiles(list);
            System.out.println("valueChanged");
            fshvController.action(list);
         }
         fireSelectionListenerEvent(e);
      }

      public void setSelectedFiles(JList list)
      {
         int[] selectedItems = list.getSelectedIndices();
         // A new array each time, mapped from selected indices to Files through the model; an
         // empty selection gives a zero-length array.
         selectedFiles = new File[selectedItems.length];
         for (int i=0; i<selectedItems.length; i++)
         {
            BasicDirectoryModel model = (BasicDirectoryModel)list.getModel();
            selectedFiles[i] = model.getChildren()[selectedItems[i]];
         }
         selectedFileUpdated = true;
      }

      /**
       * Only the five click, press, release, enter and exit ids are dispatched; listeners see the
       * JList as the source.
       */
      public void fireMouseEvent(MouseEvent e)
      {
         if (mouseListeners != null)
         {
            for (int i=0; i<mouseListeners.size(); i++)
            {
               MouseListener l = (MouseListener)mouseListeners.get(i);
               switch (e.getID())
               {
               case MouseEvent.MOUSE_CLICKED:
                  l.mouseClicked(e);
                  break;
               case MouseEvent.MOUSE_PRESSED:
                  l.mousePressed(e);
                  break;
               case MouseEvent.MOUSE_RELEASED:
                  l.mouseReleased(e);
                  break;
               case MouseEvent.MOUSE_ENTERED:
                  l.mouseEntered(e);
                  break;
               case MouseEvent.MOUSE_EXITED:
                  l.mouseExited(e);
                  break;
               }
            }
         }
      }

      public void mouseClicked(MouseEvent e)
      {
         fireMouseEvent(e);
      }

      public void mouseEntered(MouseEvent e)
      {
         fireMouseEvent(e);
      }

      public void mouseExited(MouseEvent e)
      {
         fireMouseEvent(e);
      }

      public void mousePressed(MouseEvent e)
      {
         fireMouseEvent(e);
      }

      public void mouseReleased(MouseEvent e)
      {
         System.out.println("mouseReleased");
         // The controller runs here only when no processed selection change preceded this release.
         JList list = (JList)e.getSource();
         if (!selectedFileUpdated)
         {
            System.out.println("OOPS");
            setSelectedFiles(list);
            fshvController.action(list);
         }
         // Cleared before forwarding, so the next click starts without a pending selection update.
         selectedFileUpdated = false;
         fireMouseEvent(e);
      }
   }

}
