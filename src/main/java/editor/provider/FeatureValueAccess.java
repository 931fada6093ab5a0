package editor.provider;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Reads feature values for the property descriptors.
 */
public class FeatureValueAccess {
	/**
	 * A shared instance; the class keeps no state, so one instance serves every caller.
	 */
	public static final FeatureValueAccess INSTANCE = new FeatureValueAccess();

	/**
	 * Throws like {@link EObject#eGet(EStructuralFeature)} when the object's class lacks the feature.
	 */
	public Object getValue(EObject object, EStructuralFeature feature) {
		return object.eGet(feature);
	}
}
