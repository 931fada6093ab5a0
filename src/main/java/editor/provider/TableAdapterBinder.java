package editor.provider;

import java.awt.event.HierarchyEvent;

import javax.swing.JTable;

/**
 * Binds a table to its {@link TableModelAdapter} model: the model reloads its rows each time the
 * table is shown.
 */
public class TableAdapterBinder {

	public TableAdapterBinder(JTable table) {
		table.addHierarchyListener(e -> {
			// Hierarchy events fire for any parent or display change. Only a switch to showing
			// reloads the rows, and only when the model is an adapter.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && table.isShowing()
					&& table.getModel() instanceof TableModelAdapter adapter) {
				adapter.refresh();
			}
		});
	}
}
