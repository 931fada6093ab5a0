// Replacement for this project of the maker's library net.dalvavo.emf.common.ecore: checks on model
// objects used by commands.
package net.dalvavo.emf.common.ecore;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class EObjectChecks {

	/**
	 * Structural equality (EcoreUtil.equals); null equals only null.
	 */
	public static boolean isEqual(EObject a, EObject b) {
		return EcoreUtil.equals(a, b);
	}

	/**
	 * True for objects held in a transient containment, which are not part of the stored model.
	 */
	public static boolean isExcluded(EObject object) {
		EReference containment = object.eContainmentFeature();
		return containment != null && containment.isTransient();
	}

	/**
	 * True for data-type objects, whose copy needs their attributes only.
	 */
	public static boolean copiesAttributesOnly(EObject object) {
		return object instanceof DataTypeEObject;
	}
}
