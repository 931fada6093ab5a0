package editor.provider;

import net.dalvavo.emf.edit.ClippedFragment;
import net.dalvavo.emf.edit.ClippedReference;
import net.dalvavo.emf.edit.EditPackage;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;

/**
 * Type switch for the edit package. doSwitch tries the most specific case first and moves to more
 * general ones until a non-null result appears.
 */
public class EditSwitch<T> extends Switch<T> {

  /**
   * The cached model package
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   *
   */
  protected static EditPackage editPackage;

  /**
   * Creates an instance of the switch.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   *
   */
  public EditSwitch()
  {
    if (editPackage == null)
    {
      editPackage = EditPackage.eINSTANCE;
    }
  }

  /**
   * Checks whether this is a switch for the given package.
   * @param ePackage the package in question.
   * @return whether this is a switch for the given package.
   *
   */
  @Override
  protected boolean isSwitchFor(final EPackage ePackage)
  {
    // Identity comparison. Objects from other packages go straight to defaultCase.
    return ePackage == editPackage;
  }

  /**
   * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the first non-null result returned by a <code>caseXXX</code> call.
   *
   */
  @Override
  protected T doSwitch(final int classifierID, final EObject theEObject)
  {
    // Both classes also reach caseModelElement, because each extends EModelElement. Any unknown
    // classifier id goes only to defaultCase.
    switch (classifierID)
    {
      case EditPackage.CLIPPED_FRAGMENT:
      {
        final ClippedFragment clippedFragment = (ClippedFragment)theEObject;
        T result = caseClippedFragment(clippedFragment);
        if (result == null) result = caseModelElement(clippedFragment);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case EditPackage.CLIPPED_REFERENCE:
      {
        final ClippedReference clippedReference = (ClippedReference)theEObject;
        T result = caseClippedReference(clippedReference);
        if (result == null) result = caseModelElement(clippedReference);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      default: return defaultCase(theEObject);
    }
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Fragment</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Fragment</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(org.eclipse.emf.ecore.EObject)
   *
   */
  public T caseClippedFragment(final ClippedFragment object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Reference</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Reference</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(org.eclipse.emf.ecore.EObject)
   *
   */
  public T caseClippedReference(final ClippedReference object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Model Element</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Model Element</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(org.eclipse.emf.ecore.EObject)
   * @see org.eclipse.emf.ecore.EModelElement
   *
   */
  public T caseModelElement(final EModelElement object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch, but this is the last case anyway.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject)
   *
   */
  @Override
  public T defaultCase(final EObject object)
  {
    return null;
  }

}
