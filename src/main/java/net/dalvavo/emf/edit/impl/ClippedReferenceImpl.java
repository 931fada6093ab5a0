/*
 * Pairs a copy with its original through two single-valued references and sends change
 * notifications for both. setSource also updates the copy index of a containing
 * ClippedFragmentImpl so that the fragment's lookups follow the new copy; when the reference is
 * not contained in one, it only sets the field. The original may be a proxy. getTarget resolves it
 * in place and sends a RESOLVE notification, basicGetOriginal returns it as stored, and eGet picks
 * between the two using its resolve flag.
 */
package net.dalvavo.emf.edit.impl;

import java.util.Map;

import net.dalvavo.emf.edit.ClippedReference;
import net.dalvavo.emf.edit.EditPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EModelElementImpl;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Clipped Reference</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link net.dalvavo.emf.edit.impl.ClippedReferenceImpl#getSource <em>Copy</em>}</li>
 *   <li>{@link net.dalvavo.emf.edit.impl.ClippedReferenceImpl#getTarget <em>Original</em>}</li>
 * </ul>
 */
public class ClippedReferenceImpl extends EModelElementImpl implements ClippedReference {
    /**
     * Indexed by the containing fragment; change it through setSource so the index follows.
     */
    protected EObject copy;
    /**
     * May hold a proxy until getTarget resolves it.
     */
    protected EObject original;

    protected ClippedReferenceImpl() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return EditPackage.Literals.REFERENCE_CLASS;
    }

    @Override
    public EObject getSource() {
        return copy;
    }

    /**
     * Sets the copy and keeps the containing fragment's copy index in sync.
     */
    @Override
    public void setSource(EObject newSource) {
        // Only a fragment of this implementation exposes the map; when the reference is not
        // contained in one, the map steps are skipped.
        if (eContainer instanceof ClippedFragmentImpl) {
            Map<EObject, ClippedReferenceImpl> referenceMap = ((ClippedFragmentImpl)eContainer).referenceMap;

            // The new key is claimed before the old one is released. If another reference holds
            // newSource, the exception leaves both the map and the field unchanged, and setting
            // the same copy again touches nothing.
            if (newSource != null && newSource != copy) {
                if (referenceMap.putIfAbsent(newSource, this) != null) {
                    throw new IllegalArgumentException("Duplicated reference");
                }
            }
            if (copy != null && copy != newSource) {
                // Drops the old entry only if it still points to this reference.
                referenceMap.remove(copy, this);
            }
        }
        EObject oldSource = copy;
        copy = newSource;
        // The notification goes out after both the map and the field have changed.
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, EditPackage.CLIPPED_REFERENCE__SOURCE, oldSource, copy));
    }

    @Override
    public EObject getTarget() {
        // On the first call a stored proxy is replaced by the resolved object; if resolution hands
        // back the same proxy, no notification is sent.
        if (original != null && original.eIsProxy()) {
            InternalEObject oldOriginal = (InternalEObject)original;
            original = eResolveProxy(oldOriginal);
            if (original != oldOriginal) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, EditPackage.CLIPPED_REFERENCE__TARGET, oldOriginal, original));
            }
        }
        return original;
    }

    public EObject basicGetOriginal() {
        return original;
    }

    @Override
    public void setTarget(EObject newOriginal) {
        EObject oldOriginal = original;
        original = newOriginal;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, EditPackage.CLIPPED_REFERENCE__TARGET, oldOriginal, original));
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case EditPackage.CLIPPED_REFERENCE__SOURCE:
                return getSource();
            case EditPackage.CLIPPED_REFERENCE__TARGET:
                // resolve=true resolves a proxy original, while false returns it as stored.
                if (resolve)
                    return getTarget();
                return basicGetOriginal();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case EditPackage.CLIPPED_REFERENCE__SOURCE:
                setSource((EObject)newValue);
                return;
            case EditPackage.CLIPPED_REFERENCE__TARGET:
                setTarget((EObject)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case EditPackage.CLIPPED_REFERENCE__SOURCE:
                // Unset goes through setSource so that the fragment's index entry is released too.
                setSource((EObject)null);
                return;
            case EditPackage.CLIPPED_REFERENCE__TARGET:
                setTarget((EObject)null);
                return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case EditPackage.CLIPPED_REFERENCE__SOURCE:
                // Set simply means non-null; no separate unset state is kept.
                return copy != null;
            case EditPackage.CLIPPED_REFERENCE__TARGET:
                return original != null;
        }
        return super.eIsSet(featureID);
    }

} //ClippedReferenceImpl
