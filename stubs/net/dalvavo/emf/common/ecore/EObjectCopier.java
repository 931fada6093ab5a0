// Replacement for this project of the maker's library net.dalvavo.emf.common.ecore: copies objects
// with their contents; each call is a complete copy of its own, references included.
package net.dalvavo.emf.common.ecore;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class EObjectCopier {

	public EObject copy(EObject object) {
		return EcoreUtil.copy(object);
	}

	public <T> Collection<T> copyAll(Collection<? extends T> objects) {
		return EcoreUtil.copyAll(objects);
	}
}
