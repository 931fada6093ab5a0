/*
 * Property descriptor whose item delegator labels non-attribute values with the MODEL_LIST format
 * through ItemLabels, and leaves attributes, lists and non-Notifier values to the standard
 * delegator. Every constructor passes its arguments to ItemPropertyDescriptor and then replaces
 * itemDelegator with the result of createDelegator. ModelPropertyValueWrapper does the same for
 * property value wrappers, but its delegator uses the model-list format for every object
 * regardless of feature.
 */
package editor.provider;

import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.provider.AdapterFactoryItemDelegator;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptor;

/**
 * Uses the model-list label format for values of features that are not attributes.
 */
public class ModelPropertyDescriptor extends ItemPropertyDescriptor {
    /**
     * Shows property values with the model-list label format.
     */
    public static class ModelPropertyValueWrapper extends PropertyValueWrapper {
        /**
         * The wrapper is built by the superclass first; its delegator is then swapped for one that
         * always uses the model-list format.
         */
        public ModelPropertyValueWrapper(AdapterFactory adapterFactory, Object feature, Object owner, Object value) {
            super(adapterFactory, feature, owner, value);
            this.itemDelegator = new ModelItemDelegator(adapterFactory);
        }
    }


    /**
     * Like {@link FeatureItemDelegator}, provides the model-list label format
     */
    protected static class ModelItemDelegator extends AdapterFactoryItemDelegator {

        /**
         * Private, so only code inside ModelPropertyDescriptor can create one.
         */
        private ModelItemDelegator(AdapterFactory adapterFactory) {
            super(adapterFactory);
        }


        @Override
        public String getText(Object object) {
            // Unlike FeatureItemDelegator, this applies the model-list format to every object,
            // including attribute values.
            return ItemLabels.getFeatureTextWith(adapterFactory, object, LabelFormat.MODEL_LIST);
        }


        @Override
        public Object getImage(Object object) {
            return ItemLabels.getFeatureImageWith(adapterFactory, object, LabelFormat.MODEL_LIST);
        }
    }


    /**
     * Basically the same as super class, except methods with {@link LabelFormat} for model
     */
    protected class FeatureItemDelegator extends ItemDelegator {

        public FeatureItemDelegator(AdapterFactory adapterFactory) {
            super(adapterFactory);
        }


        public FeatureItemDelegator(AdapterFactory adapterFactory, ResourceLocator resourceLocator) {
            super(adapterFactory, resourceLocator);
        }


        @Override
        public String getText(Object object) {
            // Difference from super class
            if (!(object instanceof List) && object instanceof Notifier && !(feature instanceof EAttribute)) {
                return ItemLabels.getFeatureTextWith(adapterFactory, object, LabelFormat.MODEL_LIST);
            }

            return super.getText(object);
        }


        @Override
        public Object getImage(Object object) {
            // Difference from super class
            if (!(object instanceof List) && object instanceof Notifier && !(feature instanceof EAttribute)) {
                // Images follow the same three-part test as text, so labels and icons stay
                // consistent.
                return ItemLabels.getFeatureImageWith(adapterFactory, object, LabelFormat.MODEL_LIST);
            }

            return super.getImage(object);
        }
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EReference[] parentReferences, boolean isSettable, String category,
            String[] filterFlags) {
        super(adapterFactory, resourceLocator, displayName, description, parentReferences, isSettable, category,
                filterFlags);
        // itemDelegator is replaced after the superclass constructor finishes. A subclass
        // overriding createDelegator runs before the subclass's own fields are initialised.
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EReference[] parentReferences, boolean isSettable, String category) {
        super(adapterFactory, resourceLocator, displayName, description, parentReferences, isSettable, category);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EReference[] parentReferences, boolean isSettable) {
        super(adapterFactory, resourceLocator, displayName, description, parentReferences, isSettable);
        // Each overload below keeps the same pattern: delegate every argument unchanged, then
        // install the feature-aware delegator.
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EReference[] parentReferences) {
        super(adapterFactory, resourceLocator, displayName, description, parentReferences);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EStructuralFeature feature, boolean isSettable, boolean multiLine, boolean sortChoices,
            Object staticImage, String category, String[] filterFlags) {
        // Overloads taking an EStructuralFeature set the feature that FeatureItemDelegator tests
        // against EAttribute.
        super(adapterFactory, resourceLocator, displayName, description, feature, isSettable, multiLine, sortChoices,
                staticImage, category, filterFlags);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EStructuralFeature feature, boolean isSettable, Object staticImage, String category,
            String[] filterFlags) {
        super(adapterFactory, resourceLocator, displayName, description, feature, isSettable, staticImage, category,
                filterFlags);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EStructuralFeature feature, boolean isSettable, Object staticImage, String category) {
        super(adapterFactory, resourceLocator, displayName, description, feature, isSettable, staticImage, category);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EStructuralFeature feature, boolean isSettable, Object staticImage) {
        super(adapterFactory, resourceLocator, displayName, description, feature, isSettable, staticImage);
        // The static image is handed to the superclass and does not change which label format the
        // delegator picks.
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EStructuralFeature feature, boolean isSettable, String category, String[] filterFlags) {
        super(adapterFactory, resourceLocator, displayName, description, feature, isSettable, category, filterFlags);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EStructuralFeature feature, boolean isSettable, String category) {
        super(adapterFactory, resourceLocator, displayName, description, feature, isSettable, category);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EStructuralFeature feature, boolean isSettable) {
        super(adapterFactory, resourceLocator, displayName, description, feature, isSettable);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, ResourceLocator resourceLocator, String displayName,
            String description, EStructuralFeature feature) {
        super(adapterFactory, resourceLocator, displayName, description, feature);
        // The shortest feature-based overload; the remaining settings are left to the superclass
        // defaults.
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EReference[] parentReferences, boolean isSettable, String category, String[] filterFlags) {
        // Overloads without a ResourceLocator pass whatever resourceLocator the superclass leaves,
        // which createDelegator then forwards.
        super(adapterFactory, displayName, description, parentReferences, isSettable, category, filterFlags);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EReference[] parentReferences, boolean isSettable, String category) {
        super(adapterFactory, displayName, description, parentReferences, isSettable, category);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EReference[] parentReferences, boolean isSettable) {
        super(adapterFactory, displayName, description, parentReferences, isSettable);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EReference[] parentReferences) {
        super(adapterFactory, displayName, description, parentReferences);
        // With parent references the feature field is not set by these arguments, and the text
        // test sees only the value's type.
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EStructuralFeature feature, boolean isSettable, Object staticImage, String category, String[] filterFlags) {
        super(adapterFactory, displayName, description, feature, isSettable, staticImage, category, filterFlags);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EStructuralFeature feature, boolean isSettable, Object staticImage, String category) {
        super(adapterFactory, displayName, description, feature, isSettable, staticImage, category);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EStructuralFeature feature, boolean isSettable, Object staticImage) {
        super(adapterFactory, displayName, description, feature, isSettable, staticImage);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EStructuralFeature feature, boolean isSettable, String category, String[] filterFlags) {
        super(adapterFactory, displayName, description, feature, isSettable, category, filterFlags);
        // Filter flags and category only affect how the property is grouped and filtered, not the
        // label format.
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EStructuralFeature feature, boolean isSettable, String category) {
        super(adapterFactory, displayName, description, feature, isSettable, category);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EStructuralFeature feature, boolean isSettable) {
        super(adapterFactory, displayName, description, feature, isSettable);
        this.itemDelegator = createDelegator();
    }


    public ModelPropertyDescriptor(AdapterFactory adapterFactory, String displayName, String description,
            EStructuralFeature feature) {
        super(adapterFactory, displayName, description, feature);
        // As with every overload, the delegator is installed last so that it sees the fully
        // configured adapterFactory and resourceLocator.
        this.itemDelegator = createDelegator();
    }


    protected FeatureItemDelegator createDelegator() {
        // Uses the descriptor's current adapterFactory and resourceLocator; override this to plug
        // in a different delegator.
        return new FeatureItemDelegator(adapterFactory, resourceLocator);
    }
}
