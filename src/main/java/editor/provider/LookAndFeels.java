package editor.provider;

import javax.swing.UIManager;

/**
 * The look and feel in use.
 */
public class LookAndFeels {

	/**
	 * Whether the look and feel is neither the cross-platform nor the system one.
	 */
	public static boolean isCustomized() {
		// Compared by class name, so even a subclass of the system look and feel counts as
		// customized.
		String name = UIManager.getLookAndFeel().getClass().getName();
		return !name.equals(UIManager.getCrossPlatformLookAndFeelClassName())
				&& !name.equals(UIManager.getSystemLookAndFeelClassName());
	}
}
