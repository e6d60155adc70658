package app.table;

/**
 * Column whose value can be written back to the row element.
 */
public interface ValueColumn extends ColumnSpec {
	
	void writeValue(PropertyHolderProvider dataset, Object element, Object value);
}
