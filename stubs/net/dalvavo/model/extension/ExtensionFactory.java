// Replacement for this project of the maker's library net.dalvavo.model.extension: creates the
// objects of the Extension model.
package net.dalvavo.model.extension;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ExtensionFactory {

	public static final ExtensionFactory eINSTANCE = new ExtensionFactory();

	/**
	 * A new Extension, held by no owner.
	 */
	public EObject createExtension() {
		return EcoreUtil.create(ExtensionPackage.Literals.EXTENSION__DEFINITION);
	}
}
