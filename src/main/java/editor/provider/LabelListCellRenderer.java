/*
 * Renders list cells with the text and icon that an ItemStyleListener gives for each value, not
 * with the value's toString. It shows a disabled icon when the list is disabled, and shows the
 * full text as a tooltip only when the text may not fit.
 */
package editor.provider;

import java.awt.Component;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.UIManager;

import org.eclipse.emf.edit.provider.IDisposable;

public class LabelListCellRenderer extends DefaultListCellRenderer implements IDisposable {
	private static final long serialVersionUID = 8227540320003331744L;

	protected ItemStyleListener labelProvider;

	public LabelListCellRenderer(ItemStyleListener labelProvider) {
		this.labelProvider = Objects.requireNonNull(labelProvider, "labelProvider");
	}

	@Override
	public void dispose() {
		// Disposing the renderer also disposes the provider passed to the constructor.
		labelProvider.dispose();
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component label = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		String text = Objects.toString(labelProvider.getText(value), "");
		// An empty or null label becomes one space, so the cell keeps a normal row height instead
		// of collapsing.
		setText(text.isEmpty() ? " " : text);
		setIconForState(list, labelProvider.getObjectIcon(value));

		String tooltipText = null;
		if (isTextTruncated(list, text)) {
			tooltipText = text;
		}
		setToolTipText(tooltipText);
		return label;
	}

	protected boolean isTextTruncated(JList<? extends Object> list, String text) {
		// Uses the narrowest width among the list and all its ancestors, so a list wider than its
		// scroll viewport is measured against the viewport; text exactly as wide as that limit
		// also counts as truncated.
		int maxWidth = list.getWidth();
		for (Component c = list; c != null; c = c.getParent()) {
			maxWidth = Math.min(maxWidth, c.getWidth());
		}
		int fullWidth = FontUtils.stringWidth(getFont(), text);
		return fullWidth >= maxWidth;
	}

	protected void setIconForState(JComponent parent, Icon icon) {
		if (icon != null) {
			if (parent.isEnabled()) {
				setEnabled(true);
				setIcon(icon);
			} else {
				// Uses the look and feel's greyed icon, and falls back to the normal icon when it
				// supplies none.
				setEnabled(false);
				Icon disabledIcon = UIManager.getLookAndFeel().getDisabledIcon(parent, icon);
				setDisabledIcon((disabledIcon != null) ? disabledIcon : icon);
			}
		} else {
			setIcon(null);
			setDisabledIcon(null);
		}
	}
}
