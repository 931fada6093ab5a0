// Replacement for this project of the maker's library net.dalvavo.golf.widget: base of label
// providers, which keeps the listeners told of label changes.
package net.dalvavo.golf.widget;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class BaseLabelProvider implements LabelProvider {

	private final List<Consumer<? super LabelChangeEvent>> listeners = new CopyOnWriteArrayList<>();

	public void addLabelChangeListener(Consumer<? super LabelChangeEvent> listener) {
		listeners.add(listener);
	}

	protected void fireLabelChanged(LabelChangeEvent event) {
		for (Consumer<? super LabelChangeEvent> listener : listeners) {
			listener.accept(event);
		}
	}

	/**
	 * Drops the listeners.
	 */
	@Override
	public void dispose() {
		listeners.clear();
	}
}
