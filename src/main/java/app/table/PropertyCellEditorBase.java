package app.table;

import java.awt.Component;
import java.util.Objects;

import javax.swing.AbstractCellEditor;
import javax.swing.CellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Edits a property cell with the cell editor of the definition that its row resolves to, or with a
 * text field when that definition has no table cell editor.
 */
public abstract class PropertyCellEditorBase extends AbstractCellEditor implements TableCellEditor, CellEditorListener {
	private static final long serialVersionUID = 1L;
	
	protected final PropertyHolderProvider dataset;
	
	private final JTextField textField = new JTextField();
	
	/**
	 * The definition's editor while it edits, else null.
	 */
	private TableCellEditor delegate;
	
	/**
	 * Most characters typed into a text editor; 0 or less means no limit.
	 */
	private int editorLimit;
	
	/**
	 * False while the editor's value is set, so only typing is limited.
	 */
	private boolean limiting;
	
	private final DocumentFilter limitFilter = new DocumentFilter() {
		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs)
				throws BadLocationException {
			replace(fb, offset, 0, text, attrs);
		}
		
		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			int room = editorLimit - (fb.getDocument().getLength() - length);
			if (limiting && editorLimit > 0 && text != null && text.length() > room) {
				text = text.substring(0, Math.max(room, 0));
			}
			super.replace(fb, offset, length, text, attrs);
		}
	};
	
	public PropertyCellEditorBase(PropertyHolderProvider dataset) {
		this.dataset = dataset;
		textField.addActionListener(event -> stopCellEditing());
	}
	
	public void setEditorLimit(int editorLimit) {
		this.editorLimit = editorLimit;
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		if (delegate != null) {
			delegate.removeCellEditorListener(this);
		}
		PropertyDefinition definition = resolveDefinition(getRowValue(table, row));
		CellEditor editor = definition != null ? definition.getCellEditor() : null;
		delegate = editor instanceof TableCellEditor ? (TableCellEditor) editor : null;
		
		limiting = false;
		Component component;
		if (delegate != null) {
			// The definition's editor ends the editing through this one.
			delegate.addCellEditorListener(this);
			component = delegate.getTableCellEditorComponent(table, value, isSelected, row, column);
		} else {
			textField.setText(Objects.toString(value, ""));
			component = textField;
		}
		if (editorLimit > 0 && component instanceof JTextComponent
				&& ((JTextComponent) component).getDocument() instanceof AbstractDocument) {
			((AbstractDocument) ((JTextComponent) component).getDocument()).setDocumentFilter(limitFilter);
		}
		limiting = true;
		return component;
	}
	
	@Override
	public Object getCellEditorValue() {
		return delegate != null ? delegate.getCellEditorValue() : textField.getText();
	}
	
	@Override
	public boolean stopCellEditing() {
		return delegate != null ? delegate.stopCellEditing() : super.stopCellEditing();
	}
	
	@Override
	public void cancelCellEditing() {
		if (delegate != null) {
			delegate.cancelCellEditing();
		} else {
			super.cancelCellEditing();
		}
	}
	
	@Override
	public void editingStopped(ChangeEvent e) {
		fireEditingStopped();
	}
	
	@Override
	public void editingCanceled(ChangeEvent e) {
		fireEditingCanceled();
	}
	
	/**
	 * Returns the value of the given view row whose property is edited.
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
