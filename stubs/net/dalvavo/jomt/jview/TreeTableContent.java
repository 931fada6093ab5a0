// Replacement for this project of the maker's library net.dalvavo.jomt.jview: what a TreeTable
// shows, a tree whose nodes are the rows, with columns of cell values.
package net.dalvavo.jomt.jview;

import javax.swing.tree.TreeModel;

public interface TreeTableContent extends TreeModel {

	int getColumnCount();

	String getColumnName(int column);

	Class<?> getColumnClass(int column);

	Object getCellValue(Object node, int column);

	boolean isCellEditable(Object node, int column);

	void setCellValue(Object value, Object node, int column);
}
