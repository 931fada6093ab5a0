/*
 * Exposes a property stored on an extension object of a given EClass as if it belonged to the
 * extended model element. Each call resolves the passed object to its extension through
 * ExtensionUtil and forwards it to the wrapped descriptor. Category, description, display name and
 * filter flags come from this descriptor's own fields when those are non-null. Reads never create
 * the extension, while setting a non-empty value does so inside a RecordingCommand run on the
 * transactional domain's command stack.
 */
package editor.provider;

import com.google.common.base.Strings;

import java.util.Objects;

import net.dalvavo.model.extension.ExtensionUtil;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptor;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class ExtensionPropertyDescriptor extends ItemPropertyDescriptor {

    
    /**
     * Type of the extension looked up on each model element; passed to ExtensionUtil in
     * resolveEObject.
     */
    protected EClass eClass;
    
    /**
     * Descriptor of the extension's feature; it receives the resolved extension, not the original
     * object.
     */
    protected IItemPropertyDescriptor delegate;


    public ExtensionPropertyDescriptor(
            AdapterFactory factory, ResourceLocator resourceLocator, EClass eClass, IItemPropertyDescriptor delegate) {
        // Shortcut: settable, single-line, unsorted, with null display name, description, category
        // and filter flags, so those four texts all come from the delegate.
        this(factory, resourceLocator, null, null, eClass, delegate,
                true, false, false, null, null, null);
    }


    public ExtensionPropertyDescriptor(
            AdapterFactory factory, ResourceLocator resourceLocator,
            String displayName, String description, EClass eClass, IItemPropertyDescriptor delegate,
            boolean isSettable, boolean multiLine, boolean sortChoices, Object staticImage, String category,
            String[] filterFlags) {

        super(factory, resourceLocator, displayName, description, null /* feature */, isSettable, multiLine,
                sortChoices, staticImage, category, filterFlags);
        
        this.eClass = eClass;
        this.delegate = delegate;
    }

    
    @Override
    public String getCategory(Object object) {
        // An explicitly given category wins; otherwise the delegate is asked with the extension,
        // which may be null when the object has none.
        if (category != null) {
            return category;
        } else {
            EObject eObject = resolveEObject(object, false);
            return delegate.getCategory(eObject);
        }
    }

    
    @Override
    public String getDescription(Object object) {
        if (description != null) {
            return description;
        } else {
            EObject eObject = resolveEObject(object, false);
            return delegate.getDescription(eObject);
        }
    }

    
    @Override
    public String getDisplayName(Object object) {
        if (displayName != null) {
            return displayName;
        } else {
            EObject eObject = resolveEObject(object, false);
            return delegate.getDisplayName(eObject);
        }
    }

    
    @Override
    public String[] getFilterFlags(Object object) {
        if (filterFlags != null) {
            return filterFlags;
        } else {
            EObject eObject = resolveEObject(object, false);
            return delegate.getFilterFlags(eObject);
        }
    }

    
    /**
     * Id, help ids, feature and the many, multi-line and sort flags always come from the delegate;
     * the own constructor flags are not consulted.
     */
    @Override
    public String getId(Object object) {
        EObject eObject = resolveEObject(object, false);
        return delegate.getId(eObject);
    }

    
    @Override
    public Object getHelpContextIds(Object object) {
        EObject eObject = resolveEObject(object, false);
        return delegate.getHelpContextIds(eObject);
    }

    
    @Override
    public Object getFeature(Object object) {
        EObject eObject = resolveEObject(object, false);
        return delegate.getFeature(eObject);
    }

    
    @Override
    public boolean isMany(Object object) {
        EObject eObject = resolveEObject(object, false);
        return delegate.isMany(eObject);
    }

    
    @Override
    public boolean isMultiLine(Object object) {
        EObject eObject = resolveEObject(object, false);
        return delegate.isMultiLine(eObject);
    }

    
    @Override
    public boolean isSortChoices(Object object) {
        EObject eObject = resolveEObject(object, false);
        return delegate.isSortChoices(eObject);
    }

    
    @Override
    public boolean isPropertySet(Object object) {
        EObject eObject = resolveEObject(object, false);
        if (eObject != null) {
            return delegate.isPropertySet(eObject);
        } else {
            return false;
        }
    }

    
    @Override
    public boolean canSetProperty(Object object) {
        EObject eObject = resolveEObject(object, false);
        if (eObject != null) {
            return delegate.canSetProperty(eObject);
        } else {
            // No extension yet: answer like a plain descriptor, because setting a non-empty value
            // creates the extension.
            return super.canSetProperty(object);
        }
    }

    
    @Override
    public Object getPropertyValue(Object object) {
        EObject eObject = resolveEObject(object, false /*createMissingExtensions*/);
        // A fresh provider is built per call; a null extension yields an empty
        // PropertyValueWrapper instead of reaching the delegate.
        return new DelegatingValueProvider(delegate).getPropertyValue(eObject);
    }

    
    @Override
    public void setPropertyValue(Object owner, Object value) {
        // Compares the current value, unwrapped from its editable wrapper, with the new one as
        // strings.
        Object oldValue = ValueConverter.unwrapEditableValue(getPropertyValue(owner));
        String oldString = toNullableString(oldValue);
        // Empty strings become null. Example: old null and new "" both map to null, so no command
        // runs; old "abc" and new "" differ, so the property is reset.
        String newString = toNullableString(value);
        if (valuesEqual(oldString, newString)) {
            // value didn't change: build no command
            return;
        }
        
        // RecordingCommand needs a TransactionalEditingDomain to record the model changes for
        // undo, hence the cast.
        TransactionalEditingDomain domain = (TransactionalEditingDomain) getEditingDomain(owner);
        RecordingCommand setPropCmd = new RecordingCommand(domain) {
            
            @Override
            protected void doExecute() {
                // Resolution happens inside the command so an extension created on the way is part
                // of the recorded change.
                if (newString != null) {
                    EObject modifiedEObject = resolveEObject(owner, true /*createMissingExtensions*/);
                    delegate.setPropertyValue(modifiedEObject, value);
                } else {
                    // A null or empty new value resets the delegate's feature; no extension is
                    // created just to clear it.
                    EObject modifiedEObject = resolveEObject(owner, false /*createMissingExtensions*/);
                    delegate.resetPropertyValue(modifiedEObject);
                }
            }
        };
        domain.getCommandStack().execute(setPropCmd);
    }

    protected boolean valuesEqual(Object oldString, Object newString) {
        return Objects.equals(oldString, newString);
    }


    protected String toNullableString(Object value) {
        // Null stays null; any other value goes through toString, and an empty result becomes
        // null.
        return Strings.emptyToNull(Objects.toString(value, null));
    }

    
    @Override
    public void resetPropertyValue(Object object) {
        EObject eObject = resolveEObject(object, false /*createMissingExtensions*/);
        if (eObject != null) {
            delegate.resetPropertyValue(eObject);
        }
    }

    
    /**
     * Passes createMissingExtensions through to ExtensionUtil; a non-EObject argument or a missing
     * extension gives null.
     */
    protected EObject resolveEObject(Object object, boolean createMissingExtensions) {
        if (object instanceof EObject) {
            EObject result = ExtensionUtil.getExtension((EObject) object, eClass, createMissingExtensions);
            if (result != null) {
                return result;
            } 
        }
        return null;
    }
    
    /**
     * Value provider that uses the delegate item property descriptor if the extension and property exist.
     * Otherwise, it returns an empty property wrapper.
     */
    class DelegatingValueProvider {
        
        IItemPropertyDescriptor delegate;

        DelegatingValueProvider(IItemPropertyDescriptor delegate) {
            this.delegate = delegate;
        }
        
        public Object getPropertyValue(Object object) {
            if (object == null) {
                return new PropertyValueWrapper(null, null, null, null);
            } else {
                return delegate.getPropertyValue(object);
            }
        }

    }

}
