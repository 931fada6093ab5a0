/*
 * Keeps a set of copied model objects alongside contained references, each pairing a copy with its
 * original, and answers copy-to-original lookups. The identity map referenceMap indexes contained
 * references by their copy. The reference list's add and remove hooks update it, and
 * ClippedReferenceImpl.setSource updates it when a contained reference changes its copy. Lookups
 * read only that map, so a reference whose copy is null sits in the list but cannot be found. The
 * reflective eGet, eSet, eUnset, eIsSet and eInvoke switches route generic EMF access to these
 * members by feature or operation ID.
 */
package net.dalvavo.emf.edit.impl;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.dalvavo.emf.edit.ClippedFragment;
import net.dalvavo.emf.edit.ClippedReference;
import net.dalvavo.emf.edit.EditPackage;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EModelElementImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Clipped Fragment</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link net.dalvavo.emf.edit.impl.ClippedFragmentImpl#getElementList <em>Contents</em>}</li>
 *   <li>{@link net.dalvavo.emf.edit.impl.ClippedFragmentImpl#getReferenceList <em>References</em>}</li>
 * </ul>
 */
public class ClippedFragmentImpl extends EModelElementImpl implements ClippedFragment {
    // Copy to reference, kept in sync by the reference list and ClippedReferenceImpl.setSource
    final Map<EObject, ClippedReferenceImpl> referenceMap = new IdentityHashMap<>();

    /**
     * Non-containment list of the copies, created on the first getElementList call and null until
     * then.
     */
    protected EList<EObject> contents;

    /**
     * Containment list of references, created on the first getReferenceList call; its hooks keep
     * referenceMap in step with its members.
     */
    protected EList<ClippedReference> references;

    protected ClippedFragmentImpl() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return EditPackage.Literals.FRAGMENT_CLASS;
    }

    @Override
    public EList<EObject> getElementList() {
        if (contents == null) {
            contents = new EObjectEList<>(EObject.class, this, EditPackage.CLIPPED_FRAGMENT__ELEMENTS);
        }
        return contents;
    }

    @SuppressWarnings("serial")
    @Override
    public EList<ClippedReference> getReferenceList() {
        if (references == null) {
            // Being a containment list, adding a reference makes this fragment its container,
            // which setSource checks before touching the map.
            references = new EObjectContainmentEList<ClippedReference>(ClippedReference.class, this, EditPackage.CLIPPED_FRAGMENT__REFERENCES) {
                @Override
                protected ClippedReference validate(int index, ClippedReference reference) {
                    // A copy may map to only one reference; a second reference for the same copy
                    // is rejected before it enters the list.
                    ClippedReference mapped = referenceMap.get(super.validate(index, reference).getSource());
                    // The identity comparison lets a reference pass against its own entry, and a
                    // null copy finds no entry, so both pass.
                    if (mapped != null && mapped != reference) {
                        throw new IllegalArgumentException("Duplicated reference");
                    }
                    return reference;
                }

                protected void referenceAdded(int index, ClippedReference reference) {
                    // The casts here and below mean only ClippedReferenceImpl instances can be
                    // added; any other ClippedReference fails with a ClassCastException.
                    super.didAdd(index, (ClippedReferenceImpl)reference);

                    EObject source = reference.getSource();
                    if (source != null) {
                        // putIfAbsent returns the existing owner when the copy is already indexed,
                        // so a duplicate that got past validate is still rejected here.
                        if (referenceMap.putIfAbsent(source, (ClippedReferenceImpl)reference) != null) {
                            throw new IllegalArgumentException("Duplicated reference");
                        }
                    }
                }

                protected void referenceRemoved(int index, ClippedReference reference) {
                    super.didRemove(index, reference);

                    EObject source = reference.getSource();
                    if (source != null) {
                        // Two-argument remove drops the entry only if it still maps to this
                        // reference, so another reference's entry for the same copy survives.
                        referenceMap.remove(source, reference);
                    }
                }

                // Forwards the list base's removal callback to the hook above, so removals through
                // this list update the map.
                @Override
                protected void didRemove(int index, ClippedReference reference) {
                    referenceRemoved(index, reference);
                }

                @Override
                protected void didAdd(int index, ClippedReference reference) {
                    referenceAdded(index, reference);
                }
            };
        }
        return references;
    }

    @Override
    public ClippedReference getReferenceTo(EObject copy) {
        // Identity lookup: an equal but distinct object yields null, as does a copy with no
        // reference.
        return referenceMap.get(copy);
    }

    @Override
    public EObject getOppositeElement(EObject copy) {
        // resolve is false, so a proxy original comes back unresolved.
        return findElement(copy, false);
    }

    @Override
    public EObject findElement(EObject copy, boolean resolve) {
        ClippedReferenceImpl reference = referenceMap.get(copy);
        if (reference != null) {
            // The resolve flag decides whether a proxy original is resolved.
            return (EObject)reference.eGet(EditPackage.CLIPPED_REFERENCE__TARGET, resolve, true);
        }
        return null;
    }

    @Override
    public Set<EObject> getClippedElements() {
        // Read-only live view of the map's keys: it reflects later additions and removals, and
        // writes through it throw UnsupportedOperationException.
        return Collections.unmodifiableSet(referenceMap.keySet());
    }

    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
            case EditPackage.CLIPPED_FRAGMENT__REFERENCES:
                return ((InternalEList<?>)getReferenceList()).basicRemove(otherEnd, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case EditPackage.CLIPPED_FRAGMENT__ELEMENTS:
                return getElementList();
            case EditPackage.CLIPPED_FRAGMENT__REFERENCES:
                return getReferenceList();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case EditPackage.CLIPPED_FRAGMENT__ELEMENTS: {
                getElementList().clear();
                getElementList().addAll((Collection<? extends EObject>)newValue);
                return;
            }
            case EditPackage.CLIPPED_FRAGMENT__REFERENCES: {
                // The list is cleared before adding, so a duplicate copy inside newValue throws
                // partway through, leaving the list cleared and partly refilled.
                getReferenceList().clear();
                getReferenceList().addAll((Collection<? extends ClippedReference>)newValue);
                return;
            }
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case EditPackage.CLIPPED_FRAGMENT__ELEMENTS: {
                getElementList().clear();
                return;
            }
            case EditPackage.CLIPPED_FRAGMENT__REFERENCES: {
                getReferenceList().clear();
                return;
            }
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case EditPackage.CLIPPED_FRAGMENT__ELEMENTS: {
                // Reads the field, not the getter, so asking does not create the list.
                return contents != null && !contents.isEmpty();
            }
            case EditPackage.CLIPPED_FRAGMENT__REFERENCES: {
                return references != null && !references.isEmpty();
            }
        }
        return super.eIsSet(featureID);
    }

    @Override
    public Object eInvoke(int operationID, EList<?> arguments) throws InvocationTargetException {
        switch (operationID) {
            case EditPackage.CLIPPED_FRAGMENT__GET_REFERENCE_TO: {
                return getReferenceTo((EObject)arguments.get(0));
            }
            case EditPackage.CLIPPED_FRAGMENT__GET_OPPOSITE_ELEMENT: {
                return getOppositeElement((EObject)arguments.get(0));
            }
            case EditPackage.CLIPPED_FRAGMENT__FIND_ELEMENT: {
                // The flag is unboxed from Boolean, so a null second argument throws
                // NullPointerException.
                return findElement((EObject)arguments.get(0), (Boolean)arguments.get(1));
            }
            case EditPackage.CLIPPED_FRAGMENT__GET_CLIPPED_ELEMENTS: {
                return getClippedElements();
            }
        }
        return super.eInvoke(operationID, arguments);
    }

} //ClippedFragmentImpl
