// Replacement for this project of the maker's library net.dalvavo.model.extension: marks objects
// under annotations that copies leave out together with their contents.
package net.dalvavo.model.extension;

import org.eclipse.emf.ecore.EObject;

public interface Synchronization extends EObject {
}
