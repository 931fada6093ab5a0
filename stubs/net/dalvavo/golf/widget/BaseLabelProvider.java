// Replacement for this project of the maker's library net.dalvavo.golf.widget: base of label
// providers. No project code listens for label changes, so the event goes nowhere.
package net.dalvavo.golf.widget;

public abstract class BaseLabelProvider implements LabelProvider {

	protected void fireLabelChanged(LabelChangeEvent event) {
	}

	@Override
	public void dispose() {
	}
}
