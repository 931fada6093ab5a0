// Replacement for this project of the maker's library net.dalvavo.emf.common.ecore: what an editing
// domain may see and change, and class compatibility.
package net.dalvavo.emf.common.ecore;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.EditingDomain;

public class EditPolicy {

	/**
	 * True when the object lies in a resource of the domain's resource set.
	 */
	public static boolean accepts(EditingDomain domain, EObject object) {
		Resource resource = object.eResource();
		return resource != null && resource.getResourceSet() == domain.getResourceSet();
	}

	/**
	 * True when the domain holds the object and its resource is not read-only.
	 */
	public static boolean isEditable(EditingDomain domain, EObject object) {
		return accepts(domain, object) && !domain.isReadOnly(object.eResource());
	}

	public static boolean canEdit(EditingDomain domain, EObject object) {
		return isEditable(domain, object);
	}

	/**
	 * True only for objects in a resource the domain reports read-only; objects outside any
	 * resource are writable.
	 */
	public static boolean isReadOnly(EditingDomain domain, EObject object) {
		Resource resource = object.eResource();
		return resource != null && domain.isReadOnly(resource);
	}

	/**
	 * False only for objects in a resource of another resource set.
	 */
	public static boolean isAccessible(EditingDomain domain, EObject object) {
		Resource resource = object.eResource();
		return resource == null || resource.getResourceSet() == null
				|| resource.getResourceSet() == domain.getResourceSet();
	}

	/**
	 * True when the class is the type itself or one of its subtypes.
	 */
	public static boolean isSuperTypeOf(EClass type, EClass eClass) {
		return type.isSuperTypeOf(eClass);
	}

	/**
	 * True when either class is the other or a supertype of it.
	 */
	public static boolean isCompatible(EClass a, EClass b) {
		return a.isSuperTypeOf(b) || b.isSuperTypeOf(a);
	}
}
