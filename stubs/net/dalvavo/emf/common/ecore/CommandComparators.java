// Replacement for this project of the maker's library net.dalvavo.emf.common.ecore: orders of model
// objects for commands.
package net.dalvavo.emf.common.ecore;

import java.util.Comparator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class CommandComparators {

	/**
	 * Containment depth ascending, so containers come before their contents.
	 */
	public static Comparator<EObject> byDepth() {
		return Comparator.comparingInt(object -> {
			int depth = 0;
			for (EObject c = object.eContainer(); c != null; c = c.eContainer()) {
				++depth;
			}
			return depth;
		});
	}

	/**
	 * By URI text, an order that stays the same from run to run.
	 */
	public static Comparator<EObject> comparator() {
		return Comparator.comparing(object -> EcoreUtil.getURI(object).toString());
	}
}
