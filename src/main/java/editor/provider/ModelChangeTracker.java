/*
 * Keeps derived string attributes current after model changes. Each registered SequenceFormat is
 * tied to one EClass, and path listeners on a shared ObjectPath notifier record which objects of
 * registered classes the changes touched. createCommand first passes a batch of notifications to
 * the notifier, then drains the recorded objects into one command that sets each attribute to its
 * newly formatted value. All listeners added here are held in one Disposable, which dispose
 * releases.
 */
package editor.provider;

import com.google.common.collect.Iterables;

import java.text.ParsePosition;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.dalvavo.emf.common.ecore.EditPolicy;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.Disposable;
import org.eclipse.emf.edit.provider.IDisposable;

public class ModelChangeTracker implements IDisposable {

	/**
	 * Records the changed objects directly. The content listener below instead navigates from the
	 * changed objects along the listened path and keeps only the objects the path filter passes.
	 */
	final ObjectPath.PathListener objectListener = change -> collectObjects(change.getChangedObjects());
	final ObjectPath.PathListener contentListener = change -> {
		ContentPath content = change.getPath();
		collectObjects(content.filterObjects(content.navigate(change.getChangedObjects())));
	};

	/**
	 * One provider per EClass; the first one registered wins.
	 */
	final Map<EClass, SequenceFormat> classToProvider = new HashMap<>();

	final ObjectPath notifier = ObjectPath.create();

	/**
	 * Objects waiting to be recomputed, each at most once; createCommand empties this map.
	 */
	final Map<EObject, SequenceFormat> objectToProvider = new HashMap<>();

	final Disposable disposable = new Disposable();

	public boolean registerProvider(SequenceFormat provider) {
		// A second provider for the same EClass is refused, and none of its paths get listeners.
		if (classToProvider.putIfAbsent(provider.getEClass(), provider) != null) {
			return false;
		}

		for (ContentPath root : provider.getRootSequencer().getFeatures()) {
			disposable.add(notifier.addPathListener(root, contentListener));
		}

		for (ContentPath path : provider.getPaths()) {
			disposable.add(notifier.addPathListener(path, objectListener));

			ContentPath.Step step = path.getLastSegment();
			// When the last segment cannot be navigated, the path gets only the forward listener.
			if (!path.getLastSegment().isNavigable()) {
				continue;
			}
			// Build the reverse path so that changes at the referenced end are noticed too
			ContentPath.Builder builder = ContentPath.builder();
			for (; step != null; step = step.getNext()) {
				EClass eClass = step.getEClass();
				EReference reference = (EReference) step.getFeature();
				// A step that is already inverse, or whose reference has an opposite, is reversed
				// through the opposite; any other step keeps its forward reference.
				if (step.isInverse() || reference.getEOpposite() != null) {
					builder.addInverse(eClass, step.getEOpposite());
				} else {
					builder.add(eClass, reference);
				}
			}
			ContentPath contentPath = builder.build();
			disposable.add(notifier.addPathListener(contentPath, contentListener));
		}
		return true;
	}

	public Command createCommand(EditingDomain domain, Iterable<Notification> changes) {
		for (Notification notification : changes) {
			notifier.notifyChanged(notification);
		}

		CompoundCommand result = new CompoundCommand();
		// consumingIterable removes each entry as it is read, so every pending object is handled
		// once and the map ends empty, including objects skipped because they cannot be edited.
		for (Map.Entry<EObject, SequenceFormat> changed : Iterables.consumingIterable(objectToProvider.entrySet())) {
			final EObject element = changed.getKey();
			if (!EditPolicy.canEdit(domain, element)) {
				continue;
			}
			Command setCommand = createSetCommand(domain, changed.getValue(), element);
			// Drops the UnexecutableCommand that createSetCommand returns when nothing needs to
			// change.
			result.appendIfCanExecute(setCommand);
		}
		// Returns null when no object needs a change; a single set command is returned unwrapped.
		return result.isEmpty() ? null : result.unwrap();
	}

	@Override
	public void dispose() {
		disposable.dispose();
	}

	protected void collectObjects(Collection<EObject> objects) {
		for (EObject object : objects) {
			SequenceFormat provider = classToProvider.get(object.eClass());
			if (provider != null) {
				objectToProvider.put(object, provider);
			}
		}
	}

	protected Command createSetCommand(EditingDomain domain, SequenceFormat provider, EObject object) {
		EAttribute attribute = provider.getAttribute();
		if (attribute.getEContainingClass().isInstance(object)) {
			Object oldValue = object.eGet(attribute);
			Object newValue = computeNewValue(provider, object);
			// Returns no command when the recomputed value equals the stored one, so repeated
			// changes do not pile up redundant set commands.
			if (!isValueEqual(attribute, oldValue, newValue)) {
				return SetCommand.create(domain, object, attribute, newValue);
			}
		}
		return UnexecutableCommand.INSTANCE;
	}

	protected Object computeNewValue(SequenceFormat provider, EObject object) {
		EAttribute attribute = provider.getAttribute();
		EDataType eDataType = attribute.getEAttributeType();
		Object oldValue = object.eGet(attribute);
		String oldString = EcoreUtil.convertToString(eDataType, oldValue);

		// A stored value that the format cannot parse is kept as it is
		if (!Objects.toString(oldString, "").isEmpty() && provider.parseObject(oldString, new ParsePosition(0)) == null) {
			return oldValue;
		}
		String newString = provider.format(object);
		// A null format result is stored as null, which clears the attribute.
		if (newString == null) {
			return null;
		}
		return EcoreUtil.createFromString(eDataType, newString);
	}

	protected boolean isValueEqual(EAttribute attribute, Object oldValue, Object newValue) {
		return Objects.equals(oldValue, newValue);
	}
}
