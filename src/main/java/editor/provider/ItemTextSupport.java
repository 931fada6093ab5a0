package editor.provider;

/**
 * Holds the listener type of item texts.
 */
public final class ItemTextSupport {

	/**
	 * Not instantiable; the class holds only the nested marker type.
	 */
	private ItemTextSupport() {
	}

	/**
	 * Marks label providers that give the text of an item.
	 */
	public interface ItemTextListener {
	}
}
