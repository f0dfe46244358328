/*
 * Table model of typed entries with the columns Type, Name and Value / OID. The value cell becomes
 * editable and gets its editor only once a type is chosen, and changing the type re-runs the old
 * value through the new type's editor. resolveValue turns a row into the value to pass on: a Long
 * under any non-long type is looked up as an object id, and strings are encoded through
 * AppContext.
 */
package com.fenvedex;

import javax.jdo.PersistenceManager;
import javax.swing.table.TableCellEditor;

public class ValueTableModel extends ClausePanel {

  static Class objectClass;

  public ValueTableModel(QueryPanel panel) {
    super(panel);
  }

  protected int getColumnCount() {
    return 3;
  }

  protected String getColumnName(int column) {
    switch (column) {
    case 0:
      return "Type";
    case 1:
      return "Name";
    case 2:
      return "Value / OID";
    }
    throw Logger.newInternalException();
  }

  /**
   * A blank or whitespace-only type keeps the value cell read-only.
   */
  protected boolean isCellEditable(int row, int column) {
    if (column == 2) {
      Object[] r = (Object[])rows.get(row);
      Object type = r[0];
      return type != null && type.toString().trim().length() > 0;
    }
    return super.isCellEditable(row, column);
  }

  protected CellEditor getEditor(int row, int column) {
    if (column == 2) {
      Object[] r = (Object[])rows.get(row);
      Object type = r[0];
      if (type != null)
        return CellEditor.getEditor(type.toString());
      else
        return null;
    }
    return super.getEditor(row, column);
  }

  protected boolean isTypeColumn(int column) {
    return column == 0;
  }

  protected Object[] getColumnChoices(int column) {
    if (column == 0)
      return panel.getTypeNames();
    else
      return super.getColumnChoices(column);
  }

  /**
   * Only a NumberCellEditor is given the old value to convert; any other editor yields whatever
   * value it already holds, and a null value stays null.
   */
  protected void commitEdit(int row, int column) {
    if (column == 0) {
      // convert the existing value through the editor of the new type:
      Object[] r = (Object[])rows.get(row);
      TableCellEditor oce = getEditor(row, 2);
      if (r[2] != null) {
        if (oce instanceof NumberCellEditor) {
          ((NumberCellEditor)oce).setValue(r[2]);
        }
        r[2] = oce.getCellEditorValue();
      }
      tableModel.fireTableCellUpdated(row, 2);
    }
  }

  /**
   * Example: a row typed 'Person' holding the Long 42 fetches, with validation on, the object
   * whose id string is '42', while a row typed 'long' returns the Long as it is.
   */
  protected Object resolveValue(Object[] r) {
    Object value = r[2];
    if (value instanceof Long) {
      String type = r[0].toString();
      if (!"long".equals(type) && !"Long".equals(type) && !"java.lang.Long".equals(type)) {
        PersistenceManager pm = ExplorerWindow.instance.getDatabase().getPersistenceManager();
        value = pm.getObjectById(pm.newObjectIdInstance(
            objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass,
            r[2].toString()), true);
      }
    }
    if (value instanceof String) {
      return AppContext.getInstance().encodeString((String)value);
    }
    else {
      return value;
    }
  }

  protected MemberDescriptor createProperty(Object[] r) {
    return new MemberDescriptor(r[0].toString(), r[1].toString(), false);
  }

  public String[] getNames() {
    return getColumn(0);
  }

  public String[] getValues() {
    return getColumn(1);
  }

  /**
   * Covers every row except the last, so the result has rows.size() - 1 entries.
   */
  private String[] getColumn(int col) {
    String[] column = new String[rows.size() - 1];
    for (int i = column.length; i-- > 0;) {
      Object obj = ((Object[])rows.get(i))[col];
      column[i] = (obj != null) ? obj.toString() : null;
    }
    return column;
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError; used to load Object.class once into
   * objectClass.
   */
  static Class loadClass(String name_) {
    try {
      return Class.forName(name_);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
