// Replacement for this project of the maker's library net.dalvavo.jomt.jview: tree-table content
// that gives the display text of a cell.
package net.dalvavo.jomt.jview;

public interface CellTextTreeTableModel extends TreeTableContent {

	String getCellText(Object node, int column);
}
