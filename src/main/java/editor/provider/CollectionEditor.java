package editor.provider;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Edits the collection of an object.
 * 
 *
 */
public interface CollectionEditor {

	/**
	 * Returns whether all the given objects can be added.
	 */
	boolean canAddAll(EditingDomain domain, Object targetType,
			Map<EStructuralFeature, Object> featureMap,
			Collection<?> objects);

	/**
	 * Adds the whole collection to the edited collection of the target type within the domain.
	 */
	void addAll(EditingDomain domain,
			Object targetType, Collection<Object> collection);

	/**
	 * Removes the whole collection from the edited collection of the target type.
	 */
	void removeAll(EditingDomain domain,
			Object targetType, Collection<Object> collection);
	
	/**
	 * Retrieves the items that reside in the collection edited.
	 */
	Collection<?> getItems(Object targetType);

}
