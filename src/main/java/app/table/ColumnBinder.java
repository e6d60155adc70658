package app.table;

import java.util.List;

import javax.swing.JTable;

/**
 * Binds column definitions to a table.
 */
public interface ColumnBinder {
	
	void configure(JTable table, ColumnContext context, PropertyHolderProvider dataset);
	
	List<ColumnSpec> getColumns();
}
