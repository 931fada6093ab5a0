/*
 * Exercises copy, paste, clone and object-copy commands on a fresh Boxes fixture, running each
 * through the fixture and checking item names, references and undo. One paste reads the domain
 * clipboard directly. Another uses overridden hooks to serialize the copied objects into an XMI
 * transferable and load them back, which needs the fixture's package in the global registry while
 * loading. Other tests check that resolving a copy brings the topmost container of what it refers
 * to into a context resource, that a clipped fragment refuses a second reference from the same
 * source, and that an object copy keeps annotation contents but drops structural features.
 */
package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import net.dalvavo.emf.edit.ClippedFragment;
import net.dalvavo.emf.edit.ClippedReference;
import net.dalvavo.emf.edit.EditFactory;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.CommandParameter;
import org.junit.jupiter.api.Test;

/**
 * J10: copy and paste through the library's domain and item provider, as a program joins them.
 */
class CopyPasteTest {
	/**
	 * JUnit creates a new test instance for each test method by default, so every test starts from
	 * its own fixture and domain.
	 */
	final Boxes m = new Boxes();

	@Test
	void copyToTheDomainClipboardAndPaste() {
		// headless: there is no system clipboard, so the copy goes to the domain clipboard only
		m.execute(new CopyToSystemClipboardCommand(m.domain, List.of(m.first)));
		// NO_INDEX appends the pasted copy, which is why it lands at index 2 after the two
		// existing items.
		m.execute(new XmiClipboardPasteCommand(m.domain, m.theBox, m.items, CommandParameter.NO_INDEX));

		assertEquals(List.of("first", "second", "first"), m.names());
		// Only first was copied, so the pasted item's friend must be the real second item, neither
		// a proxy nor a copy.
		assertFalse(m.list(m.theBox).get(2).eIsProxy());
		assertSame(m.second, m.list(m.theBox).get(2).eGet(m.friend));
		m.undo();
		assertEquals(List.of("first", "second"), m.names());
	}

	@Test
	void copyToTheSystemClipboardAsXmiAndPasteItBack() {
		// A one-element array lets the anonymous subclass hand the transferable from the copy
		// command to the paste command below.
		Transferable[] clipboard = new Transferable[1];
		m.execute(new CopyToSystemClipboardCommand(m.domain, List.of(m.first)) {
			@Override
			protected void setClipboardContents(Collection<EObject> modelObjects) {
				try {
					clipboard[0] = new XmiDataFlavors(modelObjects);
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		});
		// Clearing the domain clipboard makes the paste read the XMI transferable. Renaming first
		// afterwards shows the pasted item comes from the serialized snapshot: it is still named
		// "first".
		m.domain.setClipboard(null);
		m.first.eSet(m.name, "renamed");

		// Loading the XMI needs the package resolvable by its namespace URI. The finally block
		// removes it again so the global registry does not carry over into other tests.
		EPackage.Registry.INSTANCE.put(m.pkg.getNsURI(), m.pkg);
		try {
			m.execute(new XmiClipboardPasteCommand(m.domain, m.theBox, m.items, CommandParameter.NO_INDEX) {
				@Override
				protected Resource loadSystemClipboardResource() {
					try {
						return (Resource) readTransferable(clipboard[0]);
					} catch (IOException e) {
						throw new AssertionError(e);
					}
				}
			});
		} finally {
			EPackage.Registry.INSTANCE.remove(m.pkg.getNsURI());
		}

		assertEquals(List.of("renamed", "second", "first"), m.names());
		assertSame(m.second, m.list(m.theBox).get(2).eGet(m.friend));
	}

	@Test
	void resolveCopyAddsTheTopmostContainerOfAReferencedObjectInTheContext() {
		Resource context = new ResourceImpl(URI.createURI("test:/context"));
		m.domain.getResourceSet().getResources().add(context);
		m.execute(ResolveCopyCommand.create(m.domain, context, List.of(EcoreUtil.copy(m.first))));

		// The free copy's friend still points at the original second item, so exactly the box
		// containing that item is added to the context.
		assertEquals(List.of(m.theBox), context.getContents());
	}

	@Test
	void aFragmentKeepsOneReferencePerCopy() {
		ClippedFragment fragment = EditFactory.FACTORY.createClippedFragment();
		ClippedReference reference = EditFactory.FACTORY.createClippedReference();
		ClippedReference another = EditFactory.FACTORY.createClippedReference();
		reference.setSource(m.first);
		another.setSource(m.first);
		fragment.getReferenceList().add(reference);
		// Setting the same source again on a reference that is already in the fragment is
		// accepted, and that reference stays the lookup result for first.
		reference.setSource(m.first);
		assertSame(reference, fragment.getReferenceTo(m.first));

		// another also has first as its source, so adding it is refused and the list is left
		// unchanged.
		assertThrows(IllegalArgumentException.class, () -> fragment.getReferenceList().add(another));
		assertEquals(List.of(reference), fragment.getReferenceList());
	}

	@Test
	void cloneAddsEachCloneBehindItsOriginal() {
		m.execute(CloneCommand.create(m.domain, List.of(m.first)));

		// The clone goes directly after its original rather than at the end of the box.
		assertEquals(List.of("first", "first", "second"), m.names());
		EObject clone = m.list(m.theBox).get(1);
		assertNotSame(m.first, clone);
		// The clone's friend still refers to the original second item, not to a copy.
		assertSame(m.second, clone.eGet(m.friend));
		m.undo();
		assertEquals(List.of("first", "second"), m.names());
	}

	@Test
	void objectCopyTakesTheAnnotationContentsButNoOtherChildren() {
		// Thing gets one attribute, which the copy must drop, and an annotation holding a nested
		// class, which the copy must duplicate.
		EClass thing = EcoreModel.newClass("Thing");
		thing.getEStructuralFeatures().add(EcoreFactory.eINSTANCE.createEAttribute());
		EAnnotation doc = EcoreFactory.eINSTANCE.createEAnnotation();
		doc.getContents().add(EcoreFactory.eINSTANCE.createEClass());
		thing.getEAnnotations().add(doc);

		Command copy = CopyObjectCommand.copy(m.domain, null, List.of(thing));
		m.execute(copy);

		// The command is given no owner, so the copied element is read back from the command's
		// fragment after it has executed.
		EClass clone = (EClass) ClipboardCopyCommand.fragmentOf(copy).getElementList().get(0);
		assertEquals("Thing", clone.getName());
		assertEquals(List.of(), clone.getEStructuralFeatures());
		EObject content = clone.getEAnnotations().get(0).getContents().get(0);
		// The nested class is copied rather than shared with the original annotation.
		assertNotSame(doc.getContents().get(0), content);
	}
}
