/*
 * Builds a transactional domain with a ResourceSetCommandListener and registers a reactor in the
 * plugin's global registry. Boxes of items are then edited through the command stack to see which
 * follow-up commands are added on commit. The reactor keeps a box's total equal to the sum of its
 * items' counts and logs each call in reactions. The adapter factory hands every object the
 * command factory held in factory, which a test may replace. Other tests cover an observer, a
 * rolled-back transaction, a change tracker that renumbers labels and a listener that destroys
 * garbage before commit.
 */
package editor.provider;

import static editor.provider.Boxes.attribute;
import static editor.provider.Boxes.eClass;
import static editor.provider.Boxes.reference;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dalvavo.emf.edit.EMFEditExtensionPlugin;

import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J14: observers and reactors, in a transactional domain with a ResourceSetCommandListener, as a
 * program using the library sets it up.
 */
class ReactorTest {
	final EPackage pkg = EcoreFactory.eINSTANCE.createEPackage();
	/**
	 * The model is built at run time: a Box keeps an int total and holds Items by containment, and
	 * an Item has friends, an int count and a label.
	 */
	final EClass box = eClass(pkg, "Box");
	final EClass item = eClass(pkg, "Item");
	final EAttribute total = attribute(box, "total", EcorePackage.Literals.EINT);
	final EReference items = reference(box, "items", item, true, -1);
	final EReference friend = reference(item, "friend", item, false, -1);
	final EAttribute count = attribute(item, "count", EcorePackage.Literals.EINT);
	final EAttribute label = attribute(item, "label", EcorePackage.Literals.ESTRING);

	/** What the command factory that every object adapts to does; a test sets it. */
	CommandFactory factory = (domain, objects, notifications) -> null;

	/**
	 * adapt returns a provider whose list holds the factory field as read when the provider is
	 * called, not when the domain is built, so a test that sets factory later is heard.
	 */
	final TransactionalEditingDomainImpl domain = new TransactionalEditingDomainImpl(
			new ComposedAdapterFactory(new ReflectiveItemProviderAdapterFactory()) {
				@Override
				public Object adapt(Object target, Object type) {
					return type == CommandFactoryProvider.class ? (CommandFactoryProvider) (d, o) -> List.of(factory)
							: super.adapt(target, type);
				}
			}, new ResourceSetImpl()) {
		// Builds DeleteDependentsCommand directly over the parameter's collection; every other
		// command class goes to the default.
		@Override
		public Command createCommand(Class<? extends Command> commandClass, CommandParameter parameter) {
			// as a program's domain creates its destroy command
			return commandClass == DeleteDependentsCommand.class ? new DeleteDependentsCommand(this, parameter.getCollection())
					: super.createCommand(commandClass, parameter);
		}
	};
	final Resource resource = new ResourceImpl(URI.createURI("test:/boxes"));
	final EObject theBox = EcoreUtil.create(box);
	/**
	 * Counts 1 and 2; the box's total stays at its default of 0 until the reactor sets it.
	 */
	final EObject first = newItem(1);
	final EObject second = newItem(2);

	/** The boxes each call of the reactor got. */
	final List<Collection<?>> reactions = new ArrayList<>();

	/** Sets a box's total to the sum of its items' counts. */
	class TotalReactor implements Reactor<EObject> {
		@Override
		public Command createCommand(EditingDomain domain, Collection<EObject> objects) {
			// Records the boxes, then lets the default make the command; the total of 7 in the
			// first test shows it ends in createCommandFor.
			reactions.add(List.copyOf(objects));
			return Reactor.super.createCommand(domain, objects);
		}

		@Override
		public Command createCommandFor(EditingDomain domain, EObject object) {
			// With first's count set to 5 and second's still 2, the sum is 7; count is an int
			// attribute, so eGet gives an Integer.
			int sum = 0;
			for (EObject i : list(object)) {
				sum += (Integer) i.eGet(count);
			}
			return SetCommand.create(domain, object, total, sum);
		}
	}

	final Reactor.ReactorDescriptor descriptor = new Reactor.ReactorDescriptor() {
		final Reactor<?> reactor = new TotalReactor();

		@Override
		public boolean appliesTo(EClass eClass) {
			// The reactor is offered boxes only.
			return eClass == box;
		}

		@Override
		public Reactor<?> getReactor() {
			return reactor;
		}

		@Override
		public List<ContentPath> getFeaturePaths() {
			// A change to count on an item held through items sets off the reactor for its box.
			return List.of(ContentPath.builder().add(box, items).add(item, count).build());
		}
	};

	ReactorTest() {
		// The registry is global, so the descriptor added here is taken out in tearDown, or it
		// would act in later tests.
		registry().addDescriptor(descriptor);
		list(theBox).addAll(List.of(first, second));
		resource.getContents().add(theBox);
		domain.getResourceSet().getResources().add(resource);
		domain.addResourceSetListener(new ResourceSetCommandListener());
	}

	@AfterEach
	void tearDown() {
		registry().removeDescriptor(descriptor);
		domain.dispose();
	}

	static ReactorDescriptorRegistry registry() {
		return (ReactorDescriptorRegistry) EMFEditExtensionPlugin.getReactorRegistry();
	}

	EObject newItem(int n) {
		EObject i = EcoreUtil.create(item);
		i.eSet(count, n);
		return i;
	}

	EList<EObject> list(EObject b) {
		return Boxes.list(b, items);
	}

	void execute(Command command) {
		domain.getCommandStack().execute(command);
	}

	@Test
	void reactorAddsItsFollowUpCommandWhichIsUndoneWithTheCommand() {
		// The set runs in a transaction; on commit the reactor gets theBox once and adds a set of
		// total.
		execute(SetCommand.create(domain, first, count, 5));

		assertEquals(List.of(List.of(theBox)), reactions);
		assertEquals(7, theBox.eGet(total));

		// One undo takes back both the count and the follow-up total, which returns to its default
		// of 0.
		domain.getCommandStack().undo();
		assertEquals(1, first.eGet(count));
		assertEquals(0, theBox.eGet(total));
	}

	@Test
	void anObserverMadeForTheDomainHearsItsChanges() {
		// The observer is made for this domain and watches theBox's class.
		ReactorObserver observer = new ReactorObserver(domain);
		observer.observeObjectClass(theBox);
		execute(SetCommand.create(domain, first, count, 5));
		reactions.clear();

		// After the change, building the reactor command calls the reactor for theBox again, so
		// the observer recorded that change.
		observer.createReactorCommand();
		assertEquals(List.of(List.of(theBox)), reactions);
	}

	@Test
	void aChangeUndoneByRollbackSetsOffNoReactor() {
		// Rolls back any transaction that would commit first's count as 5.
		domain.addResourceSetListener(new ResourceSetListenerImpl() {
			@Override
			public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
				if (first.eGet(count).equals(5)) {
					throw new RollbackException(Status.CANCEL_STATUS);
				}
				return null;
			}
		});

		// Executed through the transactional stack with no options, the rollback comes out as a
		// RollbackException and the count stays 1.
		assertThrows(RollbackException.class, () -> ((TransactionalCommandStack) domain.getCommandStack())
				.execute(SetCommand.create(domain, first, count, 5), null));
		assertEquals(1, first.eGet(count));
		reactions.clear();

		// the next commit finds no pending change from the rollback
		execute(SetCommand.create(domain, first, label, "x"));
		// label is not on the reactor's path and the rolled-back count change is not replayed, so
		// the reactor is not called and total stays 0.
		assertEquals(List.of(), reactions);
		assertEquals(0, theBox.eGet(total));
	}

	@Test
	void modelChangeTrackerRecomputesATrackedAttribute() {
		ModelChangeTracker tracker = new ModelChangeTracker();
		// Labels follow the pattern Item n, where n is the item's place in the box's items,
		// counted from one as the assertions show.
		tracker.registerProvider(SequenceFormat.create("Item {0}", item, label,
				PathSequencer.forPathAt(ContentPath.builder().add(box, items).build(), 1)));
		// From here on, each commit's notifications go to the tracker.
		factory = (d, objects, notifications) -> tracker.createCommand(d, notifications);

		EObject third = newItem(3);
		execute(AddCommand.create(domain, theBox, items, third));
		// Adding third relabels all three items.
		assertEquals(List.of("Item 1", "Item 2", "Item 3"), List.of(first.eGet(label), second.eGet(label), third.eGet(label)));

		// a label the format cannot read is kept
		execute(SetCommand.create(domain, second, label, "Spare"));
		// With first gone, third moves to place 2 and is relabelled, while second keeps Spare.
		execute(RemoveCommand.create(domain, theBox, items, first));
		assertEquals(List.of("Spare", "Item 2"), List.of(second.eGet(label), third.eGet(label)));
	}

	@Test
	void garbageCollectingListenerDestroysTheGarbageBeforeCommit() {
		// GarbageCollectingListener is subclassed with an empty body and added to the domain.
		domain.addResourceSetListener(new GarbageCollectingListener() {
		});
		first.eAdapters().add(new GarbageHolder());
		EObject third = newItem(3);
		list(theBox).add(third);
		// first's friends become second and third, and second's friend is third.
		Boxes.list(first, friend).addAll(List.of(second, third));
		Boxes.list(second, friend).add(third);

		// second is referred to no more, third still is
		execute(RemoveCommand.create(domain, first, friend, List.of(second, third)));
		// second, no longer referred to, is removed from the box before commit, while first and
		// third stay.
		assertEquals(List.of(first, third), list(theBox));

		domain.getCommandStack().undo();
		// Undo brings back second in its place and both of first's friends.
		assertEquals(List.of(first, second, third), list(theBox));
		assertEquals(List.of(second, third), Boxes.list(first, friend));
	}
}
