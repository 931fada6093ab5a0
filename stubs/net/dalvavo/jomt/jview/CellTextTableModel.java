// Replacement for this project of the maker's library net.dalvavo.jomt.jview: a table model that
// gives the display text of a cell.
package net.dalvavo.jomt.jview;

import javax.swing.table.TableModel;

public interface CellTextTableModel extends TableModel {

	String getCellText(int row, int column);
}
