/*
 * A JTable that wraps each model passed to setModel in a TableSorter and translates view row
 * indexes back to model rows through that sorter. Selection works on whole rows, and the
 * conversion helpers return -1 for rows outside the table.
 */
package com.caltavel.ui;

import com.caltavel.ui.table.TableSorter;

import java.awt.Point;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class KSortableTable extends JTable {
  protected TableSorter tableSorter;

  public KSortableTable() {
    super();

    setCellSelectionEnabled( false );
    setRowSelectionAllowed( true );
  }

  public KSortableTable( TableModel dm ) {
    this();

    setModel( dm );
  }

  public KSortableTable( TableModel dm, JTableHeader header ) {
    this( dm );

    // Set the header on the sorter explicitly
    tableSorter.setTableHeader( header );
    // Set the table header properly
    setTableHeader( header );
  }

  public TableSorter getTableSorter() {
    return tableSorter;
  }

  public void setModel( TableModel dm ) {
    // Each call builds a new sorter, so tableSorter wraps the most recently set model.
    super.setModel( addModelSorter( dm ) );
  }

  public TableModel getTableModel() {
    return tableSorter.getTableModel();
  }

  public int[] convertSelectedRowsToModel( int[] indices ) {
    // Converts in place, so the caller's own array is changed and then returned.
    for( int i = 0; i < indices.length; i++ ) {
      indices[ i ] = convertSelectedRowToModel( indices[ i ] );
    }

    return indices;
  }

  public int convertSelectedRowToModel( int index ) {
    if( (index < 0) || (index >= getRowCount()) )
      return -1;
    else
      return tableSorter.modelIndex( index );
  }

  public int[] getSelectedRowsToModel() {
    return convertSelectedRowsToModel( super.getSelectedRows() );
  }

  /**
   * getSelectedRow gives -1 when nothing is selected, which falls into the out-of-range case and
   * yields -1.
   */
  public int getSelectedRowToModel() {
    return convertSelectedRowToModel( super.getSelectedRow() );
  }

  public int rowAtPointToModel( java.awt.Point point ) {
    return convertSelectedRowToModel( super.rowAtPoint( point ) );
  }

  protected TableSorter addModelSorter( TableModel model ) {
    tableSorter = new TableSorter( model );
    // Attaches the table's own header only when the sorter has none yet.
    if( tableSorter.getTableHeader() == null ) {
      tableSorter.setTableHeader( getTableHeader() );
    }
    return tableSorter;
  }
}
