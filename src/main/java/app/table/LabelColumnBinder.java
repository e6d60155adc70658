/*
 * Binds columns like its parent binder but never sets up sorting, and can find its first label
 * column. Label columns produce text only, through a LabelProvider that may be supplied after the
 * column is created.
 */
package app.table;

import java.util.Objects;

import javax.swing.JTable;

import net.astah.jomt.jview.eE;

public class LabelColumnBinder extends TableColumnBinder implements ColumnLookup {
	
	public LabelColumnBinder(Iterable<ColumnSpec> columns) {
		super(columns);
	}
	
	/**
	 * Replaces the parent's sorter setup with an assertion, checked only when assertions are
	 * enabled, that no column has a sort key; the table's row sorter is left untouched.
	 */
	@Override
	protected void configureSorting(JTable table, ColumnContext context, PropertyHolderProvider dataset) {
		assert getColumns().stream().noneMatch(column -> column.getSortKey(context, 0) != null);
	}
	
	/**
	 * First LabelColumn in list order, or null when there is none.
	 */
	@Override
	public ColumnSpec findLabelColumn() {
		return columns.stream().filter(this::accepts).findFirst().orElse(null);
	}
	
	@Override
	public boolean accepts(ColumnSpec column) {
		return column instanceof LabelColumn;
	}
	
	public static LabelColumn newLabelColumn(String title) {
		return newLabelColumnWithProvider(title, null);
	}
	
	public static LabelColumn newLabelColumnWithProvider(String title, LabelProvider labelProvider) {
		return (LabelColumn) new LabelColumn(labelProvider).withValue(title);
	}
	
	public static class LabelColumn extends ColumnDefinition {
		
		protected LabelProvider labelProvider;
		
		protected LabelColumn(LabelProvider labelProvider) {
			this.labelProvider = labelProvider;
		}
		
		@Override
		public Class<?> getColumnClass(ColumnContext context) {
			return eE.class;
		}
		
		/**
		 * Cells of this column have text only; asking for the raw value always throws.
		 */
		@Override
		public Object readValue(PropertyHolderProvider dataset, Object element) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Throws NullPointerException while no provider is set, as after newLabelColumn(title).
		 */
		@Override
		public String readText(PropertyHolderProvider dataset, Object element) {
			Objects.requireNonNull(labelProvider, "labelProvider");
			return labelProvider.getText(element);
		}
		
		public LabelProvider getLabelProvider() {
			return labelProvider;
		}
		
		public LabelColumn withLabelProvider(LabelProvider labelProvider) {
			this.labelProvider = labelProvider;
			return this;
		}
		
	}
}
