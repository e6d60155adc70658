/*
 * Tests how TableColumnBinder and its LabelColumnBinder subclass turn a list of column specs into
 * the columns of a JTable. Each table is built over a RowModel from the binder's own columns and
 * then passed to configure, which sets headers, widths, renderers, editors and the row sorter. The
 * shared fixtures are two property definitions: "note" draws its value wrapped in angle brackets
 * and edits it in a text field, and "done" edits it in a check box. Rows are built from those
 * definitions, and the tests read the drawn text back through the table's renderers.
 */
package app.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SortOrder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.Test;

import app.example.TableExample.Definition;
import app.example.TableExample.Row;
import app.example.TableExample.RowModel;
import app.table.LabelColumnBinder.LabelColumn;
import app.table.TableColumnBinder.TextColumn;

class TableColumnBinderTest {

	/**
	 * Only Row elements count as property holders; any other element, such as the string "no row",
	 * maps to null and so has no holder.
	 */
	static final PropertyHolderProvider DATASET = element -> element instanceof Row ? (Row) element : null;

	/**
	 * Kept in a field so that the editing test can check that the definition's own editor
	 * component is the one the table shows.
	 */
	final DefaultCellEditor noteEditor = new DefaultCellEditor(new JTextField());
	final List<PropertyDefinition> definitions = List.of(
			new Definition("note", value -> "<" + value + ">", noteEditor),
			new Definition("done", null, new DefaultCellEditor(new JCheckBox())));
	final Row alpha = row("Alpha", "b");
	final Row bravo = row("Bravo", "a");
	final Row charlie = row("Charlie", "a");

	/**
	 * Every row gets done=true. Map.of rejects null values, so the note must not be null.
	 */
	Row row(String name, Object note) {
		return new Row(name, definitions, Map.of("note", note, "done", true));
	}

	/**
	 * The model takes the binder's columns, so the binder has to exist before the table, and
	 * configure can only run once the table does.
	 */
	static JTable bind(List<?> rows, ColumnSpec... specs) {
		TableColumnBinder binder = new TableColumnBinder(List.of(specs));
		JTable table = new JTable(new RowModel(binder.getColumns(), rows, DATASET));
		binder.configure(table, null, DATASET);
		return table;
	}

	/**
	 * prepareRenderer runs the column's renderer for the cell. The cast holds only for columns
	 * drawn by a JLabel.
	 */
	static String drawnText(JTable table, int row, int column) {
		return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText();
	}

	@Test
	void configureReusesAddsAndDropsColumnsByPosition() {
		JTable table = new JTable();
		// Five columns with model indices 0 to 4, so the binder meets more columns than it has
		// specs.
		for (int i = 0; i < 5; i++) {
			table.addColumn(new TableColumn(i));
		}
		TableColumn first = table.getColumnModel().getColumn(0);
		new TableColumnBinder(List.of(
				TableColumnBinder.newTextColumn("Name").withPreferredWidth(80).withMinWidth(40).withMaxWidth(200)
						.withResizable(false),
				TableColumnBinder.newPropertyColumn("Note", "note"),
				TableColumnBinder.newSelectionColumn("Selected"))).configure(table, null, DATASET);

		TableColumnModel columns = table.getColumnModel();
		assertEquals(3, columns.getColumnCount());
		// Configuring three specs keeps the existing column object at position 0 and drops the two
		// extra columns.
		assertSame(first, columns.getColumn(0));
		assertEquals(List.of("Name", "Note", "Selected"),
				List.of(first.getHeaderValue(), columns.getColumn(1).getHeaderValue(), columns.getColumn(2).getHeaderValue()));
		assertEquals(List.of(80, 40, 200, false),
				List.of(first.getPreferredWidth(), first.getMinWidth(), first.getMaxWidth(), first.getResizable()));
		assertInstanceOf(LabelCellRenderer.class, first.getCellRenderer());
		assertInstanceOf(TableColumnBinder.PropertyCellRenderer.class, columns.getColumn(1).getCellRenderer());
		assertInstanceOf(TableColumnBinder.PropertyCellEditor.class, columns.getColumn(1).getCellEditor());
		assertInstanceOf(CheckBoxCellRenderer.class, columns.getColumn(2).getCellRenderer());

		// Five specs over three columns: the first three are reused and two are added, and the new
		// fifth column takes model index 4 from its position.
		new TableColumnBinder(List.of(TableColumnBinder.newTextColumn("A"), TableColumnBinder.newTextColumn("B"),
				TableColumnBinder.newTextColumn("C"), TableColumnBinder.newItemColumn("D"),
				TableColumnBinder.newKeyedColumn("E", "note"))).configure(table, null, DATASET);
		assertEquals(5, columns.getColumnCount());
		assertEquals(4, columns.getColumn(4).getModelIndex());
		assertEquals("E", columns.getColumn(4).getHeaderValue());
	}

	@Test
	void sortOrdersSortByPriorityPropertiesByDisplayValueAndNoOrderRemovesTheSorter() {
		// The notes are holders themselves: the comparator only takes their display values.
		Row first = row("First", row("a", "-"));
		Row second = row("Second", row("a", "-"));
		Row third = row("Third", row("b", "-"));
		// The rows are listed in reverse, so the sorted view has to invert the model order: view
		// row 0 must map to model index 2.
		List<Row> rows = List.of(third, second, first);
		JTable table = bind(rows,
				TableColumnBinder.newTextColumn("Name").withSortOrder(SortOrder.ASCENDING).withSortPriority(1),
				TableColumnBinder.newPropertyColumn("Note", "note").withSortOrder(SortOrder.ASCENDING)
						.withComparator(Comparator.<String>naturalOrder()));

		assertInstanceOf(TableColumnBinder.SortableRowSorter.class, table.getRowSorter());
		// Sorting by note (a, a, b) or by name (First, Second, Third) gives this same order. The
		// test therefore checks that both sort keys and the String comparator over display values
		// work, not which key wins.
		assertEquals(List.of(first, second, third), List.of(rows.get(table.convertRowIndexToModel(0)),
				rows.get(table.convertRowIndexToModel(1)), rows.get(table.convertRowIndexToModel(2))));

		// A binder with no sort order on any column takes the SortableRowSorter off the table.
		new TableColumnBinder(List.of(TableColumnBinder.newTextColumn("Name"))).configure(table, null, DATASET);
		assertNull(table.getRowSorter());
	}

	@Test
	void textColumnDrawsItsLabelProviderTextWithLineBreaksWhenMultiline() {
		TextColumn column = TableColumnBinder.newLabelColumn("Note", value -> "<" + value + ">\nend")
				.withTypedMapper(Row.class, row -> row.getPropertyValue("note"));
		JTable table = bind(List.of(alpha, "no row"), column);
		assertEquals("<b>\nend", drawnText(table, 0, 0));
		// "no row" is not a Row, so the typed mapper is skipped and the provider gets null.
		assertEquals("<null>\nend", drawnText(table, 1, 0));

		// The column is changed in place, so a new binder holding the same column must configure
		// the table again for the change to show.
		column.withMultiline(true);
		new TableColumnBinder(List.of(column)).configure(table, null, DATASET);
		// In multiline mode the text is HTML-escaped, newlines become <br>, and the whole is
		// prefixed with <html>.
		assertEquals("<html>&lt;b&gt;<br>end", drawnText(table, 0, 0));
	}

	@Test
	void selectionColumnShowsAndChangesTheRowSelection() {
		JTable table = bind(List.of(alpha, bravo), TableColumnBinder.newSelectionColumn("Selected"));
		// The selection column's value mirrors row selection: selecting row 1 makes its cell true
		// and leaves row 0 false.
		table.setRowSelectionInterval(1, 1);
		assertEquals(List.of(false, true), List.of(table.getValueAt(0, 0), table.getValueAt(1, 0)));

		table.setValueAt(true, 0, 0);
		table.setValueAt(false, 1, 0);
		assertTrue(table.isRowSelected(0));
		assertFalse(table.isRowSelected(1));
	}

	@Test
	void propertyColumnsReadWriteResetDrawAndEditThroughTheDefinition() {
		JTable table = bind(List.of(alpha), TableColumnBinder.newPropertyColumn("Note", "note").withEditorLimit(4),
				TableColumnBinder.newBooleanColumn("Done", "done"), TableColumnBinder.newPropertyColumn("None", "none"));
		assertEquals(List.of("b", true), List.of(table.getValueAt(0, 0), table.getValueAt(0, 1)));
		// The rows have no "none" property, so the cell value is null.
		assertNull(table.getValueAt(0, 2));
		assertEquals("<b>", drawnText(table, 0, 0));
		assertTrue(((JCheckBox) table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1)).isSelected());

		table.setValueAt("x", 0, 0);
		table.setValueAt(false, 0, 1);
		assertEquals(List.of("x", false), List.of(alpha.getPropertyValue("note"), alpha.getPropertyValue("done")));
		// Setting null resets the property to its initial "b" instead of storing null.
		table.setValueAt(null, 0, 0);
		assertEquals("b", alpha.getPropertyValue("note"));

		// The definition's editor edits, and typing stops at the editor limit.
		assertTrue(table.editCellAt(0, 0, new EventObject(table)));
		assertSame(noteEditor.getComponent(), table.getEditorComponent());
		((JTextField) table.getEditorComponent()).replaceSelection("123456");
		assertTrue(table.getCellEditor().stopCellEditing());
		assertEquals("123b", alpha.getPropertyValue("note"));
		assertFalse(table.isEditing());
	}

	@Test
	void modifierKeysDoNotStartEditingAndEditingWithNoEventStarts() {
		JTable table = bind(List.of(alpha), TableColumnBinder.newPropertyColumn("Note", "note"),
				TableColumnBinder.newBooleanColumn("Done", "done"));
		for (int column = 0; column < 2; column++) {
			// A key pressed with Ctrl, Alt or Meta is not taken as typing, so it must not start an
			// edit in either column.
			for (int modifier : new int[] { InputEvent.CTRL_DOWN_MASK, InputEvent.ALT_DOWN_MASK, InputEvent.META_DOWN_MASK }) {
				assertFalse(table.getCellEditor(0, column).isCellEditable(
						new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, modifier, KeyEvent.VK_A, 'a')));
			}
			// Shift alone is ordinary typing, so it starts an edit.
			assertTrue(table.getCellEditor(0, column).isCellEditable(
					new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_A, 'A')));
			assertTrue(table.editCellAt(0, column));
			// Removing the editor before the next column means each editCellAt starts a fresh
			// edit.
			table.removeEditor();
		}
	}

	@Test
	void itemAndKeyedColumnsTakeTheDefinitionThatTheHolderGives() {
		// The item column reads through the definition that the holder gives, here always "note".
		class ItemRow extends Row implements PropertyDefinitionHolder {
			ItemRow() {
				super("Item", definitions, Map.of("note", "item note"));
			}

			@Override
			public PropertyDefinition getPropertyDefinition() {
				return definitions.get(0);
			}
		}
		class KeyedRow extends Row implements KeyedPropertyHolder {
			KeyedRow() {
				super("Keyed", definitions, Map.of("note", "keyed note"));
			}

			@Override
			public PropertyDefinition findDefinition(Object key) {
				// The keyed column passes its key here, so the key "other" finds no definition and
				// its cell is null.
				return PropertyDefinitions.lookup(this, key);
			}
		}
		JTable table = bind(List.of(new ItemRow(), new KeyedRow(), alpha), TableColumnBinder.newItemColumn("Item"),
				TableColumnBinder.newKeyedColumn("Keyed", "note"), TableColumnBinder.newKeyedColumn("Other", "other"));
		assertEquals("item note", table.getValueAt(0, 0));
		assertEquals("keyed note", table.getValueAt(1, 1));
		assertEquals("<keyed note>", drawnText(table, 1, 1));
		assertNull(table.getValueAt(1, 2));
		// alpha is a plain Row that is neither kind of holder, so both of these columns give null
		// for it.
		assertNull(table.getValueAt(2, 0));
		assertNull(table.getValueAt(2, 1));
	}

	@Test
	void labelColumnsAreDrawnByTheirProviderNeverSortedAndFound() {
		LabelColumn label = LabelColumnBinder.newLabelColumnWithProvider("Label", element -> "label of " + element);
		LabelColumnBinder binder = new LabelColumnBinder(List.of(TableColumnBinder.newTextColumn("Name"), label));
		JTable table = new JTable(new RowModel(binder.getColumns(), List.of(alpha), DATASET) {
			private static final long serialVersionUID = 1L;

			@Override
			public Object getValueAt(int row, int column) {
				// The model returns the column's text instead of its raw value, so the label
				// column's cell is the provider's output.
				return columns.get(column).readText(dataset, rows.get(row));
			}
		});
		// This sorter is installed before configure so that the test can check configure leaves it
		// in place when no column has a sort order.
		TableRowSorter<?> sorter = new TableRowSorter<>(table.getModel());
		table.setRowSorter(sorter);
		binder.configure(table, null, DATASET);

		assertSame(label, binder.findLabelColumn());
		assertEquals("label of Alpha", drawnText(table, 0, 1));
		assertSame(sorter, table.getRowSorter());
		assertNull(new LabelColumnBinder(List.of(TableColumnBinder.newTextColumn("Name"))).findLabelColumn());
		// A label column made without a provider fails as soon as it is read.
		assertThrows(NullPointerException.class, () -> LabelColumnBinder.newLabelColumn("No provider").readText(DATASET, alpha));
	}
}
