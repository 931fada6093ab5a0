// Replacement for this project of the maker's library net.dalvavo.golf.control: the component an
// action event comes from.
package net.dalvavo.golf.control;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class ControlUtil {

	/**
	 * Same as {@link ActionSupport#getInvoker(ActionEvent)}: a popup menu item stands for the
	 * popup's invoker.
	 */
	public static Component getSourceComponent(ActionEvent event) {
		return ActionSupport.getInvoker(event);
	}
}
