/*
 * Builds commands that put new values into a containment reference. It picks add, set or a no-op
 * by comparing against current or supplied old values with EObjectChecks.isEqual. The single-value
 * path replaces the element at an index, or appends when the index is past the end. The list path
 * pairs new and old values by position, sets those that differ, then adds any surplus new values
 * or removes any surplus old ones.
 */
package editor.provider;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.dalvavo.emf.common.ecore.EObjectChecks;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.IdentityCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class ContainmentCommands {

	public static Command createContainmentCommand(
			EditingDomain editingDomain, EObject owner, EReference feature, EObject newValue) {
		return createContainmentCommandAt(editingDomain, owner, feature, newValue, null, CommandParameter.NO_INDEX);
	}

	@Deprecated
	public static Command createContainmentCommandFor(
			EditingDomain domain, EObject owner, EReference feature, EObject newValue, EObject oldValue) {
		return createContainmentCommandAt(domain, owner, feature, newValue, oldValue, CommandParameter.NO_INDEX);
	}

	@Deprecated
	public static Command createContainmentCommandAt(
			EditingDomain domain, EObject owner, EReference feature, EObject newValue, EObject oldValue, int index) {
		assert feature.isContainment();

		// With no old value given, it is read from the owner: the element at index for a
		// many-valued feature, otherwise the current value.
		if (oldValue == null) {
			if (feature.isMany()) {
				@SuppressWarnings("unchecked")
				List<EObject> list = (List<EObject>)owner.eGet(feature);
				// No index (-1) adds at the end as well.
				if (index < 0 || list.size() <= index) {
					// An index equal to or past the size, such as 3 on a three-element list,
					// appends because there is no element to replace.
					return AddCommand.create(domain, owner, feature, newValue, index);
				}
				oldValue = list.get(index);
			} else {
				oldValue = (EObject)owner.eGet(feature);
			}
		}

		// An equal value gives IdentityCommand, so nothing changes.
		if (EObjectChecks.isEqual(oldValue, newValue)) {
			return IdentityCommand.INSTANCE;
		} else {
			return SetCommand.create(domain, owner, feature, newValue, index);
		}
	}

	public static Command createContainmentListCommand(
			EditingDomain editingDomain, EObject owner, EReference feature, Iterable<? extends EObject> newValues) {
		return createContainmentListCommandFor(editingDomain, owner, feature, newValues, null);
	}

	@Deprecated
	@SuppressWarnings("unchecked")
	public static Command createContainmentListCommandFor(
			EditingDomain domain, EObject owner, EReference feature, Iterable<? extends EObject> newValues, List<? extends EObject> previousOldValues) {
		CompoundCommand command = new CompoundCommand();

		assert feature.isMany() && feature.isContainment();
		
		// Compares against the supplied previous values when given, otherwise the live list;
		// previousIndex is the position of the old value just read.
		ListIterator<?> iterator = previousOldValues == null ? ((List<EObject>)owner.eGet(feature)).listIterator() : previousOldValues.listIterator();
		Iterator<? extends EObject> newValuesIterator = newValues.iterator();
		while (newValuesIterator.hasNext() && iterator.hasNext()) {
			EObject newValue = newValuesIterator.next();
			EObject oldValue = (EObject)iterator.next();
			if (!EObjectChecks.isEqual(oldValue, newValue)) {
				// Example: old [a,b,c] and new [a,x] set index 1 to x; the loop then stops and the
				// leftover c is removed below.
				command.append(SetCommand.create(domain, owner, feature, newValue, iterator.previousIndex()));
			}
		}
		
		// if list of new values is longer than the previous values - add
		if (newValuesIterator.hasNext()) {
			command.append(AddCommand.create(domain, owner, feature, Lists.newArrayList(newValuesIterator)));
		}
		
		// if list of previous values is longer than the new values - remove
		if (iterator.hasNext()) {
			command.append(RemoveCommand.create(domain, owner, feature, Lists.newArrayList(iterator)));
		}

		// No differences give IdentityCommand; a compound holding one command returns that command
		// itself.
		return command.isEmpty() ? IdentityCommand.INSTANCE : command.unwrap();
	}

}
