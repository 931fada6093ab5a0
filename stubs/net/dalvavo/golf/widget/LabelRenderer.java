// Replacement for this project of the maker's library net.dalvavo.golf.widget: base of the label
// providers that list renderers draw with.
package net.dalvavo.golf.widget;

public abstract class LabelRenderer implements LabelProvider {

	/**
	 * Holds nothing to release.
	 */
	@Override
	public void dispose() {
	}
}
