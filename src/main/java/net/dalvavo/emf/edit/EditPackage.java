/*
 * Describes the edit model: its namespace, two classes, one data type, and numeric ids for their
 * classifiers, features and operations. eINSTANCE comes from EditPackageImpl.init when the
 * interface is initialized. Literals reads each of its members from eINSTANCE when Literals itself
 * is first used.
 */
package net.dalvavo.emf.edit;

import net.dalvavo.emf.edit.impl.EditPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface EditPackage extends EPackage
{
  // EPackage attributes
  public static final String NAME = "edit";
  public static final String NS_URI = "http://dalvavo.net/foundation/1.0.0/Edit";
  public static final String NS_PREFIX = "edit";
  EditPackage eINSTANCE = EditPackageImpl.init();

  // classifier, feature and operation ids
  int CLIPPED_FRAGMENT                       = 0;
  /**
   * Feature ids start at 0 with annotations, which every EModelElement has, so the class's own
   * features follow it; the count 3 is annotations plus elements plus references.
   */
  int CLIPPED_FRAGMENT__ANNOTATIONS          = 0;
  int CLIPPED_FRAGMENT__ELEMENTS             = 1;
  int CLIPPED_FRAGMENT__REFERENCES           = 2;
  int CLIPPED_FRAGMENT_FEATURE_COUNT         = 3;
  /**
   * Operation ids are numbered apart from features: getAnnotation at 0 plus four own operations
   * gives the count 5.
   */
  int CLIPPED_FRAGMENT__GET_ANNOTATION       = 0;
  int CLIPPED_FRAGMENT__GET_REFERENCE_TO     = 1;
  int CLIPPED_FRAGMENT__GET_OPPOSITE_ELEMENT = 2;
  int CLIPPED_FRAGMENT__FIND_ELEMENT         = 3;
  int CLIPPED_FRAGMENT__GET_CLIPPED_ELEMENTS = 4;
  int CLIPPED_FRAGMENT_OPERATION_COUNT       = 5;

  /**
   * Classifier ids 0 and 1 are the values EditSwitch.doSwitch branches on; any other id falls
   * through to defaultCase.
   */
  int CLIPPED_REFERENCE = 1;
  int CLIPPED_REFERENCE__ANNOTATIONS    = 0;
  int CLIPPED_REFERENCE__SOURCE         = 1;
  int CLIPPED_REFERENCE__TARGET         = 2;
  int CLIPPED_REFERENCE_FEATURE_COUNT   = 3;
  int CLIPPED_REFERENCE__GET_ANNOTATION = 0;
  int CLIPPED_REFERENCE_OPERATION_COUNT = 1;

  // data type id
  int CLIPPED_DATA_TYPE = 2;

  EClass getClippedFragmentClass();
  EReference getClippedFragmentElements();
  EReference getClippedFragmentReferences();
  EOperation getClippedFragmentGetReferenceTo();
  EOperation getClippedFragmentGetOppositeElement();
  EOperation getClippedFragmentFindElement();
  EOperation getClippedFragmentGetClippedElements();
  EClass getClippedReferenceClass();
  EReference getClippedReferenceSource();
  EReference getClippedReferenceTarget();
  EDataType getClippedDataType();
  EditFactory getEditFactory();

  interface Literals
  {

    /**
     * Every constant reads eINSTANCE, so the package must be fully initialized before Literals is
     * first touched.
     */
    EClass FRAGMENT_CLASS = EditPackage.eINSTANCE.getClippedFragmentClass();
    EReference FRAGMENT_ELEMENTS  = EditPackage.eINSTANCE.getClippedFragmentElements();
    EReference FRAGMENT_REFERENCES= EditPackage.eINSTANCE.getClippedFragmentReferences();

    EOperation FRAGMENT_GET_REFERENCE_TO     = EditPackage.eINSTANCE.getClippedFragmentGetReferenceTo();
    EOperation FRAGMENT_GET_OPPOSITE_ELEMENT = EditPackage.eINSTANCE.getClippedFragmentGetOppositeElement();
    EOperation FRAGMENT_FIND_ELEMENT         = EditPackage.eINSTANCE.getClippedFragmentFindElement();
    EOperation FRAGMENT_GET_CLIPPED_ELEMENTS = EditPackage.eINSTANCE.getClippedFragmentGetClippedElements();

    EClass REFERENCE_CLASS = EditPackage.eINSTANCE.getClippedReferenceClass();
    EReference REFERENCE_SOURCE = EditPackage.eINSTANCE.getClippedReferenceSource();
    EReference REFERENCE_TARGET = EditPackage.eINSTANCE.getClippedReferenceTarget();

    EDataType DATA_TYPE = EditPackage.eINSTANCE.getClippedDataType();
  }
}
