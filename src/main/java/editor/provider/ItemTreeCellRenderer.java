package editor.provider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.eclipse.emf.edit.provider.IDisposable;

/**
 * Draws each tree cell with the text, icon, font and colours its style listener gives for the
 * element; what the listener leaves null keeps this renderer's setting. The element's colours
 * apply to cells that are not selected.
 */
public class ItemTreeCellRenderer extends DefaultTreeCellRenderer implements IDisposable {

	private static final long serialVersionUID = 1L;

	protected final ItemStyleListener styleListener;

	private transient Font cellFont;

	private transient Color cellBackground;

	public ItemTreeCellRenderer(ItemStyleListener styleListener) {
		this.styleListener = Objects.requireNonNull(styleListener, "styleListener"); //$NON-NLS-1$
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The superclass sets the text, default icons and selection colours first; the steps below
		// replace only what the listener gives.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		setText(styleListener.getText(value));
		Icon icon = styleListener.getObjectIcon(value);
		if (icon != null) {
			if (tree.isEnabled()) {
				setIcon(icon);
			} else {
				// A disabled tree paints its disabled icon, so the listener's icon is greyed
				// through the look and feel instead.
				setDisabledIcon(UIManager.getLookAndFeel().getDisabledIcon(tree, icon));
			}
		}
		// Kept in a field because getFont is asked while painting, after this method returns; null
		// falls back to the superclass font.
		cellFont = styleListener.getObjectFont(value);
		// Selected cells keep the selection foreground.
		Color foreground = sel ? null : styleListener.getObjectForeground(value);
		if (foreground != null) {
			setForeground(foreground);
		}
		// Reset on every call, so one row's colour never lingers on the next; selected cells get
		// none.
		cellBackground = sel ? null : styleListener.getObjectBackground(value);
		return this;
	}

	@Override
	public Font getFont() {
		return cellFont != null ? cellFont : super.getFont();
	}

	@Override
	public Color getBackgroundNonSelectionColor() {
		return cellBackground != null ? cellBackground : super.getBackgroundNonSelectionColor();
	}

	@Override
	public void dispose() {
		// Disposing the renderer also disposes the style listener it was given.
		styleListener.dispose();
	}
}
