/*
 * Holds the localized message templates used by this package, including the ones the registry
 * reader fills with NLS.bind. Each public static String is assigned from the named properties
 * bundle once, when the class is first loaded, through the static initializer.
 */
package net.dalvavo.emf.edit;

import shared.MessagesInitializer;

import org.eclipse.osgi.util.NLS;

/**
 * Message keys are bound from the net.dalvavo.emf.edit.messages bundle. A field name must match its
 * key in that bundle.
 */
public class Messages extends NLS
{
  private static final String BUNDLE_NAME = "net.dalvavo.emf.edit.messages"; //$NON-NLS-1$

  public static String CellEditor_deleteLabel;

  public static String CellEditor_dialogTitle;

  public static String CellEditor_editLabel;

  public static String CommandJob_unexecutableCommand;

  public static String EValidatorJob_preparationTask;

  public static String EValidatorJob_validationTask;

  public static String FeaturePathObserverRegistryReader_addSegmentFailed;

  /**
   * Takes two arguments, the parent element and the expected child, for example "<propagation>"
   * and "<path>".
   */
  public static String FeaturePathObserverRegistryReader_empty;

  public static String FeaturePathObserverRegistryReader_extraSegment;

  public static String FeaturePathObserverRegistryReader_fragmentFormatEClass;

  public static String FeaturePathObserverRegistryReader_fragmentFormatFeature;

  public static String FeaturePathObserverRegistryReader_incompatibleObject;

  public static String FeaturePathObserverRegistryReader_uselessPropagation;

  public static String FeaturePathObserverRegistryReader_noContextClass;

  public static String FeaturePathObserverRegistryReader_objectNotExist;

  public static String FeaturePathObserverRegistryReader_objectNotExistInContext;

  public static String FeaturePathObserverRegistryReader_parseURIFailed;

  public static String FeaturePathObserverRegistryReader_unexpectedElement;

  public static String FeaturePathObserverRegistryReader_unqualifiedRelativeClass;

  public static String TransactionalJob_rolledback;

  public static String TransactionalJob_statusTitle;

  public static String Compare_workingProject_dialogTitle;

  /**
   * Runs on first use of the class, so every field is set before any caller reads it.
   */
  static 
  {
    // initialize resource bundle
    MessagesInitializer.initializeMessages(BUNDLE_NAME, Messages.class, "net.dalvavo.emf.edit"); //$NON-NLS-1$
  }

  /**
   * Only static fields are used, so instances are not needed.
   */
  private Messages()
  {
  }
}
