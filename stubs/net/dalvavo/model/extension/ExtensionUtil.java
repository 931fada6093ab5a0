// Replacement for this project of the maker's library net.dalvavo.model.extension: finds and adds
// the extensions of a model element. They are kept in the contents of the owner's EAnnotation of
// source "net.dalvavo.model.extension", so they are stored, copied and undone with the owner.
package net.dalvavo.model.extension;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ExtensionUtil {

	private static final String SOURCE = "net.dalvavo.model.extension";

	/**
	 * The owner's first extension that is an instance of the class. When there is none, one is
	 * created and attached if asked for, otherwise null is returned. Owners that are no
	 * EModelElement have no extensions (null).
	 */
	public static EObject getExtension(EObject owner, EClass eClass, boolean createMissing) {
		if (!(owner instanceof EModelElement)) {
			return null;
		}
		EModelElement element = (EModelElement) owner;
		EAnnotation annotation = element.getEAnnotation(SOURCE);
		EObject extension = annotation == null ? null : (EObject) EcoreUtil.getObjectByType(annotation.getContents(), eClass);
		if (extension != null || !createMissing) {
			return extension;
		}
		if (annotation == null) {
			annotation = EcoreFactory.eINSTANCE.createEAnnotation();
			annotation.setSource(SOURCE);
			element.getEAnnotations().add(annotation);
		}
		extension = EcoreUtil.create(eClass);
		annotation.getContents().add(extension);
		return extension;
	}
}
