/*
 * Builds a demo window with four rows that keep property values in maps, a table model that reads
 * and writes cells through the column specs of a TableColumnBinder, and a button that schedules a
 * twenty-step background job. The binder's column list feeds both the model and the table's column
 * setup. One dataset lambda turns each row element back into its Row holder for both of them. A
 * progress provider built with the frame, and a listener that holds back input on the table while
 * jobs run, are set on the global job manager, so they see every job it runs.
 */
package app.example;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import app.table.ColumnSpec;
import app.table.FocusEventFilter;
import app.table.LabelProvider;
import app.table.ProgressProviderImpl;
import app.table.PropertyDefinition;
import app.table.PropertyHolder;
import app.table.PropertyHolderProvider;
import app.table.RowIdentifiedTableModel;
import app.table.SuppressedComponent;
import app.table.TableColumnBinder;
import app.table.TableColumnBinder.PropertyColumn;
import app.table.ValueColumn;

/**
 * A table bound by {@link TableColumnBinder} over a few rows of its own, and a button that runs a
 * job with a progress dialog while input on the table is held back.
 */
public class TableExample {

	/**
	 * A row that holds its own property values; reset gives a property its first value back.
	 */
	public static class Row implements PropertyHolder {
		/**
		 * Shown both as the display value and as the string form of the row.
		 */
		private final String name;
		private final List<PropertyDefinition> definitions;
		/**
		 * The map passed in, kept as it is; reset reads from it, so it must hold each property's
		 * first value.
		 */
		private final Map<Object, Object> defaults;
		/**
		 * Starts as a copy of the passed map, so setting a value leaves the defaults untouched; in
		 * the example the passed map is immutable, so only this copy can be written.
		 */
		private final Map<Object, Object> values;

		public Row(String name, List<PropertyDefinition> definitions, Map<Object, Object> values) {
			this.name = name;
			this.definitions = definitions;
			this.defaults = values;
			this.values = new HashMap<>(values);
		}

		@Override
		public Object getPropertyValue(Object propertyId) {
			return values.get(propertyId);
		}

		@Override
		public void setPropertyValue(Object propertyId, Object value) {
			values.put(propertyId, value);
		}

		@Override
		public void resetPropertyValue(Object propertyId) {
			// A property missing from the defaults is set to null rather than removed.
			values.put(propertyId, defaults.get(propertyId));
		}

		@Override
		public Object getDisplayValue() {
			return name;
		}

		@Override
		public List<PropertyDefinition> getPropertyDefinitions() {
			return definitions;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Plain holder for one property; the example shares each instance among all rows.
	 */
	public static class Definition implements PropertyDefinition {
		private final Object propertyId;
		private final LabelProvider labelProvider;
		private final CellEditor cellEditor;

		public Definition(Object propertyId, LabelProvider labelProvider, CellEditor cellEditor) {
			this.propertyId = propertyId;
			this.labelProvider = labelProvider;
			this.cellEditor = cellEditor;
		}

		@Override
		public Object getPropertyId() {
			return propertyId;
		}

		@Override
		public LabelProvider getLabelProvider() {
			return labelProvider;
		}

		@Override
		public CellEditor getCellEditor() {
			return cellEditor;
		}
	}

	/**
	 * Model whose rows are elements and whose cells are read and written through the column
	 * definitions.
	 */
	public static class RowModel extends AbstractTableModel implements RowIdentifiedTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Looked up by model column number in every method below, so the list order is the model's
		 * column order.
		 */
		protected final List<ColumnSpec> columns;
		protected final List<?> rows;
		protected final PropertyHolderProvider dataset;

		public RowModel(List<ColumnSpec> columns, List<?> rows, PropertyHolderProvider dataset) {
			this.columns = columns;
			this.rows = rows;
			this.dataset = dataset;
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return columns.size();
		}

		@Override
		public String getColumnName(int column) {
			// The context is null here, as in the binder.configure call in createFrame;
			// String.valueOf turns a null header into the text null.
			return String.valueOf(columns.get(column).getHeaderValue(null));
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return columns.get(column).getColumnClass(null);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Property columns decide per row; any other value column is always editable, and a
			// column that is neither stays read-only.
			ColumnSpec spec = columns.get(column);
			if (spec instanceof PropertyColumn) {
				return ((PropertyColumn) spec).isCellEditable(dataset, rows.get(row));
			}
			return spec instanceof ValueColumn;
		}

		@Override
		public Object getValueAt(int row, int column) {
			return columns.get(column).readValue(dataset, rows.get(row));
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			((ValueColumn) columns.get(column)).writeValue(dataset, rows.get(row), value);
			// Tells listeners, such as the table, that only this cell changed after the write.
			fireTableCellUpdated(row, column);
		}

		@Override
		public Object identifierAt(int modelRow) {
			return rows.get(modelRow);
		}

		@Override
		public int rowOf(Object element) {
			// indexOf compares with equals, which Row does not override, so a row is found only by
			// identity, and -1 comes back for an element not in the list.
			return rows.indexOf(element);
		}
	}

	/**
	 * Table whose input is held back while jobs run.
	 */
	public static class SuppressedTable extends JTable implements SuppressedComponent {
		private static final long serialVersionUID = 1L;
	}

	public static JFrame createFrame() {
		// All rows share these two definitions; the done definition has no label provider, so its
		// values show in their string form.
		List<PropertyDefinition> definitions = List.of(
				new Definition("note", note -> "\u00bb " + note, new DefaultCellEditor(new JTextField())),
				new Definition("done", null, new DefaultCellEditor(new JCheckBox())));
		List<Row> rows = new ArrayList<>();
		String[] names = { "Delta", "Alpha", "Charlie", "Bravo" };
		for (int i = 0; i < names.length; i++) {
			// Index i gives a row the note i+1 and marks only even indexes done, so Delta and
			// Charlie start done while Alpha and Bravo do not.
			rows.add(new Row(names[i], definitions, Map.of("note", "note " + (i + 1), "done", i % 2 == 0)));
		}
		// Gives back the element itself when it is a Row and null for anything else, so each
		// element of this table is its own holder.
		PropertyHolderProvider dataset = element -> element instanceof Row ? (Row) element : null;

		TableColumnBinder binder = new TableColumnBinder(List.<ColumnSpec>of(
				TableColumnBinder.newTextColumn("Name").withSortOrder(SortOrder.ASCENDING).withPreferredWidth(120),
				TableColumnBinder.newPropertyColumn("Note", "note").withEditable(true).withEditorLimit(20),
				TableColumnBinder.newBooleanColumn("Done", "done"),
				TableColumnBinder.newSelectionColumn("Selected")));
		SuppressedTable table = new SuppressedTable();
		// Must be false before setModel, or setModel and later structure changes would rebuild
		// default columns from the model in place of those the binder configures.
		table.setAutoCreateColumnsFromModel(false);
		table.setModel(new RowModel(binder.getColumns(), rows, dataset));
		// The null context matches the one the model passes to the column specs.
		binder.configure(table, null, dataset);

		JFrame frame = new JFrame("Table example");
		// The provider is global to the job manager, so every later job gets its progress
		// reporting from one built with this frame.
		Job.getJobManager().setProgressProvider(new ProgressProviderImpl(frame));
		// Lets the filter hear job changes and hold back input on the table while jobs run.
		Job.getJobManager().addJobChangeListener(new FocusEventFilter(table));

		JButton button = new JButton("Run job");
		// Each click schedules a new job, even while an earlier one is still running.
		button.addActionListener(event -> new Job("Example job") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Twenty units of work, one per step of about 200 ms, so a full run takes about
				// four seconds.
				monitor.beginTask("Working", 20);
				// Cancellation is checked before each step, so it takes effect within one step.
				for (int i = 1; i <= 20 && !monitor.isCanceled(); i++) {
					monitor.subTask("Step " + i);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// An interrupt during the sleep ends the job as canceled at once, without
						// calling done.
						return Status.CANCEL_STATUS;
					}
					monitor.worked(1);
				}
				monitor.done();
				return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
			}
		}.schedule());

		frame.add(new JScrollPane(table), BorderLayout.CENTER);
		frame.add(button, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		return frame;
	}

	public static void main(String[] args) {
		// The frame is built and shown on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(() -> createFrame().setVisible(true));
	}
}
