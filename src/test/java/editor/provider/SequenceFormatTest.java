/*
 * Tests that a sequence formatter numbers model items by their place along a content path and
 * prefixes the name of the box that holds them. The fields build one small model of boxes and
 * items. format() wires a sequencer for each class into one formatter. The tests then check the
 * numbers, what is left alone when no number or no box is found, and a path sequencer with an
 * extra path.
 */
package editor.provider;

import static editor.provider.Boxes.attribute;
import static editor.provider.Boxes.eClass;
import static editor.provider.Boxes.list;
import static editor.provider.Boxes.reference;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

/**
 * J15: numbering and naming values with sequencers.
 */
class SequenceFormatTest {
	/**
	 * The package, classes, attributes and references are built once per test instance, and every
	 * object the tests create uses them.
	 */
	final EPackage pkg = EcoreFactory.eINSTANCE.createEPackage();
	final EClass box = eClass(pkg, "Box");
	final EClass item = eClass(pkg, "Item");
	final EAttribute boxName = attribute(box, "name", EcorePackage.Literals.ESTRING);
	final EAttribute code = attribute(item, "code", EcorePackage.Literals.ESTRING);
	final EAttribute label = attribute(item, "label", EcorePackage.Literals.ESTRING);
	final EReference items = reference(box, "items", item, true, -1);
	final EReference spares = reference(box, "spares", item, true, -1);

	/**
	 * Makes an instance of the class with one string attribute set, so each test object needs one
	 * line.
	 */
	EObject create(EClass eClass, EAttribute attribute, String value) {
		EObject o = EcoreUtil.create(eClass);
		o.eSet(attribute, value);
		return o;
	}

	/** "{1}/{0}": the box's name, then the item's code with its number in the box. */
	SequenceFormat format() {
		// itemsPath goes from a box down its items, while toBox walks the same reference backwards
		// from an item to its box, and that box supplies the {1} argument.
		ContentPath itemsPath = ContentPath.builder().add(box, items).build();
		ContentPath toBox = ContentPath.builder().addInverse(box, items).build();
		EClassSequencerMap sequencers = new EClassSequencerMap();
		// The item's code is matched against the pattern, and its first group is replaced by the
		// item's position in the box's items, counted from 1.
		sequencers.put(item, new AttributePatternSequencer(code, PathSequencer.forPathAt(itemsPath, 1),
				Pattern.compile("ITEM-(\\d+)")));
		sequencers.put(box, (ValueSequencer.SequencerProvider) () -> new AttributeValueAccessor(boxName));
		// In "{1}/{0}", {0} is the item's sequenced code and {1} is the box's name, reached
		// through toBox.
		return sequencers.createFormatter("{1}/{0}", item, label, toBox);
	}

	@Test
	void numbersItemsByTheirPlaceAlongThePathAndNamesTheirBox() {
		EObject b = create(box, boxName, "Box");
		EObject first = create(item, code, "ITEM-0");
		EObject second = create(item, code, "ITEM-0");
		list(b, items).addAll(List.of(first, second));

		SequenceFormat format = format();

		// Trace: first is at index 0 of items, so it gets number 1, "ITEM-0" becomes "ITEM-1", and
		// the box's name "Box" is put in front.
		assertEquals("Box/ITEM-1", format.format(first));
		assertEquals("Box/ITEM-2", format.format(second));
	}

	@Test
	void aCodeOutsideThePatternOrAnItemOutsideABoxIsLeftUnnumbered() {
		SequenceFormat format = format();

		// no box: the path sequencer finds no number and the path to the box no name
		assertEquals("null/ITEM-0", format.format(create(item, code, "ITEM-0")));
		EObject b = create(box, boxName, "Box");
		EObject odd = create(item, code, "odd");
		list(b, items).add(odd);
		// "odd" does not match the pattern, so the code comes out unchanged, while the box name is
		// still found.
		assertEquals("Box/odd", format.format(odd));
	}

	@Test
	void anItemOnlyOnAnExtraPathIsNumberedAndAGroupOutsideTheMatchIsKept() {
		EObject b = create(box, boxName, "Box");
		EObject spare = create(item, code, "ITEM-0");
		list(b, spares).add(spare);
		// The spares path is added beside the items path, and withIndex(1) starts counting at 1,
		// so an item found only in spares still gets number 1.
		PathSequencer sequencer = PathSequencer.builder(ContentPath.builder().add(box, items).build())
				.addPath(ContentPath.builder().add(box, spares).build()).withIndex(1).build();

		assertEquals(1, sequencer.serialize(spare));
		// The optional "(-old)?" group takes no part in matching "ITEM-0", and only group 1 is
		// replaced, so the result is "ITEM-1".
		assertEquals("ITEM-1", new AttributePatternSequencer(code, sequencer,
				Pattern.compile("ITEM-(\\d+)(-old)?")).serialize(spare));
	}
}
