package editor.provider;

import javax.swing.JTable;

/**
 * The plain table a builder makes when the built-in one is not wanted.
 */
public class PlainTable extends JTable {
	/**
	 * Fixed because JTable is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
