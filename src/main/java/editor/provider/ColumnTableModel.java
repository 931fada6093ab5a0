package editor.provider;

/**
 * A model shown in columns, a table model or a tree table's content.
 */
public interface ColumnTableModel {

	int getColumnCount();

	String getColumnName(int column);

	Class<?> getColumnClass(int column);
}
