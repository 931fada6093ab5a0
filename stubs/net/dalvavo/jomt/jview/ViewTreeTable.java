// Replacement for this project of the maker's library net.dalvavo.jomt.jview: the built-in tree
// table.
package net.dalvavo.jomt.jview;

public class ViewTreeTable extends TreeTable {
	private static final long serialVersionUID = 1L;
}
