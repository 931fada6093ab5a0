/*
 * Installs the columns as TableColumns does, then adds a row sorter over the table's model so the
 * rows can be sorted by column.
 */
package editor.provider;

import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The columns of a table whose rows can be sorted by column.
 */
public class DefaultTableColumns extends TableColumns {

	public DefaultTableColumns(Iterable<Column> columns) {
		super(columns);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void install(JTable table, ColumnTableModel model, ViewerContentSource contentSource) {
		super.install(table, model, contentSource);
		// The sorter takes table.getModel() after super.install, so it wraps the model installed
		// there. Subclasses can supply their own Sorter through createSorterWrapper.
		Sorter sorter = createSorterWrapper();
		sorter.setModel(table.getModel());
		table.setRowSorter(sorter);
	}

	protected Sorter<?> createSorterWrapper() {
		return new Sorter<>();
	}

	public static class Sorter<M extends TableModel> extends TableRowSorter<M> {
	}
}
