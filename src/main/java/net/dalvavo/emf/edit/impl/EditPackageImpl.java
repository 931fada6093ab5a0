/*
 * Builds and registers the metamodel: ClippedFragment with a contents and a references feature
 * plus four operations, ClippedReference with copy and original features, and a generic Set data
 * type. init works in a fixed order: it reuses or constructs the instance, creates the bare
 * classifiers, fills in names, types, bounds and operations, freezes the package, then registers
 * it under NS_URI. The getters fetch features and operations by position in each class's lists, so
 * those positions depend on the order of the create calls. Flags make repeated build calls do
 * nothing.
 */
package net.dalvavo.emf.edit.impl;

import java.util.Set;

import net.dalvavo.emf.edit.ClippedFragment;
import net.dalvavo.emf.edit.ClippedReference;
import net.dalvavo.emf.edit.EditFactory;
import net.dalvavo.emf.edit.EditPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 */
public class EditPackageImpl extends EPackageImpl implements EditPackage {
    /**
     * These three are filled by createPackageContents and are null before it runs.
     */
    private EClass clippedFragmentClass = null;
    private EClass clippedReferenceClass = null;
    private EDataType setDataType = null;

    /**
     * Use {@link #init()} to obtain the package.
     */
    private EditPackageImpl() {
        // Links the package to its namespace URI and the factory that builds its instances.
        super(NS_URI, EditFactory.FACTORY);
    }

    /**
     * Static, so once set, every later init call returns what the registry holds for NS_URI.
     */
    private static boolean initialized = false;

    /**
     * Returns the registered package, creating and initializing it on first use.
     */
    public static EditPackage init() {
        if (initialized)
            return (EditPackage) EPackage.Registry.INSTANCE.getEPackage(NS_URI);

        Object registeredEditPackage = EPackage.Registry.INSTANCE.get(NS_URI);
        // A descriptor or any other registry entry fails the instanceof test, and a new package is
        // constructed.
        EditPackageImpl theEditPackage = registeredEditPackage instanceof EditPackageImpl ? (EditPackageImpl)registeredEditPackage : new EditPackageImpl();

        // Set before building, so a re-entrant init during the steps below returns early instead
        // of building a second time.
        initialized = true;

        theEditPackage.createPackageContents();

        // Must follow creation: the initializer finds features and operations by position in the
        // lists that creation filled.
        theEditPackage.initializePackageContents();

        theEditPackage.freeze();

        // The finished package replaces whatever entry the registry held for NS_URI.
        EPackage.Registry.INSTANCE.put(NS_URI, theEditPackage);
        return theEditPackage;
    }


    @Override
    public EClass getClippedFragmentClass() {
        return clippedFragmentClass;
    }

    @Override
    public EReference getClippedFragmentElements() {
        // Index 0 because contents is created first for this class and references second;
        // reordering the create calls shifts these.
        return (EReference)clippedFragmentClass.getEStructuralFeatures().get(0);
    }

    @Override
    public EReference getClippedFragmentReferences() {
        return (EReference)clippedFragmentClass.getEStructuralFeatures().get(1);
    }

    @Override
    public EOperation getClippedFragmentGetReferenceTo() {
        // Operations are indexed by creation order too: 0 getReference, 1 and 2 the two
        // getOriginal variants, 3 getAllCopies.
        return (EOperation)clippedFragmentClass.getEOperations().get(0);
    }

    @Override
    public EOperation getClippedFragmentGetOppositeElement() {
        return (EOperation)clippedFragmentClass.getEOperations().get(1);
    }

    @Override
    public EOperation getClippedFragmentFindElement() {
        return (EOperation)clippedFragmentClass.getEOperations().get(2);
    }

    @Override
    public EOperation getClippedFragmentGetClippedElements() {
        return (EOperation)clippedFragmentClass.getEOperations().get(3);
    }

    @Override
    public EClass getClippedReferenceClass() {
        return clippedReferenceClass;
    }

    @Override
    public EReference getClippedReferenceSource() {
        // 0 is copy and 1 is original, again by creation order.
        return (EReference)clippedReferenceClass.getEStructuralFeatures().get(0);
    }

    @Override
    public EReference getClippedReferenceTarget() {
        return (EReference)clippedReferenceClass.getEStructuralFeatures().get(1);
    }

    @Override
    public EDataType getClippedDataType() {
        return setDataType;
    }

    @Override
    public EditFactory getEditFactory() {
        return (EditFactory)getEFactoryInstance();
    }

    private boolean createdContents = false;

    /**
     * Creates the meta-model objects for the package.  This method is
     * guarded to have no effect on any invocation but its first.
     */
    public void createPackageContents() {
        if (createdContents) return;
        createdContents = true;

        // Create classes and their features
        clippedFragmentClass = createEClass(CLIPPED_FRAGMENT);
        // Only IDs are given here; names, types and bounds come later in
        // initializePackageContents.
        createEReference(clippedFragmentClass, CLIPPED_FRAGMENT__ELEMENTS);
        createEReference(clippedFragmentClass, CLIPPED_FRAGMENT__REFERENCES);
        createEOperation(clippedFragmentClass, CLIPPED_FRAGMENT__GET_REFERENCE_TO);
        createEOperation(clippedFragmentClass, CLIPPED_FRAGMENT__GET_OPPOSITE_ELEMENT);
        createEOperation(clippedFragmentClass, CLIPPED_FRAGMENT__FIND_ELEMENT);
        createEOperation(clippedFragmentClass, CLIPPED_FRAGMENT__GET_CLIPPED_ELEMENTS);

        clippedReferenceClass = createEClass(CLIPPED_REFERENCE);
        createEReference(clippedReferenceClass, CLIPPED_REFERENCE__SOURCE);
        createEReference(clippedReferenceClass, CLIPPED_REFERENCE__TARGET);

        // Create data types
        setDataType = createEDataType(CLIPPED_DATA_TYPE);
    }

    private boolean initializedContents = false;

    /**
     * Complete the initialization of the package and its meta-model.  This
     * method is guarded to have no effect on any invocation but its first.
     */
    public void initializePackageContents() {
        if (initializedContents) return;
        initializedContents = true;

        // Initialize package
        setName(NAME);
        setNsPrefix(NS_PREFIX);
        setNsURI(NS_URI);

        // Create type parameters
        addETypeParameter(setDataType, "E");

        // Add supertypes to classes
        clippedFragmentClass.getESuperTypes().add(ecorePackage.getEModelElement());
        clippedReferenceClass.getESuperTypes().add(ecorePackage.getEModelElement());

        // Initialize classes, features, and operations; add parameters
        initEClass(clippedFragmentClass, ClippedFragment.class, "ClippedFragment", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // Upper bound -1 means unbounded. The feature is neither composite nor proxy-resolving, so
        // the list only points at objects owned elsewhere.
        initEReference(getClippedFragmentElements(), ecorePackage.getEObject(), null, "contents", null, 0, -1, ClippedFragment.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        // Composite, so references are contained in the fragment; this is why the implementation
        // backs it with a containment list.
        initEReference(getClippedFragmentReferences(), this.getClippedReferenceClass(), null, "references", null, 0, -1, ClippedFragment.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        // The model name differs from the Java method getReferenceTo; eInvoke dispatches by
        // operation ID, not by name.
        EOperation op = initEOperation(getClippedFragmentGetReferenceTo(), this.getClippedReferenceClass(), "getReference", 0, 1, IS_UNIQUE, IS_ORDERED);
        addEParameter(op, ecorePackage.getEObject(), "copy", 0, 1, IS_UNIQUE, IS_ORDERED);

        op = initEOperation(getClippedFragmentGetOppositeElement(), ecorePackage.getEObject(), "getOriginal", 0, 1, IS_UNIQUE, IS_ORDERED);
        addEParameter(op, ecorePackage.getEObject(), "copy", 0, 1, IS_UNIQUE, IS_ORDERED);

        // Shares its name with the previous operation and adds a required (1..1) boolean resolve
        // parameter.
        op = initEOperation(getClippedFragmentFindElement(), ecorePackage.getEObject(), "getOriginal", 0, 1, IS_UNIQUE, IS_ORDERED);
        addEParameter(op, ecorePackage.getEObject(), "copy", 0, 1, IS_UNIQUE, IS_ORDERED);
        addEParameter(op, ecorePackage.getEBoolean(), "resolve", 1, 1, IS_UNIQUE, IS_ORDERED);

        // The type is passed as null here because the return type is the generic Set of EObject,
        // built from the data type's E parameter and set by the initEOperation call below.
        op = initEOperation(getClippedFragmentGetClippedElements(), null, "getAllCopies", 1, 1, IS_UNIQUE, IS_ORDERED);
        EGenericType g1 = createEGenericType(this.getClippedDataType());
        EGenericType g2 = createEGenericType(ecorePackage.getEObject());
        g1.getETypeArguments().add(g2);
        initEOperation(op, g1);

        initEClass(clippedReferenceClass, ClippedReference.class, "ClippedReference", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEReference(getClippedReferenceSource(), ecorePackage.getEObject(), null, "copy", null, 1, 1, ClippedReference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        // Both features are 1..1, but only original resolves proxies, which matches the resolution
        // done in getTarget.
        initEReference(getClippedReferenceTarget(), ecorePackage.getEObject(), null, "original", null, 1, 1, ClippedReference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        // Initialize data types
        initEDataType(setDataType, Set.class, "Set", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);

        // Create resource
        createResource(NS_URI);

        // Create annotations
        // http:///org/eclipse/emf/ecore/util/ExtendedMetaData
        createExtendedMetaDataAnnotations();
    }

    /**
     * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
     */
    protected void createExtendedMetaDataAnnotations() {
        // These ExtendedMetaData annotations give contents the serialized name content and
        // references the name reference.
        String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";
        addAnnotation
          (getClippedFragmentElements(),
           source,
           new String[] {
           "name", "content"
           });
        addAnnotation
          (getClippedFragmentReferences(),
           source,
           new String[] {
           "name", "reference"
           });
    }

} //EditPackageImpl
