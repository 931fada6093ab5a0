package editor.provider;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Rules on references shared by the copy commands, the item providers and the property
 * descriptors.
 */
public final class ReferenceUtil {

	private ReferenceUtil() {
	}

	/**
	 * A bidirectional ordered reference: setting the opposite ends may already have filled the copy's
	 * list, so the copy must take the targets at the owner's positions.
	 */
	public static boolean isOrdered(EReference reference) {
		// Unordered or one-way references need no position matching, because nothing else fills
		// the copy's list first.
		return reference.isOrdered() && reference.getEOpposite() != null;
	}

	/**
	 * A containment reference can only hold the copies of its targets, never the originals.
	 */
	public static boolean isCopyRequired(EReference reference) {
		return reference.isContainment();
	}

	/**
	 * Containment and container references change the tree, not a cross reference.
	 */
	public static boolean isExcludedReference(EReference reference) {
		return reference.isContainment() || reference.isContainer();
	}

	/**
	 * Transient references are not part of the saved model.
	 */
	public static boolean isHiddenReference(EReference reference) {
		return reference.isTransient();
	}

	/**
	 * Returns the feature itself when the class has it, else the class's feature of the same name, or
	 * null.
	 */
	public static EStructuralFeature findFeature(EClass eClass, EStructuralFeature feature) {
		// getFeatureID gives -1 when the class does not have this very feature object. The name
		// lookup then returns null when no feature has that name.
		if (eClass.getFeatureID(feature) >= 0) {
			return feature;
		}
		return eClass.getEStructuralFeature(feature.getName());
	}
}
