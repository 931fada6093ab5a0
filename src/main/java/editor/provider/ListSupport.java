package editor.provider;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * Sets up lists for choosing values.
 */
public class ListSupport {
	/**
	 * Lets the list select several values; returns the list.
	 */
	public static <T> JList<T> configure(JList<T> list) {
		// Lets the user pick several ranges, not only one contiguous run.
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		return list;
	}
}
