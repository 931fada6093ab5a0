package editor.provider;

import java.util.Collection;

/**
 * The content source of a table: it gives the elements of an input and tells its viewer host of
 * changes once it knows the host through {@link #inputChanged}.
 */
public interface ChangeNotifier {

	/**
	 * Tells the source its host; the source can report changes only after this call.
	 */
	void inputChanged(ViewerHost viewer, Object oldInput, Object newInput);

	Collection<?> getElements(Object input);

	void dispose();
}
