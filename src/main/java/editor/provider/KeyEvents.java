package editor.provider;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * Key event tests.
 */
public class KeyEvents {
	/**
	 * Whether the platform's menu shortcut key (Ctrl, or Command on macOS) is held.
	 */
	public static boolean isShortcutDown(KeyEvent event) {
		// Extended masks on both sides; the older modifier masks use different bits.
		return (event.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
	}
}
