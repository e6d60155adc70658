package app.table;

import javax.swing.CellEditor;

/**
 * Describes one property: its identifier, how it is shown and how it is edited.
 */
public interface PropertyDefinition {
	
	Object getPropertyId();
	
	/**
	 * Returns the provider of the value's text, or null to show its string form.
	 */
	LabelProvider getLabelProvider();
	
	/**
	 * Returns the editor of the value, or null if the value is not edited. A table cell editor
	 * supplies the editing component.
	 */
	CellEditor getCellEditor();
}
