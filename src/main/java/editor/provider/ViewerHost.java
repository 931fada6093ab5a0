package editor.provider;

/**
 * What a content provider notifies: the model of a viewer, with its input.
 */
public interface ViewerHost {

	boolean isDisposed();

	/**
	 * Refreshes the whole content, unlike the per-element refresh of ViewerRefresher.
	 */
	void refresh();

	void setInput(Object input);
}
