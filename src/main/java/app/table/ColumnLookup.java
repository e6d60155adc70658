package app.table;

/**
 * Finds a binder's label column.
 */
public interface ColumnLookup {
	
	ColumnSpec findLabelColumn();
	
	boolean accepts(ColumnSpec column);
}
