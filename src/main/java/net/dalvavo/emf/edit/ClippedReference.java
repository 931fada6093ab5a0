/*
 * Model element whose source object and target object can both be read and set.
 */
package net.dalvavo.emf.edit;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

public interface ClippedReference extends EModelElement, EObject {
  EObject getSource();

  void setSource(EObject source);

  EObject getTarget();

  void setTarget(EObject target);
}
