package editor.provider;

/**
 * A model shown in columns, a table model or a tree table's content.
 */
public interface ColumnTableModel {
}
