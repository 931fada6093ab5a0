package editor.provider;

import java.awt.event.MouseListener;

/**
 * Editor whose text component can take the focus and mouse listeners.
 */
public interface FocusableEditor {
	/**
	 * Focuses the text component and selects its whole text.
	 */
	void focusAndSelectAll();

	/**
	 * Adds the listener to the text component; detach it later with the same instance.
	 */
	void attachMouseListener(MouseListener listener);

	void detachMouseListener(MouseListener listener);
}
