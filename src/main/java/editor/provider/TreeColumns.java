package editor.provider;

/**
 * The columns of a tree table; the hierarchical one shows the tree.
 */
public abstract class TreeColumns extends TableColumns {

	protected TreeColumns(Iterable<Column> columns) {
		super(columns);
	}

	/**
	 * True for the one column whose cells the tree draws.
	 */
	public abstract boolean isHierarchical(Column column);
}
