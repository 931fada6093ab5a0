/*
 * Presents a CommandParameter as a property source with three read-only rows: the source object,
 * the owner and the value. The descriptors are built once, on the first getPropertyDescriptors
 * call, and they read the outer object's fields each time a value is asked for. The value row can
 * be changed only to one of its choices; with the default empty choice list it stays null and
 * cannot be set.
 */
package editor.provider;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;

/**
 * An implementation of {@link IItemPropertySource} for a command parameter,
 * for access to the source, owner and value.
 *
 */

public class ParameterPropertySource extends CommandParameter implements IItemPropertySource {
    public static final String SOURCE_ID = "SOURCE";
    public static final String OWNER_ID = "OWNER";
    public static final String VALUE_ID = "VALUE";

    protected List<IItemPropertyDescriptor> descriptors;
    protected AdapterFactory adapterFactory;
    protected Object source;

    public ParameterPropertySource(AdapterFactory adapterFactory, Object feature, Object source) {
        // The owner and the value start as null; only the feature comes from the caller.
        super(null, feature, (Object) null);
        this.adapterFactory = adapterFactory;
        this.source = source;
    }

    @Override
    public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
        // The object argument is ignored, so every caller gets the same three descriptors, in the
        // order source, owner, value.
        if (descriptors == null) {
            descriptors = new ArrayList<IItemPropertyDescriptor>();

            descriptors.add(createSourceDescriptor(adapterFactory));
            descriptors.add(createOwnerDescriptor(adapterFactory));
            descriptors.add(createValueDescriptor(adapterFactory));
        }

        return descriptors;
    }

    @Override
    public IItemPropertyDescriptor getPropertyDescriptor(Object object, Object propertyID) {
        for (IItemPropertyDescriptor next : getPropertyDescriptors(object)) {
            // Returns null if no descriptor has the given id.
            if (Objects.equals(next.getId(object), propertyID)) {
                return next;
            }
        }
        return null;
    }

    @Override
    public Object getEditableValue(Object object) {
        return value;
    }

    /**
     * Returns the value of source.
     * @return a source.
     */
    public Object getSource() {
        return source;
    }

    protected IItemPropertyDescriptor createSourceDescriptor(AdapterFactory adapterFactory) {
        return new SourcePropertyDescriptor(adapterFactory);
    }

    protected IItemPropertyDescriptor createOwnerDescriptor(AdapterFactory adapterFactory) {
        return new OwnerPropertyDescriptor(adapterFactory);
    }

    protected IItemPropertyDescriptor createValueDescriptor(AdapterFactory adapterFactory) {
        return new ValuePropertyDescriptor(adapterFactory, Collections.emptyList());
    }

    protected abstract static class ReadOnlyPropertyDescriptor extends ModelPropertyDescriptor {
        public ReadOnlyPropertyDescriptor(AdapterFactory adapterFactory, String name) {
            // The name is used as the display name, with no description and no feature, and the
            // descriptor is not editable.
            super(adapterFactory, name, null, (EStructuralFeature) null, false);
        }

        @Override
        public boolean canSetProperty(Object object) {
            return false;
        }
    }

    protected class SourcePropertyDescriptor extends ReadOnlyPropertyDescriptor {
        public SourcePropertyDescriptor(AdapterFactory adapterFactory) {
            super(adapterFactory, SOURCE_ID);
        }

        @Override
        public String getId(Object object) {
            return SOURCE_ID;
        }

        @Override
        public Object getPropertyValue(Object object) {
            return createPropertyValueWrapper(object, ParameterPropertySource.this.source);
        }
    }

    protected class OwnerPropertyDescriptor extends ReadOnlyPropertyDescriptor {
        public OwnerPropertyDescriptor(AdapterFactory adapterFactory) {
            super(adapterFactory, OWNER_ID);
        }

        @Override
        public String getId(Object object) {
            return OWNER_ID;
        }

        @Override
        public Object getPropertyValue(Object object) {
            return createPropertyValueWrapper(object, ParameterPropertySource.this.owner);
        }
    }

    protected class ValuePropertyDescriptor extends ReadOnlyPropertyDescriptor
            implements RequirementAwareDescriptor {
        protected Collection<?> choices;

        public ValuePropertyDescriptor(AdapterFactory adapterFactory,
                Collection<?> choices) {
            super(adapterFactory, VALUE_ID);

            this.choices = choices;
            // Because of this step, the lazy first call to getPropertyDescriptors replaces value
            // with the first choice. The default empty list sets it to null, and a list such as
            // [x, y] sets it to x.
            if (choices != null) resetPropertyValue(ParameterPropertySource.this);
        }

        @Override
        public String getId(Object object) {
            return VALUE_ID;
        }

        @Override
        public boolean canSetProperty(Object object) {
            // The choices must not be null here, since isEmpty is called on them directly.
            return !getChoiceOfValues(object).isEmpty();
        }

        @Override
        public Object getPropertyValue(Object object) {
            return createPropertyValueWrapper(object, ParameterPropertySource.this.value);
        }

        @Override
        public void setPropertyValue(Object object, Object newValue) {
            // Values outside the choices are ignored silently: with choices [x, y], setting z
            // leaves the value unchanged, while setting y stores y.
            if (getChoiceOfValues(object).contains(newValue)) {
                ParameterPropertySource.this.value = newValue;
            }
        }

        @Override
        public void resetPropertyValue(Object object) {
            ParameterPropertySource.this.value = Iterables.getFirst(getChoiceOfValues(object), null);
        }

        @Override
        public Collection<?> getChoiceOfValues(Object object) {
            return choices;
        }

        @Override
        public boolean isRequiredFeature(Object object) {
            return true;
        }
    }

}
