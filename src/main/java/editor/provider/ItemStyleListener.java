package editor.provider;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

import net.dalvavo.golf.widget.LabelProvider;

/**
 * The label provider that cell renderers draw an element with: its text, icon, colours and font.
 * A null icon, colour or font keeps the renderer's own default.
 */
public interface ItemStyleListener extends LabelProvider {

	/**
	 * Label providers of lists and combos give the icon as {@link #getIcon(Object)}.
	 */
	default Icon getObjectIcon(Object element) {
		// Overriding getIcon alone therefore serves both trees and lists.
		return getIcon(element);
	}

	default Icon getIcon(Object element) {
		return null;
	}

	default Color getObjectForeground(Object element) {
		return null;
	}

	default Color getObjectBackground(Object element) {
		return null;
	}

	default Font getObjectFont(Object element) {
		return null;
	}
}
