package editor.provider;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.dalvavo.jomt.jview.TreeTable;

/**
 * The columns of a table or a tree table. Each column reads its cells from the row element through
 * the viewer's content source; {@link #install} makes the table's columns show the column texts.
 */
public abstract class TableColumns {

	/**
	 * Filled once from the iterable at construction; later changes to that iterable do not show
	 * here.
	 */
	protected final List<Column> columns = new ArrayList<>();

	protected TableColumns(Iterable<Column> columns) {
		columns.forEach(this.columns::add);
	}

	public List<Column> getColumns() {
		return columns;
	}

	/**
	 * Configures each column of the table, which must already show the model. The rows of a
	 * tree table are those of its tree.
	 */
	public void install(JTable table, ColumnTableModel model, ViewerContentSource contentSource) {
		// Adapter rows are looked up by model index, since the table may sort or filter its view.
		// Any other model requires the table to be a TreeTable, whose tree rows match the view
		// rows.
		RowInfo rowInfo = model instanceof TableModelAdapter adapter
				? row -> adapter.getRowObject(table.convertRowIndexToModel(row))
				: row -> ((TreeTable) table).getTree().getPathForRow(row).getLastPathComponent();
		TableColumnModel columnModel = table.getColumnModel();
		// Walks the columns in view order, but picks each spec by model index, so a column the
		// user moves keeps its own spec.
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
			configureColumn(columns.get(column.getModelIndex()), column, rowInfo, contentSource);
		}
	}

	/**
	 * Installs a renderer that shows the column's text of the row element.
	 */
	protected void configureColumn(Column spec, TableColumn column, RowInfo rowInfo, ViewerContentSource contentSource) {
		column.setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
				// Called for the colours, font and selection look; the text it sets from the value
				// is replaced on the next line.
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
				setText(spec.getText(contentSource, rowInfo.getRowObject(row)));
				return this;
			}
		});
	}

	/**
	 * The element shown in a row of the table, by view index.
	 */
	public interface RowInfo {
		Object getRowObject(int row);
	}

	public interface Column {
		Object getHeader(ColumnTableModel model);

		Class<?> getColumnClass(ColumnTableModel model);

		Object getValue(ViewerContentSource contentSource, Object row);

		String getText(ViewerContentSource contentSource, Object row);
	}

	public interface EditableColumn extends Column {
		void setValue(ViewerContentSource contentSource, Object row, Object value);
	}
}
