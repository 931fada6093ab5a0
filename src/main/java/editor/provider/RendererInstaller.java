package editor.provider;

import java.util.List;

/**
 * Tree-table columns whose {@link RendererExtension} is the hierarchical column.
 */
public class RendererInstaller extends TreeColumns {

	public RendererInstaller(List<Column> columns) {
		super(columns);
	}

	@Override
	public boolean isHierarchical(Column column) {
		// Only a RendererExtension column is drawn by the tree; every other column is a plain cell
		// column.
		return column instanceof RendererExtension;
	}

	/**
	 * The tree column. Its cells are drawn by the tree; its text comes from the style listener it
	 * shares with the tree's renderer, which the builder sets.
	 */
	public static class RendererExtension implements Column {
		protected final Object header;
		protected ItemStyleListener styleListener;

		public RendererExtension(Object header) {
			this.header = header;
		}

		public ItemStyleListener getStyleListener() {
			return styleListener;
		}

		public void setStyleListener(ItemStyleListener styleListener) {
			this.styleListener = styleListener;
		}

		@Override
		public Object getHeader(ColumnTableModel model) {
			return header;
		}

		@Override
		public Class<?> getColumnClass(ColumnTableModel model) {
			return Object.class;
		}

		@Override
		public Object getValue(ViewerContentSource contentSource, Object row) {
			// The row element itself: the tree draws this column, so no cell value is derived.
			return row;
		}

		@Override
		public String getText(ViewerContentSource contentSource, Object row) {
			// The style listener must be set before texts are asked for; with none set this throws
			// NullPointerException.
			return styleListener.getText(row);
		}
	}
}
