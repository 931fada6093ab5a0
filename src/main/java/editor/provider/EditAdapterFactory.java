package editor.provider;

import net.dalvavo.emf.edit.ClippedFragment;
import net.dalvavo.emf.edit.ClippedReference;
import net.dalvavo.emf.edit.EditPackage;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

/**
 * Adapter factory for the edit package. Every create method returns null, so subclasses decide
 * which types get adapters.
 */
public class EditAdapterFactory extends AdapterFactoryImpl {

  /**
   * The cached model package
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   *
   */
  protected static EditPackage editPackage;

  /**
   * Creates an instance of the adapter factory.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   */
  public EditAdapterFactory()
  {
    // The package is cached lazily in a static field shared by all instances.
    if (editPackage == null)
    {
      editPackage = EditPackage.eINSTANCE;
    }
  }

  /**
   * Returns whether this factory is applicable for the type of the object.
   * <!-- begin-user-doc -->
   * This implementation returns <code>true</code> if the object is either the model's package or is an instance object of the model.
   * <!-- end-user-doc -->
   * @return whether this factory is applicable for the type of the object.
   *
   */
  @Override
  public boolean isFactoryForType(final Object object)
  {
    // Both the package itself and instances of its classes count as supported types.
    if (object == editPackage)
    {
      return true;
    }
    if (object instanceof EObject)
    {
      // This checks the object's own package only, so objects from subpackages or other packages
      // are rejected.
      return ((EObject)object).eClass().getEPackage() == editPackage;
    }
    return false;
  }

  /**
   * The switch that delegates to the <code>createXXX</code> methods.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   *
   */
  protected EditSwitch<Adapter> adapterSwitch =
    new EditSwitch<Adapter>()
    {
      public Adapter adaptFragment(final ClippedFragment object)
      {
        return createFragmentAdapter();
      }

      public Adapter adaptReference(final ClippedReference object)
      {
        return createReferenceAdapter();
      }

      public Adapter adaptElement(final EModelElement object)
      {
        return createElementAdapter();
      }

      public Adapter adaptObject(final EObject object)
      {
        return createObjectAdapter();
      }

      @Override
      public Adapter defaultCase(final EObject object) {
        return adaptObject(object);
      }

      @Override
      public Adapter caseModelElement(final EModelElement object) {
        return adaptElement(object);
      }

      @Override
      public Adapter caseClippedReference(final ClippedReference object) {
        return adaptReference(object);
      }

      @Override
      public Adapter caseClippedFragment(final ClippedFragment object) {
        return adaptFragment(object);
      }
    };

  /**
   * Creates an adapter for the <code>target</code>.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @param target the object to adapt.
   * @return the adapter for the <code>target</code>.
   *
   */
  @Override
  public Adapter createAdapter(final Notifier target)
  {
    // Throws ClassCastException if the target is a Notifier that is not an EObject.
    return adapterSwitch.doSwitch((EObject)target);
  }


  /**
   * Creates a new adapter for an object of class '{@link net.dalvavo.emf.edit.ClippedFragment <em>Fragment</em>}'.
   * <!-- begin-user-doc -->
   * This default implementation returns null so that we can easily ignore cases;
   * it's useful to ignore a case when inheritance will catch all the cases anyway.
   * <!-- end-user-doc -->
   * @return the new adapter.
   *
   */
  public Adapter createFragmentAdapter() {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link net.dalvavo.emf.edit.ClippedReference <em>Reference</em>}'.
   * <!-- begin-user-doc -->
   * This default implementation returns null so that we can easily ignore cases;
   * it's useful to ignore a case when inheritance will catch all the cases anyway.
   * <!-- end-user-doc -->
   * @return the new adapter.
   *
   */
  public Adapter createReferenceAdapter() {
    return null;
  }

  /**
   * Creates a new adapter for an object of class '{@link org.eclipse.emf.ecore.EModelElement <em>Model Element</em>}'.
   * <!-- begin-user-doc -->
   * This default implementation returns null so that we can easily ignore cases;
   * it's useful to ignore a case when inheritance will catch all the cases anyway.
   * <!-- end-user-doc -->
   * @return the new adapter.
   * @see org.eclipse.emf.ecore.EModelElement
   *
   */
  public Adapter createElementAdapter() {
    return null;
  }

  /**
   * Creates a new adapter for the default case.
   * <!-- begin-user-doc -->
   * This default implementation returns null.
   * <!-- end-user-doc -->
   * @return the new adapter.
   *
   */
  public Adapter createObjectAdapter() {
    return null;
  }

}
