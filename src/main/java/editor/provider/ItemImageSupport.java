package editor.provider;

import javax.swing.Icon;

/**
 * Holds the listener type of item images.
 */
public final class ItemImageSupport {

	private ItemImageSupport() {
	}

	/**
	 * Gives the icon of an item, or null.
	 */
	public interface ItemImageListener {

		Icon getObjectIcon(Object element);
	}
}
