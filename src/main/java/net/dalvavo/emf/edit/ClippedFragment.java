/*
 * Model element holding a list of elements and a list of references, with lookups for an element's
 * reference, its opposite element and a matching element.
 */
package net.dalvavo.emf.edit;

import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

public interface ClippedFragment extends EModelElement, EObject {
  EList<EObject> getElementList();

  EList<ClippedReference> getReferenceList();

  ClippedReference getReferenceTo(EObject element);

  EObject getOppositeElement(EObject element);

  EObject findElement(EObject element, boolean resolve);

  Set<EObject> getClippedElements();
}
