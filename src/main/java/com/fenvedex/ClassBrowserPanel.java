/*
 * Shows the persistence-capable classes of the open database as a list in the top half of a
 * vertical split, and the field tables of the selected class in the bottom half. Changing the
 * selection calls rebuildDetails, which builds one labelled FieldTable for the selected class and
 * one for each ancestor reached through getParentMeta, then adds a filler panel at the end.
 * refresh reloads the metadata and sizes the split. Right presses show the lazily built class or
 * field menus. The main window reaches delete, rename and open operations through the
 * ObjectActions returned by getActions, either ClassActions for the panel or FieldActions for each
 * table.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

//------------------------------------------------------------------------------
//## Class

public class ClassBrowserPanel
  extends JPanel
  implements ObjectView
{

  //----------------------------------------------------------------------------
  //## Fields

  ExplorerWindow mainWindow;
  /**
   * Set while rebuildDetails runs, so a selection event fired during a rebuild returns at once
   * instead of starting a second rebuild.
   */
  private boolean updating;
  
  private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT); 
  private JList classList;
  private JPanel listPanel;
  private JPanel detailPanel;
  /**
   * Holds the FieldTable of each class from the selected class up through its ancestors, with the
   * filler panel always added last. ContextMenuAdapter relies on that order when it casts every
   * element except the last to JTable.
   */
  private ArrayList detailComponents = new ArrayList(4);
  private JScrollPane detailScroll;
  
  /**
   * Class-level actions that the main window takes through getActions; each FieldTable holds its
   * own actions.
   */
  ObjectActions actions = new ClassActions();
  /**
   * One shared listener for the class labels, the detail panel, the list panel and the detail
   * scroll pane. It always shows the class menu.
   */
  private ContextMenuAdapter popupListener = new ContextMenuAdapter(this);

  // Menus
  private RefreshingMenu classMenu;
  /**
   * Built on first use by getFieldMenu, like classMenu, and then reused by every field table.
   */
  private RefreshingMenu fieldMenu;
  
  
  //############################################################################
  //## Initialization
  
  public ClassBrowserPanel(ExplorerWindow mainWindow)
  {
    this.setLayout(new BorderLayout());
    // Marks the split pane as not wanting focus from mouse clicks, so clicking the divider leaves
    // focus in the list or a table.
    splitPane.setRequestFocusEnabled(false);
    this.add(splitPane, BorderLayout.CENTER);

    this.mainWindow = mainWindow; 

    // Create the class list
    createClassList();
    JScrollPane listScroll = new JScrollPane(classList);
    listScroll.setViewportBorder(null);

    listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    JLabel listLabel = new JLabel("Persistence Capable Classes");
    listLabel.setBorder(ComponentBinder.getPaddedSunkenBorder());
    listPanel.add(listLabel, "North");
    listPanel.add(listScroll, "Center");
    splitPane.setTopComponent(listPanel);
    ComponentBinder.relayoutOnResize(classList, listPanel);

    // Create the detail panel
    detailPanel = new JPanel();
    detailPanel.setLayout(new StackLayout(true));
    detailScroll = new JScrollPane(detailPanel);
    // Field tables are kept to the width of the viewport, so the detail area scrolls only
    // vertically.
    detailScroll.setHorizontalScrollBarPolicy(
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    splitPane.setBottomComponent(detailScroll);
    ComponentBinder.relayoutOnResize(detailPanel, detailScroll);

    // Register the context menu adapter
    classList.addMouseListener(new ClassListPopupAdapter(this));
    // The class list gets its own adapter, which selects the row under the mouse. The other areas
    // use the shared adapter, which clears the field table selections.
    detailPanel.addMouseListener(this.popupListener);
    listPanel.addMouseListener(this.popupListener);
    detailScroll.addMouseListener(this.popupListener);
    
    // Register the focus adapter
    mainWindow.addFocusListenerRecursive(this, true);
  }

  private void createClassList()
  {
    // Create list
    classList = new JList(new Object[]{});
    // Single selection matches getSelectedClass, which reads only one value.
    classList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Add renderer
    classList.setCellRenderer(new DefaultListCellRenderer()
      {
        // cellHasFocus is replaced by the adjusted isSelected, so the focus border also appears
        // only on a selected row in the active view. A null value is shown as an empty string.
        public Component getListCellRendererComponent(JList list, Object value,
          int index, boolean isSelected, boolean cellHasFocus)
        {
          // Show the selection only while this view is the active one
          isSelected = isSelected & (mainWindow.getActiveView() == ClassBrowserPanel.this);
          return super.getListCellRendererComponent(list,
            (value == null ? "" : value.toString()), index, isSelected,
            isSelected);
        }
      });

    // Add selection listener
    classList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e)
      {
        // Runs on every selection event, including intermediate ones, and rebuilds the whole
        // detail panel each time.
        rebuildDetails();
      }
    });

    classList.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          // Any click count of two or more (double, triple and so on) asks for display mode 0.
          // setDisplayMode ignores the request when the class has no object id.
          if(e.getClickCount() >= 2)
            actions.setDisplayMode(0);
        }
      });

    classList.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
        {
          if(e.getKeyCode() == KeyEvent.VK_ENTER)
            actions.setDisplayMode(0);
        }
      });
  }
  
  //----------------------------------------------------------------------------

  public void refresh()
  {
    reloadClasses();
    // The cell height must be fixed before the list's preferred height is read below.
    updateCellHeight();
    // The divider sits at the list height plus 32, held between 240 and 400. A list 100 high gives
    // max(132, 240) = 240, one 300 high gives 332, and one 500 high gives min(532, 400) = 400.
    this.splitPane.setDividerLocation(Math.min(400,
      Math.max(classList.getPreferredSize().height + 32, 240)));
    this.doLayout();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void reloadClasses()
  {
    // With no open database the list is empty.
    final ClassMetaBase[] versions = (mainWindow.getDatabase() == null) ? new ClassMetaBase[0]
      : this.mainWindow.getDatabase().getMetadata().getAllClassInfos(false);
    // Sorts by the natural ordering of the metadata objects, which therefore must be Comparable.
    // An empty array sorts to itself.
    Arrays.sort(versions);

    // The model reads the captured array, so later metadata changes appear only after the next
    // reloadClasses.
    classList.setModel(new AbstractListModel()
      {
        public int getSize() { return versions.length; }
        public Object getElementAt(int index) { return versions[index]; }
      });

    // JList.setModel clears the selection, so this rebuild normally leaves only the filler in the
    // detail panel.
    rebuildDetails();
  }
  
  public void applyLookAndFeel()
  {
    updateCellHeight();
    ComponentRegistry registry = AppContext.getInstance().getGeneralPanel();
    registry.applyTo(classList);
    // The cast holds because createClassList installs a DefaultListCellRenderer subclass.
    registry.applyTo((DefaultListCellRenderer)classList.getCellRenderer());
    // Counts down over every detail component, filler included, so new look-and-feel settings
    // reach both the tables and the filler.
    for(int i = detailComponents.size(); i-- > 0; )
      registry.applyTo((Component)detailComponents.get(i));
    ComponentBinder.applyFont(this, AppContext.getInstance().getGeneralPanel().getFont());
  }
  
  private void updateCellHeight()
  {
    if(mainWindow != null)
    {
      // getGraphics gives null while the frame is not displayable. In that case the list keeps its
      // current cell height.
      Graphics g = mainWindow.getFrame().getGraphics();
      if(g != null)
      {
        ComponentRegistry registry = AppContext.getInstance().getGeneralPanel();
        // Each row is the font height of the general panel font plus 2 pixels.
        classList.setFixedCellHeight(
          g.getFontMetrics(registry.getFont()).getHeight() + 2);
      }
    }
  }
  
  //############################################################################
  //## Menus and Management
  
  static class ContextMenuAdapter
    extends MouseAdapter
  {
    private final ClassBrowserPanel panel;
    
    ContextMenuAdapter(ClassBrowserPanel panel)
    {
      this.panel = panel;
    }
    
    public void mousePressed(MouseEvent e)
    {
      // isMetaDown also accepts a right-button press on platforms where the popup trigger only
      // comes with the release.
      if(e.isPopupTrigger() || e.isMetaDown())
      {
        // Focus the class list and clear the selection of all field tables
        // (the last detail component is the filler panel)
        panel.classList.requestFocus();
        // Starting at size - 1 and decrementing before use visits size - 2 down to 0, which skips
        // the filler. With two tables and the filler (size 3), i becomes 1, then 0, then the loop
        // stops.
        for(int i = panel.detailComponents.size() - 1; i-- > 0; )
          ((JTable)panel.detailComponents.get(i)).clearSelection();

        // Convert the position to screen
        Point position = e.getPoint();
        // convertPointToScreen changes the point in place, turning it from source-relative into
        // screen coordinates.
        SwingUtilities.convertPointToScreen(position, (Component)e.getSource());
      
        // Show the popup menu
        panel.mainWindow.showPopupMenu(panel.getClassMenu(), position);
      }
    }
        
  }

  public RefreshingMenu getClassMenu()
  {
    if(this.classMenu == null)
    {
      // Built once and reused. Each item takes its action from the shared ExplorerWindow.instance,
      // which must exist before the first right-click. Two items override the action's label.
      this.classMenu = new RefreshingMenu("Class", 0, null);
      this.classMenu.addItem(ExplorerWindow.instance.openBrowserWindowAction);
      this.classMenu.addItem(ExplorerWindow.instance.openTableWindowAction);
      this.classMenu.addSeparator();
      this.classMenu.addItem(ExplorerWindow.instance.addToAction, "Construct Objects...");
      this.classMenu.addSeparator();
      this.classMenu.addItem(ExplorerWindow.instance.loadClassesAction);
      this.classMenu.addItem(ExplorerWindow.instance.rebuildClassExtentAction);
      this.classMenu.addItem(ExplorerWindow.instance.rebuildClassIndexesAction);
      this.classMenu.addSeparator();
      this.classMenu.addItem(ExplorerWindow.instance.renameAction, "Rename Class...");
      this.classMenu.addItem(ExplorerWindow.instance.deleteAction, "Delete Class");
    }
    return this.classMenu;
  }

  // Manages the class menu
  static class ClassListPopupAdapter
    extends MouseAdapter
  {
    private final ClassBrowserPanel panel;

    ClassListPopupAdapter(ClassBrowserPanel panel)
    {
      this.panel = panel;
    }

    public void mousePressed(MouseEvent e)
    {
      if(e.isPopupTrigger() || e.isMetaDown())
      {
        // Focus the row under the mouse if it is not currently selected
        Point position = e.getPoint();
        // locationToIndex returns the nearest row, so a press below the last class selects the
        // last class. It gives -1 only when the list is empty.
        int row = panel.classList.locationToIndex(position);
        if(row >= 0 && !panel.classList.isSelectedIndex(row))
          panel.classList.setSelectedIndex(row);
        // With an empty list the selection is cleared, so the menu acts on no class.
        if(row < 0)
          panel.classList.getSelectionModel().clearSelection();

        // Convert the position to screen
        SwingUtilities.convertPointToScreen(position,
          (Component)e.getSource());

        // Show the popup menu
        panel.mainWindow.showPopupMenu(panel.getClassMenu(), position);
      }
    }

  }
  
  //----------------------------------------------------------------------------
  
  // Manages the Field Table menu
  static class FieldTablePopupAdapter
    extends MouseAdapter
  {
    private final ClassBrowserPanel panel;

    FieldTablePopupAdapter(ClassBrowserPanel panel)
    {
      this.panel = panel;
    }

    public void mousePressed(MouseEvent e)
    {
      if(e.isPopupTrigger() || e.isMetaDown())
      {
        Point position = e.getPoint();
        JTable table = (JTable)e.getSource();
        
        // Focus the row under the mouse if it is not currently selected
        int row = table.rowAtPoint(position);
        // Right-clicking an unselected row selects it first, so the field menu acts on the row
        // under the mouse.
        if(!table.isRowSelected(row))
          table.getSelectionModel().setSelectionInterval(row, row);

        // Correct the popup position to the bottom of the affected cell
        Rectangle bounds = table.getCellRect(row, 0, false);
        if(bounds != null)
          position.y = bounds.y + bounds.height;

        // Focus the table
        table.requestFocus();

        // Convert the position to screen
        SwingUtilities.convertPointToScreen(position, (Component)e.getSource());

        // Show the popup menu
        panel.mainWindow.showPopupMenu(panel.getFieldMenu(), position);
      }
    }

  }

  //----------------------------------------------------------------------------

  public RefreshingMenu getFieldMenu()
  {
    if(this.fieldMenu == null)
    {
      // Rename reuses the shared rename action with a field label. Which object is renamed depends
      // on which view holds focus.
      this.fieldMenu = new RefreshingMenu("Field", 0, null);
      this.fieldMenu.addItem(ExplorerWindow.instance.renameAction, "Rename Field...");
      this.fieldMenu.addItem(ExplorerWindow.instance.rebuildFieldIndexAction);
    }
    return this.fieldMenu;
  }

  //############################################################################
  //## Details
  
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void rebuildDetails()
  {
    if(updating) return;
    // The flag is cleared only at the end of the method.
    updating = true;
    
    // Get the selected class
    ClassMeta meta = this.getSelectedClass();
  
    // Get the current application look-and-feel components
    ComponentRegistry registry = AppContext.getInstance().getGeneralPanel();

    // Rebuild the detail panel
    detailPanel.removeAll();
    detailComponents.clear();
    // Walks from the selected class up through getParentMeta until it returns null. Each level
    // adds a label and a table, but only the table goes into detailComponents. With nothing
    // selected the loop is skipped.
    while(meta != null)
    {
      // Create the class name
      JLabel classLabel = new JLabel(" " + meta.getClassName());
      // A preferred width of 0 keeps long class names from widening the detail panel.
      classLabel.setPreferredSize(new Dimension(0, 18));
      classLabel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 2, 0, 1, Color.gray),
        BorderFactory.createEmptyBorder(3, 0, 3, 0)));
      detailPanel.add(classLabel);
      classLabel.addMouseListener(popupListener);

      // Create field table
      JTable fieldTable = new FieldTable(this, meta);
      fieldTable.setBorder(BorderFactory.createMatteBorder(1, 2, 1, 0, Color.gray));
      detailPanel.add(fieldTable);
      detailComponents.add(fieldTable);
      registry.applyTo(fieldTable);
      
      // Register the context menu adapter
      fieldTable.addMouseListener(new FieldTablePopupAdapter(this));

      // Continue to next ancestor
      meta = meta.getParentMeta();
    }

    // Add a filler with no preferred size
    JPanel filler =
      new JPanel()
      {
        public Dimension getPreferredSize()
        {
          return new Dimension(0, 0);
        }
      };

    filler.setBackground(registry.getBackground());
    detailPanel.add(filler);
    detailComponents.add(filler);
    // The detail panel was emptied and refilled, so both containers are validated to lay out the
    // new children.
    detailScroll.validate();
    detailPanel.validate();
    updating = false;
  }
  
  private ClassMeta getSelectedClass()
  {
    // Returns null when nothing is selected. Every action below checks for that, except onActivate
    // and onDeactivate.
    return (ClassMeta)classList.getSelectedValue();
  }

  //############################################################################
  //## ObjectView

  public ObjectActions getActions()
  {
    return actions;
  }

  public void rollback()
  {
  }

  public void commit()
  {
    // Commit only repaints the list; the panel holds no pending edits.
    repaint();
  }

  public void onHide() { }

  //----------------------------------------------------------------------------

  private class ClassActions
    extends ObjectActions
  {
    
    public boolean canDelete()
    {
      // Deleting is never offered when the main window is remote.
      if(mainWindow.isRemote())
        return false;
      else
        return ClassBrowserPanel.this.getSelectedClass() != null;
    }
    
    public void delete()
    {
      // Get the class or return
      ClassMeta meta = ClassBrowserPanel.this.getSelectedClass();
      if(meta == null)
        return;
        
      String className = meta.getClassName();
      String msg = "Delete class '" + className + "'  from the database ?";
      msg += "\n\nThis operation does not delete objects from the database."
       + "\nObjects that their class is deleted continue to be valid.";

      // YES_OPTION and OK_OPTION have the same value in JOptionPane, so Yes proceeds and No or
      // closing the dialog returns.
      if(ComponentBinder.showConfirmDialog(
        mainWindow.getFrame(), msg, "Class Deletion",
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
        return;
        
      mainWindow.getDatabase().getMetadata().deleteClasses( new ClassMeta[] { meta } );
      // The whole window is refreshed so other views drop the deleted class.
      mainWindow.refresh(6);
    }

    //----------------------------------------------------------------------------

    public boolean canRename()
    {
      // Follows the same rule as canDelete: local database and a selected class.
      return !mainWindow.isRemote() &&
        ClassBrowserPanel.this.getSelectedClass() != null;
    }

    //----------------------------------------------------------------------------

    public void onSelect()
    {
      // Get the class or return
      ClassMeta meta = ClassBrowserPanel.this.getSelectedClass();
      if(meta == null)
        return;

      // Get the class name
      String className = meta.getClassName();

      // Request the new class name
      String newName = JOptionPane.showInputDialog(
        mainWindow.getFrame(), "Rename class '" + className + "'  to:",
        "Class Renaming", JOptionPane.QUESTION_MESSAGE);
      
      // Check cancellation or no change
      if(newName == null || className.equals(newName))
        return;

      // Check if a class with the new name exists
      SessionManager session = mainWindow.getDatabase();
      // Looks the new name up in the metadata and refuses it if a class with that name already
      // exists.
      if(session.getMetadata().findClassInfo(newName, true) != null)
      {
        JOptionPane.showMessageDialog(mainWindow.getFrame(),
          "Error renaming class '" + className + "' to '" +
          newName + "':\n'" + newName + "' is a name of an existing class.",
          "Class Renaming Error", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // If the rename throws, the error is shown but the method still commits and refreshes.
      try
      {
        meta.renameClass(newName);
      }
      catch(Throwable e)
      {
        mainWindow.showMessageDialog("Class Renaming Error", e);
      }

      // Save changes and refresh
      session.getTransaction().commit();
      mainWindow.refresh(EditableTree.refreshAll);
    }

    //----------------------------------------------------------------------------

    public boolean canOpen()
    {
      ClassMeta meta = ClassBrowserPanel.this.getSelectedClass();
      // Only concrete classes with an object id can open the item dialog.
      return meta != null && !meta.isAbstract() && meta.hasObjectId();
    }

    public void openSelected()
    {
      if(!canOpen())
        return;
      new ItemEditDialog(mainWindow.getFrame(), 1,
        null, ClassBrowserPanel.this.getSelectedClass()).show();
    }

    //----------------------------------------------------------------------------

    public boolean canBatchEdit()
    {
      ClassMeta meta = ClassBrowserPanel.this.getSelectedClass();
      // Unlike canOpen, abstract classes are allowed here; only the object id matters.
      return meta != null && meta.hasObjectId();
    }

    public void setDisplayMode(int mode)
    {
      // Get the class or return
      ClassMeta meta = ClassBrowserPanel.this.getSelectedClass();
      if(meta == null || !meta.hasObjectId())
        return;

      // Set the view mode      
      mainWindow.setPendingFocus(ClassBrowserPanel.this);
      mainWindow.openExtentView(meta, mode);
      mainWindow.restorePendingFocus();
    }

    //----------------------------------------------------------------------------

    public void onActivate()
    {
      // Rebuilds the extent of the selected class by name through the action context.
      this.getContext().rebuildExtent(
        ClassBrowserPanel.this.getSelectedClass().getClassName());
    }

    public void onDeactivate()
    {
      // Passes null in place of a field name. The field table's onRefresh passes a specific field
      // name to the same call.
      this.getContext().rebuildIndex(
        ClassBrowserPanel.this.getSelectedClass().getClassName(), null);
    }
    
  }

  //----------------------------------------------------------------------------

  static class FieldTable
    extends JTable
    implements ObjectView
  {

    private final ClassBrowserPanel panel;
    private ClassMeta classInfo;

    private ObjectActions actions;
    private JLabel placeholderLabel;

    
    FieldTable(ClassBrowserPanel panel, ClassMeta classInfo)
    {
      // The model must be passed to super before any field is assigned, so the table starts out
      // with this class's own fields.
      super(new FieldTableModel(classInfo));
      this.panel = panel;
      actions = new FieldActions();
      placeholderLabel = new JLabel("Xy");
      this.classInfo = classInfo; 
      setRowSelectionAllowed(true);
      setColumnSelectionAllowed(false);
      sizeColumnsToFit(4);
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // Register the focus adapter
      addFocusListener(panel.mainWindow);
    }
    
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
      // hasFocus is always passed as false, so cells never draw a focus border.
      JComponent component = (JComponent)renderer.getTableCellRendererComponent(
        this, getValueAt(row, column), isCellSelected(row, column), false, row, column);
      // Rows past the own-field count exist only as the single " No Fields" row. With zero fields,
      // row 0 fails this test and gets no tooltip.
      if(row < classInfo.getOwnFieldCount())
      {
        FieldInfo field = classInfo.getOwnField(row);
        // The tooltip shows the full type name, while column 0 shows only the part after the last
        // dot.
        component.setToolTipText(
          ClassBrowserPanel.getFieldTypeName(field) + " " + field.getName());
      }
      return component;
    }

    public int getRowHeight()
    {
      // Rows take the plain font height of the table's graphics, without the extra 2 pixels the
      // class list adds. Without graphics the table's own row height is used.
      Graphics g = getGraphics();
      if(g != null)
        return g.getFontMetrics().getHeight();
      else
        return super.getRowHeight();
    }
        
    //############################################################################
    //## ObjectView
    
    public ObjectActions getActions()
    {
      return actions;
    }

    public void rollback()
    {
    }

    public void commit()
    {
      // Commit clears the field selection so the table no longer points at a row.
      clearSelection();
    }

    public void onHide() { }
    
    //############################################################################

    private class FieldActions
      extends ObjectActions
    {
      
      public boolean canRename()
      {
        // Requires a selected row and at least one own field, so the " No Fields" row can never be
        // renamed.
        return !panel.mainWindow.isRemote() &&
          getSelectedRow() >= 0 && classInfo.getOwnFieldCount() > 0;
      }

      public void onSelect()
      {
        // Get the field or return
        int row = getSelectedRow();
        if(row < 0)
          return;

        // Get the field name
        String fieldName = (String)getValueAt(row, 1);

        // Request the new field name
        String newName = JOptionPane.showInputDialog(
          panel.mainWindow.getFrame(), "Rename field '" + fieldName + "' to:",
          "Field Renaming", JOptionPane.QUESTION_MESSAGE);
        
        // Check cancellation or no change
        if(newName == null || fieldName.equals(newName))
          return;

        // Check if a field with the new name exists
        for(int i = classInfo.getOwnFieldCount(); i-- > 0; )
          if(classInfo.getOwnField(i).getName().equals(newName))
          {
            JOptionPane.showMessageDialog(panel.mainWindow.getFrame(),
              "Error renaming field '" + fieldName + "' to '" + newName +
              "'\n'" + newName + "' is a name of an existing field.",
              "Field Renaming Error", JOptionPane.ERROR_MESSAGE);
            return;
          }
        
        try
        {
          // A failed rename is reported, and the refresh below still runs.
          classInfo.renameField(fieldName, newName);
        }
        catch(Throwable e)
        {
          panel.mainWindow.showMessageDialog("Field Renaming Error", e);
        }
        
        panel.mainWindow.refresh(22);
      }

      //----------------------------------------------------------------------------

      public void onRefresh()
      {
        // Get the field or return
        int row = getSelectedRow();
        if(row < 0)
          return;
        
        String className = classInfo.getClassName();
        String fieldName = (String)getValueAt(row, 1);
        // Rebuilds the index of the selected field, named by its class and field name.
        this.getContext().rebuildIndex(className, fieldName);        
      }
      
    }
    
  }
  
  //----------------------------------------------------------------------------

  private static class FieldTableModel
    extends AbstractTableModel
  {
    
    ClassMeta classInfo;
    
    FieldTableModel(ClassMeta classInfo)
    {
      this.classInfo = classInfo;
    }
    
    public int getRowCount()
    {
      // Always at least one row, so a class without own fields still shows its " No Fields" row.
      return Math.max(classInfo.getOwnFieldCount(), 1);
    }
    
    public int getColumnCount()
    {
      // Two columns, type then name, when there are own fields; otherwise one column for the
      // placeholder.
      return classInfo.getOwnFieldCount() > 0 ? 2 : 1;
    }

    public String getColumnName(int columnIndex)
    {
      // No header row is shown, because the tables are added straight to the detail panel rather
      // than into their own scroll panes.
      return null;
    }
    
    public Object getValueAt(int row, int column)
    {
      if(classInfo.getOwnFieldCount() > 0)
      {
        FieldInfo field = classInfo.getOwnField(row);
        switch(column)
        {
          case 0:
          {
            String typeName = getFieldTypeName(field);
            // Keeps the text after the last dot. "java.lang.String" has its last dot at 9 and
            // gives " String". "int" has none (-1) and gives " int". The leading space pads the
            // text like the class label.
            int index = typeName.lastIndexOf('.');
            return " " + typeName.substring(index + 1);
          }

          case 1:
            return field.getName();

          default:
            // The model never has more than two columns, so any other column is an internal error.
            throw Logger.newInternalException();
        }
      }
      else
      {
        // Every cell of the placeholder row gets this text; the leading space matches the padding
        // of the type column.
        return " No Fields";
      }
    }
    
    public boolean isCellEditable(int row, int column)
    {
      // Cells are read-only; renaming goes through FieldActions, and setValueAt below ignores any
      // value.
      return false;
    }
    
    public void setValueAt(Object value, int row, int column)
    {
    }

  }

  //----------------------------------------------------------------------------
  //## Utility
  
  private static String getFieldTypeName(FieldInfo field)
  {
    // Both the type column and the tooltip use this conversion, so they always show the same type.
    return FieldInfo.descriptorToClassName(field.getType());
  }
  
}
