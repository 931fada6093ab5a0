package editor.provider;

/**
 * A viewer host that can also update the label of one element, or refresh its content.
 */
public interface ViewerRefresher extends ViewerHost {

	/**
	 * Updates the label only; refresh(element) also reloads the element's content.
	 */
	void update(Object element);

	void refresh(Object element);
}
