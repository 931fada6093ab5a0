// Replacement for this project of the maker's library net.dalvavo.golf.control: the component an
// action acts on.
package net.dalvavo.golf.control;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ActionSupport {

	/**
	 * The invoker of the popup menu for an item in one, otherwise the source component; null when
	 * the source is no component.
	 */
	public static Component getInvoker(ActionEvent event) {
		if (!(event.getSource() instanceof Component)) {
			return null;
		}
		Component source = (Component) event.getSource();
		JPopupMenu popup = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, source);
		return popup != null ? popup.getInvoker() : source;
	}
}
