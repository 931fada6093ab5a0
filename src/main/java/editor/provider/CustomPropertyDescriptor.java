/*
 * Property descriptor whose constructors only forward to ModelPropertyDescriptor; its own
 * behaviour lies in how features are resolved, read and written. getObjectFeature resolves the
 * configured feature against the EClass of the object at hand, and isRequiredFeature reports the
 * required flag of that resolved feature. Reads go through FeatureValueAccess, and any failure
 * becomes null. Writes pass through stripLineBreaks, which turns line breaks in single-line String
 * values into spaces before the superclass stores them.
 */
package editor.provider;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * A property descriptor that resolves its feature against the object's class
 * and replaces line breaks in single-line string values with spaces.
 */
public class CustomPropertyDescriptor extends ModelPropertyDescriptor implements RequirementAwareDescriptor {
    /**
     * Parent-reference form with a ResourceLocator. Like every constructor here, it passes its
     * arguments in the same order to the superclass constructor and sets no state of its own.
     */
    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EReference[] parentReferences) {
        super(adapterFactory, resourceLocator, displayName, description, parentReferences);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EReference[] parentReferences,
                                    boolean editable) {
        super(adapterFactory, resourceLocator, displayName, description, parentReferences, editable);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EReference[] parentReferences,
                                    boolean editable,
                                    String category) {
        super(adapterFactory, resourceLocator, displayName, description, parentReferences, editable, category);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EReference[] parentReferences,
                                    boolean editable,
                                    String category,
                                    String[] filterFlags) {
        super(adapterFactory, resourceLocator, displayName, description, parentReferences, editable, category, filterFlags);
    }

    /**
     * The only overload here that takes multiLine and sortChoices. The multiLine flag affects
     * stripLineBreaks only through what isMultiLine reports for the object.
     */
    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    boolean multiLine,
                                    boolean sortChoices,
                                    Object staticImage,
                                    String category,
                                    String[] filterFlags) {
        super(adapterFactory, resourceLocator, displayName, description, feature, editable, multiLine, sortChoices,
                staticImage, category, filterFlags);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    Object staticImage,
                                    String category,
                                    String[] filterFlags) {
        super(adapterFactory, resourceLocator, displayName, description, feature, editable, staticImage, category,
                filterFlags);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    Object staticImage,
                                    String category) {
        super(adapterFactory, resourceLocator, displayName, description, feature, editable, staticImage, category);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    Object staticImage) {
        super(adapterFactory, resourceLocator, displayName, description, feature, editable, staticImage);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    String category,
                                    String[] filterFlags) {
        super(adapterFactory, resourceLocator, displayName, description, feature, editable, category, filterFlags);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    String category) {
        super(adapterFactory, resourceLocator, displayName, description, feature, editable, category);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable) {
        super(adapterFactory, resourceLocator, displayName, description, feature, editable);
    }

    /**
     * Smallest feature form that takes a locator; every setting it does not take is left to the
     * superclass constructor.
     */
    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    ResourceLocator resourceLocator,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature) {
        super(adapterFactory, resourceLocator, displayName, description, feature);
    }

    /**
     * The constructors from here on take no ResourceLocator. Otherwise they match the overloads
     * above argument for argument, except that none takes multiLine and sortChoices.
     */
    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EReference[] parentReferences,
                                    boolean editable,
                                    String category,
                                    String[] filterFlags) {
        super(adapterFactory, displayName, description, parentReferences, editable, category, filterFlags);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EReference[] parentReferences,
                                    boolean editable,
                                    String category) {
        super(adapterFactory, displayName, description, parentReferences, editable, category);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EReference[] parentReferences,
                                    boolean editable) {
        super(adapterFactory, displayName, description, parentReferences, editable);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EReference[] parentReferences) {
        super(adapterFactory, displayName, description, parentReferences);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    Object staticImage,
                                    String category,
                                    String[] filterFlags) {
        super(adapterFactory, displayName, description, feature, editable, staticImage, category, filterFlags);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    Object staticImage,
                                    String category) {
        super(adapterFactory, displayName, description, feature, editable, staticImage, category);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    Object staticImage) {
        super(adapterFactory, displayName, description, feature, editable, staticImage);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    String category,
                                    String[] filterFlags) {
        super(adapterFactory, displayName, description, feature, editable, category, filterFlags);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable,
                                    String category) {
        super(adapterFactory, displayName, description, feature, editable, category);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature,
                                    boolean editable) {
        super(adapterFactory, displayName, description, feature, editable);
    }

    public CustomPropertyDescriptor(AdapterFactory adapterFactory,
                                    String displayName,
                                    String description,
                                    EStructuralFeature feature) {
        super(adapterFactory, displayName, description, feature);
    }

    /**
     * Passes the object's EClass and the configured feature to ReferenceUtil.findFeature and
     * returns what it finds, so the lookup is made in the class of the object being shown. With no
     * configured feature, or for an object that is not an EObject, it falls back to the superclass
     * getFeature. The result is typed Object because either path may yield something other than an
     * EStructuralFeature.
     */
    public Object getObjectFeature(Object object) {
        if (feature != null && object instanceof EObject) {
            return ReferenceUtil.findFeature(((EObject) object).eClass(), feature);
        }
        return super.getFeature(object);
    }

    @Override
    public boolean isRequiredFeature(Object object) {
        // Uses the resolved feature, not the configured one. Anything that is not an
        // EStructuralFeature, including null, counts as not required.
        Object feature = getObjectFeature(object);
        if (feature instanceof EStructuralFeature) {
            return ((EStructuralFeature) feature).isRequired();
        }
        return false;
    }

    @Override
    protected Object getValue(EObject object, EStructuralFeature feature) {
        // Every Throwable, Errors included, becomes a null value here, so to callers a read that
        // fails looks the same as a feature that holds null.
        try {
            return FeatureValueAccess.INSTANCE.getValue(object, feature);
        } catch (Throwable e) {
            return null;
        } // to accept all errors
    }

    /**
     * The value handed to the superclass may be a new list or string. The caller's own object is
     * not modified.
     */
    @Override
    public void setPropertyValue(Object object, Object value) {
        // Line breaks are removed before the superclass stores the value.
        super.setPropertyValue(object, stripLineBreaks(this, object, value));
    }
    
    /**
     * Alternatives are tried left to right, so a CR LF pair matches as one break: "a\r\nb" becomes
     * "a b", while "a\n\nb" becomes "a  b" with two spaces.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("(\r\n|\r|\n)");

    /**
     * Replaces line breaks with spaces in the string values of a single-line
     * string feature.
     */
    public static Object stripLineBreaks(IItemPropertyDescriptor descriptor, Object object,
            Object newValue) {
        
        // Asks the given descriptor's getFeature rather than getObjectFeature, so the method
        // depends only on the IItemPropertyDescriptor interface and can serve any descriptor
        // passed in.
        Object feature = descriptor.getFeature(object);
        // Multi-line descriptors, and features that are not EStructuralFeatures, fall straight
        // through to return newValue unchanged.
        if (feature instanceof EStructuralFeature && !descriptor.isMultiLine(object)) {
            EClassifier type = ((EStructuralFeature)feature).getEType();
            // Only features whose type has exactly String as its instance class are touched. Types
            // with any other instance class, or with none, keep their line breaks.
            if (type != null && type.getInstanceClass() == String.class) {
                // For many-valued features, newValue must be a non-null List; anything else fails
                // at the cast or at size().
                if (((EStructuralFeature)feature).isMany()) {
                    List<?> list = (List<?>)newValue;
                    // A new list of the same size is filled instead of editing the caller's list
                    // in place.
                    EList<Object> result = new BasicEList<>(list.size());
                    for (Object elem : list) {
                        // Elements the feature type does not accept are copied unchanged, so the
                        // result keeps the input's length and element positions.
                        if (type.isInstance(elem)) {
                            result.add(
                                    LINE_BREAK.matcher(elem.toString()).replaceAll(" "));
                        } else {
                            result.add(elem);
                        }
                    }
                    return result;
                } else if (type.isInstance(newValue)) { 
                    return LINE_BREAK.matcher(newValue.toString()).replaceAll(" ");
                }
            }
        }
        return newValue;
    }
}
