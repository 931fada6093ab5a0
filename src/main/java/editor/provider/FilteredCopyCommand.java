/*
 * A CopyCommand that, when its helper is a TrackingCopyHelper, creates copy commands for an object
 * only the first time any owner reaches it, and records that owner; with any other helper it
 * behaves as CopyCommand does. TrackingCopyHelper keeps the owner map in insertion order, can
 * group copied objects by owner, and keeps a separate set of marked objects.
 */
package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class FilteredCopyCommand extends CopyCommand {

	public static Command createCopy(EditingDomain domain, Object eObject, Helper copyHelper) {
		return domain.createCommand(FilteredCopyCommand.class, new CommandParameter(eObject, null, copyHelper));
	}

	public static Command createCopies(EditingDomain domain, Collection<?> eObjects, Helper copyHelper) {
		// A null or empty collection or a missing helper gives UnexecutableCommand; with one
		// object, unwrap returns that single copy command.
		if (eObjects == null || eObjects.isEmpty() || copyHelper == null) {
			return UnexecutableCommand.INSTANCE;
		} else {
			CompoundCommand command = new CompoundCommand(Integer.MAX_VALUE);
			for (Object eObject: eObjects) {
				command.append(domain.createCommand(FilteredCopyCommand.class, new CommandParameter(eObject, null, copyHelper)));
			}
			return command.unwrap();
		}
	}

	public FilteredCopyCommand(EditingDomain domain, EObject owner, Helper copyHelper, boolean includeFeatureAttributes) {
		super(domain, owner, copyHelper, includeFeatureAttributes);
	}

	public FilteredCopyCommand(EditingDomain domain, EObject owner, Helper copyHelper) {
		super(domain, owner, copyHelper);
	}

	@Override
	protected void addCreateCopyCommands(CompoundCommand compoundCommand, EObject eObject) {
		if (copyHelper instanceof TrackingCopyHelper) {
			// putIfAbsent returns null only for an object not yet recorded, so an object reached
			// again from another owner is not copied twice and stays credited to the first owner.
			if (((TrackingCopyHelper)copyHelper).addOwner(eObject, owner)) {
				super.addCreateCopyCommands(compoundCommand, eObject);
			}
		} else {
			super.addCreateCopyCommands(compoundCommand, eObject);
		}
	}

	public static class TrackingCopyHelper extends Helper {

		private static final long serialVersionUID = 1L;

		private Map<EObject, Object> owners = new LinkedHashMap<>();

		private Collection<EObject> markedObjects = new LinkedHashSet<>();

		public Map<Object, List<EObject>> groupByOwner() {
			Map<Object, List<EObject>> groups = new LinkedHashMap<>();
			for (Entry<EObject, Object> entry: owners.entrySet()) {
				// Groups follow the order in which owners were first recorded, and each list keeps
				// the objects' insertion order.
				groups.computeIfAbsent(entry.getValue(), o -> new ArrayList<>()).add(entry.getKey());
			}
			return groups;
		}

		public Collection<EObject> getMarkedObjects() {
			return markedObjects;
		}

		public boolean addOwner(EObject eObject, Object owner) {
			return owners.putIfAbsent(eObject, owner) == null;
		}

		public Object getOwner(EObject eObject) {
			return owners.get(eObject);
		}

		public boolean markObject(EObject eObject) {
			// Returns false when the object was already marked.
			return markedObjects.add(eObject);
		}

	}
}
