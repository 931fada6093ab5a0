// Replacement for this project of the maker's library net.dalvavo.golf.widget: the label provider
// that viewers use.
package net.dalvavo.golf.widget;

public interface StyledLabelProvider {

	String getText(Object element);

	void dispose();
}
