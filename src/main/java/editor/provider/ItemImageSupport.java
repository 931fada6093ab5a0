package editor.provider;

/**
 * Holds the listener type of item images.
 */
public final class ItemImageSupport {

	/**
	 * Not instantiable; the class holds only the nested marker type.
	 */
	private ItemImageSupport() {
	}

	/**
	 * Marks label providers that give the icon of an item.
	 */
	public interface ItemImageListener {
	}
}
