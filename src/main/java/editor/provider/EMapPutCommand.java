/*
 * Puts a key/value pair into an EMap-valued reference. It either sets the value on the existing
 * entry for the key, or creates a new entry, sets its key and value, and adds it to the reference.
 * The entry class is the reference's type, and the key and value features default to that class's
 * features named key and value. prepare builds the sub-commands and records whether a new entry
 * was planned, and execute checks that plan again against the map as it is at that moment.
 */
package editor.provider;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/** Puts an entry into an EMap feature, creating the entry when the key is missing.
 *
 */
public class EMapPutCommand extends CompoundCommand {

    protected static final String putLabel = "EMap Put";
    protected static final String putDescription = "Put entry to EMap";

    protected EditingDomain domain;
    protected EObject object;
    protected EReference reference;
    protected EStructuralFeature keyFeature;
    protected EStructuralFeature valueFeature;
    protected Object key;
    protected Object value;

    /**
     * Set in prepare when the key was missing, so that execute knows the planned commands add a
     * new entry.
     */
    protected boolean entryCreated;

    public static Command createPut(EditingDomain domain, EObject object, EReference reference, Object key, Object value) {
        return createPutWithFeatures(domain, object, reference, null, null, key, value);
    }

    public static Command createPutWithFeatures(EditingDomain domain, EObject object, EReference reference, EStructuralFeature keyFeature, EStructuralFeature valueFeature, Object key, Object value) {
        return new EMapPutCommand(domain, object, reference, keyFeature, valueFeature, key, value);
    }

    public EMapPutCommand(EditingDomain domain, EObject object, EReference reference, EStructuralFeature keyFeature, EStructuralFeature valueFeature, Object key, Object value) {
        // Integer.MIN_VALUE is CompoundCommand's LAST_COMMAND_ALL, so the result is taken from the
        // last sub-command.
        super(Integer.MIN_VALUE, putLabel, putDescription);
        this.domain = domain;
        this.object = object;
        this.reference = reference;
        this.keyFeature = keyFeature;
        this.valueFeature = valueFeature;
        this.key = key;
        this.value = value;
    }

	public EditingDomain getDomain() {
		return domain;
	}

	public EObject getObject() {
		return object;
	}

	public EReference getReference() {
		return reference;
	}

	public EStructuralFeature getKeyFeature() {
		return keyFeature;
	}

	public EStructuralFeature getValueFeature() {
		return valueFeature;
	}

	public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void execute() {
        if (entryCreated) {
            // If the key has appeared since prepare, the planned create-and-add commands are
            // replaced by one set on the existing entry. For example, key k missing at prepare but
            // present now leads to a single SetCommand on k's entry.
            Object root = object.eGet(reference);
            if (root instanceof EMap<?, ?>) {
                EMap<?, ?> map = (EMap<?, ?>) root;
                int index = map.indexOfKey(key);
                if (index >= 0) {
                    commandList.clear();
                    EObject entry = (EObject) map.get(index);
                    // If that set cannot execute, nothing is appended and the compound runs no
                    // commands.
                    appendIfCanExecute(SetCommand.create(domain, entry, valueFeature, value));
                }
            }
        }
        super.execute();
    }

    @Override
    protected boolean prepare() {
        // prepare runs the first time canExecute is asked, and a null domain, object or reference
        // makes the command unexecutable.
        if (domain == null || object == null || reference == null) {
            return false;
        }
        EClass eClass = reference.getEReferenceType();
        // An abstract entry class could not be created by EcoreUtil.create below, so it is
        // rejected up front with an exception instead of a false result.
        if (eClass.isAbstract()) {
            throw new IllegalArgumentException("feature.getEReferenceType() must be a concrete class");
        }
        // Features given by the caller are kept and only missing ones are looked up; an entry
        // class lacking them makes the command unexecutable.
        if (keyFeature == null) {
            keyFeature = findKeyFeature(eClass);
            if (keyFeature == null) {
                return false;
            }
        }
        if (valueFeature == null) {
            valueFeature = findValueFeature(eClass);
            if (valueFeature == null) {
                return false;
            }
        }
        Object root = object.eGet(reference);
        if (root instanceof EMap<?, ?>) {
            EMap<?, ?> map = (EMap<?, ?>) root;
            int index = map.indexOfKey(key);
            if (index < 0) {
                EObject entry = EcoreUtil.create(eClass);
                // The new entry is not in any container yet, so its key and value are set before
                // the add places it in the map.
                append(SetCommand.create(domain, entry, keyFeature, key));
                append(SetCommand.create(domain, entry, valueFeature, value));
                append(AddCommand.create(domain, object, reference, entry));
                entryCreated = true;
            } else {
                EObject entry = (EObject) map.get(index);
                append(SetCommand.create(domain, entry, valueFeature, value));
            }
        } else {
            // A reference whose value is not an EMap makes the command unexecutable.
            return false;
        }
        // The inherited check then decides whether the appended sub-commands can execute.
        return super.prepare();
    }

    /**
     * Looks the feature up by name and returns null when the entry class has none, which prepare
     * treats as unexecutable; findValueFeature below works the same way.
     */
    protected EStructuralFeature findKeyFeature(EClass eClass) {
        return eClass.getEStructuralFeature("key");
    }

    protected EStructuralFeature findValueFeature(EClass eClass) {
        return eClass.getEStructuralFeature("value");
    }
}
