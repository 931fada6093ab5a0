package editor.provider;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/**
 * Font measures without a component.
 */
public final class FontUtils {

	/**
	 * Identity transform, antialiasing and fractional metrics, so widths depend on no screen or
	 * component.
	 */
	private static final FontRenderContext renderContext = new FontRenderContext(null, true, true);

	private FontUtils() {
	}

	/**
	 * The width in pixels of the text drawn in the font, rounded up.
	 */
	public static int stringWidth(Font font, String text) {
		return (int) Math.ceil(font.getStringBounds(text, renderContext).getWidth());
	}
}
