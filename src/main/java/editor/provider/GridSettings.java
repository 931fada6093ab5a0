package editor.provider;

import javax.swing.UIManager;

/**
 * How table grids are drawn.
 */
public class GridSettings {

	/**
	 * Whether the look and feel asks for a light grid, by its default "Table.lightGrid".
	 */
	public static boolean isLightGrid() {
		// False when the look and feel defines no such key.
		return UIManager.getBoolean("Table.lightGrid");
	}
}
