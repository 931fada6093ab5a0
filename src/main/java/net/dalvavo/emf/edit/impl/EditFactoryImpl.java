/*
 * Creates instances of the package's two model classes, choosing by classifier ID in create. init
 * prefers a factory already registered under the package namespace URI and falls back to a new
 * instance when none is found or the lookup fails. No data type has a string form here, so every
 * call to createFromString or convertToString throws.
 */
package net.dalvavo.emf.edit.impl;

import net.dalvavo.emf.edit.ClippedFragment;
import net.dalvavo.emf.edit.ClippedReference;
import net.dalvavo.emf.edit.EditFactory;
import net.dalvavo.emf.edit.EditPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class EditFactoryImpl extends EFactoryImpl implements EditFactory {
    /**
     * Returns the registered factory, or a new one if none is registered.
     */
    public static EditFactory init() {
        try {
            // Any exception from the lookup or the cast is logged, not rethrown, and a fresh
            // factory is returned below.
            EditFactory theEditFactory = (EditFactory)EPackage.Registry.INSTANCE.getEFactory(EditPackage.NS_URI);
            if (theEditFactory != null) {
                return theEditFactory;
            }
        }
        catch (Exception exception) {
            EcorePlugin.INSTANCE.log(exception);
        }
        return new EditFactoryImpl();
    }

    public EditFactoryImpl() {
        super();
    }

    @Override
    public EObject create(EClass eClass) {
        // Any classifier ID other than these two throws IllegalArgumentException.
        switch (eClass.getClassifierID()) {
            case EditPackage.CLIPPED_FRAGMENT: return createClippedFragment();
            case EditPackage.CLIPPED_REFERENCE: return createClippedReference();
            default:
                throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public Object createFromString(EDataType eDataType, String initialValue) {
        // There are no case labels, so every data type, including the Set type, is rejected.
        switch (eDataType.getClassifierID()) {
            default:
                throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public String convertToString(EDataType eDataType, Object instanceValue) {
        switch (eDataType.getClassifierID()) {
            default:
                throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public ClippedFragment createClippedFragment() {
        ClippedFragmentImpl clippedFragment = new ClippedFragmentImpl();
        return clippedFragment;
    }

    @Override
    public ClippedReference createClippedReference() {
        ClippedReferenceImpl clippedReference = new ClippedReferenceImpl();
        return clippedReference;
    }

    @Override
    public EditPackage getEditPackage() {
        return (EditPackage)getEPackage();
    }

    @Deprecated
    public static EditPackage getPackage() {
        // Static access to the package singleton, independent of any factory instance.
        return EditPackage.eINSTANCE;
    }

} //EditFactoryImpl
