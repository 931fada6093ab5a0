package editor.provider;

import java.awt.Component;

import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeCellEditor;

/**
 * Cell editor for one property, as made by a {@link PropertyHandler}.
 */
public interface PropertyEditor extends TableCellEditor, TreeCellEditor {
	/**
	 * Loads the given property value into the editor.
	 */
	void setValue(Object value);

	/**
	 * Loads the value and returns the component that edits it within the given parent.
	 */
	Component getEditorComponent(Component parent, Object value);
}
