/*
 * Turns an ordered list of column specs into the columns and row sorter of a JTable. configure
 * first hands the table to selection columns, then matches specs to the column model by position,
 * reusing, adding or removing TableColumns, and finally builds sort state from the specs' sort
 * keys. Each ColumnDefinition writes its header, renderer, editor and any width settings it was
 * given into a TableColumn, and stores itself as that column's identifier. Property columns read,
 * write and compare values by mapping a row element to an owner, resolving its PropertyHolder from
 * the dataset and looking up a PropertyDefinition; renderers and editors recover the element from
 * the model's row identifier.
 */
package app.table;

import com.google.common.collect.Iterables;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultRowSorter;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.astah.jomt.jview.eu;

/**
 * Builds table columns from column definitions.
 */
public class TableColumnBinder implements ColumnBinder {
	
	/**
	 * Specs in column order: the spec at index i configures the column at position i of the column
	 * model. Filled once by the constructor; subclasses read it directly.
	 */
	protected final List<ColumnSpec> columns = new ArrayList<>();
	
	/**
	 * Created by the first configureSorting call that meets a sort key and kept for later calls;
	 * null until then unless set through setRowSorter.
	 */
	protected SortableRowSorter<TableModel> rowSorter;
	
	/**
	 * Copies the given specs into this binder's own list, keeping their order.
	 */
	public TableColumnBinder(Iterable<ColumnSpec> columns) {
		Iterables.addAll(this.columns, columns);
	}
	
	/**
	 * The column model is fitted before sorting is built; both steps walk the same spec list by
	 * index.
	 */
	@Override
	public void configure(JTable table, ColumnContext context, PropertyHolderProvider dataset) {
		// selection columns need the table to read and change the row selection
		for (ColumnSpec column : columns) {
			if (column instanceof SelectionColumn) {
				((SelectionColumn) column).withTable(table);
			}
		}
		
		configureColumns(table.getColumnModel(), context, dataset);
		configureSorting(table, context, dataset);
	}
	
	/**
	 * Fits the column model to the spec list in three passes. Example with 3 specs: if the model
	 * has 5 columns, columns 0 to 2 are reconfigured and columns 4 then 3 are removed; if it has 1
	 * column, column 0 is reconfigured and new columns with model indexes 1 and 2 are created and
	 * appended.
	 */
	protected void configureColumns(TableColumnModel columnModel, ColumnContext context,
			PropertyHolderProvider dataset) {
		ListIterator<ColumnSpec> ci = columns.listIterator();
		
		// nextIndex is read before next() so the spec's list index and the column position stay in
		// step; reused columns keep whatever model index they already had.
		while (ci.hasNext() && ci.nextIndex() < columnModel.getColumnCount()) {
			TableColumn column = columnModel.getColumn(ci.nextIndex());
			ColumnSpec spec = ci.next();
			configureColumn(spec, column, context, dataset);
		}
		
		// Specs beyond the current column count get a new TableColumn whose model index is the
		// spec's list index; it is configured before being added to the model.
		while (ci.hasNext()) {
			TableColumn column = new TableColumn(ci.nextIndex());
			ColumnSpec spec = ci.next();
			configureColumn(spec, column, context, dataset);
			columnModel.addColumn(column);
		}
		
		// After the passes nextIndex equals the spec count, so surplus columns are removed from
		// the end until the counts match; with no specs every column is removed.
		while (columnModel.getColumnCount() > ci.nextIndex()) {
			columnModel.removeColumn(columnModel.getColumn(columnModel.getColumnCount() - 1));
		}
	}
	
	/**
	 * Hook for subclasses; by default the spec writes itself into the column.
	 */
	protected void configureColumn(ColumnSpec spec, final TableColumn column, ColumnContext context,
			PropertyHolderProvider dataset) {
		spec.applyTo(column, context, dataset);
	}
	
	/**
	 * The sorter is created and the model wrapped only when the first sort key is met, so a spec
	 * list without keys leaves the table with no row sorter. Example with keys on columns 1 and 2
	 * only: column 0 is passed over, column 1 wraps the model and then marks column 0 unsortable,
	 * and columns 1 and 2 get their sorting applied.
	 */
	protected void configureSorting(JTable table, ColumnContext context, PropertyHolderProvider dataset) {
		List<SortKey> sortKeys = null;
		int columnCount = columns.size();
		
		for (int i = 0; i < columnCount; i++) {
			ColumnSpec column = columns.get(i);
			SortKey key = column.getSortKey(context, i);
			if (key != null) {
				// A sorter kept from an earlier configure call is reused instead of replaced.
				if (rowSorter == null) {
					rowSorter = createRowSorter();
				}
				if (sortKeys == null) {
					// setSortable checks the column index against the wrapped model, so keyless
					// columns seen before this one can only be marked once the model is wrapped
					// here.
					rowSorter.wrapModel(table.getModel());
					for (int ii = 0; ii < i; ii++) {
						rowSorter.setSortable(ii, false);
					}
					sortKeys = new ArrayList<>(columnCount);
				}
				
				column.applySorting(rowSorter, context, dataset, i);
				sortKeys.add(key);
			} else if (rowSorter != null) {
				rowSorter.setSortable(i, false);
			}
		}
		
		if (sortKeys != null) {
			// Keys are put in SortKey's own order before being handed over, since the sorter
			// treats the first key in the list as the primary one.
			Collections.sort(sortKeys);
			rowSorter.setSortKeys(sortKeys);
			table.setRowSorter(rowSorter);
		} else {
			// No spec asked for sorting, so any sorter set earlier is removed from the table.
			table.setRowSorter(null);
		}
	}
	
	/**
	 * Factory hook so subclasses can supply another sorter; called only while the rowSorter field
	 * is null.
	 */
	protected <M extends TableModel> SortableRowSorter<M> createRowSorter() {
		return new SortableRowSorter<>();
	}
	
	/**
	 * The column argument is a position in the table's column model, not a model index. Since
	 * applyTo stores the spec as identifier, passing a definition type returns the spec for that
	 * column; any other identifier type gives null.
	 */
	protected <T> T getColumnValue(JTable table, int column, Class<T> type) {
		TableColumn c = table.getColumnModel().getColumn(column);
		Object id = c.getIdentifier();
		return type.isInstance(id) ? type.cast(id) : null;
	}
	
	/**
	 * Read-only view over the live list, not a copy.
	 */
	@Override
	public List<ColumnSpec> getColumns() {
		return Collections.unmodifiableList(columns);
	}
	
	public SortableRowSorter<TableModel> getRowSorter() {
		return rowSorter;
	}
	
	/**
	 * A sorter set here is used by the next configureSorting call instead of a new one.
	 */
	public void setRowSorter(SortableRowSorter<TableModel> rowSorter) {
		this.rowSorter = rowSorter;
	}
	
	/**
	 * Text column whose label provider is a ToStringLabelProvider.
	 */
	public static TextColumn newTextColumn(String title) {
		return (TextColumn) new TextColumn(new ToStringLabelProvider()).withValue(title);
	}
	
	/**
	 * Unlike LabelColumnBinder.newLabelColumn, this returns a TextColumn and rejects a null
	 * provider.
	 */
	public static TextColumn newLabelColumn(String title, LabelProvider labelProvider) {
		return (TextColumn) new TextColumn(labelProvider).withValue(title);
	}
	
	public static PropertyIdColumn newPropertyColumn(String title, Object propertyId) {
		return (PropertyIdColumn) new PropertyIdColumn(propertyId).withValue(title);
	}
	
	/**
	 * The whole collection serves as the property identifier passed to the definition lookup; it
	 * must not be null.
	 */
	public static PropertyIdColumn newCollectionColumn(String name, Collection<Object> columns) {
		return (PropertyIdColumn) new PropertyIdColumn(columns).withValue(name);
	}
	
	public static BooleanPropertyColumn newBooleanColumn(String title, Object propertyId) {
		return (BooleanPropertyColumn) new BooleanPropertyColumn(propertyId).withValue(title);
	}
	
	public static ItemPropertyColumn newItemColumn(String title) {
		return (ItemPropertyColumn) new ItemPropertyColumn().withValue(title);
	}
	
	/**
	 * The key may be null; it is passed as is to the holder's definition lookup.
	 */
	public static KeyedPropertyColumn newKeyedColumn(String title, Object key) {
		return (KeyedPropertyColumn) new KeyedPropertyColumn(key).withValue(title);
	}
	
	public static SelectionColumn newSelectionColumn(String title) {
		return (SelectionColumn) new SelectionColumn().withValue(title);
	}
	
	/**
	 * {@link RowSorter} dedicated to look up row objects from the {@link TableModel}.
	 * 
	 */
	protected static class SortableRowSorter<M extends TableModel> extends DefaultRowSorter<M, Object> {
		
		/**
		 * Must be called before the sorter is used: it makes the given table model the sorter's
		 * source of rows, values and identifiers.
		 */
		public void wrapModel(M model) {
			setModelWrapper(new ModelRowWrapper<>(model));
		}
		
		/**
		 * A comparator set for the column wins. Otherwise the model's column class picks one:
		 * String uses the default locale Collator, other Comparable types use natural order, and
		 * anything else falls back to the Collator, which then sees the strings produced because
		 * useToString returns true.
		 */
		@Override
		public Comparator<?> getComparator(int column) {
			Comparator<?> comparator = super.getComparator(column);
			if (comparator != null) {
				return comparator;
			}
			
			Class<?> columnClass = getModel().getColumnClass(column);
			if (columnClass == String.class) {
				return Collator.getInstance();
			} else if (Comparable.class.isAssignableFrom(columnClass)) {
				return Comparator.naturalOrder();
			}
			return Collator.getInstance();
		}
		
		/**
		 * Mirrors getComparator: only when no comparator is set and the column class is neither
		 * String nor Comparable are values turned into strings before comparing, so the Collator
		 * fallback only ever receives strings.
		 */
		@Override
		protected boolean useToString(int column) {
			if (super.getComparator(column) != null) {
				return false;
			}
			
			Class<?> columnClass = getModel().getColumnClass(column);
			if (columnClass == String.class) {
				return false;
			} else if (Comparable.class.isAssignableFrom(columnClass)) {
				return false;
			}
			return true;
		}
		
		/**
		 * Adapts a table model to DefaultRowSorter, mostly delegating straight to it.
		 */
		protected static class ModelRowWrapper<M extends TableModel> extends ModelWrapper {
			private final M tableModel;
			
			public ModelRowWrapper(M tableModel) {
				this.tableModel = Objects.requireNonNull(tableModel, "tableModel");
			}
			
			public M getTableModel() {
				return tableModel;
			}
			
			@Override
			public int getColumnCount() {
				return tableModel.getColumnCount();
			}
			
			@Override
			public int getRowCount() {
				return tableModel.getRowCount();
			}
			
			@Override
			public Object getValueAt(int row, int column) {
				return tableModel.getValueAt(row, column);
			}
			
			/**
			 * Models of type eu provide the sort string through their own a(row, column); other
			 * models fall back to the default string conversion of the cell value.
			 */
			@Override
			public String getStringValueAt(int row, int column) {
				if (tableModel instanceof eu) {
					return ((eu) tableModel).a(row, column);
				}
				
				return super.getStringValueAt(row, column);
			}
			
			/**
			 * The identifier is what row entries expose to row filters: the model's row object for
			 * a RowIdentifiedTableModel, otherwise the boxed row index.
			 */
			@Override
			public Object getIdentifier(int row) {
				if (tableModel instanceof RowIdentifiedTableModel) {
					return ((RowIdentifiedTableModel) tableModel).identifierAt(row);
				}
				return row; // no assumptions about object type
			}
			
			/**
			 * Returns the wrapped table model, which DefaultRowSorter.getModel hands back to
			 * callers such as the comparator lookup above.
			 */
			@Override
			public Object getModel() {
				return getTableModel();
			}
		}
		
	}
	
	/**
	 * Abstract superclass for column definitions, defining common properties and operations.
	 * 
	 */
	public abstract static class ColumnDefinition implements ColumnSpec {
		/**
		 * Bits of overrideMask, one per layout setter; a set bit means applyTo copies that value
		 * onto the TableColumn.
		 */
		private static final int FLAG_WIDTH = 0b1;
		private static final int FLAG_PREFERRED_WIDTH = 0b10;
		private static final int FLAG_MIN_WIDTH = 0b100;
		private static final int FLAG_MAX_WIDTH = 0b1000;
		private static final int FLAG_RESIZABLE = 0b10000;
		
		// properties
		protected Object value;
		/**
		 * Never null: withColumnClass rejects null.
		 */
		protected Class<?> columnClass = Object.class;
		protected boolean multiline;
		
		/**
		 * Null means no sort key, and the column is left unsortable.
		 */
		protected SortOrder sortOrder;
		/**
		 * Passed into the SortKey; defaults to 0.
		 */
		protected int sortPriority;
		protected Comparator<?> comparator;
		
		protected int width;
		protected int preferredWidth;
		protected int minWidth;
		protected int maxWidth;
		protected boolean resizable;
		/**
		 * Handed to a PropertyCellEditor only when greater than zero; 0 or less is not passed on.
		 */
		protected int editorLimit;
		
		/**
		 * Records which of width, preferred, min and max width and resizable were set, so unset
		 * ones keep the TableColumn defaults. Example: withMinWidth(40) sets only 0b100, so
		 * applyTo calls setMinWidth(40) and nothing else.
		 */
		private int overrideMask; // internal
		
		/**
		 * Called for both reused and new columns. Storing this spec as the identifier lets
		 * getColumnValue find it again; renderers and editors are replaced only when a factory
		 * returns one, so the base class keeps the table's defaults.
		 */
		@Override
		public void applyTo(final TableColumn column, ColumnContext context, final PropertyHolderProvider dataset) {
			column.setIdentifier(this);
			column.setHeaderValue(getHeaderValue(context));
			TableCellRenderer headerRenderer = createHeaderRenderer(dataset);
			if (headerRenderer != null) {
				column.setHeaderRenderer(headerRenderer);
			}
			
			TableCellRenderer cellRenderer = createCellRenderer(dataset);
			if (cellRenderer != null) {
				column.setCellRenderer(cellRenderer);
			}
			
			TableCellEditor cellEditor = createCellEditor(dataset);
			if (cellEditor != null) {
				column.setCellEditor(cellEditor);
				if (cellEditor instanceof PropertyCellEditor && editorLimit > 0) {
					((PropertyCellEditor) cellEditor).setEditorLimit(editorLimit);
				}
			}
			
			// Width is set before min and max, and TableColumn clamps width to the bounds current
			// at each call. Example: withWidth(20) with withMinWidth(40) sets width 20 first, then
			// setMinWidth(40) raises it to 40.
			if ((overrideMask & FLAG_WIDTH) != 0) {
				column.setWidth(getWidth());
			}
			if ((overrideMask & FLAG_PREFERRED_WIDTH) != 0) {
				column.setPreferredWidth(getPreferredWidth());
			}
			if ((overrideMask & FLAG_MIN_WIDTH) != 0) {
				column.setMinWidth(getMinWidth());
			}
			if ((overrideMask & FLAG_MAX_WIDTH) != 0) {
				column.setMaxWidth(getMaxWidth());
			}
			if ((overrideMask & FLAG_RESIZABLE) != 0) {
				column.setResizable(isResizable());
			}
		}
		
		/**
		 * The column is made sortable even without a comparator; the sorter then picks one from
		 * the column class.
		 */
		@Override
		public void applySorting(DefaultRowSorter<TableModel, Object> rowSorter, ColumnContext context,
				PropertyHolderProvider dataset, int column) {
			rowSorter.setSortable(column, true);
			Comparator<?> comparator = buildComparator(context, dataset);
			if (comparator != null) {
				rowSorter.setComparator(column, comparator);
			}
		}
		
		@Override
		public Object getHeaderValue(ColumnContext context) {
			return getValue();
		}
		
		@Override
		public Class<?> getColumnClass(ColumnContext context) {
			return columnClass;
		}
		
		/**
		 * The key carries the index passed in by the caller together with this column's order and
		 * priority; no order means no key.
		 */
		@Override
		public SortKey getSortKey(ColumnContext context, int column) {
			if (sortOrder != null) {
				return new SortKey(column, sortOrder, sortPriority);
			} else {
				return null;
			}
		}
		
		/**
		 * Returns the stored comparator as is; sorting uses buildComparator instead, which by
		 * default returns the same field.
		 */
		public Comparator<?> getComparator(ColumnContext context) {
			return comparator;
		}
		
		/**
		 * Returns table column (header) value.
		 * 
		 * @return column value
		 */
		public Object getValue() {
			return value;
		}
		
		/**
		 * Sets table column (header) value.
		 * 
		 * @param columnValue column value
		 * @return this instance, for method chaining
		 */
		public ColumnDefinition withValue(Object columnValue) {
			this.value = columnValue;
			return this;
		}
		
		/**
		 * Returns overall data type of column cell value.
		 * 
		 * @return column data type
		 */
		public Class<?> getColumnType() {
			return columnClass;
		}
		
		/**
		 * Sets overall data type of column cell value.
		 * 
		 * @param columnClass column data type
		 * @return this instance, for method chaining
		 */
		public ColumnDefinition withColumnClass(Class<?> columnClass) {
			this.columnClass = Objects.requireNonNull(columnClass, "columnClass");
			return this;
		}
		
		/**
		 * Read by TextColumn's renderer and by PropertyColumn.isEditableFor.
		 */
		public boolean isMultiline() {
			return multiline;
		}
		
		public ColumnDefinition withMultiline(boolean multiline) {
			this.multiline = multiline;
			return this;
		}
		
		/**
		 * Returns sort order for table sorter.
		 * 
		 * @return sort order
		 */
		public SortOrder getSortOrder() {
			return sortOrder;
		}
		
		/**
		 * States the sort order for this column.
		 * 
		 * @param order column sort order
		 * @return this instance, for method chaining
		 * @throws NullPointerException if {@code order} is {@code null}
		 */
		public ColumnDefinition withSortOrder(SortOrder order) {
			this.sortOrder = Objects.requireNonNull(order, "sortOrder");
			return this;
		}
		
		/**
		 * Returns sort priority for multi-column sorting.
		 * 
		 * @return sort priority value
		 */
		public int getSortPriority() {
			return sortPriority;
		}
		
		/**
		 * States the sort priority for multi-column sorting.
		 * 
		 * @param priority sort priority
		 * @return this instance, for method chaining
		 */
		public ColumnDefinition withSortPriority(int priority) {
			this.sortPriority = priority;
			return this;
		}
		
		/**
		 * Returns comparator for table sorter.
		 * 
		 * @param provider data set for which comparator is needed
		 * @return column-specific comparator
		 */
		public Comparator<?> buildComparator(ColumnContext context, PropertyHolderProvider provider) {
			return comparator;
		}
		
		/**
		 * States a comparator to use for ordering table rows.
		 * 
		 * @param comparator column-specific {@link Comparator} to use for sorting
		 * @return this instance, for method chaining
		 */
		public ColumnDefinition withComparator(Comparator<?> comparator) {
			this.comparator = comparator;
			return this;
		}
		
		/**
		 * Returns column width.
		 * 
		 * @return column width
		 */
		public int getWidth() {
			return width;
		}
		
		/**
		 * States the column width.
		 * 
		 * @param width width to set for column
		 * @return this instance, for method chaining
		 */
		public ColumnDefinition withWidth(int width) {
			this.width = width;
			overrideMask |= FLAG_WIDTH;
			return this;
		}
		
		/**
		 * Returns column min width.
		 * 
		 * @return min column width
		 */
		public int getMinWidth() {
			return minWidth;
		}
		
		/**
		 * States the min column width.
		 * 
		 * @param minWidth minimum width to set for column
		 * @return this instance, for method chaining
		 */
		public ColumnDefinition withMinWidth(int minWidth) {
			this.minWidth = minWidth;
			overrideMask |= FLAG_MIN_WIDTH;
			return this;
		}
		
		/**
		 * Returns column preferred width.
		 * 
		 * @return preferred column width
		 */
		public int getPreferredWidth() {
			return preferredWidth;
		}
		
		/**
		 * States the preferred column width.
		 * 
		 * @param preferredWidth preferred width to set for column
		 * @return this instance, for method chaining
		 */
		public ColumnDefinition withPreferredWidth(int preferredWidth) {
			this.preferredWidth = preferredWidth;
			overrideMask |= FLAG_PREFERRED_WIDTH;
			return this;
		}
		
		/**
		 * Returns column max width.
		 * 
		 * @return max column width
		 */
		public int getMaxWidth() {
			return maxWidth;
		}
		
		/**
		 * States the max column width.
		 * 
		 * @param maxWidth maximum width to set for column
		 * @return this instance, for method chaining
		 */
		public ColumnDefinition withMaxWidth(int maxWidth) {
			this.maxWidth = maxWidth;
			overrideMask |= FLAG_MAX_WIDTH;
			return this;
		}
		
		/**
		 * Returns whether column is resizable.
		 * 
		 * @return column resize flag value
		 */
		public boolean isResizable() {
			return resizable;
		}
		
		/**
		 * States the column resize flag.
		 * 
		 * @param resizable column may be resized
		 * @return this instance, for method chaining
		 */
		public ColumnDefinition withResizable(boolean resizable) {
			this.resizable = resizable;
			overrideMask |= FLAG_RESIZABLE;
			return this;
		}
		
		public int getEditorLimit() {
			return editorLimit;
		}
		
		/**
		 * States the editor limit handed to the column's property cell editor, if positive.
		 * 
		 * @param limit editor limit
		 * @return this column definition
		 */
		public ColumnDefinition withEditorLimit(int limit) {
			this.editorLimit = limit;
			return this;
		}
		
		/**
		 * Factories return null here, telling applyTo to keep the table's renderer or editor;
		 * subclasses override them.
		 */
		protected TableCellRenderer createHeaderRenderer(PropertyHolderProvider dataset) {
			return null;
		}
		
		protected TableCellRenderer createCellRenderer(PropertyHolderProvider dataset) {
			return null;
		}
		
		protected TableCellEditor createCellEditor(PropertyHolderProvider dataset) {
			return null;
		}
		
	}
	
	/**
	 * Column definition with value mapper and label provider.
	 * 
	 */
	public static class TextColumn extends ColumnDefinition {
		
		/**
		 * Never null: the constructor and withLabelProvider both reject null.
		 */
		protected LabelProvider labelProvider;
		
		/**
		 * Turns the row element into the value that is shown; identity by default, so the element
		 * itself is labelled.
		 */
		protected Function<Object, Object> valueMapper = Function.identity();
		
		protected TextColumn(LabelProvider labelProvider) {
			this.labelProvider = Objects.requireNonNull(labelProvider, "labelProvider");
		}
		
		@Override
		public Object readValue(PropertyHolderProvider dataset, Object element) {
			return mapValue(element);
		}
		
		/**
		 * The label is computed from the mapped value, not from the raw element.
		 */
		@Override
		public String readText(PropertyHolderProvider dataset, Object element) {
			Object value = mapValue(element);
			return labelProvider.getText(value);
		}
		
		public LabelProvider getLabelProvider() {
			return labelProvider;
		}
		
		public TextColumn withLabelProvider(LabelProvider labelProvider) {
			this.labelProvider = Objects.requireNonNull(labelProvider, "labelProvider");
			return this;
		}
		
		public Function<Object, Object> getValueMapper() {
			return valueMapper;
		}
		
		public TextColumn withValueMapper(Function<Object, Object> valueMapper) {
			this.valueMapper = Objects.requireNonNull(valueMapper, "valueMapper");
			return this;
		}
		
		/**
		 * Wraps the mapper so elements of any other type, and null, map to null instead of failing
		 * on the cast. Example: withTypedMapper(String.class, String::length) maps "abc" to 3 and
		 * an Integer to null.
		 */
		public <T> TextColumn withTypedMapper(Class<T> valueType, Function<T, Object> valueMapper) {
			Objects.requireNonNull(valueMapper, "valueMapper");
			return withValueMapper(value -> {
				return valueType.isInstance(value) ? valueMapper.apply(valueType.cast(value)) : null;
			});
		}
		
		protected Object mapValue(Object element) {
			return valueMapper.apply(element);
		}
		
		/**
		 * The renderer is built from the provider and multiline flag current when applyTo runs;
		 * later changes take effect only after another configure.
		 */
		@Override
		protected TableCellRenderer createCellRenderer(PropertyHolderProvider dataset) {
			LabelCellRenderer renderer = new LabelCellRenderer(labelProvider);
			renderer.setMultiline(isMultiline());
			return renderer;
		}
		
	}
	
	/**
	 * A check box column whose value is the table's row selection rather than data of the row
	 * element; configure gives it the table.
	 */
	public static class SelectionColumn extends ColumnDefinition implements ValueColumn {
		
		/**
		 * Null until withTable; reads then return null and writes throw.
		 */
		protected JTable table;
		
		public SelectionColumn() {
		}
		
		public JTable getTable() {
			return table;
		}
		
		public SelectionColumn withTable(JTable table) {
			this.table = table;
			return this;
		}
		
		@Override
		protected TableCellRenderer createCellRenderer(PropertyHolderProvider dataset) {
			return new CheckBoxCellRenderer();
		}
		
		/**
		 * A fresh centred check box editor for each applyTo call.
		 */
		@Override
		protected TableCellEditor createCellEditor(PropertyHolderProvider dataset) {
			JCheckBox checkBox = new JCheckBox();
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			return new DefaultCellEditor(checkBox) {
				private static final long serialVersionUID = 1L;
				
				// Returning false stops the click that starts editing from changing the row
				// selection on its own.
				@Override
				public boolean shouldSelectCell(EventObject anEvent) {
					return false;
				}
			};
		}
		
		@Override
		public Class<?> getColumnClass(ColumnContext context) {
			return Boolean.class;
		}
		
		/**
		 * Maps the element to its model row, then to its view row, and reports that row's
		 * selection. Null when no table is set or the model cannot find the element; the table's
		 * model must be a RowIdentifiedTableModel or the cast fails.
		 */
		@Override
		public Object readValue(PropertyHolderProvider dataset, Object element) {
			if (table != null) {
				RowIdentifiedTableModel model = (RowIdentifiedTableModel) table.getModel();
				int m = model.rowOf(element);
				if (m >= 0) {
					int v = table.convertRowIndexToView(m);
					return Boolean.valueOf(table.isRowSelected(v));
				}
			}
			return null;
		}
		
		/**
		 * Gives "true", "false" or null.
		 */
		@Override
		public String readText(PropertyHolderProvider dataset, Object element) {
			Object value = readValue(dataset, element);
			return Objects.toString(value, null);
		}
		
		/**
		 * Only a true Boolean adds the row to the selection; false, null or any other value
		 * removes it, and other selected rows are kept. Elements not found in the model are
		 * ignored.
		 */
		@Override
		public void writeValue(PropertyHolderProvider dataset, Object element, Object value) {
			Objects.requireNonNull(table, "table must be set");
			RowIdentifiedTableModel model = (RowIdentifiedTableModel) table.getModel();
			int m = model.rowOf(element);
			if (m >= 0) {
				int v = table.convertRowIndexToView(m);
				ListSelectionModel selection = table.getSelectionModel();
				if (value instanceof Boolean && (Boolean) value) {
					selection.addSelectionInterval(v, v);
				} else {
					selection.removeSelectionInterval(v, v);
				}
			}
		}
		
	}
	
	/**
	 * Common superclass for columns that draw data from property definitions.
	 * 
	 */
	public abstract static class PropertyColumn extends ColumnDefinition implements ValueColumn {
		
		/**
		 * Maps a row element to the object whose PropertyHolder the column reads; identity by
		 * default.
		 */
		protected Function<Object, Object> ownerMapper = Function.identity();
		
		/**
		 * Only handed to the renderer as its editable-column flag.
		 */
		protected boolean editable;
		
		public PropertyColumn() {
		}
		
		public Function<Object, Object> getOwnerMapper() {
			return ownerMapper;
		}
		
		public PropertyColumn withOwnerMapper(Function<Object, Object> ownerMapper) {
			this.ownerMapper = Objects.requireNonNull(ownerMapper, "ownerMapper");
			return this;
		}
		
		/**
		 * Owners of any other type, and null, map to null, which resolveProperty then passes to
		 * findHolder.
		 */
		public <T> PropertyColumn withTypedOwner(Class<T> ownerType, Function<T, Object> ownerMapper) {
			Objects.requireNonNull(ownerMapper, "ownerMapper");
			return withOwnerMapper(owner -> {
				return ownerType.isInstance(owner) ? ownerMapper.apply(ownerType.cast(owner)) : null;
			});
		}
		
		public boolean isEditable() {
			return editable;
		}
		
		public PropertyColumn withEditable(boolean editable) {
			this.editable = editable;
			return this;
		}
		
		/**
		 * The base call sets the plain comparator; when one exists it is then replaced by a
		 * ValueComparator, so rows are ordered by their holders' display values rather than by the
		 * raw entries.
		 */
		@Override
		public void applySorting(DefaultRowSorter<TableModel, Object> rowSorter, ColumnContext context,
				PropertyHolderProvider dataset, int column) {
			super.applySorting(rowSorter, context, dataset, column);
			Comparator<?> comparator = buildComparator(context, dataset);
			if (comparator != null) {
				rowSorter.setComparator(column, new ValueComparator(dataset, comparator));
			}
		}
		
		/**
		 * Chain: element, owner mapper, holder from the dataset, property definition, property
		 * value; null as soon as any step finds nothing.
		 */
		@Override
		public Object readValue(PropertyHolderProvider dataset, Object element) {
			PropertyHolder owner = resolveProperty(dataset, element);
			if (owner != null) {
				PropertyDefinition pd = getPropertyDefinition(owner);
				if (pd != null) {
					return owner.getPropertyValue(pd.getPropertyId());
				}
			}
			return null;
		}
		
		/**
		 * Same chain as readValue, but a value that the dataset knows as a holder is replaced by
		 * its display value before the definition's label provider, or toString, turns it into
		 * text.
		 */
		@Override
		public String readText(PropertyHolderProvider dataset, Object element) {
			PropertyHolder owner = resolveProperty(dataset, element);
			if (owner != null) {
				PropertyDefinition pd = getPropertyDefinition(owner);
				if (pd != null) {
					Object value = owner.getPropertyValue(pd.getPropertyId());
					PropertyHolder ph = dataset.findHolder(value);
					if (ph != null) {
						value = ph.getDisplayValue();
					}
					LabelProvider labelProvider = pd.getLabelProvider();
					if (labelProvider != null) {
						return labelProvider.getText(value);
					} else {
						return Objects.toString(value, null);
					}
				}
			}
			return null;
			
		}
		
		/**
		 * A null value resets the property instead of storing null; a missing owner or definition
		 * makes the write a no-op.
		 */
		@Override
		public void writeValue(PropertyHolderProvider dataset, Object element, Object value) {
			PropertyHolder owner = resolveProperty(dataset, element);
			if (owner != null) {
				PropertyDefinition pd = getPropertyDefinition(owner);
				if (pd != null) {
					if (value != null) {
						owner.setPropertyValue(pd.getPropertyId(), value);
					} else {
						owner.resetPropertyValue(pd.getPropertyId());
					}
				}
			}
		}
		
		/**
		 * True when no owner or definition is found; otherwise the definition must have a cell
		 * editor that accepts editing for a null event.
		 */
		public boolean isCellEditable(PropertyHolderProvider dataset, Object element) {
			PropertyHolder owner = resolveProperty(dataset, element);
			if (owner != null) {
				PropertyDefinition pd = getPropertyDefinition(owner);
				if (pd != null) {
					CellEditor editor = pd.getCellEditor();
					return editor != null && editor.isCellEditable(null);
				}
			}
			
			return true;
		}
		
		/**
		 * Ignores both arguments: only multiline columns report true, and the renderer receives
		 * this as its per-row flag.
		 */
		public boolean isEditableFor(Object cellValue, int column) {
			return isMultiline();
		}
		
		protected Object mapOwner(Object element) {
			return ownerMapper.apply(element);
		}
		
		/**
		 * Every read, write and comparison goes through here, so the owner mapper is applied
		 * before the dataset lookup.
		 */
		protected PropertyHolder resolveProperty(PropertyHolderProvider dataset, Object element) {
			return dataset.findHolder(mapOwner(element));
		}
		
		/**
		 * Subclass hook choosing how a definition is found for a resolved holder; may return null.
		 */
		protected abstract PropertyDefinition getPropertyDefinition(PropertyHolder owner);
		
		@Override
		protected TableCellRenderer createCellRenderer(PropertyHolderProvider dataset) {
			return new PropertyCellRenderer(this, dataset);
		}
		
		@Override
		protected TableCellEditor createCellEditor(PropertyHolderProvider dataset) {
			return new PropertyCellEditor(this, dataset);
		}
		
		/**
		 * Compares display values when both elements resolve to holders; otherwise the comparator
		 * receives the raw elements, so it must accept them too.
		 */
		protected int compareValues(PropertyHolderProvider provider, Comparator<Object> comparator, Object element1,
				Object element2) {
			PropertyHolder owner1 = resolveProperty(provider, element1);
			PropertyHolder owner2 = resolveProperty(provider, element2);
			if (owner1 != null && owner2 != null) {
				return comparator.compare(owner1.getDisplayValue(), owner2.getDisplayValue());
			} else {
				return comparator.compare(element1, element2);
			}
		}
		
		/**
		 * Inner rather than static, so it resolves through the enclosing column's owner mapper; it
		 * orders the same way as compareValues.
		 */
		class ValueComparator implements Comparator<Object> {
			final PropertyHolderProvider provider;
			final Comparator<Object> comparator;
			
			@SuppressWarnings("unchecked")
			ValueComparator(PropertyHolderProvider provider, Comparator<?> comparator) {
				this.provider = Objects.requireNonNull(provider, "provider");
				// Unchecked cast: the comparator is handed display values or raw elements,
				// whatever their type.
				this.comparator = (Comparator<Object>) Objects.requireNonNull(comparator, "comparator"); // NOSONAR safe cast
			}
			
			@Override
			public int compare(Object element1, Object element2) {
				PropertyHolder owner1 = resolveProperty(provider, element1);
				PropertyHolder owner2 = resolveProperty(provider, element2);
				if (owner1 != null && owner2 != null) {
					Object value1 = owner1.getDisplayValue();
					Object value2 = owner2.getDisplayValue();
					return comparator.compare(value1, value2);
				} else {
					return comparator.compare(element1, element2);
				}
			}
		}
		
	}
	
	/**
	 * Column that refers back to the table row mapped object via a non-null property identifier.
	 * 
	 */
	public static class PropertyIdColumn extends PropertyColumn {
		
		/**
		 * Non-null identifier handed to PropertyDefinitions.lookup together with each holder.
		 */
		protected final Object propertyId;
		
		protected PropertyIdColumn(Object propertyId) {
			this.propertyId = Objects.requireNonNull(propertyId, "propertyId"); // must be non-null
		}
		
		/**
		 * Returns the property identifier used to look up the column's {@link PropertyDefinition}.
		 * 
		 * @return non-null property ID
		 */
		public Object getPropertyId() {
			return propertyId;
		}
		
		@Override
		protected PropertyDefinition getPropertyDefinition(PropertyHolder owner) {
			return PropertyDefinitions.lookup(owner, propertyId);
		}
		
	}
	
	/**
	 * Column containing a toggleable boolean value, represented as checkbox.
	 * 
	 */
	public static class BooleanPropertyColumn extends PropertyIdColumn {
		
		/**
		 * A property column shown and edited as a centred check box, reporting Boolean as its
		 * column type.
		 */
		public BooleanPropertyColumn(Object propertyId) {
			super(propertyId);
		}
		
		@Override
		public Class<?> getColumnType() {
			return Boolean.class;
		}
		
		@Override
		protected TableCellRenderer createCellRenderer(PropertyHolderProvider dataset) {
			return new CheckBoxCellRenderer();
		}
		
		@Override
		protected TableCellEditor createCellEditor(PropertyHolderProvider dataset) {
			JCheckBox checkBox = new JCheckBox();
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			return new DefaultCellEditor(checkBox) {
				private static final long serialVersionUID = 1L;
				
				// Same modifier-key check as PropertyCellEditor, applied only to key events whose
				// source is a table; other events get DefaultCellEditor's usual test.
				@Override
				public boolean isCellEditable(EventObject anEvent) {
					// key strokes with or of modifier keys do not start editing
					if (anEvent != null && anEvent.getSource() instanceof JTable) {
						if (anEvent instanceof KeyEvent) {
							if (isModifierKeyStroke((KeyEvent) anEvent)) {
								return false;
							}
						}
					}
					
					return super.isCellEditable(anEvent);
				}
			};
		}
		
	}
	
	/**
	 * Column that refers back to the table row mapped object if it is also a {@link PropertyHolder}.
	 * 
	 */
	public static class ItemPropertyColumn extends PropertyColumn {
		
		/**
		 * The resolved holder supplies the definition itself when it is a
		 * PropertyDefinitionHolder; any other holder gives null, so reads return null.
		 */
		protected ItemPropertyColumn() {
		}
		
		@Override
		protected PropertyDefinition getPropertyDefinition(PropertyHolder owner) {
			return owner instanceof PropertyDefinitionHolder
					? ((PropertyDefinitionHolder) owner).getPropertyDefinition() : null;
		}
		
	}
	
	/**
	 * Column that uses a lookup key to fill the column from row objects that are
	 * {@link KeyedPropertyHolder KeyedPropertyHolders}.
	 * 
	 */
	public static class KeyedPropertyColumn extends PropertyColumn {
		
		/**
		 * Lookup key for the holder's findDefinition; may be null and can be changed later with
		 * withKey.
		 */
		protected Object key;
		
		protected KeyedPropertyColumn(Object key) {
			this.key = key;
		}
		
		public Object getKey() {
			return key;
		}
		
		public KeyedPropertyColumn withKey(Object key) {
			this.key = key;
			return this;
		}
		
		@Override
		protected PropertyDefinition getPropertyDefinition(PropertyHolder owner) {
			return owner instanceof KeyedPropertyHolder ? ((KeyedPropertyHolder) owner).findDefinition(key)
					: null;
		}
		
	}
	
	/**
	 * Renderer to use for cell (not header) rendering.
	 * Maps property value on property holder column.
	 * 
	 */
	protected static class PropertyCellRenderer extends PropertyCellRendererBase {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Column whose owner mapper and definition lookup the renderer uses, so cells resolve the
		 * same owner as the column's read methods.
		 */
		protected PropertyColumn columnDefinition;
		
		public PropertyCellRenderer(PropertyColumn columnDefinition, PropertyHolderProvider dataset) {
			super(dataset);
			this.columnDefinition = columnDefinition;
		}
		
		/**
		 * Both editable flags are set before the base class builds the component, as they depend
		 * on the cell and the column.
		 */
		@Override
		public Component getRendererComponent(JTable table, Object value, Object cellValue, boolean isSelected,
				boolean isFocused, int row, int column) {
			setEditableForRow(columnDefinition.isEditableFor(value, column));
			setEditableColumn(columnDefinition.isEditable());
			return super.getRendererComponent(table, value, cellValue, isSelected, isFocused, row, column);
		}
		
		/**
		 * View row to model row, then the model's identifier for that row, then the column's owner
		 * mapper. The table model must be a RowIdentifiedTableModel.
		 */
		@Override
		protected Object getRowValue(JTable table, int row) {
			int m = table.convertRowIndexToModel(row); // view to model
			RowIdentifiedTableModel model = (RowIdentifiedTableModel) table.getModel();
			Object element = model.identifierAt(m);
			return columnDefinition.mapOwner(element);
		}
		
		/**
		 * Null when the row value has no holder, so the base class gets no definition.
		 */
		@Override
		protected PropertyDefinition resolveDefinition(Object rowValue) {
			PropertyHolder holder = findPropertyHolder(rowValue);
			if (holder == null) {
				return null;
			}
			return columnDefinition.getPropertyDefinition(holder);
		}
		
	}
	
	/**
	 * True when Ctrl, Meta or Alt is held, or when the Meta or Windows key itself is pressed;
	 * Shift is not checked. Example: Ctrl+C gives true and does not start editing, Shift+A gives
	 * false and can.
	 */
	private static boolean isModifierKeyStroke(KeyEvent event) {
		if (event.isControlDown()
				|| event.isMetaDown()
				|| event.isAltDown()) {
			return true;
		}
		
		// modifier keys pressed on their own count as well
		switch (event.getKeyCode()) {
		case KeyEvent.VK_META:
		case KeyEvent.VK_WINDOWS:
			return true;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Cell editor for property columns.
	 * 
	 */
	protected static class PropertyCellEditor extends PropertyCellEditorBase {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Same row lookup as PropertyCellRenderer; applyTo may set an editor limit on this editor.
		 */
		protected PropertyColumn columnDefinition;
		
		public PropertyCellEditor(PropertyColumn columnDefinition, PropertyHolderProvider dataset) {
			super(dataset);
			this.columnDefinition = columnDefinition;
		}
		
		/**
		 * Key strokes from the table go through isModifierKeyStroke first; mouse events, null and
		 * other sources go straight to the base class.
		 */
		@Override
		public boolean isCellEditable(EventObject anEvent) {
			// key strokes with or of modifier keys do not start editing
			if (anEvent != null && anEvent.getSource() instanceof JTable) {
				if (anEvent instanceof KeyEvent) {
					if (isModifierKeyStroke((KeyEvent) anEvent)) {
						return false;
					}
				}
			}
			
			return super.isCellEditable(anEvent);
		}
		
		/**
		 * Identical to the renderer's lookup, so editing and display resolve the same owner for a
		 * row.
		 */
		@Override
		protected Object getRowValue(JTable table, int row) {
			int m = table.convertRowIndexToModel(row); // view to model
			RowIdentifiedTableModel model = (RowIdentifiedTableModel) table.getModel();
			Object element = model.identifierAt(m);
			return columnDefinition.mapOwner(element);
		}
		
		@Override
		protected PropertyDefinition resolveDefinition(Object rowValue) {
			PropertyHolder holder = findPropertyHolder(rowValue);
			if (holder == null) {
				return null;
			}
			return columnDefinition.getPropertyDefinition(holder);
		}
		
	}
	
}
