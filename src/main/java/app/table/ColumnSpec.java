package app.table;

import javax.swing.DefaultRowSorter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Definition of one table column: how it is set up and sorted, and how a row element is read.
 */
public interface ColumnSpec {
	
	void applyTo(TableColumn column, ColumnContext context, PropertyHolderProvider dataset);
	
	void applySorting(DefaultRowSorter<TableModel, Object> rowSorter, ColumnContext context,
			PropertyHolderProvider dataset, int column);
	
	Object getHeaderValue(ColumnContext context);
	
	Class<?> getColumnClass(ColumnContext context);
	
	/**
	 * Returns the sort key for the column at the given position, or null if the column is not sorted.
	 */
	SortKey getSortKey(ColumnContext context, int column);
	
	Object readValue(PropertyHolderProvider dataset, Object element);
	
	String readText(PropertyHolderProvider dataset, Object element);
}
