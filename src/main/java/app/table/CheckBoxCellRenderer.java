/*
 * Draws boolean cells with one checkbox that is reused and reset for every cell.
 */
package app.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a Boolean cell value as a centred checkbox, ticked only for {@code Boolean.TRUE}.
 */
public class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {
	private static final long serialVersionUID = 1L;
	
	public CheckBoxCellRenderer() {
		setHorizontalAlignment(CENTER);
		// Opaque, so the background set for each cell is painted.
		setOpaque(true);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Null and any value that is not a Boolean draw unticked.
		setSelected(Boolean.TRUE.equals(value));
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}
}
