package app.table;

import javax.swing.table.TableModel;

/**
 * Table model whose rows are elements.
 */
public interface RowIdentifiedTableModel extends TableModel {
	
	/**
	 * Returns the element at the given model row.
	 */
	Object identifierAt(int modelRow);
	
	/**
	 * Returns the model row of the element, or a negative number if it is not in the model.
	 */
	int rowOf(Object element);
}
