/*
 * Runs the library's model edit commands on the small model that Boxes builds. Each command goes
 * through the domain's command stack by way of m.execute, and the test then reads the model back
 * to check what changed; several tests also undo to check that the model comes back. From the
 * assertions, the fixture starts with theBox holding first and second as items, first's friend set
 * to second, and no members. holder is the single-valued side whose many-valued opposite is
 * members. JUnit makes a new instance, and so a new Boxes, for each test method, so tests share no
 * state.
 */
package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.IdentityCommand;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.uml2.common.util.SubsetSupersetEObjectEList;
import org.junit.jupiter.api.Test;

/**
 * J12: model edit commands, made through the domain where the library dispatches them.
 */
class ModelCommandsTest {
	final Boxes m = new Boxes();
	/**
	 * Orders items by their name attribute, read with eGet and cast to String; reversed, it puts
	 * third before second before first.
	 */
	final Comparator<EObject> byName = Comparator.comparing(i -> (String) i.eGet(m.name));

	@Test
	void editCommandsRunAndUndoAsOne() {
		// newItem also puts third at the end of theBox's items, as the names checked after the
		// undo show.
		EObject third = m.newItem("third");
		CompoundCommand edit = new CompoundCommand();
		edit.append(SetParentCommand.create(m.domain, m.first, m.friend, third));
		// CompoundCommand runs its parts in order, so the sort makes the items third, second,
		// first; the next step then copies second's name onto third, giving second, second, first.
		edit.append(SortCommand.create(m.domain, m.theBox, m.items, byName.reversed()));
		edit.append(SynchronizeCommand.createForFeature(m.domain, third, m.name, m.second));
		// After this step second has no friend, as asserted below.
		edit.append(InitializeFeatureCommand.createInitializeCommand(m.domain, m.second, m.friend));
		// Setting members also sets holder on each member, so first's holder becomes theBox.
		edit.append(new SynchronizeListCommand(m.domain, m.theBox, m.members, List.of(m.second, m.first)));
		// A compound only runs if each part can execute, so the wrapper has to report itself
		// executable though it wraps UnexecutableCommand; the assertions show that every other
		// step took effect.
		edit.append(new GuardedCommandWrapper(UnexecutableCommand.INSTANCE));
		m.execute(edit);

		assertSame(third, m.first.eGet(m.friend));
		assertEquals(List.of("second", "second", "first"), m.names());
		assertNull(m.second.eGet(m.friend));
		assertEquals(List.of(m.second, m.first), m.theBox.eGet(m.members));
		assertSame(m.theBox, m.first.eGet(m.holder));

		// One undo reverses all six steps, since the compound is a single entry on the stack.
		m.undo();
		assertSame(m.second, m.first.eGet(m.friend));
		assertEquals(List.of("first", "second", "third"), m.names());
		assertEquals(List.of(), m.theBox.eGet(m.members));
	}

	@Test
	void setParentAddsToAManyValuedOppositeAtTheIndex() {
		// Both go in at index 0 of theBox's members, so second ends up ahead of first.
		m.execute(SetParentCommand.create(m.domain, m.first, m.holder, m.theBox, 0));
		m.execute(SetParentCommand.create(m.domain, m.second, m.holder, m.theBox, 0));
		assertEquals(List.of(m.second, m.first), m.theBox.eGet(m.members));

		// Putting theBox under first through items is expected to be refused.
		assertFalse(SetParentCommand.create(m.domain, m.theBox, m.items, m.first).canExecute());
	}

	@Test
	void sortIsUnexecutableWhenTheOrderStays() {
		// first and second are already in name order, so sorting would change nothing and the
		// command reports that it cannot execute.
		assertFalse(SortCommand.create(m.domain, m.theBox, m.items, byName).canExecute());
		// name holds a single string, not a list, so there is nothing to sort.
		assertFalse(SortCommand.create(m.domain, m.first, m.name, byName).canExecute());
	}

	@Test
	void synchronizeCopiesContainedValuesAndLeavesReferencesWithAnOpposite() {
		EObject other = EcoreUtil.create(m.box);
		other.eSet(m.members, List.of(m.first));
		m.execute(SynchronizeCommand.create(m.domain, other, m.theBox));

		// other gets copies of theBox's two items, not the items themselves, while theBox keeps
		// its own; members, which has holder as its opposite, keeps the value other had.
		assertEquals(List.of("first", "second"), m.names(other));
		assertNotSame(m.first, m.list(other).get(0));
		assertEquals(List.of("first", "second"), m.names());
		assertEquals(List.of(m.first), other.eGet(m.members));
	}

	@Test
	void containmentCommandsChangeOnlyTheSlotsThatDiffer() {
		EObject equalToFirst = EcoreUtil.copy(m.first);
		EObject other = EcoreUtil.create(m.item);
		EObject added = EcoreUtil.create(m.item);
		// The copy equals first though it is not the same object, and second is already in place,
		// so nothing differs and the shared IdentityCommand comes back.
		assertSame(IdentityCommand.INSTANCE,
				ContainmentCommands.createContainmentListCommand(m.domain, m.theBox, m.items, List.of(equalToFirst, m.second)));

		// Only slot 1 differs, so first stays in slot 0 instead of being replaced by its copy, and
		// other takes second's place.
		m.execute(ContainmentCommands.createContainmentListCommand(m.domain, m.theBox, m.items, List.of(equalToFirst, other)));
		// A single value is added at the end of the list.
		m.execute(ContainmentCommands.createContainmentCommand(m.domain, m.theBox, m.items, added));
		assertEquals(List.of(m.first, other, added), m.list(m.theBox));
	}

	@Test
	void subsetOrderFollowsTheMoveInTheSuperset() {
		m.theBox.eSet(m.members, List.of(m.first, m.second));
		// Moving second to index 0 of items brings members, declared here as a subset of items,
		// into the same relative order.
		m.execute(new SubsetOrderCommand(m.domain, m.theBox, m.items, new EStructuralFeature[] { m.members }, m.second, 0));
		assertEquals(List.of("second", "first"), m.names());
		assertEquals(List.of(m.second, m.first), m.theBox.eGet(m.members));

		m.undo();
		assertEquals(List.of(m.first, m.second), m.theBox.eGet(m.members));

		// a value that two subsets hold takes its place in both
		EReference favourites = Boxes.reference(m.box, "favourites", m.item, false, -1);
		// y comes before x in items; members holds x alone, and favourites holds y then x.
		EObject box = EcoreUtil.create(m.box), x = EcoreUtil.create(m.item), y = EcoreUtil.create(m.item);
		Boxes.list(box, m.items).addAll(List.of(y, x));
		box.eSet(m.members, List.of(x));
		box.eSet(favourites, List.of(y, x));
		// With x moved to the front of items, favourites follows and becomes x, y; members holds
		// only x, so it stays the same.
		m.execute(new SubsetOrderCommand(m.domain, box, m.items, new EStructuralFeature[] { m.members, favourites }, x, 0));
		assertEquals(List.of(x, y), box.eGet(favourites));
	}

	@Test
	void migrateSubsetLeavesTheUml2SupersetAndSubsetsRightOnExecuteUndoAndRedo() {
		// Three plain many-valued references; the UML2 lists installed below make all the superset
		// of from and to.
		EReference all = Boxes.reference(m.box, "all", m.item, false, -1);
		EReference from = Boxes.reference(m.box, "from", m.item, false, -1);
		EReference to = Boxes.reference(m.box, "to", m.item, false, -1);
		DynamicEObjectImpl owner = (DynamicEObjectImpl) EcoreUtil.create(m.box);
		// The lists tie to each other by feature ID: all names from and to as its subsets, and
		// each of them names all as its superset.
		int a = m.box.getFeatureID(all), f = m.box.getFeatureID(from), t = m.box.getFeatureID(to);
		owner.eGet(all); // makes the settings array that dynamicSet fills
		owner.dynamicSet(a, new SubsetSupersetEObjectEList<>(EObject.class, owner, a, null, new int[] { f, t }));
		owner.dynamicSet(f, new SubsetSupersetEObjectEList<>(EObject.class, owner, f, new int[] { a }, null));
		owner.dynamicSet(t, new SubsetSupersetEObjectEList<>(EObject.class, owner, t, new int[] { a }, null));
		// Adding to from also adds to all, as a superset list does, so all starts as first,
		// second.
		Boxes.list(owner, from).addAll(List.of(m.first, m.second));

		Supplier<List<?>> lists = () -> List.of(owner.eGet(all), owner.eGet(from), owner.eGet(to));
		// Expected after moving first from from to to: all keeps both in their order, from keeps
		// second, and to holds first.
		List<?> migrated = List.of(List.of(m.first, m.second), List.of(m.second), List.of(m.first));

		m.execute(new MigrateSubsetCommand(m.domain, owner, m.first, all, from, to));
		assertEquals(migrated, lists.get());
		m.undo();
		// Undo puts first back at its place in from and empties to, leaving all unchanged.
		assertEquals(List.of(List.of(m.first, m.second), List.of(m.first, m.second), List.of()), lists.get());
		m.domain.getCommandStack().redo();
		assertEquals(migrated, lists.get());
	}

	@Test
	void mapPutAddsAnEntryForANewKeyAndSetsTheValueOfAKnownOne() {
		EMap<?, ?> map = (EMap<?, ?>) m.theBox.eGet(m.labels);
		m.execute(EMapPutCommand.createPut(m.domain, m.theBox, m.labels, "a", "1"));
		// The key a is known now, so this put changes the entry's value to 2 rather than adding a
		// second entry.
		m.execute(EMapPutCommand.createPut(m.domain, m.theBox, m.labels, "a", "2"));
		assertEquals(Map.of("a", "2"), map.map());

		m.execute(EMapRemoveCommandWrapper.createForKey(m.domain, m.theBox, m.labels, "a"));
		assertTrue(map.isEmpty());
		// The first undo brings back the entry with value 2, and the second turns its value back
		// to 1.
		m.undo();
		m.undo();
		assertEquals(Map.of("a", "1"), map.map());
	}

	@Test
	void grouperMakesOneCommandPerKeyOfTheKeyedNotifiers() {
		List<Object> groups = new ArrayList<>();
		// keyOf groups each notifier by its container; createGroupCommand records each group
		// before handing it to the default.
		CommandGrouper<EObject> grouper = new CommandGrouper<>(new GroupedCommandHandler<EObject>() {
			@Override
			public EObject keyOf(Object obj) {
				return ((EObject) obj).eContainer();
			}

			@Override
			public Command createCommand(EditingDomain domain, EObject key) {
				return IdentityCommand.INSTANCE;
			}

			@Override
			public Command createGroupCommand(EditingDomain domain, EObject key, Collection<?> objects,
					List<Notification> notifications) {
				groups.add(List.copyOf(objects));
				return GroupedCommandHandler.super.createGroupCommand(domain, key, objects, notifications);
			}
		});

		// first appears twice among the notifiers and theBox once, with no notifications.
		Command command = grouper.createCommand(m.domain, List.of(m.first, m.theBox, m.second, m.first), List.of());
		// The single group's command comes back as it is, the same IdentityCommand, with no
		// wrapper around it.
		assertSame(IdentityCommand.INSTANCE, command);
		// One group results, holding first only once and second as well; theBox gets no group of
		// its own.
		assertEquals(List.of(List.of(m.first, m.second)), groups);
	}
}
