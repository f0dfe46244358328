/*
 * Shows a list of concepts as a titled, sortable four-column table of modified date, title, owner
 * name and type. setConcepts hands the list to the inner table model, which wraps each Concept in
 * an OrphanConceptNode row, and getSelectedItems maps selected table rows back to their Concepts.
 * Selection and mouse listeners go to the table rather than to this panel. The title pane runs an
 * optional Action when it is clicked.
 */
package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.ui.KSortableTable;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.LabelUI;
import javax.swing.table.AbstractTableModel;

public class OrphansView extends JPanel implements Scrollable {
  protected static final Icon flower = Resources.getInstance().getIconResource("flower19x19.png");

  private TitlePane titlePane;
  private JScrollPane scrollPane;
  private KSortableTable table;

  private OrphanViewTableModel model;

  /**
   * One list reused by every getSelectedItems call, so a list returned earlier changes on the next
   * call.
   */
  private List selectedItems;

  public OrphansView(String title, Icon icon) {
    setLayout(new BorderLayout());

    titlePane = new TitlePane(title, icon);
    add(titlePane, BorderLayout.NORTH);

    table = new KSortableTable();
    scrollPane = new JScrollPane(table,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR, 1));
    add(scrollPane, BorderLayout.CENTER);

    model = new OrphanViewTableModel();
    table.setModel(model);
    // Widths follow the column order of getColumnName (Date, Title, Owner, Type); with the
    // horizontal scrollbar off, they act as the share each column gets of the viewport width.
    table.getColumnModel().getColumn(0).setPreferredWidth(75);
    table.getColumnModel().getColumn(1).setPreferredWidth(175);
    table.getColumnModel().getColumn(2).setPreferredWidth(75);
    table.getColumnModel().getColumn(3).setPreferredWidth(40);

    selectedItems = new ArrayList();
  }

  /**
   * A null list is accepted and empties the table.
   */
  public void setConcepts(List concepts) {
    model.setModel(concepts);
  }

  public List getSelectedItems() {
    // Cleared first so the result holds only the current selection, never rows from a previous
    // call.
    selectedItems.clear();
    int[] rows = table.getSelectedRows();
    for (int i = 0; i < rows.length; i++) {
      // Each selected row index is looked up directly in the model's node list to recover its
      // Concept.
      OrphanConceptNode node = model.getNode(rows[i]);
      selectedItems.add(node.getConcept());
    }
    return selectedItems;
  }

  public void addListSelectionListener(ListSelectionListener listener) {
    table.getSelectionModel().addListSelectionListener(listener);
  }

  /**
   * Overrides the panel's own registration: listeners hear clicks on the table rows, not on this
   * panel or its title.
   */
  public void addMouseListener(MouseListener listener) {
    table.addMouseListener(listener);
  }

  public void setTitleAction(Action action) {
    titlePane.setAction(action);
  }

  public void setTitle(String title) {
    titlePane.setLabel(title);
  }

  public void setTitleIcon(Icon icon) {
    titlePane.setIcon(icon);
  }

  protected class OrphanViewTableModel extends AbstractTableModel {

    /**
     * Row i of the table is element i of this list.
     */
    private List nodes;

    public OrphanViewTableModel() {
      nodes = new ArrayList();
    }

    /**
     * Every element must be a Concept, or the cast throws.
     */
    public void setModel(List concepts) {
      int oldSize = nodes.size();
      nodes.clear();
      if (concepts != null) {
        int size = concepts.size();
        for (int i = 0; i < size; i++) {
          nodes.add(new OrphanConceptNode((Concept)concepts.get(i)));
        }
      }
      // Clearing and refilling the list fires a delete event for the old rows and an insert event
      // for the new ones, so the table never sees a stale row count. The delete range ends at
      // oldSize - 1, the last old index, which is inclusive in the event.
      if (oldSize > 0) {
        fireTableRowsDeleted(0, oldSize - 1);
      }
      if (nodes.size() > 0) {
        fireTableRowsInserted(0, nodes.size() - 1);
      }
    }

    public List getModel() {
      return nodes;
    }

    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return "Date";
        case 1:
          return "Title";
        case 2:
          return "Owner";
        case 3:
          return "Type";
      }
      return "";
    }

    public int getColumnCount() {
      return 4;
    }

    public int getRowCount() {
      return nodes.size();
    }

    public OrphanConceptNode getNode(int row) {
      // A row outside 0 to getRowCount() - 1 throws IndexOutOfBoundsException from the list.
      return (OrphanConceptNode)nodes.get(row);
    }

    public Object getValueAt(int row, int column) {
      OrphanConceptNode node = getNode(row);
      switch (column) {
        case 0:
          // The long timestamp is read as milliseconds by Date, and a new CustomDateFormat wrapper
          // is built on each call.
          return new CustomDateFormat(new Date(node.getModified()));
        case 1:
          return node.getTitle();
        case 2:
          return node.getOwnersName();
        case 3:
          return node.getTypeToString();
      }
      // Any column outside 0 to 3 shows as an empty string.
      return "";
    }
  }

  /**
   * Reads each value from its Concept on every call, so the table shows the concept's current
   * state when painted, not a copy taken in setModel.
   */
  static class OrphanConceptNode {
    private Concept concept;

    public OrphanConceptNode(Concept concept) {
      this.concept = concept;
    }
    public String getTitle() {
      return concept.getTitle();
    }
    public long getModified() {
      return concept.getModifiedDate();
    }
    public String getOwnersName() {
      return concept.getAcl().getOwner().getName();
    }
    public String getTypeToString() {
      return concept.typeToString();
    }

    public Concept getConcept() {
      return concept;
    }
  }

  //
  // Scrollable
  //
  public Dimension getPreferredScrollableViewportSize() {
    // The viewport's preferred size is the BorderLayout size of the title pane above the scroll
    // pane.
    Dimension size = getLayout().preferredLayoutSize(this);
    return new Dimension(size.width, size.height);
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 12;
  }

  /**
   * The panel is always sized to the viewport height, so vertical scrolling happens in the inner
   * scroll pane.
   */
  public boolean getScrollableTracksViewportHeight() {
    return true;
  }

  public boolean getScrollableTracksViewportWidth() {
    // Children are added in the constructor, so this is normally false and the panel keeps its
    // preferred width.
    return getComponentCount() == 0;
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    // Only a direction equal to SwingConstants.WEST gets -12; any other value gets 12.
    if (direction == SwingConstants.WEST) return -12;
    else return 12;
  }

  protected class TitlePane extends JPanel {
    private JLabel label;
    private Action titleAction;

    public TitlePane(String title, Icon icon) {
      setLayout(new BorderLayout());
      label = new JLabel(title, icon, JLabel.CENTER);
      add(label, BorderLayout.CENTER);
      label.setBackground(new Color(153, 153, 153));
      label.setForeground(Color.white);
      label.setUI((LabelUI)TitleLabelUI.createUI(label));
      label.setFont(new Font(label.getFont().getName(), Font.PLAIN, 10));
      label.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
      // The label fills the centre, so this listener handles most clicks; the action receives a
      // null event, so it must not read its ActionEvent.
      label.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          if (titleAction != null) {
            titleAction.actionPerformed(null);
          }
        }
      });

      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      // Swing delivers a click to the deepest component with a mouse listener, so this one only
      // sees clicks on the 5-pixel empty border around the label.
      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          if (titleAction != null) {
            titleAction.actionPerformed(null);
          }
        }
      });
    }

    public void setLabel(String label) {
      this.label.setText(label);
    }

    public void setIcon(Icon icon) {
      label.setIcon(icon);
    }

    public void setAction(Action action) {
      // Read at click time, so the action can be swapped at any point; null turns clicks off.
      titleAction = action;
    }
  }

}
