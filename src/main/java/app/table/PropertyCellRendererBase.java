package app.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a property cell through the label provider of the definition that its row resolves to.
 */
public abstract class PropertyCellRendererBase extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	
	protected final PropertyHolderProvider dataset;
	
	private boolean editableForRow;
	private boolean editableColumn;
	
	public PropertyCellRendererBase(PropertyHolderProvider dataset) {
		this.dataset = dataset;
	}
	
	public void setEditableForRow(boolean editableForRow) {
		this.editableForRow = editableForRow;
	}
	
	public void setEditableColumn(boolean editableColumn) {
		this.editableColumn = editableColumn;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		return getRendererComponent(table, getRowValue(table, row), value, isSelected, hasFocus, row, column);
	}
	
	public Component getRendererComponent(JTable table, Object rowValue, Object cellValue, boolean isSelected,
			boolean isFocused, int row, int column) {
		PropertyDefinition definition = resolveDefinition(rowValue);
		LabelProvider labelProvider = definition != null ? definition.getLabelProvider() : null;
		Object text = labelProvider != null ? labelProvider.getText(cellValue) : cellValue;
		super.getTableCellRendererComponent(table, text, isSelected, isFocused, row, column);
		// A cell that neither its column nor its row lets edit is drawn disabled.
		setEnabled(editableColumn || editableForRow);
		return this;
	}
	
	/**
	 * Returns the value of the given view row whose property is drawn.
	 */
	protected abstract Object getRowValue(JTable table, int viewRow);
	
	/**
	 * Returns the definition of the row value's property, or null if it has none.
	 */
	protected abstract PropertyDefinition resolveDefinition(Object rowValue);
	
	protected PropertyHolder findPropertyHolder(Object rowValue) {
		return dataset.findHolder(rowValue);
	}
}
