/*
 * Wraps another ItemStyleListener and passes its text, icon and colors through unchanged; it
 * supplies only a missing font. Disposing the wrapper also disposes the wrapped provider.
 */
package editor.provider;

import java.awt.Color;
import java.awt.Font;
import java.util.Objects;

import javax.swing.Icon;

import net.dalvavo.golf.widget.BaseLabelProvider;

/**
 * Forwards every label aspect to an original label provider; an element without its own font gets
 * the font of the font source.
 */
public class BaseObjectLabelProvider extends BaseLabelProvider implements ItemStyleListener {

	protected final ItemStyleListener original;

	protected final FontSource fontSource;

	public BaseObjectLabelProvider(ItemStyleListener original, FontSource fontSource) {
		this.original = Objects.requireNonNull(original, "original"); //$NON-NLS-1$
		// The font source is not checked for null. It is read only when the original gives no
		// font.
		this.fontSource = fontSource;
	}

	@Override
	public String getText(Object object) {
		return original.getText(object);
	}

	@Override
	public Icon getObjectIcon(Object object) {
		return original.getObjectIcon(object);
	}

	@Override
	public Color getObjectForeground(Object object) {
		return original.getObjectForeground(object);
	}

	@Override
	public Color getObjectBackground(Object object) {
		return original.getObjectBackground(object);
	}

	@Override
	public Font getObjectFont(Object object) {
		Font font = original.getObjectFont(object);
		// When the original returns null for an element, the shared font from fontSource is used
		// instead.
		return font != null ? font : fontSource.getFont();
	}

	@Override
	public void dispose() {
		original.dispose();
		super.dispose();
	}
}
