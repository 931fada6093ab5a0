/*
 * Deletes objects, taking their incoming references from an ECrossReferenceAdapter on the domain's
 * resource set when one is installed and from the inherited search otherwise.
 */
package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.edit.command.DeleteCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/** Delete command with CrossReferenceAdapter
 *
 */
public class CrossReferenceDeleteCommand extends DeleteCommand {

	public CrossReferenceDeleteCommand(EditingDomain domain, Collection<?> objectsToBeDeleted) {
	    super(domain, objectsToBeDeleted);
	}
	
	/** Omit references which are containment.
	 * @param eObjects
	 * @return references of each object
	 */
    @Override
    protected Map<EObject, Collection<EStructuralFeature.Setting>> findReferences(Collection<EObject> eObjects) {
        ResourceSet resourceSet = domain.getResourceSet();
        // This is null unless such an adapter is among the resource set's adapters, in which case
        // the inherited lookup is used.
        ECrossReferenceAdapter adapter = ECrossReferenceAdapter.getCrossReferenceAdapter(resourceSet);
        if (adapter != null) {
            Map<EObject, Collection<EStructuralFeature.Setting>> map = new HashMap<EObject, Collection<EStructuralFeature.Setting>>();
            for (EObject eObject : eObjects) {
                @SuppressWarnings("all")
                Collection<EStructuralFeature.Setting> settings = adapter.getInverseReferences(eObject);
                // Settings are gathered into a new list instead of being removed from the
                // collection the adapter returned.
                Collection<EStructuralFeature.Setting> newSettings = new ArrayList<EStructuralFeature.Setting>();
                for (EStructuralFeature.Setting setting : settings) {
                    EStructuralFeature feature = setting.getEStructuralFeature();
                    // Containment settings are dropped, so only non-containment references to the
                    // object remain.
                    if (feature instanceof EReference && ((EReference) feature).isContainment()) {
                        continue;
                    }
                    newSettings.add(setting);
                }
                // Every object gets an entry, even when all its settings were containment and its
                // list is empty.
                map.put(eObject, newSettings);
            }
            return map;
        } else {
            return super.findReferences(eObjects);
        }
    }
}
