/*
 * Shows an Ecore attribute's properties as editable items. sheet adapts the object to its item
 * property source, wraps that with a handler lookup, and writes values through the domain's
 * command stack so that they can be undone. The tests check which editor each property gets, how
 * handler lookups are ordered and fall back to their parent, how the choice editor for the type
 * reference behaves, and what reads and writes do with an unknown id or inside a read transaction.
 */
package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptorDecorator;
import org.junit.jupiter.api.Test;

import editor.provider.PropertyHandler.DescriptorFilteredHandler;
import editor.provider.PropertyHandler.HandlerLookup;

/**
 * J9: an object's properties as items, the editor kind per property, values written through
 * commands.
 */
class PropertiesTest extends EcoreModel {

	static final EcorePackage ECORE = EcorePackage.eINSTANCE;

	/**
	 * The domain from EcoreModel is cast to reach the adapter factory that hands out item property
	 * sources.
	 */
	final AdapterFactory factory = ((AdapterFactoryEditingDomain) domain).getAdapterFactory();
	final EAttribute age = EcoreFactory.eINSTANCE.createEAttribute();

	/**
	 * age, an int attribute added to eClass, is the object whose properties the tests show; as an
	 * EAttribute it has Ecore's name, ordered, type and lower bound features.
	 */
	PropertiesTest() {
		age.setName("age");
		age.setEType(ECORE.getEInt());
		eClass.getEStructuralFeatures().add(age);
	}

	/**
	 * A null lookup still gives editors, as the first test shows.
	 */
	PropertySheetSource sheet(HandlerLookup lookup, Object object) {
		IItemPropertySource source = (IItemPropertySource) factory.adapt(object, IItemPropertySource.class);
		return new EditingDomainPropertyDescriptor(domain, new PropertySourceAdapter(lookup, object, source));
	}

	/**
	 * Searches the sheet for the item of that feature; the cast expects every element to be a
	 * PropertyItem, and a missing feature fails the test with the feature's name.
	 */
	static PropertyItem item(PropertySheetSource sheet, EStructuralFeature feature) {
		for (PropertyElement element : sheet.getPropertyDescriptors()) {
			if (((PropertyItem) element).getFeature() == feature) {
				return (PropertyItem) element;
			}
		}
		throw new AssertionError(feature.getName());
	}

	@Test
	void propertiesGetAnEditorPerKindAndAreWrittenThroughUndoableCommands() {
		PropertySheetSource sheet = sheet(null, age);

		// The string name gets a text field, the boolean ordered gets a check box, and the type
		// reference gets a combo.
		assertInstanceOf(TextFieldEditor.class, item(sheet, ECORE.getENamedElement_Name()).resolveEditor());
		assertInstanceOf(CheckBoxEditor.class, item(sheet, ECORE.getETypedElement_Ordered()).resolveEditor());
		assertInstanceOf(ComboEditor.class, item(sheet, ECORE.getETypedElement_EType()).resolveEditor());

		PropertyItem lowerBound = item(sheet, ECORE.getETypedElement_LowerBound());
		PropertyEditor editor = lowerBound.resolveEditor();
		((JTextField) editor.getEditorComponent(null, 0)).setText("2");
		// The text 2 comes back from the editor as the int that the lower bound needs, and it is
		// written as a command.
		sheet.setPropertyValue(lowerBound.getId(), editor.getCellEditorValue());
		assertEquals(2, age.getLowerBound());
		assertTrue(sheet.isPropertySet(lowerBound.getId()));

		// Undoing on the stack brings the lower bound back to 0.
		domain.getCommandStack().undo();
		assertEquals(0, age.getLowerBound());
	}

	@Test
	void lookupTriesValueTypeAndDescriptorHandlersByPriorityBeforeItsParent() {
		PredicateDescriptorList list = new PredicateDescriptorList();
		DescriptorFilteredHandler a = new TextPropertyHandler.Entry(), b = new TextPropertyHandler.Entry(),
				c = new TextPropertyHandler.Entry(), d = new TextPropertyHandler.Entry();
		// The list keeps rising priority, with equal priorities in the order added: b at 1, d at
		// 3, then a and c at 5.
		list.add(a, 5);
		list.add(b, 1);
		list.add(c, 5);
		list.add(d, 3);
		// a is already in the list, so adding it again fails and its place does not change.
		assertFalse(list.add(a, 0));
		assertEquals(List.of(b, d, a, c), new ArrayList<>(list));
		assertTrue(list.remove(a));
		// Added without a priority, a goes ahead of b, whose priority is 1.
		assertTrue(list.addHandler(a));
		assertEquals(List.of(a, b, d, c), new ArrayList<>(list));
		list.removeAll(List.of(b, d));
		assertEquals(List.of(a, c), new ArrayList<>(list));

		// Handlers not found here fall back to the parent, the default lookup.
		DefaultHandlerLookup lookup = new DefaultHandlerLookup(HandlerLookup.DEFAULT_LOOKUP);
		PropertyHandler label = new LabelCellEditor.LabelEditorFactory();
		lookup.valueHandlers().put(ECORE.getENamedElement_Name(), label);
		// This handler matches no value, so it must not take the name away from the handler put
		// above.
		lookup.valueHandlers().put("no value", new PropertyHandler.ValueFilteredHandler() {
			@Override
			public boolean matchesValue(Object value) {
				return false;
			}

			@Override
			public PropertyHandler getHandler() {
				return label;
			}
		});
		// The type reference's type is EClassifier, so this entry gives it the label editor too.
		lookup.typeHandlers().put("classifiers", new DefaultHandlerLookup.EClassHandlerEntry(ECORE.getEClassifier(), label));
		PropertySheetSource sheet = sheet(lookup, age);
		// twice: the misses cached by the first lookup don't change the second's result
		for (int i = 0; i < 2; i++) {
			assertInstanceOf(LabelCellEditor.class, item(sheet, ECORE.getENamedElement_Name()).resolveEditor());
			assertInstanceOf(LabelCellEditor.class, item(sheet, ECORE.getETypedElement_EType()).resolveEditor());
			// No handler here covers ordered, so the parent's check box is used.
			assertInstanceOf(CheckBoxEditor.class, item(sheet, ECORE.getETypedElement_Ordered()).resolveEditor());
		}
	}

	@Test
	void choiceEditorOffersNoneFirstAndGivesBackTheChosenObject() {
		PropertySheetSource sheet = sheet(null, age);
		PropertyItem type = item(sheet, ECORE.getETypedElement_EType());
		ComboEditor editor = (ComboEditor) type.resolveEditor();
		// The first choice is null, standing for no value.
		List<Object> choices = editor.getChoiceValues();
		assertNull(choices.get(0));
		assertTrue(choices.contains(ECORE.getEString()));

		editor.setValue(ECORE.getEString());
		// The chosen classifier itself, not its label, is written to the type.
		sheet.setPropertyValue(type.getId(), editor.getCellEditorValue());
		assertSame(ECORE.getEString(), age.getEType());
	}

	@Test
	void referenceChoicesAreTheResourceSetsObjectsOfTheFeaturesType() {
		IItemPropertySource source = (IItemPropertySource) factory.adapt(age, IItemPropertySource.class);
		ReferencePropertyDescriptor type = new ReferencePropertyDescriptor(
				source.getPropertyDescriptor(age, ECORE.getETypedElement_EType())) {
		};
		// Of the objects in the domain's resource set that fit the type, eClass is the only one,
		// so Ecore's own data types are not offered.
		assertEquals(List.of(eClass), List.copyOf(type.getChoiceOfValues(age)));
	}

	@Test
	void typingIntoAnEditableChoiceStopsEditingOnlyWhenAnItemIsChosen() throws Exception {
		IItemPropertySource source = (IItemPropertySource) factory.adapt(age, IItemPropertySource.class);
		IItemPropertyDescriptor descriptor = source.getPropertyDescriptor(age, ECORE.getETypedElement_EType());
		JComboBox<Object> comboBox = new JComboBox<>();
		comboBox.setEditable(true);
		ComboEditor editor = new ComboEditor(comboBox, age, descriptor);
		((ComboEditor.ComboModel) comboBox.getModel()).onFocusGained(true);
		// A one-slot array lets the anonymous listener count stops.
		int[] stops = new int[1];
		editor.addCellEditorListener(new CellEditorListener() {
			@Override
			public void editingStopped(ChangeEvent e) {
				stops[0]++;
			}

			@Override
			public void editingCanceled(ChangeEvent e) {
			}
		});

		Document document = ((JTextComponent) comboBox.getEditor().getEditorComponent()).getDocument();
		// The text is cleared first, and the count is taken after that, so only what the typing
		// does is measured.
		document.remove(0, document.getLength());
		int before = stops[0];
		document.insertString(0, "EStri", null);
		// Typing a prefix selects the matching item without ending the edit.
		assertSame(ECORE.getEString(), comboBox.getSelectedItem());
		assertEquals(before, stops[0]);

		comboBox.setSelectedItem(ECORE.getEInt());
		// Choosing an item stops editing once.
		assertEquals(before + 1, stops[0]);
	}

	@Test
	void choiceEditorIsBuiltForADescriptorWithoutLabelProvider() {
		IItemPropertySource source = (IItemPropertySource) factory.adapt(age, IItemPropertySource.class);
		IItemPropertyDescriptor descriptor = new ItemPropertyDescriptorDecorator(age, source.getPropertyDescriptor(age, ECORE.getETypedElement_EType())) {
			@Override
			public IItemLabelProvider getLabelProvider(Object thisObject) {
				return null;
			}
		};
		// With no label provider the editor is still built, and its value is age's current type,
		// EInt.
		assertSame(ECORE.getEInt(), new ComboEditor(new JComboBox<>(), age, descriptor).getCellEditorValue());
	}

	@Test
	void writesInsideAReadTransactionAreSkippedAndFailedReadsGiveDefaults() throws InterruptedException {
		PropertySheetSource sheet = sheet(null, age);
		Object name = item(sheet, ECORE.getENamedElement_Name()).getId();
		// runExclusive holds a read transaction, so the write is dropped and the name stays age.
		domain.runExclusive(() -> sheet.setPropertyValue(name, "years"));
		assertEquals("age", age.getName());

		// An unknown id reads as null and as not set, with no exception.
		assertNull(sheet.getPropertyValue("no such property"));
		assertFalse(sheet.isPropertySet("no such property"));
	}
}
