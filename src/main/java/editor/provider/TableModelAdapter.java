package editor.provider;

import javax.swing.table.TableModel;

/**
 * A table model whose rows are objects.
 */
public interface TableModelAdapter extends TableModel, ColumnTableModel {

	/**
	 * The row index is in model coordinates; TableColumns converts view rows before calling this.
	 */
	Object getRowObject(int row);

	void refresh();
}
