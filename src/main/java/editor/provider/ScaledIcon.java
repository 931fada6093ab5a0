package editor.provider;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Draws an icon enlarged or reduced by a factor; its base size is the size of the icon it draws.
 */
public class ScaledIcon implements Icon {

	protected final Icon icon;

	protected final double scale;

	public ScaledIcon(Icon icon, double scale) {
		this.icon = icon;
		this.scale = scale;
	}

	/**
	 * A length in base units times the scale, rounded up.
	 */
	public static int scale(int length, double scale) {
		// Rounded up so the scaled icon is never clipped: 15 at 1.5 is 22.5, which gives 23.
		return (int) Math.ceil(length * scale);
	}

	public int getBaseWidth() {
		return icon.getIconWidth();
	}

	public int getBaseHeight() {
		return icon.getIconHeight();
	}

	@Override
	public int getIconWidth() {
		return scale(getBaseWidth(), scale);
	}

	@Override
	public int getIconHeight() {
		return scale(getBaseHeight(), scale);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Works on a copy so the translate, scale and hint do not leak into the caller's Graphics;
		// the copy is disposed below.
		Graphics2D g2 = (Graphics2D) g.create();
		// Translate before scaling, so x and y stay in the caller's units and only the icon's own
		// drawing is scaled.
		g2.translate(x, y);
		g2.scale(scale, scale);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		icon.paintIcon(c, g2, 0, 0);
		g2.dispose();
	}
}
