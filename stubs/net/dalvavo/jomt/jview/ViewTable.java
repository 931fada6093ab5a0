// Replacement for this project of the maker's library net.dalvavo.jomt.jview: the built-in table.
package net.dalvavo.jomt.jview;

import javax.swing.JTable;

public class ViewTable extends JTable {
	private static final long serialVersionUID = 1L;
}
