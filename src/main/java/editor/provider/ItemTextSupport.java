package editor.provider;

/**
 * Holds the listener type of item texts.
 */
public final class ItemTextSupport {

	private ItemTextSupport() {
	}

	/**
	 * Gives the text of an item.
	 */
	public interface ItemTextListener {

		String getText(Object element);
	}
}
