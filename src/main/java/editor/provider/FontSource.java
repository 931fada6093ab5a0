package editor.provider;

import java.awt.Font;

/**
 * Supplies the font used when a label provider gives none.
 */
public interface FontSource {

	/**
	 * The fallback font, asked for only where a label provider returns null.
	 */
	Font getFont();
}
