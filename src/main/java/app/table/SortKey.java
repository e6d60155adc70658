package app.table;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

/**
 * Sort key with a priority. Keys sort by ascending priority value, so priority 0 comes first.
 */
public class SortKey extends RowSorter.SortKey implements Comparable<SortKey> {
	
	private final int priority;
	
	public SortKey(int column, SortOrder sortOrder, int priority) {
		super(column, sortOrder);
		this.priority = priority;
	}
	
	public int getPriority() {
		return priority;
	}
	
	@Override
	public int compareTo(SortKey other) {
		return Integer.compare(priority, other.priority);
	}
}
