/*
 * Checks deletion commands on a Boxes fixture whose resource set carries a cross-reference
 * adapter. A plain delete clears references that the adapter tracks, even from an object outside
 * any resource. A dependent delete also removes items whose required reference points at a deleted
 * one. Detaching removes only resource roots. Each case is undone and checked for restoration.
 */
package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.DeleteCommand;
import org.junit.jupiter.api.Test;

/**
 * J11: delete through the domain's own delete and destroy commands.
 */
class DeleteTest {
	final Boxes m = new Boxes();
	final ECrossReferenceAdapter crossReferences = new ECrossReferenceAdapter();

	/**
	 * The adapter goes on the resource set in the constructor, so it indexes the fixture's
	 * resources before any test runs.
	 */
	DeleteTest() {
		m.domain.getResourceSet().eAdapters().add(crossReferences);
	}

	@Test
	void domainDeleteClearsTheReferencesTheCrossReferencerKnows() {
		// a referrer outside the resources that only the cross referencer knows
		EObject note = EcoreUtil.create(m.item);
		note.eSet(m.friend, m.second);
		// The note lies in no resource, so the adapter knows it only because it is added to the
		// note directly.
		note.eAdapters().add(crossReferences);

		m.execute(DeleteCommand.create(m.domain, List.of(m.second)));
		assertEquals(List.of("first"), m.names());
		assertNull(m.first.eGet(m.friend));
		assertNull(note.eGet(m.friend));

		m.undo();
		assertEquals(List.of("first", "second"), m.names());
		assertSame(m.second, m.first.eGet(m.friend));
		assertSame(m.second, note.eGet(m.friend));
	}

	@Test
	void destroyDeletesTheObjectsThatRequireTheDeletedOnes() {
		// A lower bound of 1 makes friend required, so first, which refers to second, must be
		// deleted with it, while the new third item survives.
		m.friend.setLowerBound(1);
		m.newItem("third");

		m.execute(DeleteDependentsCommand.createForCollection(m.domain, List.of(m.second)));
		assertEquals(List.of("third"), m.names());

		m.undo();
		assertEquals(List.of("first", "second", "third"), m.names());
		// Undo also restores first's reference to second, not only the two items.
		assertSame(m.second, m.first.eGet(m.friend));
	}

	@Test
	void detachRemovesOnlyTheRootsOfResources() {
		m.execute(DetachResourceCommand.createForCollection(m.domain, List.of(m.theBox, m.first)));
		// The box is the resource's only root, so detaching it empties the resource while its
		// items stay inside the box.
		assertEquals(List.of(), m.resource.getContents());
		assertEquals(List.of("first", "second"), m.names());
		m.undo();
		assertEquals(List.of(m.theBox), m.resource.getContents());

		// first is contained in the box rather than being a resource root, so a detach for it
		// alone cannot execute.
		assertFalse(DetachResourceCommand.createFor(m.domain, m.first).canExecute());
	}
}
