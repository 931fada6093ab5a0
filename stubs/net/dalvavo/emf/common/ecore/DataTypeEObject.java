// Replacement for this project of the maker's library net.dalvavo.emf.common.ecore: a model object
// standing for a data-type value.
package net.dalvavo.emf.common.ecore;

import org.eclipse.emf.ecore.EObject;

public interface DataTypeEObject extends EObject {

	boolean isMutable();
}
