// Replacement for this project of the maker's library net.dalvavo.golf.widget: tells that labels of
// a provider changed, those of one element or, without one, all.
package net.dalvavo.golf.widget;

import java.util.EventObject;

public class LabelChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public LabelChangeEvent(Object source) {
		super(source);
	}

	public LabelChangeEvent(Object source, Object element) {
		super(source);
	}
}
