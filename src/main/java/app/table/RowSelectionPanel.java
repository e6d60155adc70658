/*
 * Declares the contract of a Swing panel for row selection: subclasses supply reset, update,
 * refresh, the count, the index and per-row selection.
 */
package app.table;

import javax.swing.JPanel;

public abstract class RowSelectionPanel extends JPanel{
	private static final long serialVersionUID = 6766224703385568486L;
	
	public abstract void reset();
	public abstract int getCount();
	public abstract void update();
	public abstract void setRowSelected(int row, boolean isSelected);
	public abstract int getIndex();
	public abstract void refresh();
}
